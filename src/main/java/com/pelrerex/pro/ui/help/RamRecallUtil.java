package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.content.Intent;

import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SplashActivity;

public class RamRecallUtil {
	/**
	 * Goes back to the splash screen only when the application holds no device server.
	 * FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context.
	 */
	public static void go2SplashActivity(){
		SleepApplication manager = SleepApplication.getScreenManager();
		DeviceServer server=manager.getDeviceServer();
		if(server==null) {
			Intent in =new Intent(SleepApplication.getScreenManager(),SplashActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SleepApplication.getScreenManager().startActivity(in);
		}
	}
	public static void go2SplashActivity(Context context){
			// No NEW_TASK flag is added, so context must be an Activity.
			Intent in =new Intent(context,SplashActivity.class);
			context.startActivity(in);
	}
}
