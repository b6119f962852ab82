/*
 * Static helpers for a sleep-tracking Android app. They convert temperatures, grade sleep scores
 * into levels with labels and colours, size graph axes and find graph points, validate device IDs
 * and derive device types, and build JSON strings for users, devices and wifi-off schedules. They
 * also query installed apps, tasks and screen brightness, and reload cached music and alarm lists
 * from the "login" SharedPreferences into GlobalInfo. getStrLevel and getColorLevel both go
 * through getSleepLevel, and each load method clears its GlobalInfo list before JsonParser refills
 * it. Several helpers read or change shared GlobalInfo state, so GlobalInfo.userInfo and the lists
 * must already exist.
 */
package com.pelrerex.pro.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import com.jjoe64.graphview.GraphView.GraphViewData;
import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Nox;
import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.DayServer.DataBean;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.SelectMusicActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.steward.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class SleepUtil {
	private static final String TAG = SleepUtil.class.getSimpleName();
	/**
	 * Sleep stage codes, ordered from awake (0) to deep sleep (3).
	 */
	public static final int WAKE = 0;
	public static final int LIGHTSleep = 1;
	public static final int REMSleep = 2;
	public static final int DeepSleep = 3;
	
	/**
	 * Score bands returned by getSleepLevel, where a higher value is a better band; getStrLevel
	 * and getColorLevel switch on them.
	 */
	public static final int BAD = 1;
	public static final int GENEAL = 2;
	public static final int GOOD = 3;
	public static final int SUPPER = 4;

	/**
	 * 设置webview的内容
	 * @param content
	 * @param fontColor
	 * @param aphlaProgress
	 * @param webview
	 */
	public static void setWebviewContent(String content, int fontColor,
			int aphlaProgress, WebView webview) {
		String hexColor = "#";
		// toHexString of an opaque ARGB colour gives eight digits, and substring(2) drops the
		// alpha pair, so 0xFF336699 becomes "#336699". Transparency comes from the CSS opacity
		// instead.
		hexColor += Integer.toHexString(fontColor).substring(2);
		// aphlaProgress is a percentage: 75 becomes opacity 0.75.
		float aphlaF = aphlaProgress / 100f;
		String html = "<html><head></head><body style=\"text-align:justify;color:" + hexColor
				+ ";opacity:" + aphlaF + ";font-family:sans-serif-light;font-size:18px;" + "\">";
		String endStr = "</body></html>";
		// The content string is placed as-is between the body tags, with an empty base URL and
		// history URL.
		webview.loadDataWithBaseURL("", html + content + endStr, "text/html", "utf-8", "");
	}
	
	public static int eTempC2eTempF(int eTempC){
		// Adds 0.5 before the int cast to round half up for non-negative products: 25°C gives
		// 25*1.8 = 45.0, plus 0.5 is 45.5, cast to 45, plus 32 is 77°F.
		return 32 + (int)(eTempC * 1.8f + 0.5f);
	}
	
	public static int eTempF2eTempC(int eTempF){
		// Example: 77°F gives 45/1.8 = 25.0, plus 0.5 is 25.5, cast to 25°C.
		return (int)((eTempF - 32)/1.8f + 0.5f);
	}
	
	/**
	 * Applies the replacements in the map's iteration order, so a later key can match text that an
	 * earlier replacement produced. A null map returns str unchanged.
	 */
	public static String setReplaceStr(String str, Map<String, String> replaceMap) {
		if (replaceMap != null) {
			Iterator<String> it = replaceMap.keySet().iterator();

			while (it.hasNext()) {
				String key = it.next();
				str = str.replace(key, replaceMap.get(key));
			}
			return str;
		}
		return str;
	}

	public static boolean judgeNight(int startTime) {
		// startTime is counted in seconds, so any value of 10800 (three hours) or more returns
		// true.
		if (startTime >= 3 * 3600) {
			return true;
		}

		return false;
	}

	public static int GetRandom(int max) {
		// Math.random() is in [0,1), so for a positive max the result runs from 1 to max
		// inclusive; max 6 gives 1 to 6.
		return (int) (Math.random() * max) + 1;
	}

	
	public static DeviceServer createDeviceServer(){
		// Returns null unless the global user has a Nox, so callers must check the result.
		// GlobalInfo.userInfo itself must not be null.
		DeviceServer server = null;
		if(GlobalInfo.userInfo.nox!=null){
			server =  new LightAndRODeviceServer();
		}
		return server;
	}
	
	
  public static String getAppLanguage(Context context){
	  Resources resources = context.getResources();
	  Configuration config = resources.getConfiguration();
	  return config.locale.getLanguage();
  }
	
	public static int getGraphMaxValue(int min,int max,int interVal){
		// Leaves at least one full interval of headroom above max. For min 0, max 45, interval 10:
		// 45/10 = 4, plus 2 is 6, so the result is 60. The branch below catches max far below min:
		// min 50, max 20 gives -30/10 + 2 = -1, so 40, which is raised to 60.
		int graphMax = min+interVal*((max-min)/interVal+2);
		if(graphMax-min<interVal){
			graphMax = min+interVal;
		}
		return graphMax;
	}
	
	  /**
	   * 得到自定义最大值,如果max<interval,则得到interval,只有一个刻度,否则为大于max的最小interval倍数
	   * @param max
	   * @param interVal
	   * @return
	   */
	  public static int getGraphMaxValueCanMax(int max,int interVal){
		  int maxValue = interVal;
		  if(max<interVal){
			  maxValue = interVal;
		  }else{
			  // Always strictly above max: 45 with interval 10 gives 45+10-5 = 50, and 40 gives
			  // 40+10-0 = 50.
			  maxValue = max+interVal-max%interVal;
		  }
		  return maxValue;
	  }
	  
	  public static boolean isSimpleChinese(Context context){
		  String language = getAppLanguage(context);
		  String country = getCountry(context);
		  // && binds tighter than ||, so the global isOnlyChinese flag alone makes this true.
		  // Otherwise the locale must be exactly language "zh" with country "CN".
		  return GlobalInfo.isOnlyChinese||"zh".equals(language)&&"CN".equals(country);
	  }
  
  
	  public static String getCountry(Context context){
		  Resources resources = context.getResources();
		  Configuration config = resources.getConfiguration();
		  return config.locale.getCountry();
	  }


	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getSexValue(Context context, int sex){
			// 1 maps to the male string and 2 to the female string; any other code gives "".
			// getSexCode reverses this.
			String sexStr = "";
			if(sex == 1) {
				sexStr = context.getString(R.string.male);
			}else if(sex == 2) {
				sexStr = context.getString(R.string.female);
			}
		return sexStr;
	}
	
	public static String getSexCode(Context context, String sexStr){
		String sexCode = "";
		// Matches against the current locale's strings, so the input must be text that getSexValue
		// produced in the same locale. Null or unmatched input gives "".
		if(context.getString(R.string.male).equals(sexStr)) {
			sexCode = String.valueOf(1);
		}else if(context.getString(R.string.female).equals(sexStr)) {
			sexCode = String.valueOf(2);
		}
		return sexCode;
	}


	public static int getVerCode(Context context) {
		// Stays -1 if the package lookup fails; getVerName returns null in that case.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return verCode;
	}

	public static String getVerName(Context context) {
		String verName = null;
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return verName;
	}

	public static int getAge(String s){
		int age = 0;
		// Needs a '-' after the first character; null or undashed input returns 0. The text is cut
		// to its first ten characters, so a "yyyy-MM-dd" prefix followed by a time still parses.
		if(s == null || !(s.indexOf("-")>0))
			return age;
		if(s.length() > 10)
			s = s.substring(0, 10);
		String[] birth_str = s.split("-");
		int year = Integer.valueOf(birth_str[0]);
		int month = Integer.valueOf(birth_str[1]);
		int day = Integer.valueOf(birth_str[2]);
		Calendar ca = Calendar.getInstance();
		
		int nowyear = ca.get(Calendar.YEAR);
		int nowmonth = ca.get(Calendar.MONTH) + 1;
		int nowday = ca.get(Calendar.DAY_OF_MONTH);
		   
		age = nowyear - year;
		
		// If today's month and day are past the birth month and day, the year difference is kept
		// and 0 is raised to 1. Otherwise, including the birthday itself, it is lowered by one,
		// but only when it is above 1.
		if (nowmonth - month > 0 || ( (nowmonth-month==0)&& (nowday - day > 0)) ) {
			if (age == 0)
				age += 1;
		} else if (age > 1)
			age -= 1;
		return age;
	}

	public static int getSleepLevel(int sleepScore){
		int Level = 1;
		// Bands: 90 and above is SUPPER, 75–89 GOOD, 60–74 GENEAL, and anything lower BAD. For
		// example, 74 gives GENEAL.
		if(sleepScore >= 90){
			Level = SUPPER;
		}else if (sleepScore >= 75) {
			Level = GOOD;
		} else if (sleepScore >= 60) {
			Level = GENEAL;
		} else {
			Level = BAD;
		}
		return Level;
	}

	public static String getStrLevel(Context context, int sleepScore) {
		String sleepLevel = "";
		// getSleepLevel returns only the four band values, so one case always sets the label.
		switch (SleepUtil.getSleepLevel(sleepScore)) {
			case BAD:
				sleepLevel = context.getString(R.string.BAD);
				break;
			case GENEAL:
				sleepLevel = context.getString(R.string.GENERAL);
				break;
			case GOOD:
				sleepLevel = context.getString(R.string.GOOD);
				break;
			case SUPPER:
				sleepLevel = context.getString(R.string.SUPERB);
				break;
			}
		return sleepLevel;
	}
		
	public static int getColorLevel(Context context, int sleepScore) {
		// Pre-set to the bad colour so that a result is always assigned, just as the default
		// branch does.
		int color =context.getResources().getColor(R.color.monthring_bad);
		switch (SleepUtil.getSleepLevel(sleepScore)) {
			case BAD:
				color =context.getResources().getColor(R.color.monthring_bad);
				break;
			case GENEAL:
				color =context.getResources().getColor(R.color.monthring_general);
				break;
			case GOOD:
				color =context.getResources().getColor(R.color.monthring_good);
				break;
			case SUPPER:
				color =context.getResources().getColor(R.color.monthring_super);
				break;
			default:
				color =context.getResources().getColor(R.color.monthring_bad);
				break;
		}
		return color;
	}

	public static GraphViewData findNear(GraphViewData[] datas, int x) {
		GraphViewData data = null;
		// Returns null for a null or empty array, or when the first point already lies past x.
		if (datas == null || datas.length == 0 || datas[0].getX() > x) {
			return null;
		}

		for (int i = 0; i < datas.length; i++) {
			// Returns the first point in array order with x at or above the target. With points
			// sorted by ascending x, this is the nearest point at or after x. If every point is
			// below x, the loop ends and null is returned.
			if (datas[i].getX() >= x) {
				return datas[i];
			}
		}
		return data;
	}

	public static GraphViewData findNear(GraphViewData[] datas, int x, List<GraphViewData> dt) {

		GraphViewData data = null;
		if (datas == null || datas.length == 0 || datas[0].getX() > x) {
			return null;
		}

		for (int i = 0; i < datas.length; i++) {
			// Same search as findNear, but a hit whose x is already in dt is replaced by the next
			// point. With points at 0, 5 and 10, x = 3 and dt holding x = 5, the result is the
			// point at 10. It moves forward only one step, and on the last point it returns that
			// point even if it is in dt.
			if (datas[i].getX() >= x) {
				if (dt != null) {
					// 该点已在dt中时取下一个点
					for (GraphViewData graphViewData : dt) {
						if (graphViewData.getX() == datas[i].getX() && i + 1 < datas.length) {
							return datas[i + 1];
						}
					}
				}
				return datas[i];
			}
		}
		return data;
	}
	
	/**
	 * 比较两次测试结果,两次相差不大返回0,x1比x2大返回1,否则返回-1
	 * @param x1
	 * @param x2
	 * @param tolerance
	 * @return
	 */
	public static byte compareReault(int x1,int x2,float tolerance){
		// The tolerance is a fraction of x1, truncated to an int. With x1 = 100 and tolerance 0.1,
		// distance is 10: x2 = 108 gives 0, 110 gives -1 and 85 gives 1. With x1 = 5, distance
		// truncates to 0, so any difference counts.
		int distance = (int) (x1*tolerance);
		byte result = 0;
		// When either value is zero a percentage band means nothing, so the two values are
		// compared directly.
		if((x1==0||x2==0)){
			if (x1>x2) {
				result = 1;
			}else if(x1==x2){
				result = 0;
			}else{
				result = -1;
			}
		}else{
			if(x2>x1){
				if((x2-x1)>=distance){
					result = -1;
				}else{
					result = 0 ;
				}
			}else if(x2<x1){
				if((x1-x2)>=distance){
					result = 1;
				}else{
					result = 0;
				}
			}else{
				result = 0;
			}
		}
		return result;
	}
	
	
	
public static String getWebViewContent(String content, int textSize, int fontColor, int aphlaProgress){
		
		String hexColor = "#";
		// Builds the same HTML as setWebviewContent but with a given font size, and returns the
		// string instead of loading it.
		hexColor += Integer.toHexString(fontColor).substring(2);
		float aphlaF = aphlaProgress / 100f;
		String html = "<html><head></head><body style=\"text-align:justify;color:" + hexColor
				+ ";opacity:" + aphlaF + ";font-family:sans-serif-light;font-size:" + textSize + "px;" + "\">";
		String endStr = "</body></html>";
		return html + content + endStr;
	}

	public static boolean isAppInstalled(Context context,String packageName){
		// Collects every installed package name and then checks membership, which is a linear scan
		// of the list.
		List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if(pinfo != null){
			for(int i = 0; i < pinfo.size(); i++){
				pName.add(pinfo.get(i).packageName);
			}
		}
		return pName.contains(packageName);
	}
	
	public static boolean isAppInstalled1(Context context, String uri) {  
        // Null or empty names return false without querying the PackageManager.
        if (TextUtils.isEmpty(uri)) {  
            return false;  
        }  
        try {  
        	// Only the lookup outcome matters: a NameNotFoundException means the package is not
        	// known, and the returned info is ignored.
        	context.getPackageManager().getApplicationInfo(uri,  
                    PackageManager.GET_UNINSTALLED_PACKAGES);  
        } catch (PackageManager.NameNotFoundException e) {  
            return false;  
        }  
        return true;  
    }  
	
	public static boolean isAppRunning(Context context) {  
	    boolean result = false;  
	    ActivityManager am = (ActivityManager) context  
	            .getSystemService(Context.ACTIVITY_SERVICE);  
	    // Checks up to 100 tasks and returns true as soon as one has both its top and base
	    // activity in this app's package.
	    List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);  
	    for (ActivityManager.RunningTaskInfo info : list) {  
	        if (info.topActivity.getPackageName().equals(context.getPackageName())  
	                && info.baseActivity.getPackageName().equals(  
	            		context.getPackageName())) {  
	            result = true;  
	            break;  
	        }  
	    }  
	    return result;  
	}  
	
	public static boolean isActivityRunning(Context context, String activityName) {  
	    boolean result = false;  
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
	    // Only the top activity of the first task returned is compared, using the fully qualified
	    // class name.
	    ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;  
	    if (cn.getClassName().equals(activityName)) {  
	        result = true;  
	    }  
	  
	    return result;  
	}
	
	public static boolean isAppForeground(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		 List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		   // An empty or null task list means false; otherwise only the package of the first
		   // task's top activity is checked.
		   if (null != tasks && tasks.size() > 0) {
		    ComponentName topActivity = tasks.get(0).topActivity;
		    if (topActivity.getPackageName().equals(context.getPackageName())) {
		     return true;
		    }
		   }
		   return false;
		  }
	
	public static int getScreenBrightness(Context context){
		ContentResolver cr = context.getContentResolver();
		int brightness = 0;
		 try {
			 // Reads the system-wide setting, usually 0–255, and returns 0 when the setting is
			 // missing.
			 brightness=android.provider.Settings.System.getInt(cr,  
		                android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
		}
		 return brightness;
	}
	
	public static void setScreenBrightness(Activity act, int value){
		WindowManager.LayoutParams lp = act.getWindow().getAttributes();
		// Scales 0–255 to the window's 0–1 range, so 128 gives about 0.502. This changes only this
		// activity's window, not the system setting.
		lp.screenBrightness = (float)value/255;
		act.getWindow().setAttributes(lp);
	}

	/**按月份查询结果,同日取时长最大的显示**/
	public static List<DataBean> selectMonthResults(List<DataBean> results){
		int len = results == null ? 0 : results.size();
		List<DataBean> mResults = new ArrayList<DataBean>(len);
		// Keyed by the day value alone, so entries from different months with the same day would
		// be merged.
		Map<Byte,DataBean> maxMap = new HashMap<Byte,DataBean>();
		for (int i = 0; i < len; i++) {
			DataBean data = results.get(i);
			if(!maxMap.containsKey(data.getSumm().getDay())){
				mResults.add(data);
				maxMap.put(data.getSumm().getDay(), data);
			}else{
				DataBean d =maxMap.get(data.getSumm().getDay());
				// The longer entry replaces the kept one and is appended at the end, so the output
				// order can differ from the input. For [day3 100, day4, day3 200] the result is
				// [day4, day3 200]. On equal durations the earlier entry is kept.
				if(data.getSumm().getDuration() > d.getSumm().getDuration()){
					mResults.remove(d);
					mResults.add(data);
					maxMap.put(data.getSumm().getDay(), data);
				}
			}
		}
		return mResults;
	}

	/**删除家庭成员**/
	public static void delMember(int userId){
		for (UserInfo newFriend : GlobalInfo.members) {
			if(newFriend.userId == userId ){
				// The break right after remove ends the for-each loop before its iterator advances
				// over the changed list. Only the first member with this id is removed.
				GlobalInfo.members.remove(newFriend);
				break;
			}
		}
	}
	
	/**删除好友**/
	public static void delFriend(int userId){
		for (UserInfo newFriend : GlobalInfo.friends) {
			if(newFriend.userId == userId ){
				// As in delMember, only the first match is removed, and the loop stops at once
				// after the list is changed.
				GlobalInfo.friends.remove(newFriend);
				break;
			}
		}
	}
	
	public static String getMusicName(List<SleepMusic> list,int musicId){
		String name = null ;
		if(list!=null){
			for (SleepMusic sleepMusic : list) {
				// Returns the name of the first music with this id; a null list or no match gives
				// null.
				if(sleepMusic.id==musicId){
					name = sleepMusic.name;
					break;
				}
				
			}
		}
		return name;
	}

	/**
	 * 获取用户列表的json格式
	 * @param users
	 * @return
	 */
	public static String getUsersJsonArrayString(ArrayList<UserInfo> users){
		StringBuilder builder = new StringBuilder();
		int len = users == null ? 0 : users.size();
		// An empty or null list gives "" rather than "[]". Two users give "[u1,u2]", with commas
		// only between elements.
		if(len > 0){
			builder.append("[");
			for (int i = 0; i < len; i++) {
				builder.append(users.get(i).getJsonString());
				if(i < len - 1)
					builder.append(",");
			}
			builder.append("]");
		}

		return builder.toString();
	}

	public static boolean isCurrentMonth(int year, int month) {
		Calendar cal = TimeUtill.getCalendar(TimeUtill.LOCAL_ZONE);
		int currentYear = cal.get(Calendar.YEAR);
		// month is 1-based, so the 0-based Calendar month is shifted before comparing in the local
		// zone.
		int currentMonth = cal.get(Calendar.MONTH) + 1;
		return year == currentYear && month == currentMonth;
	}

	/**
	 * 校验后10位是字母和数字组合的
	 * 
	 * @param Id
	 * @return true 表示不超过
	 */
	public static boolean checkRestOnID(String Id) {
		if (Id == null) {
			return false;
		}

		// Requires "Z", a digit from 1 to 9 and a hyphen, then exactly ten ASCII letters or
		// digits, so "Z2-AB12CD34EF" matches. The pattern is compiled on every call.
		String regex = "^(Z[1-9]-)[0-9a-zA-Z]{10}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(Id);
		return m.matches();
	}
	
	/**
	 * 校验后10位是字母和数字组合的
	 * 
	 * @param Id
	 * @return true 表示不超过
	 */
	public static boolean checkPillowID(String Id) {
		if (Id == null) {
			return false;
		}

		// Same ten-character rule as checkRestOnID, but with the fixed prefix "P1-".
		String regex = "^(P1-)[0-9a-zA-Z]{10}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(Id);
		return m.matches();
	}
	/**
	 * 校验后10位是字母和数字组合的
	 * 
	 * @param Id
	 * @return true 表示不超过
	 */
	public static boolean checkNoxID(String Id) {
		if (Id == null) {
			return false;
		}

		// Same ten-character rule, with the fixed prefix "N1-".
		String regex = "^(N1-)[0-9a-zA-Z]{10}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(Id);
		return m.matches();
	}

	public static void setRealTimeFrequency(DeviceServer deviceServer){
		// Build.MODEL must match exactly; every other model gets the default frequency.
		if("GT-N7108".equals(android.os.Build.MODEL)){//三星note2
			deviceServer.setRealTimeFrequency(SleepConfig.REALTIME_FREQUENCY_SAMSUNG_NOTE2);
		}else{
			deviceServer.setRealTimeFrequency(SleepConfig.REALTIME_FREQUENCY_DEFAULT);
		}
	}

	public static boolean isSamsungNote3(){
		// The brand test is case-insensitive, and any model starting with "SM-N9" counts.
		boolean isSamsung = android.os.Build.BRAND.toLowerCase().indexOf("samsung") != -1;
		boolean isNote3 = android.os.Build.MODEL.toUpperCase().startsWith("SM-N9");
		return isSamsung && isNote3;
	}

	public static boolean isHTC_M8St(){
		// Uppercases the model first, so case differences in the model name still match.
		return android.os.Build.MODEL.toUpperCase().equals("HTC M8ST");
	}

	/**将7个bit转成二进制的byte**/
	public static byte getWeekRepeat(byte[] weeks){
		// The leading "0" keeps the bit string at eight characters with the top bit clear, so it
		// always fits a byte. weeks[6] is written first, which makes weeks[0] bit 0. For
		// {1,0,0,0,0,0,1} the string "01000001" parses to 65. Each element must be 0 or 1, or
		// Byte.valueOf throws NumberFormatException.
		StringBuilder sb = new StringBuilder("0");
		for (int i = 6; i >= 0; i--) {
			sb.append(weeks[i]);
		}
		return Byte.valueOf(sb.toString(), 2);
	}

	/**将二进制的byte转成7个byte**/
	public static byte[] getWeekRepeat(byte weekLong){

		// Pads the binary text with zeros to seven characters, then reads it from the right so
		// that weekBytes[i] is bit i. 65 gives "1000001", which becomes {1,0,0,0,0,0,1}. A
		// negative byte gives a 32-character string, and only its lowest seven bits are read.
		String str = Integer.toBinaryString(weekLong);
		int restLens = 7 - str.length();
		if(restLens > 0){
			String head = String.format("%0"+restLens+"d",0);
			str = head + str;
		}

		byte[] weekBytes = new byte[7];
		for (int i = 0; i < weekBytes.length; i++) {
			weekBytes[i] = Byte.valueOf(String.valueOf(str.charAt(str.length() - 1 - i)));
		}
		return weekBytes;
	}

	public static void loadLocalSleepMusic(){
		SharedPreferences sp = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		String jsonArrStr = sp.getString("sleepMusic_"+GlobalInfo.language, null);
		// The list is cleared first, so it stays empty when the key is missing or the JSON fails
		// to parse. The key depends on GlobalInfo.language, so each language keeps its own cache.
		GlobalInfo.sleepMusics.clear();
		if (!TextUtils.isEmpty(jsonArrStr)) {
			try {
				JSONArray jarr = new JSONArray(jsonArrStr);
				JsonParser.parseSleepMusic(jarr);
				LogUtil.log("loadLocalSleepMusic size:"+GlobalInfo.sleepMusics.size());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public static void loadLocalClockMusic(){
		SharedPreferences sp = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		String jsonArrStr = sp.getString("clockMusic_"+GlobalInfo.language, null);
		// Same flow as loadLocalSleepMusic, for the per-language clock music key.
		GlobalInfo.clockMusics.clear();
		if (!TextUtils.isEmpty(jsonArrStr)) {
			try {
				JSONArray jarr = new JSONArray(jsonArrStr);
				JsonParser.parseClockMusic(jarr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public static void loadLocalClock(){
		SharedPreferences sp = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		String jsonArrStr = sp.getString("alarmClock", null);
		// Alarm clocks use a single "alarmClock" key that does not depend on language.
		GlobalInfo.clocks.clear();
		if (!TextUtils.isEmpty(jsonArrStr)) {
			try {
				JSONArray jarr = new JSONArray(jsonArrStr);
				JsonParser.parseClock(jarr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public static boolean isMusicDownload(short type,SleepMusic music){
		boolean isDownload = true;
		// Ids 1 and 2 count as downloaded without checking any file.
		if (music.id != 1 && music.id != 2) {
			String musicDirPath = SelectMusicActivity.SLEEP_MUSIC_DIR;

			String fileNmae = StringUtil.getFileNameFromUrl(music.fileUrl);
			File file = null;
			if(type==1){
				file = new File(musicDirPath, fileNmae);
			}else{
				file = new File(SelectMusicActivity.CLOCK_MUSIC_DIR, fileNmae);
			}
			// The file must exist and its byte length must equal music.size, so a partial file
			// counts as not downloaded.
			isDownload = file.exists() && file.length() == music.size;
		}
		return isDownload;
	}

	public static boolean isBindNox(){
		SharedPreferences sp = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		String str = sp.getString("deviceInfo", "");
		// A literal substring search on the stored text, not a JSON parse, so only the exact text
		// "deviceType":2 counts.
		return (!TextUtils.isEmpty(str)) && str.indexOf("\"deviceType\":2") != -1;
	}

	public static boolean isGoogleNexus6(){
		return android.os.Build.BRAND.equals("google") && android.os.Build.MODEL.equals("Nexus 6");
	}

  public static boolean isMeizuM1(){
    return Build.BRAND.equals("Meizu") && Build.MODEL.equals("m1");
  }

  public static boolean needDisableOthers(){
    return !isGoogleNexus6();//除了谷歌nexus6其它手机都需要断开其它连接
  }

	/**
	 * 得到已绑定设备的json数组字符串
	 */
	public static String getDeviceJson(BleDevice bleDevice, Nox luna){
		StringBuilder builder = new StringBuilder();
		// Both null gives "". The comma is written only when both devices are present, and luna is
		// always written with deviceType 2.
		if(bleDevice != null || luna != null){
			builder.append("[");
			if(bleDevice != null){
				builder.append("{");
				builder.append("\"deviceType\": " + bleDevice.deviceType + ",");
				builder.append("\"deviceId\": \"" + bleDevice.deviceId + "\",");
				builder.append("\"deviceName\": \"" + bleDevice.deviceName + "\",");
				builder.append("\"material\": \"" + bleDevice.material + "\",");
				builder.append("\"deviceVersion\":\"" + bleDevice.versionName + "\"");
				builder.append("}");
			}
			if(luna != null){
				if(bleDevice != null){
					builder.append(",{");
				}else{
					builder.append("{");
				}
				builder.append("\"deviceType\": 2,");
				builder.append("\"deviceId\": \"" + luna.deviceId + "\",");
				builder.append("\"deviceName\": \"" + luna.deviceName + "\",");
				builder.append("\"deviceVersion\":\"" + luna.versionName + "\"");
				builder.append("}");
			}
			builder.append("]");
		}
		return builder.toString();
	}

	/**
	 * 得到wifi关闭时间的json字符串
	 */
	public static String getWifiCloseTimeJson(NoxClockSleep wifiCloseTime){
		StringBuilder builder = new StringBuilder();
		// isClockSleep is written unquoted, while the hour, minute and wifi values are written as
		// quoted strings. A null argument gives "".
		if(wifiCloseTime != null){
			builder.append("{");
			builder.append("\"isClockSleep\": " + wifiCloseTime.isClockSleep + ",");
			builder.append("\"startHour\": \"" + wifiCloseTime.startHour + "\",");
			builder.append("\"startMinute\": \"" + wifiCloseTime.startMinute + "\",");
			builder.append("\"endHour\":\"" + wifiCloseTime.endHour + "\",");
			builder.append("\"endMinute\":\"" + wifiCloseTime.endMinute + "\",");
			builder.append("\"wifi\":\"" + wifiCloseTime.wifi + "\"");
			builder.append("}");
		}
		return builder.toString();
	}
	
	public static boolean isPhone(){
	    boolean needModify = false;
	   ArrayList< String> phoneModelArrayList = new ArrayList<String>();
        phoneModelArrayList.add("GT-N7108");//三星note2
        
		String phoneModel = android.os.Build.MODEL;
		// True only when Build.MODEL exactly equals a listed model; the list currently holds one
		// entry.
		if(phoneModelArrayList.size()!=0){
			for(int g = 0 ;g<phoneModelArrayList.size();g++){
				if(phoneModel.equals(phoneModelArrayList.get(g))){
					needModify = true;
					break;
				}
			}
			return needModify;
		}else{
			return needModify;
		}	
	}
	
	
	public static String getProcessName(Context cxt, int pid) {
	    ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
	    // Returns null when the process list is unavailable or no process has this pid.
	    if (runningApps == null) {
	        return null;
	    }
	    for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
	        if (procInfo.pid == pid) {
	            return procInfo.processName;
	        }
	    }
	    return null;
	}

	public static byte getTempUnit(){
		// Defaults to 1 when the user has no Nox.
		byte tempUnit = 1;
		if(GlobalInfo.userInfo.nox != null)
			tempUnit = GlobalInfo.userInfo.nox.tempUnit;
		return tempUnit;
	}

	public static int getLeaveDeviceLabelRes(){//离床/离枕
		int resId = R.string.Label_LeaveBed;
		// Any device type other than 3, or no device, keeps the leave-bed label.
		if(GlobalInfo.userInfo.bleDevice != null){
			if(GlobalInfo.userInfo.bleDevice.deviceType == 1){//bti离床
				resId = R.string.Label_LeaveBed;
			}else if(GlobalInfo.userInfo.bleDevice.deviceType == 3){//bti离枕
				resId = R.string.leave_pillow;
			}
		}
		return resId;
	}

	public static int getLeaveDeviceCountLabelRes(){//离床/离枕次数
		int resId = R.string.label_leaveBedTimes;
		if(GlobalInfo.userInfo.bleDevice != null){
			if(GlobalInfo.userInfo.bleDevice.deviceType == 1){//bti离床
				resId = R.string.label_leaveBedTimes;
			}else if(GlobalInfo.userInfo.bleDevice.deviceType == 3){//bti离枕
				resId = R.string.leave_pillow_count;
			}
		}
		return resId;
	}
	
	
	/**
	 * 根据ID规则得到设备类型
	 * @param deviceID
	 * @return
	 */
	public static short getDeviceTypeByID(String deviceID){
		short deviceType = 2;//默认为Nox
		// Checks prefixes in turn: "Z1" gives 1, "Z2" 9, "P" 3 and "Z3" 4, and anything else or
		// null stays 2. The "Z1" result survives the second chain because "Z1" matches none of its
		// tests.
		if(deviceID != null){
			if(deviceID.startsWith("Z1")){
				deviceType = 1;//Z1-BTI
			}
			if(deviceID.startsWith("Z2")){
				deviceType = 9;//Z2-BTI
			}else if(deviceID.startsWith("P")){
				deviceType = 3;
			}else if(deviceID.startsWith("Z3")){
				deviceType = 4;
			}
		}
		return deviceType;
	}
	/**
	 * 将mac字节数组转成 00:00:00 格式字符串
	 */
	public static String getMac(byte[] mac,int start) {
		StringBuffer buffer = new StringBuffer();
		// Formats bytes from start to the end as two lowercase hex digits joined by colons; start
		// at or past the length gives "".
		for (int i = start; i < mac.length; i++) {
			if (i != start) {
				buffer.append(":");
			}
			// & 0xff stops sign extension, so (byte) -1 prints "ff" rather than a long negative
			// hex string.
			buffer.append(String.format("%02x", mac[i] & 0xff));
		}
		return buffer.toString();
	}
	
	/**得到wifi关闭的时长,以分钟计算**/
	public static short getSleepTimeLength(NoxClockSleep wifiClose){
		short timeLength =0;
		// Times are turned into minutes of the day. An end before the start wraps past midnight:
		// 22:30 to 06:00 gives 360 + 1440 - 1350 = 450. Equal times give 0.
		int startTime = wifiClose.startHour*60+wifiClose.startMinute;
		int endTime = wifiClose.endHour*60+wifiClose.endMinute;
		if(endTime>=startTime){
			timeLength = (short) (endTime - startTime);
		}else{
			timeLength = (short) (endTime+24*60-startTime);
		}
		return timeLength;
	}
	
}
