package com.pelrerex.pro.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.exception.CrashHandler;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TestModelUtils;
import com.renledex.socket.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * The application: keeps the open activities, the live device server, the member whose data is
 * shown and the shared image options. getScreenManager() and getInstance() both return it.
 */
public class SleepApplication extends Application {

	private static final String TAG = SleepApplication.class.getSimpleName();

	private static SleepApplication instance;

	private final Stack<Activity> activityStack = new Stack<Activity>();

	private DeviceServer deviceServer;

	private int currentUserMemberID;

	private DisplayImageOptions imageOption;

	private CrashHandler crashHandler;

	/** The "login" preferences (account, password, cookie time). */
	public SharedPreferences mSp;

	public static SleepApplication getScreenManager() {
		return instance;
	}

	public static SleepApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mSp = getSharedPreferences("login", Context.MODE_PRIVATE);
		// The build's environment first, so that the "TestModel" overrides replace single hosts
		// of a complete set.
		WebUrlConfig.initEnvironment(SleepConfig.PACKAGE_ENVIRONMENT);
		readSharedPreferences();
		GlobalInfo.language = SleepUtil.getAppLanguage(this);
		// the installed version, which the update check sends and compares with the newest one
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			GlobalInfo.appVerInfo.curVerCode = info.versionCode;
			GlobalInfo.appVerInfo.curVerName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		imageOption = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		crashHandler = new CrashHandler(this);
		crashHandler.setEnable(true);
	}

	/**
	 * Applies the hosts saved in the "TestModel" preferences.
	 */
	public void readSharedPreferences() {
		new TestModelUtils(null).initIp();
		LogUtil.log(TAG + " host:" + WebUrlConfig.SERVER_HOST + ",socket:" + SleepConfig.SOCKETADRESS + ":" + SleepConfig.SOCKETPORT);
	}

	public void setCrashHandlerEnable(boolean enable) {
		if (crashHandler != null) {
			crashHandler.setEnable(enable);
		}
	}

	public DeviceServer getDeviceServer() {
		return deviceServer;
	}

	public void setDeviceServer(DeviceServer deviceServer) {
		this.deviceServer = deviceServer;
	}

	public int getCurrentUserMemberID() {
		return currentUserMemberID;
	}

	public void setCurrentUserMemberID(int memberId) {
		this.currentUserMemberID = memberId;
	}

	/**
	 * Sex of the member shown now: the user, one of the members or a friend; the user's otherwise.
	 */
	public byte getCurrentUserSex() {
		List<UserInfo> users = new ArrayList<UserInfo>();
		users.addAll(GlobalInfo.members);
		users.addAll(GlobalInfo.friends);
		for (UserInfo user : users) {
			if (user != null && user.userId == currentUserMemberID) {
				return (byte) user.gender;
			}
		}
		return (byte) GlobalInfo.userInfo.gender;
	}

	public DisplayImageOptions getImageOption() {
		return imageOption;
	}

	public void setImageOption(DisplayImageOptions imageOption) {
		this.imageOption = imageOption;
	}

	/**
	 * Keeps the Nox's Wi-Fi name and sends it to the server with the user's extra info.
	 */
	public void uploadWifiName(final String wifiName) {
		if (GlobalInfo.userInfo.noxClockSleep == null) {
			GlobalInfo.userInfo.noxClockSleep = new NoxClockSleep();
		}
		GlobalInfo.userInfo.noxClockSleep.wifi = wifiName;
		new Thread() {
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("wifiName", wifiName);
				try {
					String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_USER_EXT_INFO, params);
					LogUtil.log(TAG + " uploadWifiName res:" + res);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void pushActivity(Activity activity) {
		activityStack.remove(activity);
		activityStack.add(activity);
	}

	/**
	 * Finishes the top activity.
	 */
	public void popActivity() {
		if (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			activity.finish();
		}
	}

	public void popActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * The top activity still running, or null.
	 */
	public Activity currentActivity() {
		while (!activityStack.isEmpty() && activityStack.lastElement().isFinishing()) {
			activityStack.pop();
		}
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	public void popAllActivity() {
		popAllActivityExceptOne(null);
	}

	/**
	 * Finishes every activity but those of the given class (all of them for null).
	 */
	public void popAllActivityExceptOne(Class<?> cls) {
		List<Activity> keep = new ArrayList<Activity>();
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			if (cls != null && activity.getClass().equals(cls)) {
				keep.add(0, activity);
			} else {
				activity.finish();
			}
		}
		activityStack.addAll(keep);
	}

	public void finishAllExceptOne(Class<?> cls) {
		popAllActivityExceptOne(cls);
	}
}
