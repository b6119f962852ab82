/*
 * Shows a blank full-screen page over the lock screen with brightness set to 0, saving the
 * previous brightness in GlobalInfo.screenLight and setting screenOff to true. Three seconds after
 * creation the handler broadcasts ScreenOffAction. When the system screen-off broadcast arrives,
 * screenReceiver waits 500 ms, starts MainActivity on top and closes this page. If server is an
 * AppDeviceServerImpi, Wi-Fi, mobile data and Bluetooth that were on at start are turned off and
 * then turned back on in onDestroy.
 */
package com.pelrerex.pro.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.steward.R;

public class NoneActivity extends BaseActivity {
	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	public static final String ScreenOffAction = "Pelrerex_Screen_off";
	private WifiManager wifiManager;
	private BluetoothAdapter mAdapter;
	/**
	 * Radio states recorded in onCreate; onDestroy turns back on only those that were true, so
	 * radios that were already off stay off.
	 */
	private boolean bluetooth, wifi, data;
	private String TAG = NoneActivity.class.getSimpleName();
	/**
	 * Static so other code can read it; it is true from onCreate until 2000 ms after onDestroy.
	 */
	public static boolean screenOff = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(FLAG_HOMEKEY_DISPATCHED);
		setContentView(R.layout.activity_none);

		GlobalInfo.screenLight = SleepUtil.getScreenBrightness(mContext);
		SleepUtil.setScreenBrightness(this, 0);
		screenOff = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		wifi = wifiManager.isWifiEnabled();
		data = NetWorkUtil.is3GConnected(mContext);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetooth = mAdapter.isEnabled();

		// The message's what value is ignored, because handleMessage sends the broadcast for any
		// message.
		handler.sendEmptyMessageDelayed(0, 3000);

		LogUtil.log(TAG + " onCreate wifi:" + wifi + ",net:" + data + ",bt:"
				+ bluetooth + ",screenLight:" + GlobalInfo.screenLight
				+ ",server:" + server);

		if (server instanceof AppDeviceServerImpi) {
			if (wifi) {
				wifiManager.setWifiEnabled(false);
			}
			if (data) {
				NetWorkUtil.setMobileData(mContext, false);
			}

			if (bluetooth) {
				mAdapter.disable();
			}
		}
	}

	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.log(TAG + " screen off------------");

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Intent act = new Intent(NoneActivity.this,
							MainActivity.class);
					act.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(act);
					exit();
				}
			}, 500);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent = new Intent(ScreenOffAction);
			NoneActivity.this.sendBroadcast(intent);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.log(TAG + " onKeyDown kc:" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			// Returning true consumes Back, Home and Menu so they cannot leave this page.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		LogUtil.log(TAG + " onDestroy wifi:" + wifi + ",net:" + data + ",bt:"
				+ bluetooth);
		if (server instanceof AppDeviceServerImpi) {
			if (wifi) {
				wifiManager.setWifiEnabled(wifi);
			}
			if (data) {
				NetWorkUtil.setMobileData(mContext, data);
			}
			if (bluetooth) {
				mAdapter.enable();
			}
		}

		unregisterReceiver(screenReceiver);
		// screenOff is reset only after a delay
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				screenOff = false;
				LogUtil.log(TAG + " onDestroy-------------set screenOff");
			}
		}, 2000);
		super.onDestroy();
	}
}
