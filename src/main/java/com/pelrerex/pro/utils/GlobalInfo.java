package com.pelrerex.pro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrerex.pro.bean.AdvertisementBean;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_Nox;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.guide.RestonAutoStartDialog;

import java.util.ArrayList;

public class GlobalInfo {

	/**
	 * 休眠助手灯光动作
	 */
	public static class LightAction {
		public static final byte INVALID = -1;
		public static final byte OFF     = 0;
		public static final byte ON     = 1;
	}

	/**
	 * 休眠助手音乐动作
	 */
	public static class MusicAction {
		public static final byte INVALID = -1;
		public static final byte STOP    = 0;
		public static final byte START   = 1;
		public static final byte PAUSE   = 2;
	}

	/**
	 * 休眠助手动作
	 */
	public static class SleepHelperAction {
		public static final byte START     = 0;
		public static final byte RESTART   = 1;
		public static final byte STOP      = 2;
		public static final byte PAUSE     = 3;
		public static final byte RESUME    = 4;
		public static final byte SLOW_STOP = 5;
	}

	public static class SleepStatusType {
		public static final byte SLEEP_OK            = 0;  //正常状态
        public static final byte SLEEP_INIT          = 1;  //初始状态
        public static final byte SLEEP_B_STOP        = 2;  //短暂停
        public static final byte SLEEP_H_STOP        = 3;  //长时间停
        public static final byte SLEEP_BODYMOVE      = 4;  //体动幅度过大
        public static final byte SLEEP_LEAVE         = 5;  //离床
        public static final byte SLEEP_TURN_OVER     = 6;  //翻身
	}
	
	
	/**
	 * The index values are ordered WAKE 25 < LIGHT_SLEEP 50 < MID_SLEEP 75 < DEEP_SLEEP 100. All
	 * of them fit the byte range, whose maximum is 127.
	 */
	public static final byte WAKE      = 25;//休眠指数 25-清醒区
	public static final byte MID_SLEEP = 75;//休眠指数 75
	public static final byte LIGHT_SLEEP = 50;//休眠指数 
	public static final byte DEEP_SLEEP = 100;//休眠指数 
	
	public static final byte TempUnit_C = 1;//摄氏度
	public static final byte TempUnit_F = 2;//华氏度
	
	/**
	 * 监测时设备工作模式
	 */
	public static Sleep_Top_Nox.DeviceWorkModel workModel;
	public static int  screenLight = 0;
	public static RestonAutoStartDialog restonAutoStartDialog;
	static SharedPreferences sharedPreferences;
	static SharedPreferences.Editor editor;
	/**
	 * APP version info
	 */
	public static VersionInfo appVerInfo = new VersionInfo();
	/**
	 * Nox device version info
	 */
	public static VersionInfo noxVerInfo = new VersionInfo();
	/**
	 * Reston device version info
	 */
	public static VersionInfo restonVerInfo = new VersionInfo();
	/**
	 * Pillow device version info
	 */
	public static VersionInfo pillowVerInfo = new VersionInfo();
	/**
	 * WiFi double device version info
	 */
	public static VersionInfo wifiBedDoubleDeviceVerInfo = new VersionInfo();
	/**
	 * WiFi single devcie version info
	 */
	public static VersionInfo wifiBedSingleDeviceVerInfo = new VersionInfo();
	/**
	 * WiFi reston device version info
	 */
	public static VersionInfo wifiRestonDeviceVerInfo = new VersionInfo();

	/**
	 * Current user info
	 */
	public final static UserInfo userInfo = new UserInfo();

	/**
	 * Advert info
	 */
	public static ArrayList<AdvertisementBean> advertisementList = null;
	/**
	 * 关于页面的url
	 */
	public static String AboutWebUrl= null;
	/**
	 * exit application flag
	 */
	public static boolean isDestroy = false;
	/**
	 *语言标志，默认只支持中文
	 */
	public static boolean isOnlyChinese = true;
	/**
	 * Current sleep helper config
	 */
	public final static SleepHelperConfig sleepConfig = new SleepHelperConfig();

	/**
	 * All sleep music on reston device
	 */
	public final static ArrayList<SleepMusic> sleepMusics = new ArrayList<SleepMusic>();

	/**
	 * All clock music on reston device
	 */
	public final static ArrayList<SleepMusic> clockMusics = new ArrayList<SleepMusic>();

	/**
	 * All smart clock models
	 */
	public final static ArrayList<SmartClock> clocks = new ArrayList<SmartClock>();

	/**
	 * Family members
	 */
	public final static ArrayList<UserInfo> members = new ArrayList<UserInfo>();

	/**
	 * Current user's friends
	 */
	public final static ArrayList<UserInfo> friends = new ArrayList<UserInfo>();

	/**
	 * boolean to determine if there is a new friend request
	 */
	public static boolean mHaveNewFriendRequest = false;

	/**
	 * Number of friend requests
	 */
	public static int mFriendReqCount = 0;

	/**
	 * Number of unread messages
	 */
	public static int mUnReadMessage = 0;

	/**
	 * boolean to determine if bluetooth device is upgrading
	 */
	public static boolean isBleDeviceUpgrading = false;

	/**
	 * language
	 */
	public static String language = "";
	
	public static boolean isLaunchNOX = false;
	public static boolean isLaunchAPP = false;

