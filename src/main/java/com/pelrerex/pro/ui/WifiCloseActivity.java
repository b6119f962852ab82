/*
 * Lets the user edit a daily window during which the connected device's Wi-Fi is switched off,
 * then sends it to the device over Bluetooth and to the web service. The edited value is a clone
 * of GlobalInfo.userInfo.wifiCloseTime. Hour, minute and AM/PM wheels write into its start or end
 * fields, depending on which row is selected, and setTimeText redraws both rows. Saving runs
 * deviceServer.setWifiSleepTime on a worker thread, and a Handler brings the outcome, or a
 * 30-second timeout, back to the UI thread. Static helpers fetch the window from the server, cache
 * it per user in SharedPreferences and test whether the current time falls inside it.
 */
package com.pelrerex.pro.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.wifi.BleHelperWifiConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.BluetoothUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.pro.view.wheelview.ArrayWheelAdapter;
import com.pelrerex.pro.view.wheelview.OnWheelChangedListener;
import com.pelrerex.pro.view.wheelview.WheelAdapter;
import com.pelrerex.pro.view.wheelview.WheelView;
import com.pelrerex.steward.R;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class WifiCloseActivity extends BaseActivity {
	/**
	 * Message codes handled by handler: ActivityExit and DialogShow follow a save result,
	 * DialogYesNo is the save timeout.
	 */
	public final static int ActivityExit = 6001;
	public final static int DialogShow = 6002;
	public final static int DialogYesNo = 6003;
	public final static int DialogError = 6004;
	View layout_sleepclock_set, layout_sleepclock_start_time,
			layout_sleepclock_end_time;
	private TextView tv_sleepclock_start_time, tv_sleepclock_end_time;
	SlipButton sb_switch_clock_sleep;
	/**
	 * Working copy being edited; it is compared with the global value by isModify and only
	 * replaces it after the device accepts it.
	 */
	NoxClockSleep wifiCloseTime;

	private View guideView;
	private TextView tvGuide;

	private TextView tv_setTime;
	private TextView tvClockTips;

	private WheelView wvHour;
	private WheelView wvMinute;
	private WheelView wvAPM;

	/**
	 * Sixty entries, "00" to "59"; its length also bounds the loop that fills hourItems.
	 */
	private String[] minuteItems = new String[60];
	private String[] hourItems;

	private WheelAdapter hourAdapter;
	private WheelAdapter minuteAdapter;
	private WheelAdapter apmAdapter;

	private static final String FILE_NAME = "guide";

	/**
	 * True while the wheels edit the start row, false while they edit the end row.
	 */
	boolean isStartTime = true;
	/**
	 * Mirrors the AM/PM wheel (index 0 is AM) and is used by calculateHour to turn a 12-hour wheel
	 * index into a 0-23 hour.
	 */
	boolean isAM;
	/**
	 * Set in 12-hour mode when switching rows; while set, hour and minute wheel changes are
	 * ignored and the next AM/PM change only clears it instead of shifting the hour by 12.
	 */
	boolean isStartEndChange = false;
	/**
	 * Blocks wheel callbacks while initUI positions the wheels; onResume clears it, and onResume
	 * runs after onCreate.
	 */
	boolean isinitUI = false;
	boolean is24;

	private WifiBedServerImpi deviceServer;
	private BleHelperWifiConfig bleHelper;

	private String address;
	private LoadingDialog loading;

	/**
	 * Keeps the stored device's Bluetooth address current: a scanned device whose name equals the
	 * saved device name gives its address to GlobalInfo.userInfo.bleDevice, which saveConfig then
	 * uses.
	 */
	private BleHelperWifiConfig.BleScanListener bleScanListener = new BleHelperWifiConfig.BleScanListener() {

		@Override
		public void onBleScanFinish() {
		}

		@Override
		public void onBleScan(BleDevice bleDevice) {
			if (bleDevice != null
					&& !TextUtils.isEmpty(bleDevice.deviceName)
					&& bleDevice.deviceName
							.equals(GlobalInfo.userInfo.bleDevice.deviceName)) {
				GlobalInfo.userInfo.bleDevice.btMacAddress = bleDevice.btMacAddress;
			}						
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock_sleep);
		// Views must be looked up before initListener attaches to them, and listeners before
		// initUI sets the wheels, which happens while isinitUI is true so those changes are
		// ignored.
		findView();
		initListener();
		initUI();

	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		guideView = findViewById(R.id.layout_guide);
		tvGuide = (TextView) findViewById(R.id.tv_guide);

		tv_setTime = (TextView) findViewById(R.id.tv_setTime);
		tvClockTips = (TextView) findViewById(R.id.tips_clock_sleep);
		tv_sleepclock_start_time = (TextView) findViewById(R.id.tv_sleepclock_start_time);
		tv_sleepclock_end_time = (TextView) findViewById(R.id.tv_sleepclock_end_time);

		layout_sleepclock_start_time = findViewById(R.id.layout_sleepclock_start_time);
		layout_sleepclock_end_time = findViewById(R.id.layout_sleepclock_end_time);
		layout_sleepclock_set = findViewById(R.id.layout_sleepclock_set);

		sb_switch_clock_sleep = (SlipButton) findViewById(R.id.sb_switch_clock_sleep);

		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		wvAPM = (WheelView) findViewById(R.id.apm);

	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		layout_sleepclock_start_time.setOnClickListener(this);
		layout_sleepclock_end_time.setOnClickListener(this);

		sb_switch_clock_sleep.SetOnChangedListener(onCheckChangedListenerImpl);
		wvHour.addChangingListener(changedListener);
		wvMinute.addChangingListener(changedListener);
		wvAPM.addChangingListener(changedListener);
	}

	@Override
	public void initUI() {
		bleHelper = BleHelperWifiConfig.getInstance(this);
		// Scans only when Bluetooth is on; otherwise the system is asked to enable it and no scan
		// starts here.
		if (BluetoothUtil.isBluetoothOpen(mContext)) {			
			bleHelper.scanBleDevice(bleScanListener);
		} else {
			Intent enabler = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enabler, BleHelper.REQCODE_OPEN_BT);
		}
		
		// Reuses the inherited server object, which must be a WifiBedServerImpi, or this cast
		// throws.
		deviceServer = (WifiBedServerImpi) server;
		deviceServer.initBle(this);
		isinitUI = true;
		ivLeft.setVisibility(View.VISIBLE);
		ivRight.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setImageResource(R.drawable.btn_ok);
		tvTitle.setText(R.string.Label_closeWifi);
		tv_setTime.setText(R.string.time_set);
		tvClockTips.setText(R.string.tv_tips_closeWifi);
		try {
			// Falls back to the per-user cache when nothing is in memory; if both are empty the
			// defaults of a new NoxClockSleep are used.
			if (GlobalInfo.userInfo.wifiCloseTime == null) {
				getWifiCloseTimeFromSharedPreferences(mContext);
			}
			if (GlobalInfo.userInfo.wifiCloseTime != null) {
				// Cloned so that wheel edits leave the global value untouched until a save
				// succeeds.
				wifiCloseTime = GlobalInfo.userInfo.wifiCloseTime.clone();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (wifiCloseTime != null && wifiCloseTime.isClockSleep) {
			sb_switch_clock_sleep.setChecked(true);
		} else {
			sb_switch_clock_sleep.setChecked(false);
		}

		if (wifiCloseTime == null) {
			wifiCloseTime = new NoxClockSleep();
		}
		if (TimeUtill.HourIs24()) {
			hourItems = new String[24];
		} else {
			hourItems = new String[12];
		}
		// In 24-hour mode hours become DF_2-formatted 0 to 23; in 12-hour mode they are "1" to
		// "12", so wheel index i shows hour i + 1.
		for (int i = 0; i < minuteItems.length; i++) {
			if (hourItems.length == 24) {
				if (i < hourItems.length) {
					hourItems[i] = StringUtil.DF_2.format(i);
				}
			} else {
				if (i < hourItems.length) {
					hourItems[i] = String.valueOf(i + 1);
				}
			}
			minuteItems[i] = StringUtil.DF_2.format(i);
		}
		String[] items_am_pm = { getString(R.string.am),
				getString(R.string.pm) };
		hourAdapter = new ArrayWheelAdapter<String>(hourItems);
		minuteAdapter = new ArrayWheelAdapter<String>(minuteItems);
		apmAdapter = new ArrayWheelAdapter<String>(items_am_pm);

		wvHour.setAdapter(hourAdapter);
		wvMinute.setAdapter(minuteAdapter);
		wvAPM.setAdapter(apmAdapter);

		wvHour.setCyclic(true);
		wvMinute.setCyclic(true);
		wvAPM.setCyclic(false);

		if (TimeUtill.HourIs24()) {
			is24 = true;
			wvHour.setCurrentItem(wifiCloseTime.startHour);
			wvAPM.setVisibility(View.GONE);
		} else {
			is24 = false;
			// Maps a 0-23 hour to a 12-hour wheel index: 15 gives convertHour 3 and index 2 ("3");
			// 0 and 12 give convertHour 0 and index 11 ("12").
			wvHour.setCurrentItem(convertHour(wifiCloseTime.startHour) == 0 ? 11
					: convertHour(wifiCloseTime.startHour) - 1);
			wvAPM.setVisibility(View.VISIBLE);
			if (wifiCloseTime.startHour < 12) {
				isAM = true;
				wvAPM.setCurrentItem(0);
			} else {
				isAM = false;
				wvAPM.setCurrentItem(1);
			}
		}
		wvMinute.setCurrentItem(wifiCloseTime.startMinute);
		setTimeText();

	}

	private void setClockTips() {
		tvClockTips.setText(R.string.tv_tips_closeWifi);
	}

	SlipButton.OnCheckChangedListener onCheckChangedListenerImpl = new SlipButton.OnCheckChangedListener() {

		@Override
		public void onCheckChanged(SlipButton sButton, boolean isCheck) {
			if (isCheck) {
				if (wifiCloseTime == null)
					wifiCloseTime = new NoxClockSleep();
				wifiCloseTime.isClockSleep = true;
				layout_sleepclock_set.setVisibility(View.VISIBLE);
				tvClockTips.setVisibility(View.GONE);
				// Highlights the row the wheels edit, which stays as it was before switching off.
				layout_sleepclock_start_time.setBackgroundColor(isStartTime ? getResources().getColor(R.color.white_5) : Color.TRANSPARENT);
				layout_sleepclock_end_time
						.setBackgroundColor(isStartTime ? Color.TRANSPARENT : getResources().getColor(R.color.white_5));
			} else {
				layout_sleepclock_set.setVisibility(View.GONE);
				tvClockTips.setVisibility(View.VISIBLE);
				setClockTips();
				if (wifiCloseTime == null)
					wifiCloseTime = new NoxClockSleep();
				wifiCloseTime.isClockSleep = false;
			}
		}
	};
	
	@Override
	protected void onResume() {
		isinitUI = false;
		super.onResume();
	}

	@Override
	protected void onSleepClick(View v) {

		// The title buttons are handled first; their ids match no case in the switch below, so it
		// does nothing for them.
		if (v == ivLeft) {
			checkBeforeExit();

		} else if (v == ivRight) {
			saveConfig();
		}

		switch (v.getId()) {
		case R.id.layout_sleepclock_start_time:
			v.setBackgroundColor(getResources().getColor(R.color.white_4));
			layout_sleepclock_end_time
					.setBackgroundColor(Color.TRANSPARENT);

			// In 12-hour mode a row change starts out as needing an AM/PM adjustment; the checks
			// below clear the flag when the current AM/PM already matches the start hour's half of
			// the day.
			if (!isStartTime) {
				if (!is24)
					isStartEndChange = true;
			}
			if (!isStartTime) {
				isStartTime = true;
				if (isAM && wifiCloseTime.startHour < 12) {
					isStartEndChange = false;
				}
				if (!isAM && wifiCloseTime.startHour >= 12) {
					isStartEndChange = false;
				}
				// Moves the wheels to the start time using the same index mapping as initUI, 0 to
				// 23 directly in 24-hour mode.
				if (is24) {
					wvHour.setCurrentItem(wifiCloseTime.startHour);
				} else {
					wvHour.setCurrentItem(convertHour(wifiCloseTime.startHour) != 0 ? (convertHour(wifiCloseTime.startHour) - 1)
							: 11);
				}
				wvMinute.setCurrentItem(wifiCloseTime.startMinute);
				if (!is24) {
					wvAPM.setCurrentItem(wifiCloseTime.startHour < 12 ? 0 : 1);
				}
			}
			break;
		case R.id.layout_sleepclock_end_time:
			v.setBackgroundColor(getResources().getColor(R.color.white_4));
			layout_sleepclock_start_time
					.setBackgroundColor(Color.TRANSPARENT);

			// Same as the start-row case, checked against the end hour.
			if (isStartTime) {
				if (!is24)
					isStartEndChange = true;
			}
			if (isStartTime) {
				isStartTime = false;
				if (isAM && wifiCloseTime.endHour < 12) {
					isStartEndChange = false;
				}
				if (!isAM && wifiCloseTime.endHour >= 12) {
					isStartEndChange = false;
				}
				if (is24) {
					wvHour.setCurrentItem(wifiCloseTime.endHour);
				} else {
					wvHour.setCurrentItem(convertHour(wifiCloseTime.endHour) != 0 ? (convertHour(wifiCloseTime.endHour) - 1)
							: 11);
				}

				wvMinute.setCurrentItem(wifiCloseTime.endMinute);
				if (!is24) {
					wvAPM.setCurrentItem(wifiCloseTime.endHour >= 12 ? 1 : 0);

				}
			}
			break;
		}

	}

	/**
	 * Folds a 0-23 hour into 0-11, for example 12 to 0 and 23 to 11.
	 */
	private int convertHour(int hour) {
		return hour >= 12 ? (hour - 12) : hour;
	}

	/**
	 * Takes a 12-hour label value (1-12) and the current isAM: AM 12 gives 0 and AM 7 gives 7; PM
	 * 7 gives 19 and PM 12 gives 12. In 24-hour mode the value is returned as is.
	 */
	private String calculateHour(int hour) {
		if (is24) {
			return String.valueOf(hour);
		} else {
			if (isAM) {
				hour = hour == 12 ? 0 : hour;
				return String.valueOf(hour);
			} else {
				return hour + 12 == 24 ? "12" : String.valueOf((hour + 12));
			}
		}
	}

	private void setTimeText() {
		if (is24) {
			tv_sleepclock_start_time.setText(StringUtil.DF_2
					.format(wifiCloseTime.startHour)
					+ ":"
					+ StringUtil.DF_2.format(wifiCloseTime.startMinute));
			tv_sleepclock_end_time.setText(StringUtil.DF_2
					.format(wifiCloseTime.endHour)
					+ ":"
					+ StringUtil.DF_2.format(wifiCloseTime.endMinute));
		} else {
			// 12-hour display shows hour 0 as "12" with AM and 13 as "01" with PM, the suffix
			// coming from whether the stored hour is below 12.
			tv_sleepclock_start_time.setText(StringUtil.DF_2
					.format(convertHour(wifiCloseTime.startHour) == 0 ? 12
							: convertHour(wifiCloseTime.startHour))
					+ ":"
					+ StringUtil.DF_2.format(wifiCloseTime.startMinute)
					+ (wifiCloseTime.startHour < 12 ? getString(R.string.am)
							: getString(R.string.pm)));
			tv_sleepclock_end_time.setText(StringUtil.DF_2
					.format(convertHour(wifiCloseTime.endHour) == 0 ? 12
							: convertHour(wifiCloseTime.endHour))
					+ ":"
					+ StringUtil.DF_2.format(wifiCloseTime.endMinute)
					+ (wifiCloseTime.endHour < 12 ? getString(R.string.am)
							: getString(R.string.pm)));
		}
	}

	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Ignored during setup and while the time panel is hidden, so switch-off state never
			// receives wheel edits.
			if (isinitUI)
				return;
			if (layout_sleepclock_set.getVisibility() == View.GONE)
				return;
			if (wheel == wvHour) {
				if (isStartEndChange)
					return;
				if (isStartTime) {
					// The hour wheel index is turned back into a 0-23 hour: in 12-hour mode index
					// 2 with PM gives calculateHour(3) and 15.
					wifiCloseTime.startHour = Byte
							.valueOf(calculateHour(is24 ? newValue
									: newValue + 1));
				} else {
					wifiCloseTime.endHour = Byte.valueOf(calculateHour(is24 ? newValue
							: newValue + 1));
				}
			} else if (wheel == wvMinute) {
				if (isStartEndChange)
					return;
				if (isStartTime) {
					// The minute is read back from the label text, so index 7 stores 7.
					wifiCloseTime.startMinute = Byte
							.valueOf(minuteItems[newValue]);
				} else {
					wifiCloseTime.endMinute = Byte
							.valueOf(minuteItems[newValue]);
				}
			} else if (wheel == wvAPM) {
				// isAM is updated before the early return so that later hour changes on this row
				// use the new half of the day.
				isAM = newValue == 0 ? true : false;
				if (isStartEndChange) {
					isStartEndChange = false;
					return;
				}

				if (!is24) {
					// Moves the stored hour by 12 across the half-day boundary, so 15 becomes 3
					// when AM is chosen and 3 becomes 15 when PM is chosen.
					if (isAM) {
						if (isStartTime) {
							wifiCloseTime.startHour -= 12;
						} else {
							wifiCloseTime.endHour -= 12;
						}
					} else {
						if (isStartTime) {
							wifiCloseTime.startHour += 12;
						} else {
							wifiCloseTime.endHour += 12;
						}
					}
				}

			}
			setTimeText();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending save timeout so it cannot open a dialog after the activity is gone.
		handler.removeMessages(DialogYesNo);
		if (deviceServer != null) {
			deviceServer.closeBle();
		}

	}

	private void saveConfig() {
		// An unchanged setting exits at once; otherwise both the network and Bluetooth must be
		// available before the save starts.
		if (!isModify()) {
			exit();
			return;
		}
		if (!NetWorkUtil.isNetworkConnected(mContext)) {
			DialogUtil.showTips(mContext, R.string.not_connect_internet);
			return;
		}
		if (!BluetoothUtil.isBluetoothOpen(mContext)) {
			Intent enabler = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enabler, BleHelper.REQCODE_OPEN_BT);
			return;
		}
		loading = new LoadingDialog(mContext);
		loading.setMessage(R.string.waiting);
		loading.setCancelable(false);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		// Save timeout: if no callback arrives within 30 seconds, DialogYesNo closes the loading
		// dialog and offers a retry.
		handler.sendEmptyMessageDelayed(DialogYesNo, 30 * 1000);
		new Thread() {
			public void run() {
				// The device call runs off the UI thread, and its callback only posts messages to
				// handler, so all UI work happens on the thread that created handler.
				deviceServer.setWifiSleepTime(
						GlobalInfo.userInfo.bleDevice.btMacAddress,
						wifiCloseTime, new SleepCallBack() {
							@Override
							public void sleepCallBack(int retCode, Object data) {
								// A callback that arrives after the activity has died is dropped,
								// leaving the global value unchanged.
								if (ActivityUtil.isActivityAlive(WifiCloseActivity.this)) {
									handler.removeMessages(DialogYesNo);
									if (retCode == 0) {
										// On success the edited object becomes the global value
										// and is then cached and uploaded by setWifiCloseTime
										// before the activity exits.
										GlobalInfo.userInfo.wifiCloseTime = wifiCloseTime;
										setWifiCloseTime(GlobalInfo.userInfo.wifiCloseTime);
										handler.sendEmptyMessage(ActivityExit);
										
									} else {
										handler.obtainMessage(
												DialogShow,
												getString(R.string.SaveRemark_ERR))
												.sendToTarget();
									}
								}
							}
						});
			}
		}.start();
	}

	@Override
	protected void exit() {
		// When an enabled window covers the current time, both connection states are set to
		// ConnState_Err before leaving.
		if (GlobalInfo.userInfo.wifiCloseTime != null
				&& GlobalInfo.userInfo.wifiCloseTime.isClockSleep
				&& isInWifiClosetime()) {
			deviceServer.setConnState(DeviceServer.ConnState_Err, false);
			deviceServer.setbConnState(DeviceServer.ConnState_Err);
		}
		super.exit();
	}

	private boolean isModify() {
		// A null working copy counts as unchanged; otherwise the decision is left to
		// NoxClockSleep.isSame against the global value.
		if (wifiCloseTime != null
				&& !wifiCloseTime.isSame(wifiCloseTime,
						GlobalInfo.userInfo.wifiCloseTime)) {
			return true;
		} else {
			return false;
		}
	}

	private void checkBeforeExit() {
		// With unsaved edits the user chooses between saving and leaving without saving; otherwise
		// the activity exits directly.
		if (isModify()) {
			final YesNoDialog dialog = new YesNoDialog(mContext);
			dialog.setInfo(0, R.string.content_modify_save);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					saveConfig();

				}
			});
			dialog.setOnNoBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exit();

				}
			});
			dialog.show();
		} else {
			exit();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ActivityExit:
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				exit();
				break;
			case DialogShow:
				DialogUtil.showTips(mContext, msg.obj.toString());
				// The error tip stays visible for 1.7 seconds before the activity exits without
				// saving.
				handler.sendEmptyMessageDelayed(ActivityExit, 1700);
				break;
			case DialogYesNo:
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				showYesNoDialog(R.string.tv_closeWifi_save_error,
						R.string.retry, R.string.cancel);
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same path as the back button and is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showYesNoDialog(int desId, int okId, int cancelId) {
		final YesNoDialog dialog = new YesNoDialog(mContext);
		dialog.setInfo(0, desId);
		dialog.setBtnLabel(okId, cancelId);
		dialog.setOnYesBtnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Retry repeats every saveConfig check and starts a new 30-second timeout.
				saveConfig();

			}
		});
		dialog.setOnNoBtnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();

			}
		});
		dialog.show();
	}

	public void setWifiCloseTime(final NoxClockSleep wifiCloseTime){
		new Thread() {
			public void run() {
				try{
					// The local cache is written before the upload, so it keeps the new value even
					// if the request fails or throws.
					saveWifiCloseTime2SharedPreferences(wifiCloseTime);
					
					HashMap<String, String> params = new HashMap<>();
					params.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
					params.put("deviceType", String.valueOf(8));
					params.put("startHour", String.valueOf(wifiCloseTime.startHour));
					params.put("startMinute", String.valueOf(wifiCloseTime.startMinute));
					params.put("endHour", String.valueOf(wifiCloseTime.endHour));
					params.put("endMinute", String.valueOf(wifiCloseTime.endMinute));
					// The server receives the enabled state as 1 or 0 together with the device id
					// and type 8.
					params.put("flag", String.valueOf(wifiCloseTime.isClockSleep?1:0));
					String res = HttpUtil.sendPost(WebUrlConfig.WIFI_close_time_set, params);
					if(res!=null){
						JSONObject json = new JSONObject(res);
						int result = json.optInt("status");
						if(result!=0){
							String msg = json.optString("msg");
						}
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	public static void getWifiCloseTime(){
		if(GlobalInfo.userInfo.bleDevice==null){
			return;
		}
		// Only devices of type 8 are fetched; any other type leaves the global value as it is.
		if(GlobalInfo.userInfo.bleDevice.deviceType==8){
			new Thread() {
				public void run() {
					try{
						// The global value is cleared first, so readers see null until the request
						// or the cache fallback sets it again.
						GlobalInfo.userInfo.wifiCloseTime = null;
						HashMap<String, String> params = new HashMap<>();
						params.put("deviceType", String.valueOf(8));
						String res = HttpUtil.sendPost(WebUrlConfig.WIFI_close_time_get, params);
						if(res!=null){
							JSONObject json = new JSONObject(res);
							int result = json.optInt("status");
							if(result==0){
								// A missing data or wificlose object gives null here, and the
								// resulting exception falls through to the cache fallback below.
								JSONObject jsonObject = json.optJSONObject("data").optJSONObject("wificlose");
								NoxClockSleep wifiCloseTime = new NoxClockSleep();
								wifiCloseTime.isClockSleep = jsonObject.optInt("flag")==1;
								wifiCloseTime.startHour = (byte) jsonObject.optInt("startHour");
								wifiCloseTime.startMinute = (byte) jsonObject.optInt("startMinute");
								wifiCloseTime.endHour = (byte) jsonObject.optInt("endHour");
								wifiCloseTime.endMinute = (byte) jsonObject.optInt("endMinute");
								GlobalInfo.userInfo.wifiCloseTime = wifiCloseTime;
								saveWifiCloseTime2SharedPreferences(wifiCloseTime);
								// Returning here skips the cache fallback, which runs after a null
								// response, a non-zero status or any exception.
								return;
							}else{
								String msg = json.optString("msg");
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					// fall back to the locally cached value
					getWifiCloseTimeFromSharedPreferences(SleepApplication.getScreenManager().getApplicationContext());
				};
			}.start();
		}
	}
	
	
	public static void saveWifiCloseTime2SharedPreferences(NoxClockSleep wifiCloseTime) {
		String wifiCloseTimeJson = SleepUtil.getWifiCloseTimeJson(wifiCloseTime);
		// Writes only JSON longer than 10 characters, under a key made of "wifiCloseTime" and the
		// current userId; commit writes synchronously.
		if (wifiCloseTimeJson.length() > 10) {
			SharedPreferences sharedPreferences =SleepApplication.getScreenManager().getSharedPreferences(FILE_NAME,
					MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("wifiCloseTime"+GlobalInfo.userInfo.userId, wifiCloseTimeJson);
			editor.commit();
		}
	}
	
	public static void getWifiCloseTimeFromSharedPreferences(Context cxt) {
		SharedPreferences sharedPreferences = cxt.getSharedPreferences(
				FILE_NAME, MODE_PRIVATE);
		String json = sharedPreferences.getString("wifiCloseTime"+GlobalInfo.userInfo.userId, null);
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				NoxClockSleep wifiCloseTime = new NoxClockSleep();
				// Reads the keys isClockSleep, startHour, startMinute, endHour and endMinute, and
				// only a successful parse replaces the global value.
				wifiCloseTime.isClockSleep = jsonObject
						.optBoolean("isClockSleep");
				wifiCloseTime.startHour = (byte) jsonObject.optInt("startHour");
				wifiCloseTime.startMinute = (byte) jsonObject
						.optInt("startMinute");
				wifiCloseTime.endHour = (byte) jsonObject.optInt("endHour");
				wifiCloseTime.endMinute = (byte) jsonObject.optInt("endMinute");
				GlobalInfo.userInfo.wifiCloseTime = wifiCloseTime;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	
	public static boolean isInWifiClosetime(){
		boolean res = false;
		if(GlobalInfo.userInfo.wifiCloseTime==null){
			// The fetch runs on its own thread and this call does not wait for it; while the value
			// is still null the result is false.
			getWifiCloseTime();
		}
		if(GlobalInfo.userInfo.wifiCloseTime!=null&&GlobalInfo.userInfo.wifiCloseTime.isClockSleep){
			Calendar calendar = Calendar.getInstance();
			// Seconds and milliseconds are zeroed so that the current time compares with start and
			// end at minute precision, all on today's date.
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);
			long currentTime = calendar.getTimeInMillis();
			
			calendar.set(Calendar.HOUR_OF_DAY, GlobalInfo.userInfo.wifiCloseTime.startHour);
			calendar.set(Calendar.MINUTE, GlobalInfo.userInfo.wifiCloseTime.startMinute);
			long startTime = calendar.getTimeInMillis();
			
			calendar.set(Calendar.HOUR_OF_DAY, GlobalInfo.userInfo.wifiCloseTime.endHour);
			calendar.set(Calendar.MINUTE, GlobalInfo.userInfo.wifiCloseTime.endMinute);
			long endTime = calendar.getTimeInMillis();
			// An end not after the start means the window wraps past midnight: for 22:00 to 06:00,
			// 23:30 and 05:00 are inside and 12:00 is not, and equal start and end match the whole
			// day.
			if(endTime<=startTime){
				if(currentTime>=startTime||currentTime<=endTime){
					res = true;
				}
			}else{//endTime>startTime
				// A same-day window includes both ends, so for 09:00 to 17:00 both 09:00 and 17:00
				// count as inside.
				if(currentTime>=startTime&&currentTime<=endTime){
					res = true;
				}
			}
		}
		
		LogUtil.log("isInWifiClosetime res:" + res);
		return res;
	}
}
