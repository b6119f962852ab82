/*
 * Drives a device's Wi‑Fi setup over Bluetooth LE and shows its progress on a circular bar.
 * onCreate first reads the intent extras, then scans for the device by name. Once it is found, a
 * 120‑byte SSID/password block is sent through WifiBedServerImpi. Later the socket server reports
 * whether the device came online, and the device is then bound, or for a Wi‑Fi change only its
 * state is updated. A private Handler runs the whole sequence on the main thread, and all outcomes
 * end in configSuccess. A ticking progress task acts as the overall timeout.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.CircleProgressBar;
import com.pelrerex.steward.R;

public class ConfigWifiRestOnActivity extends BaseActivity {
	private TextView wifiFail;
	private TextView wifiDesc;
	private String from;
	/**
	 * Message codes for the handler below; 0 and 256 are also handled there as raw numbers.
	 */
	public static final byte SCAN_SUCCESS = 34;
	public static final byte BindDeviceErr = 35;
	public static final byte Activity_finish = 36;
	public static final byte Success_delay = 37;

	public static final byte CHECK_DEVICE_ONLINE = 38;
	public static final int MSG_LOG = 1000;

	private int delay_time = 500;
	private boolean isOnlyChangeWifi = false;

	// 是否搜索到蓝牙
	private boolean scaned = false;

	private ImageView ivProgressIcon;

	private CircleProgressBar circleProgressBar;

	private int progressStep = 1;

	/**
	 * Adds progressStep (1) every delay_time (500 ms) until the bar reaches max-1, then reports
	 * failure code 2; from 0 that takes (max-1) × 0.5 s, so this is the overall timeout. onDestroy
	 * and every terminal configSuccess branch remove it from the handler.
	 */
	private Runnable progressTask = new Runnable() {

		@Override
		public void run() {

			int progress = circleProgressBar.getProgress();
			if (progress < (circleProgressBar.getMax() - 1)) {
				progress = progress + progressStep;
				circleProgressBar.setProgress(progress);
				handler.postDelayed(this, delay_time);
			} else {
				configSuccess((byte) 2);
			}

		}
	};

	private BleDevice device;

	private WifiBedServerImpi deviceServer;

	private String ssid;
	private String wifiPwd;
	private Button btnRetry;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOnlyChangeWifi = getIntent().getBooleanExtra("ISONLYCHANGEWIFI",
				false);
		// initUI reads the device, ssid and password extras, so it must run before the lines below
		// that use device.
		findView();
		initUI();
		initListener();

		DeviceServer dv = SleepApplication.getScreenManager().getDeviceServer();
		// Reuses the globally registered server when it is already a WifiBedServerImpi; otherwise
		// builds one for this device's type and registers it at the next call.
		if (dv != null && (dv instanceof WifiBedServerImpi)) {
			deviceServer = (WifiBedServerImpi) dv;
		} else {
			deviceServer = new WifiBedServerImpi((byte) device.deviceType);
		}

		LogUtil.log(TAG + " onCreate isOnlyChangeWifi:" + isOnlyChangeWifi
				+ ",device:" + device);
		SleepApplication.getScreenManager().setDeviceServer(deviceServer);
		// BLE must be initialised before getBleHelper() is used to scan.
		deviceServer.initBle(this);

		deviceServer.getBleHelper().scanBleDevice(
				5000, new BleHelper.BleScanListener() {

					@Override
					public void onScanStart() {
						scaned = false;
					}

					@Override
					public void onBleScanFinish() {
						// Runs when the 5‑second scan ends; scaned is true only if onBleScan
						// matched, in which case SCAN_SUCCESS was already sent.
						LogUtil.log(TAG + " onBleScanFinish scaned:" + scaned
								+ ",device:" + device);
						if (!scaned) {
							// With no match, a MAC address already carried by the intent device is
							// still enough to try configuring; with none, 256 reports failure.
							if (!TextUtils.isEmpty(device.btMacAddress)) {
								handler.sendEmptyMessage(SCAN_SUCCESS);
							} else {
								handler.sendEmptyMessage(256);
							}
						}
					}

					@Override
					public void onBleScan(short deviceType, BleDevice dev) {
						// Matching is by device name alone; the matched MAC address is copied into
						// device for the later BLE write.
						if (device.deviceName.equals(dev.deviceName)) {
							scaned = true;
							device.btMacAddress = dev.btMacAddress;
							deviceServer.getBleHelper().stopScan();
							handler.sendEmptyMessage(SCAN_SUCCESS);
						}

					}
				});
	}

	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Drops any message arriving after the activity is gone, so late callbacks cannot
			// touch dead views.
			if (!ActivityUtil.isActivityAlive(ConfigWifiRestOnActivity.this)) {
				return;
			}
			LogUtil.log(TAG + " handleMessage what:" + msg.what + ",obj:"
					+ msg.obj);
			switch (msg.what) {
			// Nothing in this class sends what 0; outside the class the handler is reachable only
			// through configWifi2Ble2 and BindResultDialog.
			case 0:
				receiveDeviceStatus = false;
				// Starts a 20‑second window for the server to report the device's online state;
				// removing first keeps only one pending check.
				handler.removeMessages(CHECK_DEVICE_ONLINE);
				handler.sendEmptyMessageDelayed(CHECK_DEVICE_ONLINE,
						1000 * 20);

				deviceServer.ConnAndLogin(WebUrlConfig.getSocketAddress(), WebUrlConfig.getSocketPort(),
						"", new SleepCallBack() {
							@Override
							public void sleepCallBack(int res, Object t) {
								LogUtil.log(TAG + " ConnAndLogin res:" + res
										+ ",obj:" + t);
								// Only after a successful login does the online listener get
								// attached and the device watched.
								if (res == 0) {
									deviceServer
											.addDeviceOnLine(deviceOnLineListener);
									deviceServer.attendDeviceNetWork(
											device.deviceId, device.deviceType, new SleepCallBack() {
												@Override
												public void sleepCallBack(int res, Object t) {
													LogUtil.log(TAG + " attendDeviceNetWork res:" + res + ",obj:" + t);
												}
											});
								}

							}
						});
				break;
			case SCAN_SUCCESS:
				byte[] p = { 0x00, 0x00, 0x00, 0x00 };

				String log = TAG + " runnable ssid:" + ssid
						+ ",dId:" + device.deviceId + ",dName:"
						+ device.deviceName + ",dType:" + device.deviceType
						+ ",isOnlyChangeWifi:" + isOnlyChangeWifi;
				LogUtil.log(log);
				log(log);

				// 120 bytes: ssid (33), flag, password (65), flag, then five 4-byte zero blocks
				byte[] buffer = new byte[120];
				int offset = 0;
				System.arraycopy(ssid.getBytes(), 0, buffer, offset,
						ssid.getBytes().length);
				offset += 32;
				offset++;

				buffer[offset++] = 1;
				System.arraycopy(wifiPwd.getBytes(), 0, buffer, offset,
						wifiPwd.getBytes().length);
				offset += 64;
				offset++;

				buffer[offset++] = 0;
				System.arraycopy(p, 0, buffer, offset, p.length);
				offset += p.length;
				System.arraycopy(p, 0, buffer, offset, p.length);
				offset += p.length;
				System.arraycopy(p, 0, buffer, offset, p.length);
				offset += p.length;
				System.arraycopy(p, 0, buffer, offset, p.length);
				offset += p.length;
				System.arraycopy(p, 0, buffer, offset, p.length);
				offset += p.length;

				deviceServer.configWifi2Ble2(device, buffer, isOnlyChangeWifi,
						handler);
				break;
			case Success_delay:
				configSuccess((byte) 1);
				break;

			// If no status frame arrived in time, a new binding counts as failed, while a Wi‑Fi
			// change alone is still treated as success.
			case CHECK_DEVICE_ONLINE:
				if (!receiveDeviceStatus) {
					if (!isOnlyChangeWifi) {
						handler.sendEmptyMessage(BindDeviceErr);
					} else {
						handler.sendEmptyMessage(Success_delay);
					}
				}

				break;

			case BindDeviceErr:
				// A bind id passed as msg.obj becomes the error text; with none, the generic
				// bind_fail string is shown.
				String msg_txt = null;
				if (msg.obj != null) {
					msg_txt = msg.obj.toString();
				}
				if (TextUtils.isEmpty(msg_txt)) {
					msg_txt = getString(R.string.bind_fail);
				}
				configSuccess(BindDeviceErr, msg_txt);
				break;
			case Activity_finish:
				ConfigWifiRestOnActivity.this.finish();
				break;
			case 256:
				configSuccess((byte) 2);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Set by the first status frame so that only one frame drives binding, and also read by the
	 * 20‑second check.
	 */
	private boolean receiveDeviceStatus = false;

	private SocketCallBack deviceOnLineListener = new SocketCallBack() {

		@Override
		public void callBack(FrameBean t) {
			int onLine = -1;
			if (t != null) {
				// The online flag is byte 16 of the frame content; 1 means online, and -1 is
				// logged when no frame is given.
				int index = 14 + 2;
				onLine = t.getMsgContent()[index];

				if (!receiveDeviceStatus) {
					receiveDeviceStatus = true;
					handler.removeMessages(CHECK_DEVICE_ONLINE);
					if (!isOnlyChangeWifi) {
						if (onLine == 1) {
							// Binds, waits 2 s, then tries up to 3 times to set the Wi‑Fi sleep
							// time, stopping at the first true result.
							String bindId = deviceServer
									.bindDevice(device);
							SystemClock.sleep(2000);
							for (int i = 0; i < 3; i++) {
								boolean b = deviceServer.setWifiSleepTime1(
										GlobalInfo.userInfo.wifiCloseTime,
										null);
								if (b) {
									break;
								}
							}
							// A null stored device after binding is treated as failure, and
							// bindDevice's return value is shown as the message.
							if (GlobalInfo.userInfo.bleDevice == null) {
								handler.obtainMessage(BindDeviceErr, bindId)
										.sendToTarget();
							} else {
								deviceServer
										.setConnState(DeviceServer.ConnState_Success);
								deviceServer
										.setbConnState(DeviceServer.ConnState_Success);
								// Reinitialises the server for the stored device's type before it
								// is registered as the app‑wide server.
								deviceServer
										.initDeviceServer(GlobalInfo.userInfo.bleDevice.deviceType);
								SleepApplication.getScreenManager()
										.setDeviceServer(
												ConfigWifiRestOnActivity.this.server);
								handler.sendEmptyMessage(Success_delay);
							}
						} else {
							handler.sendEmptyMessage(BindDeviceErr);
						}
					} else {
						// For a Wi‑Fi change only, the reported state is recorded either way and
						// the flow still finishes as success.
						if (onLine == 1) {
							deviceServer.setConnState(DeviceServer.ConnState_Success);
							deviceServer.setbConnState(DeviceServer.ConnState_Success);
						} else {
							deviceServer
									.setConnState(DeviceServer.ConnState_Err);
							deviceServer
									.setbConnState(DeviceServer.ConnState_Err);
						}

						handler.sendEmptyMessage(Success_delay);
					}
				}
			}

			LogUtil.log(TAG + " deviceOnLine lineStatus:" + onLine
					+ ",receiveDeviceStatus:" + receiveDeviceStatus);
		}
	};

	private void configSuccess(byte res) {
		configSuccess(res, "");
	}

	/**
	 * Central outcome switch: BindDeviceErr and 2 show the failed state with a retry button, 0
	 * shows the initial configuring text, and 1 finishes successfully.
	 */
	private void configSuccess(byte res, String msg) {
		switch (res) {
		case BindDeviceErr:
			handler.removeCallbacks(progressTask);
			ivProgressIcon.setImageResource(R.drawable.icon_red);
			wifiFail.setText(R.string.BindDeviceFail);
			wifiDesc.setText(msg);
			btnRetry.setVisibility(View.VISIBLE);
			if (deviceServer != null) {
				deviceServer.closeBle();
			}
			break;
		case 0:

			wifiFail.setText(R.string.wifi_configuring_title);
			wifiDesc.setText(R.string.wifi_configuring_msg);
			btnRetry.setVisibility(View.INVISIBLE);

			break;
		case 1:
			handler.removeCallbacks(progressTask);
			if (deviceServer != null) {
				deviceServer.closeBle();
			}
			if (isOnlyChangeWifi) {

				// Only updates the stored device when it is the same device by name, saving the
				// new SSID and Wi‑Fi MAC.
				if (GlobalInfo.userInfo.bleDevice != null
						&& GlobalInfo.userInfo.bleDevice.deviceName
								.equals(device.deviceName)) {
					GlobalInfo.userInfo.bleDevice.wifiName = ssid;
					GlobalInfo.userInfo.bleDevice.wifiMacAddress = device.wifiMacAddress;
				}
				Intent it = new Intent(this, BleDeviceDetailActivity.class);
				// CLEAR_TOP returns to an existing detail screen instead of stacking a new one.
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
			} else {
				// A new binding ends with a result dialog that is given this handler and the
				// original intent.
				BindResultDialog dialog = new BindResultDialog(mContext,
						(short) 0, from, handler,
						getIntent());
				dialog.show();
			}
			break;
		case 2:
			handler.removeCallbacks(progressTask);
			ivProgressIcon.setImageResource(R.drawable.icon_red);
			wifiFail.setText(R.string.wifi_configure_fail_title);
			wifiDesc.setText(R.string.desc_configWifiFail);
			btnRetry.setVisibility(View.VISIBLE);
			if (deviceServer != null) {
				deviceServer.setConnState(DeviceServer.ConnState_Err);
			}
			deviceServer.closeBle();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onSleepClick(View view) {
		switch (view.getId()) {
		// Retry leaves the screen instead of restarting the flow here.
		case R.id.btn_retry:
			exit();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(progressTask);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void findView() {
		super.findView();
		setContentView(R.layout.activity_config_wifi_reston);

		tvTitle = (TextView) findViewById(R.id.tv_title);

		ivProgressIcon = (ImageView) findViewById(R.id.iv_progress_icon);
		circleProgressBar = (CircleProgressBar) findViewById(R.id.circle_progressbar);
		btnRetry = (Button) findViewById(R.id.btn_retry);
		wifiFail = (TextView) findViewById(R.id.tv_progress_title);
		wifiDesc = (TextView) findViewById(R.id.tv_progress_msg);
		// Puts the screen into its configuring state once the views exist.
		configSuccess((byte) 0);
	}

	private void log(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	protected void initListener() {
		super.initListener();
	}

	@Override
	protected void initUI() {
		super.initUI();
		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		device = (BleDevice) intent.getSerializableExtra("myDevice");
		ssid = intent.getStringExtra("ssid");
		wifiPwd = intent.getStringExtra("wifiPwd");
		tvTitle.setText(R.string.configure_wifi);

		ivProgressIcon.setImageResource(R.drawable.icon_color);
		btnRetry.setOnClickListener(this);
		// Starts the first progress tick; each later tick is posted to the handler.
		new Thread(progressTask).start();
	}

	@Override
	public void finish() {
		super.finish();
		// Shutting BLE down on every finish also covers the Activity_finish message and the retry
		// path.
		deviceServer.closeBle();
	}
}