	/**
	 * Method that returns the version info corresponding to the specified device type,
	 * or null for an unknown type
	 * @param deviceType
	 * @return
	 */
	public static VersionInfo getVersionInfo(short deviceType) {
		VersionInfo versionInfo = null;
		// Maps a device type code to its cached version info. Codes 1 and 9 both share
		// restonVerInfo. Any other code, such as 5 or 7, returns null, so callers must check the
		// result.
		switch (deviceType) {
		case 0: // APP
			versionInfo = appVerInfo;
			break;
		case 2: // NOX
			versionInfo = noxVerInfo;
			break;
		case 1: // Reston
		case 9:
			versionInfo = restonVerInfo;
			break;
		case 6: // WiFi bed single
			versionInfo = wifiBedSingleDeviceVerInfo;
			break;
		case 8: // WiFi bed double
			versionInfo = wifiBedDoubleDeviceVerInfo;
			break;
		case 4: // WiFi reston
			versionInfo = wifiRestonDeviceVerInfo;
			break;
		case 3: // Pillow
			versionInfo = pillowVerInfo;
			break;
		}
		return versionInfo;
	}

	/**
	 * Clear the cached user, config, music and contact data
	 */
	public static void clearCache() {
		// These fields are final, so they are emptied in place rather than replaced. Any reference
		// held elsewhere sees the same emptied objects.
		GlobalInfo.userInfo.clear();
		GlobalInfo.sleepConfig.clear();
		GlobalInfo.sleepMusics.clear();
		GlobalInfo.clockMusics.clear();
		GlobalInfo.members.clear();
		GlobalInfo.friends.clear();
	}

	/**
	 * Copy the userInfo objct specified as parameter into current user info
	 * @param userInfo
	 */
	public static void setCurrentUserInfo(UserInfo userInfo) {
		// The argument must be non-null. Its fields are copied into the single final userInfo, so
		// existing references to GlobalInfo.userInfo stay valid after the switch.
		GlobalInfo.userInfo.userId = userInfo.userId;
		GlobalInfo.userInfo.setPassword(userInfo.getPassword());
		GlobalInfo.userInfo.email = userInfo.email;
		GlobalInfo.userInfo.nickname = userInfo.nickname;
		GlobalInfo.userInfo.gender = userInfo.gender;
		GlobalInfo.userInfo.height = userInfo.height;
		GlobalInfo.userInfo.weight = userInfo.weight;
		GlobalInfo.userInfo.birthday = userInfo.birthday;
		GlobalInfo.userInfo.mobile = userInfo.mobile;
		GlobalInfo.userInfo.picUrl = userInfo.picUrl;
		// bleDevice and nox are only overwritten when the source has one. Copying a user without
		// devices keeps the devices already cached.
		if(userInfo.bleDevice != null) {
			GlobalInfo.userInfo.bleDevice = userInfo.bleDevice;
		}
		if(userInfo.nox != null) {
			GlobalInfo.userInfo.nox = userInfo.nox;
		}
		
		// The screen manager is told the new user id after the copy, so it sees the complete new
		// data.
		SleepApplication.getScreenManager().setCurrentUserMemberID(userInfo.userId);
	}

	/**
	 * Return the user object corresponding to the specified user id in the friends list. If the user id is not found
	 * in the friend list, the null is returned
	 * @param userId
	 * @return
	 */
	public static UserInfo getFriend(int userId) {
		// This is a linear scan. If ids repeat, the first friend in list order wins, and null
		// means no match.
		for(UserInfo fr : friends) {
			if(fr.userId == userId) {
				return fr;
			}
		}
		return null;
	}

	/**
	 * Return the sleep music attached to the reston device corresponding to the specified type and id. 
	 * @param musicType type -  1 - sleep music, others - clock music
	 * @param musicId
	 * @return
	 */
	public static SleepMusic getMusic(int musicType, short musicId) {
		ArrayList<SleepMusic> list = null;
		// Only type 1 selects sleepMusics. Every other value, including 0 and negatives, searches
		// clockMusics.
		if(musicType == 1) {
			list = sleepMusics;
		} else {
			list = clockMusics;
		}
		// Returns the first entry with a matching id, or null if the list is empty or has no
		// match.
		for(SleepMusic m : list) {
			if(m.id == musicId) {
				return m;
			}
		}
		return null;
	}
	
	/**
	 * 保存数据
	 */
	public static void saveInfo(Context ctx){
		// Both flags live in the "guide" preference file. getInfo reads the same file and keys, so
		// the names must change together. commit() writes synchronously on the calling thread.
		sharedPreferences = ctx.getSharedPreferences("guide", Context.MODE_PRIVATE);
	    editor = sharedPreferences.edit();		
	    editor.putBoolean("isLaunchNOX", isLaunchNOX);
	    editor.putBoolean("isLaunchAPP", isLaunchAPP);
	    editor.commit();
	}
	
	/**
	 * 获取数据
	 */
	public static void getInfo(Context ctx){
		sharedPreferences = ctx.getSharedPreferences("guide", Context.MODE_PRIVATE);
		// Keys that were never saved default to false, so a fresh install reads both flags as
		// false.
		isLaunchNOX = sharedPreferences.getBoolean("isLaunchNOX", false);
		isLaunchAPP = sharedPreferences.getBoolean("isLaunchAPP", false);
	}
}
