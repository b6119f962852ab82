/*
 * Detail screen for the device held in GlobalInfo.userInfo.bleDevice. onResume picks version info
 * by device type, shows either the firmware version or a new-version marker, and refreshes the
 * auto-start time and the per-type layout. When the shared server reports a successful connection,
 * onResume also asks it for the current Wi-Fi name. Click handling lives in onSleepClick, which
 * opens the upgrade, tutorial, Wi-Fi change and close-Wi-Fi screens or starts unbinding.
 * Asynchronous collect-state answers come back through the handler, and the Bluetooth-enable
 * result comes back through onActivityResult. Both re-enter the Wi-Fi click.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.BluetoothUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BleDeviceDetailActivity extends BaseActivity {
	private View vAutoStart, layoutNewVer, ll_close_wifi, layout_mac, vTutorial, changeWifi, newVerIcon;
	private Button btnUnbind;
	private TextView tvAutoStart,wifiName, tvApm, tvFirmwareVer, tv_close_wifi_time, tv_mac;

	private YesNoDialog warnDialog;
	/**
	 * Request code for the Bluetooth-enable screen; onActivityResult matches it to retry the Wi-Fi
	 * click.
	 */
	public final int Request_OpenBLE = 5101;
	/**
	 * Handler message codes: DeviceIsCollecting shows a "collecting" tip, and DeviceNotCollect
	 * re-runs the Wi-Fi click.
	 */
	private final short DeviceIsCollecting = 101;
	private final short DeviceNotCollect = 102;
	/**
	 * Starts true, so the first Wi-Fi click on a type 8 device queries the device. Once the device
	 * answers "not collecting" it turns false and stays false for this activity instance, so the
	 * re-run click skips the query.
	 */
	private boolean deviceIsCollecting = true;

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == vAutoStart) {
			startActivity(AutoStartActivity.class);
		} else if (v == layoutNewVer) {
			// Upgrade is offered only when the server exists and reports an update for its current
			// state. A collect state of 1 blocks it with a tip naming the product.
			if (server != null && server.deviceHasUpdate(server.getDeviceState())) {
				if (server.getCollectState() == 1) {
					// msg stays empty for device types other than 1 and 3, so those get an empty
					// tip while collecting.
					String msg = "";
					if (GlobalInfo.userInfo.bleDevice.deviceType == 1) {
						msg = getString(R.string.ble_moniting_canot_upgrade,
								StringUtil.getNameString(R.string.reston, StringUtil.Product_name_reston));
					} else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
						msg = getString(R.string.ble_moniting_canot_upgrade,
								StringUtil.getNameString(R.string.pillow, StringUtil.Product_name_pillow));
					}
					DialogUtil.showTips(mContext, msg);
				} else {
					Intent intent = new Intent(mContext, UpgradeActivity.class);
					intent.putExtra("deviceType", GlobalInfo.userInfo.bleDevice.deviceType);
					startActivity4I(intent);
				}
			}
		} else if (v == vTutorial) {
			Intent intent = new Intent(mContext, WebViewUI.class);
			intent.putExtra("WebViewTitle",
					StringUtil.getNameString(R.string.title_pillow_instruction, StringUtil.Product_name_pillow));
			String url = String.format(WebUrlConfig.URL_PILLOW_INSTRUCTION, SleepUtil.getAppLanguage(this));
			LogUtil.log(TAG + " onClick url:" + url);
			intent.putExtra("LoadURL", url);
			startActivity4I(intent);
		} else if (v == btnUnbind) {
			// Unbinding is refused only when the device is connected and collecting; otherwise a
			// confirmation dialog is shown, and its yes button runs onBtnYesClick.
			if (server.getConnState() == DeviceServer.ConnState_Success && server.getCollectState() == 1) {
				TipsDialog dialog = new TipsDialog(mContext);
				dialog.setInfo(0, R.string.reston_moniting);
				dialog.show();
			} else {
				warnDialog = new YesNoDialog(mContext);
				warnDialog.setInfo(R.string.unbind_reston_title, R.string.unbind_reston_tips);
				warnDialog.setBtnLabel(R.string.ok, R.string.cancel);
				warnDialog.setOnYesBtnClickListener(onBtnYesClick);
				warnDialog.show();
			}
		} else if (v == wifiName) {
			// Wi-Fi click chain, checked in order. Collecting shows a tip. A type 8 device is
			// first asked about its own state. A Wi-Fi bed server with Bluetooth off requests
			// Bluetooth. Otherwise the Wi-Fi password screen opens in change-only mode.
			if (server.getCollectState() == 1) {
				handler.sendEmptyMessage(DeviceIsCollecting);
			}
			// 判断双人设备是否工作
			else if (GlobalInfo.userInfo.bleDevice.deviceType == 8 && deviceIsCollecting) {
				// The queried side is the opposite of the stored one: isLeft 0 queries side 1, and
				// any other value queries side 0.
				byte side = 0;
				if (GlobalInfo.userInfo.bleDevice.isLeft == 0)
					side = 1;
				server.getCollectState(new SleepCallBack() {
					@Override
					public void sleepCallBack(int result, Object obj) {
						// Only result 0 with a byte value of 1 counts as collecting. Any other
						// result, including a failed query, is treated as not collecting.
						if ((result == 0) && ((Byte) obj).byteValue() == 1) {
							// Posting to the handler moves the dialog work onto the thread that
							// created the handler rather than the callback's thread.
							handler.sendEmptyMessage(DeviceIsCollecting);
						} else {
							deviceIsCollecting = false;
							handler.sendEmptyMessage(DeviceNotCollect);
						}
					};
				}, side);
			} else if (server != null && server instanceof WifiBedServerImpi
					&& !BluetoothUtil.isBluetoothOpen(mContext)) {
				// Standard Bluetooth adapter enable request. Its outcome returns to
				// onActivityResult under Request_OpenBLE.
				Intent mIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
				startActivityForResult(mIntent, Request_OpenBLE);
			} else {
				Intent in = new Intent(mContext, SetWiFiPwdActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				in.putExtra("deviceType", GlobalInfo.userInfo.bleDevice.deviceType);
				// The whole stored device is passed along with its type, so the next screen can
				// reuse it without a lookup.
				in.putExtra("myDevice", GlobalInfo.userInfo.bleDevice);
				in.putExtra("ISONLYCHANGEWIFI", true);
				startActivity4I(in);
			}
		} else if (v == ll_close_wifi) {
			startActivity(WifiCloseActivity.class);
		}

	}

	/**
	 * Receives the collect-state messages posted from the type 8 query callback in onSleepClick.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DeviceIsCollecting:
				TipsDialog dialog = new TipsDialog(mContext);
				dialog.setInfo(0, R.string.str_deviceCollecting);
				dialog.show();
				break;
			case DeviceNotCollect:
				// Re-runs the Wi-Fi click. With deviceIsCollecting now false, the type 8 branch is
				// skipped, so this does not loop back into another query.
				onSleepClick(wifiName);
			default:
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findView looks up views, and findView must run before
		// initListener uses them. initUI is left to onResume.
		setContentView(R.layout.activity_restondetail);
		findView();
		initListener();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvAutoStart = (TextView) findViewById(R.id.tv_status);
		tvApm = (TextView) findViewById(R.id.time_unit);
		vAutoStart = findViewById(R.id.auto_start);
		tvFirmwareVer = (TextView) findViewById(R.id.tv_firmwarever);
		layoutNewVer = findViewById(R.id.layout_ver);
		ll_close_wifi = findViewById(R.id.ll_close_wifi);
		tv_close_wifi_time = (TextView) findViewById(R.id.tv_close_wifi_time);
		layout_mac = findViewById(R.id.layout_mac);
		tv_mac = (TextView) findViewById(R.id.tv_mac);
		newVerIcon = findViewById(R.id.layout_new_ver);
		vTutorial = findViewById(R.id.layout_tutorial);
		btnUnbind = (Button) findViewById(R.id.btn_unbind);
		changeWifi = findViewById(R.id.ll_change_wifi);
		wifiName = (TextView) findViewById(R.id.tv_wifi_name);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		vAutoStart.setOnClickListener(this);
		layoutNewVer.setOnClickListener(this);
		vTutorial.setOnClickListener(this);
		btnUnbind.setOnClickListener(this);
		wifiName.setOnClickListener(this);
		ll_close_wifi.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		// Only types 4, 6 and 8 show the Wi-Fi change row and MAC address, and only type 8 shows
		// the close-Wi-Fi row. Types other than 1, 3, 4, 6 and 8 keep the layout defaults.
		switch (GlobalInfo.userInfo.bleDevice.deviceType) {
		case 1:
			tvTitle.setText(StringUtil.getNameString(R.string.reston, StringUtil.Product_name_reston));
			vTutorial.setVisibility(View.GONE);
			break;
		case 3:// pillow
			tvTitle.setText(StringUtil.getNameString(R.string.pillow, StringUtil.Product_name_pillow));
			vTutorial.setVisibility(View.VISIBLE);
			break;
		case 4:
			vTutorial.setVisibility(View.GONE);
			changeWifi.setVisibility(View.VISIBLE);
			layout_mac.setVisibility(View.VISIBLE);
			tvTitle.setText(StringUtil.getNameString(R.string.title_reston_wifi, StringUtil.Product_name_reston));
			tv_mac.setText(GlobalInfo.userInfo.bleDevice.wifiMacAddress);
			break;
		case 6:
			vTutorial.setVisibility(View.GONE);
			changeWifi.setVisibility(View.VISIBLE);
			layout_mac.setVisibility(View.VISIBLE);
			tvTitle.setText(StringUtil.getNameString(R.string.Label_wifiResontSingle, StringUtil.Product_name_bed));
			tv_mac.setText(GlobalInfo.userInfo.bleDevice.wifiMacAddress);
			break;
		case 8:
			vTutorial.setVisibility(View.GONE);
			changeWifi.setVisibility(View.VISIBLE);
			layout_mac.setVisibility(View.VISIBLE);
			ll_close_wifi.setVisibility(View.VISIBLE);
			tvTitle.setText(StringUtil.getNameString(R.string.Label_wifiResontDouble, StringUtil.Product_name_bed));
			// Without a close time, or with isClockSleep false, the row shows the closed label.
			if (GlobalInfo.userInfo.wifiCloseTime == null || !GlobalInfo.userInfo.wifiCloseTime.isClockSleep) {
				tv_close_wifi_time.setText(R.string.closeWifi_closed);
			} else {
				String timeString = StringUtil.getTimeString(GlobalInfo.userInfo.wifiCloseTime, this);
				if (TimeUtill.HourIs24()) {
					tv_close_wifi_time.setText(StringUtil.getTimeString(GlobalInfo.userInfo.wifiCloseTime, this));
				} else {
					// In 12-hour mode the string is cut by fixed positions, as a pattern like
					// "hh:mmAAxhh:mmAA": two 5-character times, two 2-character markers and one
					// middle character. This needs at least 15 characters.
					String start_time = timeString.substring(0, 5);
					String start_apm = timeString.substring(5, 7);
					String middle = timeString.substring(7, 8);
					String end_time = timeString.substring(8, 13);
					String end_apm = timeString.substring(13, 15);

					// Joining with spaces gives 19 characters. The spans then map as follows: 0–6
					// is the start time plus a space, 6–8 is the start marker, 8–16 is the space,
					// middle character, space and end time, and 16–19 is the space plus end
					// marker. The markers get the second style.
					String mytime = start_time + " " + start_apm + " " + middle + " " + end_time + " " + end_apm;
					SpannableString styledText = new SpannableString(mytime);
					styledText.setSpan(new TextAppearanceSpan(this, R.style.close_wifi_01), 0, 6,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TextAppearanceSpan(this, R.style.close_wifi_02), 6, 8,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TextAppearanceSpan(this, R.style.close_wifi_01), 8, 16,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TextAppearanceSpan(this, R.style.close_wifi_02), 16, 19,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv_close_wifi_time.setText(styledText, TextView.BufferType.SPANNABLE);
				}

			}
			tv_mac.setText(GlobalInfo.userInfo.bleDevice.wifiMacAddress);
			break;

		default:
			break;
		}
		// This shows the stored Wi-Fi name first. onResume may later replace it with the name
		// reported by the server.
		wifiName.setText(GlobalInfo.userInfo.bleDevice.wifiName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Version info exists only for types 1 and 3; every other type falls to the null branch
		// and shows the stored versionName.
		VersionInfo ver = null;
		LogUtil.log(TAG + " onResume server:" + server + ",device:" + GlobalInfo.userInfo.bleDevice);
		if (GlobalInfo.userInfo.bleDevice != null) {
			switch (GlobalInfo.userInfo.bleDevice.deviceType) {
			case 1:
				ver = GlobalInfo.restonVerInfo;
				break;
			case 3:
				ver = GlobalInfo.pillowVerInfo;
				break;
			default:
				break;
			}
			LogUtil.log(TAG + " onResume ver: " + ver);
			if (ver == null) {
				newVerIcon.setVisibility(View.GONE);
				tvFirmwareVer.setVisibility(View.VISIBLE);
				tvFirmwareVer.setText(GlobalInfo.userInfo.bleDevice.versionName);
			} else if (ver.curVerCode > 0) {
				if (ver.curVerCode > 0 && ver.newVerCode > ver.curVerCode) {
					tvFirmwareVer.setVisibility(View.GONE);
					newVerIcon.setVisibility(View.VISIBLE);
				} else {
					newVerIcon.setVisibility(View.GONE);
					tvFirmwareVer.setVisibility(View.VISIBLE);
					tvFirmwareVer.setText(ver.curVerName);
				}
			} else {
				tvFirmwareVer.setText(R.string.deviceNoConn);
			}
			// initAutoStartStatus and initUI both read bleDevice, so they run only inside the null
			// check.
			initAutoStartStatus();
			initUI();
			// When not connected, the else branch overrides whatever version display was chosen
			// above with the "not connected" text.
			if (server.getConnState() == DeviceServer.ConnState_Success) {
				server.queryWifiConfigByNet(new SleepCallBack() {

					@Override
					public void sleepCallBack(final int result, final Object obj) {
						LogUtil.log(TAG + " onResume queryWifiConfigByNet res:" + result + ",obj:" + obj);

						// Only a successful, non-empty answer replaces the name. The update is
						// posted with runOnUiThread because the callback is not assumed to run on
						// the UI thread.
						if (result == 0 && !TextUtils.isEmpty(obj.toString())) {
							BleDeviceDetailActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									wifiName.setText(obj.toString());
								}
							});
						}
					}
				});
			} else {
				newVerIcon.setVisibility(View.GONE);
				tvFirmwareVer.setVisibility(View.VISIBLE);
				tvFirmwareVer.setText(R.string.deviceNoConn);
			}
		}
	}

	/**
	 * Shows "off" unless auto-start is enabled. In 24-hour mode it shows hour:minute and hides the
	 * AM/PM label. In 12-hour mode it shows the 12-hour hour with an AM/PM label and adds a dp8
	 * right margin beside that label.
	 */
	private void initAutoStartStatus() {
		String autoStartStatus = getString(R.string.sleep_remind_off);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvAutoStart.getLayoutParams();
		if (GlobalInfo.userInfo.bleDevice.autoStart.enable == 1) {
			if (TimeUtill.HourIs24()) {
				tvApm.setVisibility(View.INVISIBLE);
				autoStartStatus = StringUtil.DF_2.format(GlobalInfo.userInfo.bleDevice.autoStart.hour) + ":"
						+ StringUtil.DF_2.format(GlobalInfo.userInfo.bleDevice.autoStart.minute);
			} else {
				tvApm.setVisibility(View.VISIBLE);
				if (TimeUtill.isAM(GlobalInfo.userInfo.bleDevice.autoStart.hour,
						GlobalInfo.userInfo.bleDevice.autoStart.minute)) {
					tvApm.setText(R.string.am);
				} else {
					tvApm.setText(R.string.pm);
				}
				autoStartStatus = TimeUtill.getHour12(GlobalInfo.userInfo.bleDevice.autoStart.hour) + ":"
						+ StringUtil.DF_2.format(GlobalInfo.userInfo.bleDevice.autoStart.minute);
				// params is the view's own layout params object, so this margin stays on it after
				// it is set here.
				params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp8);
			}
		} else {
			tvApm.setVisibility(View.INVISIBLE);

		}
		tvAutoStart.setText(autoStartStatus);
		tvAutoStart.setLayoutParams(params);
	}

	/**
	 * Closes the confirmation dialog before starting the unbind task, which shows its own loading
	 * dialog.
	 */
	private View.OnClickListener onBtnYesClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			warnDialog.dismiss();
			new UnBindTask(mContext).execute();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Request_OpenBLE:
			// Only a successful Bluetooth enable retries the Wi-Fi click; a cancel leaves the
			// screen unchanged.
			if (resultCode == RESULT_OK)
				onSleepClick(wifiName);
			break;
		}
	}

	/**
	 * Posts the unbind request off the UI thread and then updates the global device state. errMsg
	 * carries the server's message to onPostExecute.
	 */
	class UnBindTask extends BaseTask<Void, Void, Boolean> {
		LoadingDialog loadingDialog;
		String errMsg;

		UnBindTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				// The server identifies the device by its type and id. A status of 0 in the JSON
				// reply means success.
				args.put("deviceType", String.valueOf(GlobalInfo.userInfo.bleDevice.deviceType));
				args.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_UNBIND_DEVICE, args);
				LogUtil.log(TAG + " unbind res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						// On success the device is cleared and both current version codes are
						// reset to 0. The saved device info is then rebuilt with a null device and
						// the current nox value, so the cleared state survives a restart.
						GlobalInfo.userInfo.bleDevice = null;
						GlobalInfo.restonVerInfo.curVerCode = 0.0F;
						GlobalInfo.pillowVerInfo.curVerCode = 0.0F;
						SharedPreferences loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
						// commit writes synchronously, which is acceptable here because this runs
						// in the background step.
						loginPref.edit().putString("deviceInfo", SleepUtil.getDeviceJson(null, GlobalInfo.userInfo.nox)).commit();
						return true;
					}
					// Any non-zero status keeps the server's msg. A null reply or any caught
					// exception leaves errMsg null and returns false.
					errMsg = json.optString("msg");
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			if (result) {
				// Order matters: the old server is closed and the broadcast is sent first. Only
				// after the 1500 ms success tip is dismissed does initDeviceServer run, now with
				// bleDevice cleared, and then the screen exits.
				server.closeServer();
				Intent intent = new Intent("com.medicatech.pelrerex.RestOn_FullPower");
				sendBroadcast(intent);
				DialogUtil.showTips(mContext, R.string.unbind_success, 1500, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						LogUtil.log(TAG + " unbind init server------------");
						LoginHelper.initDeviceServer();
						exit();
					}
				});
			} else {
				// Falls back to the generic failure text when the server gave no message or the
				// request failed before any reply.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.unbind_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}
}
