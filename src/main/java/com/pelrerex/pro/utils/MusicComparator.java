package com.pelrerex.pro.utils;

import java.util.Comparator;

import com.pelrerex.pro.bean.SleepMusic;

/**
 * Orders musics by their server id (seqid).
 */
public class MusicComparator implements Comparator<SleepMusic> {

	@Override
	public int compare(SleepMusic a, SleepMusic b) {
		return a.id - b.id;
	}
}
