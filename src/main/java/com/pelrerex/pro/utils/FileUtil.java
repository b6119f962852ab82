package com.pelrerex.pro.utils;

import java.io.File;
import java.io.IOException;

import com.renledex.socket.LogUtil;

/**
 * File helpers.
 */
public class FileUtil {

	/** The file name in dir, with dir made and the file created when missing. */
	public static File createFile(String dir, String name) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, name);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			LogUtil.log("FileUtil createFile fail:" + file + "," + e);
		}
		return file;
	}
}
