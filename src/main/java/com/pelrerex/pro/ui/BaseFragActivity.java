/*
 * Fragment-based version of the igoneRom check. In onCreate and in every onResume, if the flag is
 * set and the screen manager has no DeviceServer, it opens the splash screen without finishing
 * this activity.
 */
package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelrerex.pro.ui.help.RamRecallUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;

public class BaseFragActivity extends FragmentActivity {
	
	/**
	 * Set this before calling super.onCreate so the check also runs at creation; otherwise it
	 * first applies at the next onResume.
	 */
	private boolean igoneRom = false;

	public void igoneRom(boolean igoneRom) {
		this.igoneRom = igoneRom;
	}
	private void doIgoneRom() {
		if (igoneRom
				&& SleepApplication.getScreenManager().getDeviceServer() == null) {
			//拿不到server，重启app,准备首页工作
			start2SplashAcitivty(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doIgoneRom();

	}

	@Override
	protected void onResume() {
		super.onResume();
		doIgoneRom();
	}

	public void start2SplashAcitivty(boolean needFinishCurrentActivty) {
		RamRecallUtil.go2SplashActivity(BaseFragActivity.this);
		if (needFinishCurrentActivty) {
			finish();
		}
		TraceLog.ThreadRemarkAction(
				(short) 2004, TimeUtill.getCurrentTimeInt());
	}

}
