/*
 * Turns server JSON responses into the app's bean objects. For most list and device calls it
 * writes the results straight into shared static state on GlobalInfo: friends, members, platforms,
 * the current device, version info, music lists and clocks. Per-item parsers such as
 * parseUserInfo, parsePlatform, parseMusic and parseClock each build one object, and the array
 * wrappers loop over a JSONArray and pass each element to them. The friend, member and platform
 * wrappers clear their target list first, but the music and clock wrappers only append, so callers
 * must clear those lists themselves to avoid duplicates. parseDeviceVersionInfo hands its nested
 * deviceVersion object to parseDeviceVersion.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.text.TextUtils;

import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Nox;
import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.AutoStartHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * Returns true only when status is 0 and data is the boolean true. A missing status reads as 0
	 * through optInt, so in that case success rests on data alone. Text that is not a JSON object
	 * throws JSONException to the caller.
	 */
	public static boolean parseBooleanRes(String jsonData) throws JSONException {
		JSONObject json = new JSONObject(jsonData);
		return json.optInt("status")==0 && json.optBoolean("data");
	}
	
	/**
	 * 解析用户（好友\家人\当前用户）信息
	 */
	public static UserInfo parseUserInfo(JSONObject juserInfo) {
		UserInfo user = new UserInfo();
		// userId takes precedence over memberId. If neither key is present, userId keeps its
		// default value.
		if(juserInfo.has("userId")) {
			user.userId = juserInfo.optInt("userId");
		}else if(juserInfo.has("memberId")) {
			user.userId = juserInfo.optInt("memberId");
		}
		
		String deviceId = juserInfo.optString("deviceId");
		if(!TextUtils.isEmpty(deviceId)) {
			// A type of 2 is stored as a Nox. Every other type, including whatever SleepUtil
			// returns for unknown IDs, is stored as a BleDevice that keeps the type, so the user
			// gets at most one of nox or bleDevice.
			short deviceType = SleepUtil.getDeviceTypeByID(deviceId);
			if(deviceType == 2) {// nox
				user.nox = new Nox();
				user.nox.deviceId = deviceId;
			}else {
				user.bleDevice = new BleDevice();
				user.bleDevice.deviceId = deviceId;
				user.bleDevice.deviceType = deviceType;
			}
		}
		
		user.email = juserInfo.optString("email");
		user.nickname = juserInfo.optString("nickname");
		user.remarkname = juserInfo.optString("remarkName");
		user.gender = juserInfo.optInt("gender");
		user.height = juserInfo.optInt("height");
		user.weight = juserInfo.optInt("weight");
		user.birthday = juserInfo.optString("birthday");
		user.mobile = juserInfo.optString("mobile");
		// Relative avatar paths get URL_PHOTO_LITE prefixed, so "a/b.jpg" becomes URL_PHOTO_LITE +
		// "a/b.jpg". Values starting with "http" (https included) are kept as they are, and an
		// empty value stays empty.
		String avator = juserInfo.optString("avatar");
		if (!TextUtils.isEmpty(avator)) {
			if (!avator.startsWith("http")) {
				avator = WebUrlConfig.URL_PHOTO_LITE + avator;
			}
		}
		user.picUrl = avator;
		return user;
	}
	/**
	 * 解析 nox 定时睡眠信息，结果保存到当前用户
	 */
	public static NoxClockSleep parseNoxInfo(JSONObject dataOb){
		// Replaces the current user's noxClockSleep with a fresh object before parsing, so a null
		// dataOb or a sleepFlag of 0 leaves defaults rather than earlier values.
		// GlobalInfo.userInfo must already be set.
		GlobalInfo.userInfo.noxClockSleep = new NoxClockSleep();
		NoxClockSleep noxClock = GlobalInfo.userInfo.noxClockSleep;
		if(dataOb != null){
			int sleepFlag = dataOb.optInt("sleepFlag", 0);//0:未同步，1：闹钟和智能，2：只定时关灯
			if(sleepFlag != 0){
				// sleepFlag 2 (lights-off timer only) gives false. Flag 1, and any other non-zero
				// value, gives true.
				noxClock.isClockSleep = (sleepFlag == 2) ? false : true;
				String sleepStartTime = dataOb.optString("sleepStarttime", "");	//02:21
				String sleepEndTime = dataOb.optString("sleepEndtime", "");	//02:21
				// Times are "HH:mm", so "02:21" gives hour 2 and minute 21. A missing or
				// differently shaped string makes split or parseByte throw a runtime exception
				// rather than JSONException.
				noxClock.startHour = Byte.parseByte(sleepStartTime.split(":")[0]);
				noxClock.startMinute = Byte.parseByte(sleepStartTime.split(":")[1]);
				noxClock.endHour = Byte.parseByte(sleepEndTime.split(":")[0]);
				noxClock.endMinute = Byte.parseByte(sleepEndTime.split(":")[1]);
			}
			// wifiName is read whatever the sleepFlag is.
			noxClock.wifi =  dataOb.optString("wifiName", "");	
		}
		return noxClock;
	}
	public static UserInfo.ThirdPlatform parsePlatform(JSONObject juserInfo) {
		UserInfo.ThirdPlatform p = new UserInfo.ThirdPlatform();
		p.account = juserInfo.optString("account");
		p.createTime = juserInfo.optString("createTime");
		p.nickname = juserInfo.optString("nickname");
		p.otherInfo = juserInfo.optString("otherInfo");
		p.platform = juserInfo.optInt("platform");
		p.uid = juserInfo.optString("uid");
		p.userId = juserInfo.optInt("userId");
		return p;
	}

	public static void parseFriends(JSONArray jfriends) {
		// Clearing first makes the list mirror the array, and a null or empty array leaves it
		// empty. userGroup 1 marks each parsed user as a friend.
		GlobalInfo.friends.clear();
		int len = jfriends == null ? 0 : jfriends.length();
		for (int i = 0; i < len; i++) {
			JSONObject userInfo = jfriends.optJSONObject(i);
			UserInfo f = parseUserInfo(userInfo);
			f.userGroup = 1;// 好友
			GlobalInfo.friends.add(f);
		}
	}

	public static void parseMembers(JSONArray jMembers) {
		// Same pattern as parseFriends, but userGroup 2 marks family members.
		GlobalInfo.members.clear();
		int len = jMembers == null ? 0 : jMembers.length();
		for (int i = 0; i < len; i++) {
			JSONObject userInfo = jMembers.optJSONObject(i);
			UserInfo m = parseUserInfo(userInfo);
			m.userGroup = 2;// 家人
			GlobalInfo.members.add(m);
		}
	}

	public static void parsePlatforms(JSONArray jplatforms) {
		// The current user's platform list is replaced, not merged. Each element is built by
		// parsePlatform.
		GlobalInfo.userInfo.platforms.clear();
		int len = jplatforms == null ? 0 : jplatforms.length();
		for (int i = 0; i < len; i++) {
			JSONObject userInfo = jplatforms.optJSONObject(i);
			UserInfo.ThirdPlatform p = parsePlatform(userInfo);
			GlobalInfo.userInfo.platforms.add(p);
		}
	}

	public static void parseDeviceInfo(String jsonStr) throws JSONException {
		// The device slots and current version info are cleared before the empty check, so a null
		// or empty string leaves the user with no device at all.
		GlobalInfo.userInfo.nox = null;
		GlobalInfo.userInfo.bleDevice = null;

		GlobalInfo.noxVerInfo.clearCurVerInfo();
		GlobalInfo.restonVerInfo.clearCurVerInfo();
		GlobalInfo.pillowVerInfo.clearCurVerInfo();

		if (TextUtils.isEmpty(jsonStr)) {
			return;
		}

		JSONArray jarr = new JSONArray(jsonStr);
		int len = jarr == null ? 0 : jarr.length();
		// Every element writes into the same single nox or bleDevice slot, so if the array holds
		// several devices of one kind, the last one wins. Unlike optJSONObject, getJSONObject
		// throws if an element is not an object.
		for (int i = 0; i < len; i++) {
			JSONObject jdevice = jarr.getJSONObject(i);
			short devType = (short) jdevice.optInt("deviceType");

			// devType 0 鼾宝, 1 软床，2 nox，3 枕头
			if (devType == 2) {
				GlobalInfo.userInfo.nox = new Nox();
				GlobalInfo.userInfo.nox.deviceId = jdevice
						.optString("deviceId");
				GlobalInfo.userInfo.nox.deviceName = jdevice
						.optString("deviceName");
				// deviceVersion is read twice: as a float for comparison and as a string for
				// display. "1.25" gives 1.25f and "1.25". A missing value gives NaN and an empty
				// name.
				GlobalInfo.userInfo.nox.versionCode = (float) jdevice
						.optDouble("deviceVersion");
				GlobalInfo.userInfo.nox.versionName = jdevice
						.optString("deviceVersion");
				// The temperature unit comes from the local "login" shared preferences, not from
				// the response, and defaults to 1.
				GlobalInfo.userInfo.nox.tempUnit = (byte) SleepApplication
						.getScreenManager()
						.getSharedPreferences("login", Context.MODE_PRIVATE)
						.getInt("tempUnit", 1);
				GlobalInfo.noxVerInfo.curVerCode = GlobalInfo.userInfo.nox.versionCode;
				GlobalInfo.noxVerInfo.curVerName = GlobalInfo.userInfo.nox.versionName;
			} else {
				GlobalInfo.userInfo.bleDevice = new BleDevice();
				GlobalInfo.userInfo.bleDevice.deviceType = devType;
				GlobalInfo.userInfo.bleDevice.deviceId = jdevice
						.optString("deviceId");
				GlobalInfo.userInfo.bleDevice.deviceName = jdevice
						.optString("deviceName");
				GlobalInfo.userInfo.bleDevice.versionCode = (float) jdevice
						.optDouble("deviceVersion");
				GlobalInfo.userInfo.bleDevice.versionName = jdevice
						.optString("deviceVersion");
				GlobalInfo.userInfo.bleDevice.isLeft = (byte) jdevice
						.optInt("leftRight");// 被测 0 左 1 右
				GlobalInfo.userInfo.bleDevice.material = jdevice
						.optInt("material");
				GlobalInfo.userInfo.bleDevice.wifiMacAddress = jdevice
						.optString("macAddr");

				// A locally stored auto-start config is attached only when one exists. Otherwise
				// autoStart keeps the BleDevice default.
				BaseClock clock = AutoStartHelper.getLocalConfig();
				if (clock != null) {
					GlobalInfo.userInfo.bleDevice.autoStart = clock;
				}

				// Only types 1 and 3 refill a current-version holder. Type 0 and any other BLE
				// type leave version info in the cleared state.
				if (devType == 1) {
					GlobalInfo.restonVerInfo.curVerCode = GlobalInfo.userInfo.bleDevice.versionCode;
					GlobalInfo.restonVerInfo.curVerName = GlobalInfo.userInfo.bleDevice.versionName;
				} else if (devType == 3) {
					GlobalInfo.pillowVerInfo.curVerCode = GlobalInfo.userInfo.bleDevice.versionCode;
					GlobalInfo.pillowVerInfo.curVerName = GlobalInfo.userInfo.bleDevice.versionName;
				}
			}

		}
	}

	/**
	 * Returns true only when the string parses, status is 0 and data is present; newestApp and
	 * deviceVersion are each optional within data. A JSONException is printed and yields false.
	 */
	public static boolean parseDeviceVersionInfo(String jsonStr) {
		boolean flag = false;
		if (jsonStr != null) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				int ret = json.optInt("status");
				if (ret == 0) {
					json = json.optJSONObject("data");
					if (json != null) {
						JSONObject ja = json.optJSONObject("newestApp");
						if (ja != null) {
							GlobalInfo.appVerInfo.newVerCode = ja
									.optInt("appVerCode");
							GlobalInfo.appVerInfo.newVerName = ja
									.optString("appVerName");
							GlobalInfo.appVerInfo.updateInfo = ja
									.optString("descr");
							GlobalInfo.appVerInfo.fileUrl = ja.optString("url");
							int forcedVer = ja.optInt("forcedVerCode");
							// Only a forcedVerCode of 1 sets the force flag. Any other value
							// leaves updateType as it was rather than resetting it.
							if (forcedVer == 1) {//1 app强制更新，0 非强制
								GlobalInfo.appVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
							}
						}

						ja = json.optJSONObject("deviceVersion");
						// Safe to pass null here, because parseDeviceVersion does nothing when
						// deviceVersion is absent.
						parseDeviceVersion(ja);
						flag = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	public static void parseDeviceVersion(JSONObject json) {
		if (json != null) {
			// Picks one of six version holders by devType (1, 2, 3, 4, 6 or 8); any other value is
			// ignored. Every branch fills the same fields the same way.
			int devType = json.optInt("devType");
			//1 软床，2 nox，3 吉眠床垫单T6，4 微睡联网单T6，6 吉眠床垫双T6，8 微睡联网双T6
			// updateType 2: 强制更新
			if (devType == 2) {
				GlobalInfo.noxVerInfo.crcBin = json.optLong("crcBin");
				GlobalInfo.noxVerInfo.crcDes = json.optLong("crcDes");
				GlobalInfo.noxVerInfo.newVerCode = (float) json
						.optDouble("devVer");
				GlobalInfo.noxVerInfo.newVerName = json.optString("devVer");
				GlobalInfo.noxVerInfo.updateInfo = json.optString("descr");
				GlobalInfo.noxVerInfo.fileUrl = json.optString("url");

				// An update is forced only when forcedVer equals the new version as floats: devVer
				// 2.1 and forcedVer 2.1 cast to the same float and match. If devVer or forcedVer
				// is missing, that side is NaN, and NaN never compares equal, so no force is set.
				// When they differ, updateType is left unchanged.
				float forcedVer = (float) json.optDouble("forcedVer");
				if (forcedVer == GlobalInfo.noxVerInfo.newVerCode) {
					GlobalInfo.noxVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
				}

			} else if (devType == 1) {
				GlobalInfo.restonVerInfo.crcBin = json.optLong("crcBin");
				GlobalInfo.restonVerInfo.crcDes = json.optLong("crcDes");
				GlobalInfo.restonVerInfo.newVerCode = (float) json
						.optDouble("devVer");
				GlobalInfo.restonVerInfo.newVerName = json.optString("devVer");
				GlobalInfo.restonVerInfo.updateInfo = json.optString("descr");
				GlobalInfo.restonVerInfo.fileUrl = json.optString("url");

				float forcedVer = (float) json.optDouble("forcedVer");
				if (forcedVer == GlobalInfo.restonVerInfo.newVerCode) {
					GlobalInfo.restonVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
				}
				
			} else if (devType == 3) {
				GlobalInfo.pillowVerInfo.crcBin = json.optLong("crcBin");
				GlobalInfo.pillowVerInfo.crcDes = json.optLong("crcDes");
				GlobalInfo.pillowVerInfo.newVerCode = (float) json
						.optDouble("devVer");
				GlobalInfo.pillowVerInfo.newVerName = json.optString("devVer");
				GlobalInfo.pillowVerInfo.updateInfo = json.optString("descr");
				GlobalInfo.pillowVerInfo.fileUrl = json.optString("url");

				float forcedVer = (float) json.optDouble("forcedVer");
				if (forcedVer == GlobalInfo.pillowVerInfo.newVerCode) {
					GlobalInfo.pillowVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
				}
				
			}else if(devType == 4){
				GlobalInfo.wifiRestonDeviceVerInfo.crcBin = json.optLong("crcBin");
				GlobalInfo.wifiRestonDeviceVerInfo.crcDes = json.optLong("crcDes");
				GlobalInfo.wifiRestonDeviceVerInfo.newVerCode = (float) json
						.optDouble("devVer");
				GlobalInfo.wifiRestonDeviceVerInfo.newVerName = json.optString("devVer");
				GlobalInfo.wifiRestonDeviceVerInfo.updateInfo = json.optString("descr");
				GlobalInfo.wifiRestonDeviceVerInfo.fileUrl = json.optString("url");

				float forcedVer = (float) json.optDouble("forcedVer");
				if (forcedVer == GlobalInfo.wifiRestonDeviceVerInfo.newVerCode) {
					GlobalInfo.wifiRestonDeviceVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
				}
			}else if(devType == 6){
				GlobalInfo.wifiBedSingleDeviceVerInfo.crcBin = json.optLong("crcBin");
				GlobalInfo.wifiBedSingleDeviceVerInfo.crcDes = json.optLong("crcDes");
				GlobalInfo.wifiBedSingleDeviceVerInfo.newVerCode = (float) json
						.optDouble("devVer");
				GlobalInfo.wifiBedSingleDeviceVerInfo.newVerName = json.optString("devVer");
				GlobalInfo.wifiBedSingleDeviceVerInfo.updateInfo = json.optString("descr");
				GlobalInfo.wifiBedSingleDeviceVerInfo.fileUrl = json.optString("url");

				float forcedVer = (float) json.optDouble("forcedVer");
				if (forcedVer == GlobalInfo.wifiBedSingleDeviceVerInfo.newVerCode) {
					GlobalInfo.wifiBedSingleDeviceVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
				}
			}else if(devType == 8){
				GlobalInfo.wifiBedDoubleDeviceVerInfo.crcBin = json.optLong("crcBin");
				GlobalInfo.wifiBedDoubleDeviceVerInfo.crcDes = json.optLong("crcDes");
				GlobalInfo.wifiBedDoubleDeviceVerInfo.newVerCode = (float) json
						.optDouble("devVer");
				GlobalInfo.wifiBedDoubleDeviceVerInfo.newVerName = json.optString("devVer");
				GlobalInfo.wifiBedDoubleDeviceVerInfo.updateInfo = json.optString("descr");
				GlobalInfo.wifiBedDoubleDeviceVerInfo.fileUrl = json.optString("url");

				float forcedVer = (float) json.optDouble("forcedVer");
				if (forcedVer == GlobalInfo.wifiBedDoubleDeviceVerInfo.newVerCode) {
					GlobalInfo.wifiBedDoubleDeviceVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
				}
			}
		}
	}

	public static SleepMusic parseMusic(JSONObject jmusic) {
		SleepMusic m = new SleepMusic();
		m.id = (short) jmusic.optInt("seqid");
		m.format = jmusic.optString("format");
		String fileUrl = jmusic.optString("filePath");
		if (!TextUtils.isEmpty(fileUrl)) {
			// Each whitespace character is replaced with %20, so "my song.mp3" becomes
			// "my%20song.mp3". No other character is encoded.
			fileUrl = fileUrl.replaceAll("\\s", "%20");
		}
		m.fileUrl = fileUrl;
		m.name = jmusic.optString("name");
		m.size = jmusic.optInt("size");
		return m;
	}

	public static SmartClock parseClock(JSONObject jclock) throws JSONException {
		SmartClock sc = new SmartClock();
		sc.id = jclock.optInt("seqid");
		sc.enable = (byte) jclock.optInt("isOpen");
		sc.cycle = (byte) jclock.optInt("cycle");
		sc.hour = (byte) jclock.optInt("hour");
		sc.minute = (byte) jclock.optInt("minute");

		String strDay = jclock.optString("weekday");
		if (!TextUtils.isEmpty(strDay)) {
			// weekday is a JSON array stored as a string. The loop maps index 7 to repeat[0] down
			// to index 1 to repeat[6], so index 0 is never read and missing indices give 0. A
			// string that is not an array throws JSONException.
			JSONArray ja = new JSONArray(strDay);//周日，一，二，三，四，五，六
			for (int i = 7; i >= 1; i--) {
				sc.repeat[7-i] = (byte) ja.optInt(i);// SleepClock.repeat[7]的第一个点是周天
			}
		}

		sc.musicId = (short) jclock.optInt("musicSeqid");
		sc.volume = (byte) jclock.optInt("volum");
		// Any non-zero lightIntensity turns the light reminder on.
		sc.lightRemind = jclock.optInt("lightIntensity") == 0 ? false : true;
		sc.remindTimeRange = (byte) jclock.optInt("smartOffset");
		sc.greedyTime = (byte) jclock.optInt("lazy");
		return sc;
	}
	
	public static BaseClock parseSleepRemind(JSONObject jclock) {
		BaseClock sc = new BaseClock();
		sc.enable = (byte) jclock.optInt("flag");
		int weekday = jclock.optInt("weekday");
		// 按位展开，最低位对应 repeat[0]
		String weekdayByteString = Integer.toBinaryString(weekday);
		for(int i = 0; i < weekdayByteString.length(); i++){
			sc.repeat[i] = Byte.valueOf(String.valueOf(weekdayByteString.charAt(weekdayByteString.length()-1 - i)));
		}
		sc.hour = (byte) jclock.optInt("hour");
		sc.minute = (byte) jclock.optInt("minute");
		return sc;
	}
	
	public static BaseClock parseAutoStart(JSONObject jclock) {
		// Auto-start uses the same flag, weekday, hour and minute format as the sleep reminder.
		return parseSleepRemind(jclock);
	}

	public static SleepHelperConfig parseSleepHelperConfig(JSONObject json) {
		SleepHelperConfig config = new SleepHelperConfig();
		config.musicId = (short) json.optInt("musicSeqid");
		config.volume = json.optInt("volum");
		int light = json.optInt("lightIntensity");
		// A missing or zero lightIntensity falls back to 30.
		if (light == 0) {
			light = 30;
		}
		config.light = light;

		// smartStopFlag 1 fixes the duration at 10 minutes. Otherwise aidingTime is used, with 0
		// or missing also falling back to 10.
		int value = json.optInt("smartStopFlag");
		if (value == 1) {
			config.continueTime = 10;// 10分钟
		} else {

			value = json.optInt("aidingTime");
			if (value == 0) {
				value = 10;
			}
			config.continueTime = value;
		}

		// "255,128,0" gives R 255, G 128 and B 0. Exactly three parts are required, else the
		// colour fields keep their defaults. A non-numeric part throws NumberFormatException.
		String rgb = json.optString("lightRGB");
		if (!TextUtils.isEmpty(rgb)) {
			if (rgb.indexOf(",") != -1) {
				String[] cc = rgb.split(",");
				if (cc.length == 3) {
					config.lightR = Integer.valueOf(cc[0]);
					config.lightG = Integer.valueOf(cc[1]);
					config.lightB = Integer.valueOf(cc[2]);
				}
			}
		}
		config.lightW = json.optInt("lightW");
		
		return config;
	}

	/**
	 * Appends without clearing, so repeated calls grow sleepMusics. Each element goes through
	 * parseMusic.
	 */
	public static void parseSleepMusic(JSONArray jarr) {
		int len = jarr == null ? 0 : jarr.length();
		for (int i = 0; i < len; i++) {
			JSONObject json = jarr.optJSONObject(i);
			SleepMusic m = parseMusic(json);
			GlobalInfo.sleepMusics.add(m);
		}
	}

	/**
	 * Appends to clockMusics without clearing, like parseSleepMusic.
	 */
	public static void parseClockMusic(JSONArray jarr) {
		int len = jarr == null ? 0 : jarr.length();
		for (int i = 0; i < len; i++) {
			JSONObject json = jarr.optJSONObject(i);
			SleepMusic m = parseMusic(json);
			GlobalInfo.clockMusics.add(m);
		}
	}

	/**
	 * Appends to clocks without clearing. A JSONException from a malformed weekday in any element
	 * propagates, and clocks parsed before that element stay in the list.
	 */
	public static void parseClock(JSONArray jarr) throws JSONException {
		int len = jarr == null ? 0 : jarr.length();
		for (int i = 0; i < len; i++) {
			JSONObject json = jarr.optJSONObject(i);
			SmartClock sc = parseClock(json);
			GlobalInfo.clocks.add(sc);
		}
	}

}
