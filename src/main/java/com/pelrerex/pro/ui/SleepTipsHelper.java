package com.pelrerex.pro.ui;

import com.pelrerex.steward.R;

import java.util.Random;

/**
 * Gives one of the sleep tips shown on the monitoring screens.
 */
public class SleepTipsHelper {

	private static final Random RANDOM = new Random();

	public static String getRandomSleepTip() {
		String[] tips = SleepApplication.getScreenManager().getResources().getStringArray(R.array.core_sleep_tips);
		return tips[RANDOM.nextInt(tips.length)];
	}
}
