package com.pelrerex.pro.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import android.content.Context;

import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.steward.R;

/**
 * Formats and checks shared by the screens.
 */
public class StringUtil {

	public static final DecimalFormat DF_2 = new DecimalFormat("00");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	// name codes for getNameString
	public static final int Company_name = 0;
	public static final int Product_name_reston = 1;
	public static final int Product_name_pillow = 2;
	public static final int Product_name_bed = 3;

	private static final int[] NAMES = { R.string.company_name, R.string.product_name11,
			R.string.product_name21, R.string.product_name31 };

	/**
	 * The string resId with the company or product name of the code filled in. The exception
	 * contents pass the code times 100; it names the same product.
	 */
	public static String getNameString(int resId, int nameCode) {
		if (nameCode >= 100) {
			nameCode /= 100;
		}
		Context context = SleepApplication.getScreenManager();
		return context.getString(resId, context.getString(NAMES[nameCode]));
	}

	public static boolean validateEmail(String email) {
		return CheckInvalidUtils.checkEmail(email);
	}

	public static boolean checkPhoneNumber(String phone) {
		return CheckInvalidUtils.checkPhoneNumber(phone);
	}

	public static boolean checkPwd(String pwd) {
		return CheckInvalidUtils.checkPassword(pwd);
	}

	/** Weight in kg as shown and read back with Integer.valueOf. */
	public static String formatWeight(int weight) {
		return String.valueOf(weight);
	}

	/** The part of the URL after its last '/', without a query. */
	public static String getFileNameFromUrl(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		int q = name.indexOf('?');
		return q >= 0 ? name.substring(0, q) : name;
	}

	/**
	 * The Wi-Fi close period: "HH:mm-HH:mm" in 24 h mode, else "hh:mmAM-hh:mmPM" with the
	 * two-letter am/pm markers.
	 */
	public static String getTimeString(NoxClockSleep time, Context context) {
		return getTimeString(time.startHour, time.startMinute, context) + "-"
				+ getTimeString(time.endHour, time.endMinute, context);
	}

	private static String getTimeString(int hour, int minute, Context context) {
		if (TimeUtill.HourIs24()) {
			return DF_2.format(hour) + ":" + DF_2.format(minute);
		}
		return DF_2.format(TimeUtill.getHour12(hour)) + ":" + DF_2.format(minute)
				+ context.getString(TimeUtill.isAM(hour, minute) ? R.string.am : R.string.pm);
	}

	/** An address of WifiInfo/DhcpInfo (lowest byte first) as "a.b.c.d". */
	public static String int2IP(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 24) & 0xFF);
	}

	/** "a.b.c.d" as four bytes in that order. */
	public static byte[] ip2ByteArray1(String ip) {
		String[] parts = ip.trim().split("\\.");
		byte[] data = new byte[4];
		for (int i = 0; i < 4; i++) {
			data[i] = (byte) Integer.parseInt(parts[i].trim());
		}
		return data;
	}
}
