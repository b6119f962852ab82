/*
 * Lets the user switch automatic monitoring on or off for the bound device, pick a daily start
 * time, and push that setting to the device and then to the server. initUI loads
 * GlobalInfo.userInfo.bleDevice.autoStart into the enable, hour and minute fields. The wheel and
 * switch listeners keep those fields in step with the selection, and isModify compares them with
 * the loaded config. Saving goes through saveConfig. It either calls server.setAutoMonite at once
 * or first reconnects through LoginHelper.connAndLogin, whose socketHandler then makes the same
 * call. callBack stores a successful result globally, uploads it with AutoStartHelper and leaves
 * through back().
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.ui.help.AutoStartHelper;
import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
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

public class AutoStartActivity extends BaseActivity {
	private static final String TAG = AutoStartActivity.class
			.getSimpleName();

	private TextView tvLabel;
	private View body;
	private TextView tvTips;
	private WheelView wvHour;
	private WheelView wvMinute;
	private WheelView wvAPM;
	private SlipButton sbAutoStart;

	/**
	 * Sized in initUI to 24 or 12 entries by the clock format, holding labels "00".."23" or
	 * "1".."12"; onChanged parses these labels back into numbers.
	 */
	private String[] hourItems;
	/**
	 * Labels "00".."59", so a wheel index equals its minute value; its length also bounds the loop
	 * that fills hourItems.
	 */
	private String[] minuteItems = new String[60];

	private WheelAdapter hourAdapter;
	private WheelAdapter minuteAdapter;
	private WheelAdapter apmAdapter;

	/**
	 * Working copy of the switch state (1 on, 0 off), edited by the switch listener and compared
	 * with autoStartConfig.enable in isModify.
	 */
	private byte enable;
	/**
	 * Kept on the 24-hour clock: in 12-hour mode the wheel label is converted with
	 * TimeUtill.getHour24.
	 */
	private byte hour;
	private byte minute;

	private LoadingDialog loading;
	private String from;
	private boolean isFromBind;

	/**
	 * Raised to 1 by socketHandler when a connection attempt fails (message 256); saveConfig's
	 * fallback branch then shows a not-online tip instead of reconnecting again, and resets it to
	 * 0.
	 */
	private int retryTimes = 0;
	/**
	 * 0 for AM, 1 for PM, matching the apm wheel indices; apmOriginal keeps the loaded value so
	 * isModify can detect a change.
	 */
	private int apmCurrent;
	private int apmOriginal;

	/**
	 * The config object that was loaded; callBack later replaces GlobalInfo's reference, but this
	 * field keeps the old one for comparisons.
	 */
	private BaseClock autoStartConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_autostart);
		// Views must be looked up before initListener and initUI dereference them.
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvLabel = (TextView) findViewById(R.id.label);
		body = findViewById(R.id.body);
		tvTips = (TextView) findViewById(R.id.sleepremind_tips);
		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		wvAPM = (WheelView) findViewById(R.id.apm);
		sbAutoStart = (SlipButton) findViewById(R.id.sleep_remind_switch);

	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);

		wvHour.addChangingListener(changedListener);
		wvMinute.addChangingListener(changedListener);
		wvAPM.addChangingListener(changedListener);
		sbAutoStart.SetOnChangedListener(sbBtnOnCheckedChangedListener);
	}

	@Override
	public void initUI() {
		Intent intent = getIntent();
		if (intent != null) {
			from = intent.getStringExtra("from");
			isFromBind = intent.getBooleanExtra("isFromBind", false);
		}
		LogUtil.log(TAG + " initUI server:" + server + ",from:" + from
				+ ",isFromBind:" + isFromBind);
		// If a Wi-Fi bed server is in the error state, it is closed and re-initialised for the
		// current device type before the screen is used; the socket check's callback ignores its
		// result.
		if (server != null && server.getConnState() == DeviceServer.ConnState_Err
				&& server instanceof WifiBedServerImpi) {
			server.closeServer();
			((WifiBedServerImpi) server).initDeviceServer(GlobalInfo.userInfo.bleDevice.deviceType);
			((WifiBedServerImpi) server)
					.isSocketNotLive(new SleepCallBack() {

						@Override
						public void sleepCallBack(int result, Object obj) {
						}
					});
		}

		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setImageResource(R.drawable.btn_ok);
		tvTitle.setText(R.string.auto_start_monite);
		tvLabel.setText(R.string.reston_auto_monite);
		// Device types 1 and 3 get their own product names in the tip; every other type uses a
		// generic name.
		if (GlobalInfo.userInfo.bleDevice.deviceType == 1) {
			tvTips.setText(getString(R.string.tips_device_autostart_on_,
					StringUtil.getNameString(R.string.reston,
							StringUtil.Product_name_reston)));
		} else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
			tvTips.setText(getString(R.string.tips_device_autostart_on_,
					StringUtil.getNameString(R.string.pillow,
							StringUtil.Product_name_pillow)));
		} else {
			tvTips.setText(getString(R.string.tips_device_autostart_on_,
					getString(R.string.product_name31)));
		}

		// Requires the global autoStart config to be non-null; every later read of the stored
		// values goes through this reference.
		autoStartConfig = GlobalInfo.userInfo.bleDevice.autoStart;
		enable = autoStartConfig.enable;
		sbAutoStart.setChecked(enable == 1);

		if (TimeUtill.HourIs24()) {
			hourItems = new String[24];
		} else {
			hourItems = new String[12];
		}

		// Runs 60 times for the minutes, and fills hour labels only while i is below the hour
		// count; in 12-hour mode index 0 is "1" and index 11 is "12".
		for (int i = 0; i < minuteItems.length; i++) {
			if (hourItems.length == 24) {
				if (i < hourItems.length) {
					hourItems[i] = StringUtil.DF_2.format(i);
				}
			} else {
				if (i < hourItems.length) {
					hourItems[i] = String.valueOf((i + 1));
				}
			}
			minuteItems[i] = StringUtil.DF_2.format(i);
		}

		String[] apm = new String[] { getString(R.string.am),
				getString(R.string.pm) };
		hourAdapter = new ArrayWheelAdapter<String>(hourItems);
		minuteAdapter = new ArrayWheelAdapter<String>(minuteItems);
		apmAdapter = new ArrayWheelAdapter<String>(apm);
		wvHour.setAdapter(hourAdapter);
		wvMinute.setAdapter(minuteAdapter);
		wvAPM.setAdapter(apmAdapter);
		// Hours and minutes wrap around when scrolled, the two-entry AM/PM wheel does not.
		wvHour.setCyclic(true);
		wvMinute.setCyclic(true);
		wvAPM.setCyclic(false);

		hour = autoStartConfig.hour;
		minute = autoStartConfig.minute;
		// TimeUtill.isAM decides the initial AM/PM wheel position; apmOriginal snapshots it.
		apmCurrent = TimeUtill.isAM(hour, minute) ? 0 : 1;
		apmOriginal = apmCurrent;

		LogUtil.log(TAG + " hour:" + hour + ",minute:" + minute);
		if (TimeUtill.HourIs24()) {
			wvAPM.setVisibility(View.GONE);
			wvHour.setCurrentItem(hour);
		} else {
			wvAPM.setVisibility(View.VISIBLE);
			// Calendar.HOUR returns 0..11 from the 24-hour value, and the label list starts at
			// "1", hence the minus one; for example hour 21 gives HOUR 9 and wheel item 8,
			// labelled "9".
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.AM_PM, apmCurrent);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			wvHour.setCurrentItem(cal.get(Calendar.HOUR) - 1);
			if (apmCurrent == 0) {
				wvAPM.setCurrentItem(0);
			} else {
				wvAPM.setCurrentItem(1);
			}
		}
		// Minute labels start at "00", so the stored minute is used directly as the index.
		wvMinute.setCurrentItem(minute);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			checkBeforeExit();
		} else if (v == ivRight) {
			saveAndExit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is routed through the same unsaved-changes check as the left title button and
		// consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void checkBeforeExit() {
		// Yes saves, and the screen closes only after the device reports success in callBack; No
		// leaves and discards the edits.
		if (isModify()) {
			// throw out confirmation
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
					back();
				}
			});
			dialog.show();
		} else {
			back();
		}
	}

	// auto monite modify method
	// modify when enable switch or(and) time change
	private boolean isModify() {
		// && binds tighter than ||, so this is true when the switch changed, or when it is on and
		// the hour, minute or AM/PM differs; with monitoring off before and after, time edits
		// count as no change.
		return (enable != autoStartConfig.enable)
				|| (enable == 1)
				&& ((hour != autoStartConfig.hour)
						|| (minute != autoStartConfig.minute) || (apmCurrent != apmOriginal));
	}

	// have confirm button
	private void saveAndExit() {
		if (isModify()) {
			saveConfig();
		} else {
			back();
		}
	}

	// build the config from the current selection
	private BaseClock getCurAutoStartConfig() {
		// A new object is built on each call from the working fields, with all seven entries of
		// repeat set to 1.
		BaseClock config = new BaseClock();
		config.enable = enable;
		config.hour = hour;
		config.minute = minute;
		config.repeat = new byte[] { 1, 1, 1, 1, 1, 1, 1 };
		return config;
	}

	private void saveConfig() {
		// Checks run in order: internet first, then, for the lighting-mode server, whether its
		// device is online.
		if (!NetWorkUtil.isNetworkConnected(mContext)) {
			DialogUtil.showTips(mContext, R.string.not_connect_internet);
		} else if ((server instanceof LightAndRODeviceServer) && (!server.isNoxOnline())) {// 照明状态下，夜哨在线情况下才允许设置
			DialogUtil
					.showTips(mContext, R.string.tips_save_sleephelper_light_notonline);
		} else {
			// The loading dialog is created once and reused by later saves and by socketHandler
			// and callBack.
			if (loading == null) {
				loading = new LoadingDialog(mContext);
				loading.setMessage(R.string.waiting);
				loading.setCancelable(false);
				loading.setCanceledOnTouchOutside(false);
			}
			BaseClock config = getCurAutoStartConfig();
			LogUtil.log(TAG + " saveConfig server:" + server + ",retryTimes:"
					+ retryTimes + ",config:" + config);
			// When already connected, the config is sent straight away and the answer arrives in
			// callBack.
			if (server.getConnState() == DeviceServer.ConnState_Success) {
				retryTimes = 0;
				loading.show();
				server.setAutoMonite(config, callBack, GlobalInfo.userInfo.bleDevice.deviceType);
			} else if (server instanceof LightAndRODeviceServer) {
				retryTimes = 0;
				loading.dismiss();
				if ((server instanceof LightAndRODeviceServer)
						&& (!server.isNoxOnline())) {// 照明状态下，夜哨在线情况下才允许设置
					String dn = "";
					if (GlobalInfo.userInfo.bleDevice.deviceType == 1) {
						dn = StringUtil.getNameString(R.string.reston,
								StringUtil.Product_name_reston);
					} else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
						dn = StringUtil.getNameString(R.string.pillow,
								StringUtil.Product_name_pillow);
					} else {
						dn = getString(R.string.label_device);
					}
					DialogUtil.showTips(mContext, getString(
							R.string.tips_set_autostart_device_not_online_, dn));
				}
			} else if (server instanceof OnlyRODeviceServerImpi) {
				// For this server type the user is asked to connect first; on Yes, connAndLogin
				// runs and socketHandler's message 0 then sends the config.
				retryTimes = 0;
				loading.dismiss();
				final YesNoDialog dialog = new YesNoDialog(mContext);
				String tip = "";
				if (GlobalInfo.userInfo.bleDevice.deviceType == 1) {
					tip = getString(
							R.string.tips_connect_4_set_automonite_,
							StringUtil.getNameString(R.string.reston,
									StringUtil.Product_name_reston));
				} else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
					tip = getString(
							R.string.tips_connect_4_set_automonite_,
							StringUtil.getNameString(R.string.pillow,
									StringUtil.Product_name_pillow));
				}
				dialog.setInfo(0, tip);
				dialog.setBtnLabel(R.string.yes, R.string.no);
				dialog.setOnYesBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						LoginHelper.connAndLogin(socketHandler);
					}
				});
				dialog.setOnNoBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				// First failure path: reconnect; after socketHandler has counted one failed
				// connection, show the not-online tip instead of reconnecting again.
				if (retryTimes == 1) {
					retryTimes = 0;
					loading.dismiss();
					DialogUtil.showTips(mContext, getString(
							R.string.tips_set_autostart_device_not_online_,
							getString(R.string.label_device)));
				} else {
					retryTimes = 0;
					LoginHelper.connAndLogin(socketHandler);
				}

			}
		}
	}

	/**
	 * Message 0 shows loading and sends the current config, 256 counts a failed connection and
	 * tells the user, and 3001 is posted by callBack 1700 ms after a failure to leave the screen
	 * unless it was opened with from "createAccount".
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(true) {

		@Override
		public Activity getActivity() {
			return AutoStartActivity.this;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil.log(TAG + " handleMessage what:" + msg.what);
			switch (msg.what) {
			case 0:
				loading.show();
				BaseClock config = getCurAutoStartConfig();
				server.setAutoMonite(config, callBack,
						GlobalInfo.userInfo.bleDevice.deviceType);
				break;
			case 256:
				retryTimes++;
				DialogUtil.showTips(mContext, R.string.connect_fail);
				break;
			case 3001:

				if (!"createAccount".equals(from)) {
					back();
				}
				break;
			}
		}
	};

	/**
	 * The result is handled on the UI thread because it touches dialogs and views; on success the
	 * new config replaces the global one and is then uploaded with AutoStartHelper.
	 */
	private SleepCallBack callBack = new SleepCallBack() {

		@Override
		public void sleepCallBack(final int result, final Object obj) {
			LogUtil.log(TAG + " callBack res:" + result + ",obj:" + obj);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result == 0) {
						BaseClock config = getCurAutoStartConfig();
						GlobalInfo.userInfo.bleDevice.autoStart = config;
						// The screen closes once the upload answers, whatever its result.
						AutoStartHelper.saveConfig2Server(config,
								new SleepCallBack() {
									@Override
									public void sleepCallBack(int result,
											Object obj) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												loading.dismiss();
												back();
											}
										});
									}
								});
					} else {
						loading.dismiss();
						String tips = getString(R.string.tips_set_autostart_fail);
						// Codes -1 and 13 produce the device-not-online text; any other failure
						// shows obj's text if there is one, otherwise the generic failure text.
						if (result == -1 || result == 13) {
							String dn = "";
							if (GlobalInfo.userInfo.bleDevice.deviceType == 1) {
								dn = StringUtil.getNameString(R.string.reston,
										StringUtil.Product_name_reston);
							} else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
								dn = StringUtil.getNameString(R.string.pillow,
										StringUtil.Product_name_pillow);
							} else {
								dn = getString(R.string.label_device);
							}
							tips = getString(
									R.string.tips_set_autostart_device_not_online_,
									dn);
						} else {
							if (obj != null) {
								tips = obj.toString();
							}
						}
						DialogUtil.showTips(mContext, tips);
						socketHandler
								.sendEmptyMessageDelayed(
										3001,
										1700L);
					}
				}
			});
		}

	};

	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// newValue is a wheel index; Byte.valueOf parses its label, so "07" becomes 7.
			if (wheel == wvHour) {
				byte tmp = Byte.valueOf(hourItems[newValue]);
				if (TimeUtill.HourIs24()) {
					hour = tmp;
				} else {
					hour = TimeUtill.getHour24(tmp, minute, apmCurrent);
				}
			} else if (wheel == wvMinute) {
				minute = Byte.valueOf(minuteItems[newValue]);
			} else if (wheel == wvAPM) {
				apmCurrent = newValue;
				if (!TimeUtill.HourIs24()) {
					byte tmp = Byte.valueOf(hourItems[wvHour.getCurrentItem()]);
					hour = TimeUtill.getHour24(tmp, minute, apmCurrent);
				}
			}
		}
	};

	private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {

		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			// The switch sets enable and shows either the time wheels or the explanatory tip,
			// never both.
			byte tmp = checkState ? (byte) 1 : 0;
			if (slipButton == sbAutoStart) {
				enable = tmp;
				body.setVisibility(checkState ? View.VISIBLE : View.GONE);
				tvTips.setVisibility(checkState ? View.GONE : View.VISIBLE);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result of request 2457: OK, or a cancel on the device model that
		// SleepUtil.isSamsungNote3 checks for, starts a connection; any other result marks the
		// server off and, when opened from account creation, shows the bind result dialog.
		if (requestCode == 2457) {
			if (SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED){
				LoginHelper.connAndLogin(socketHandler);
			}else 
			if (resultCode == Activity.RESULT_OK) {// 连接
				LoginHelper.connAndLogin(socketHandler);
			} else {// 断开
				server.setConnState(DeviceServer.ConnState_OFF);
				if ("createAccount".equals(from)) {
					showBindResult(from);
				}
			}
		}
	}

	private void showBindResult(String from) {
		BindResultDialog dialog = new BindResultDialog(mContext,
				GlobalInfo.userInfo.bleDevice.deviceType, from);
		dialog.show();
	}

	// return to MainActivity when opened from binding
	public void back() {
		// from is read again from the intent here rather than from the field set in initUI.
		String from = getIntent().getStringExtra("from");
		LogUtil.log(TAG + " back from:" + from + "--------------isFromBind:"
				+ isFromBind);
		// When opened during binding, MainActivity is brought forward with CLEAR_TOP on the device
		// tab or the real-time sleep tab, and then this screen exits either way.
		if (isFromBind) {
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// show a different tab depending on the activity that opened this one
			if ("myDevice".equals(from)) {
				intent.putExtra("tabIndex", MainActivity.TAB_MYDEVICE);
			} else {
				intent.putExtra("tabIndex", MainActivity.TAB_SLEEP_REALTIME);
			}
			mContext.startActivity(intent);
		}
		exit();
	}

}
