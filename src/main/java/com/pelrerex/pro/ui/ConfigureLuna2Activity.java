/*
 * Runs the second stage of putting a device onto a WiFi network and binding it to the user's
 * account, showing a progress ring and, on failure, a view with retry. In one-key mode an
 * AsyncTask repeatedly sends the password through a UDP smart-config sender while a UDP listener
 * waits for the device to announce itself. The announced address, or one found by a TCP scan of
 * the phone's subnet, is then asked for the device id over TCP port 65533. In manual mode the task
 * reaches the device at the DHCP gateway, reads its id, sends a packed WiFi frame and then moves
 * the phone to the chosen network. Worker threads report only through messages to the main-thread
 * handler, which checks binding over HTTP, logs into the device socket server, waits for an online
 * frame and binds; luna must be set by getDeviceId before any of those steps read it.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.bean.Nox;
import com.pelrerex.pro.bluetooth.CRC;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.CircleProgressBar;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.steward.R;
import com.winnermicro.smartconfig.ConfigType;
import com.winnermicro.smartconfig.ISmartConfig;
import com.winnermicro.smartconfig.OneShotException;
import com.winnermicro.smartconfig.SmartConfigFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureLuna2Activity extends BaseActivity {

	/**
	 * Message codes for handler: zero and negative codes come from the configuration exchange, and
	 * the positive ones from binding, the online wait, the subnet scan and the WiFi change.
	 */
	private static final int MSG_NETWORK_NOT_SUPPORT = -1;
	private static final int MSG_CONFIGURE_FAIL = -2;
	private static final int MSG_CONFIGURE_SUCCESS = 0;
	private static final int MSG_CONNECT_SERVER_FAIL = 2;
	private static final int MSG_DEVICE_BINDED = 3;
	private static final int MSG_TIMEOUT = 1;

	private static final int MSG_ADD_NOTIFY_LISTENER_FAIL = 4;
	private static final int MSG_WAITING_ONLINE_TIMEOUT = 5;
	private static final int MSG_DEVICE_ONLINE = 6;
	private static final int MSG_SCAN_SERVER_IP_SUCCESS = 7;
	private static final int MSG_SCAN_SERVER_IP_FAIL = 8;
	private static final int MSG_CHANGE_WIFI_FAIL = 9;

	private TextView tvProgressTitle, tvProgressMsg, tvHandSetting;
	private ImageView ivProgressIcon;
	private Button btnRetry;
	private CircleProgressBar circleProgressBar;
	private String ssid, wifiPwd;
	private String from;
	private String type;
	private WifiManager wifiManager;
	private int safeWay;
	private int ipType;
	private String staticIp, subNetMask, gateWay, firstDNS;
	private Nox luna;
	private SharedPreferences loginPref;

	/**
	 * TCP port the device listens on; the gateway connection in manual mode, configNox and every
	 * subnet scan probe all connect to it.
	 */
	public static final int PORT = 65533;

	private WifiManager.MulticastLock wifiLock;
	private SmartConfigFactory configFactory;
	private ISmartConfig smartConfig;
	/**
	 * Written from the AsyncTask, the UDP thread and handler callbacks, hence volatile; clearing
	 * sendWiFiPwdTaskRun ends the smart-config send loop, and clearing udpDataReceiverTaskRun ends
	 * the UDP listen loop within one 1 s receive timeout.
	 */
	private volatile boolean sendWiFiPwdTaskRun = false;
	private volatile boolean udpDataReceiverTaskRun = false;
	/**
	 * Milliseconds between progress ticks and between smart-config sends; onPreExecute sets it to
	 * 600.
	 */
	private int delay_time = 0;
	private ConfigureTask configureTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configureluna2);

		findView();
		initListener();
		initUI();

	}

	@Override
	public void findView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivProgressIcon = (ImageView) findViewById(R.id.iv_progress_icon);
		circleProgressBar = (CircleProgressBar) findViewById(R.id.circle_progressbar);
		tvProgressTitle = (TextView) findViewById(R.id.tv_progress_title);
		tvProgressMsg = (TextView) findViewById(R.id.tv_progress_msg);
		tvHandSetting = (TextView) findViewById(R.id.tv_hand_setting);
		btnRetry = (Button) findViewById(R.id.btn_retry);
	}

	@Override
	public void initListener() {
		btnRetry.setOnClickListener(this);
		tvHandSetting.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		Intent intent = getIntent();
		// 当前页面的来源,需要配置完成之后界面跳转相应的页面
		from = intent.getStringExtra("from");
		// "oneKey"为一键配置，否则为手动配置
		type = intent.getStringExtra("type");
		ssid = intent.getStringExtra("ssid");
		wifiPwd = intent.getStringExtra("wifiPwd");
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		loginPref = getSharedPreferences("login", MODE_PRIVATE);

		tvTitle.setText(R.string.configure_wifi);

		// One-key mode needs the multicast lock for the UDP listener and a UDP smart-config
		// sender; manual mode instead reads the security type (default 0x01), IP type (default 0)
		// and static address settings that go into the configuration frame.
		if (isOneKeySetting()) {
			wifiLock = wifiManager.createMulticastLock("UDPwifi");
			configFactory = new SmartConfigFactory();
			smartConfig = configFactory.createSmartConfig(ConfigType.UDP,
					mContext);
		} else {
			safeWay = intent.getIntExtra("safeWay", 0x01);
			ipType = intent.getIntExtra("ipType", 0);
			staticIp = intent.getStringExtra("ip");
			subNetMask = intent.getStringExtra("subNetMask");
			gateWay = intent.getStringExtra("gateWay");
			firstDNS = intent.getStringExtra("firstDNS");
		}

		LogUtil.log(TAG + " initUI oneKey:" + isOneKeySetting() + ",ipType:"
				+ ipType);
		// The "wifi" tag makes the retry button lead back to ConfigureLuna1Activity for a WiFi
		// change instead of restarting the add-device flow.
		if ("NoxDetail".equals(from)) {
			btnRetry.setTag("wifi");
		}
		// The task starts at once; goBack refuses to leave the screen until its status is
		// FINISHED.
		configureTask = new ConfigureTask();
		configureTask.execute();
	}

	private boolean isOneKeySetting() {
		return "oneKey".equals(type);
	}

	/**
	 * 对手机当前网段的所有地址都扫描Socket，连接成功就认为这个是服务端
	 */
	private void testServer() {
		final long t1 = System.currentTimeMillis();
		// Fails the scan after 30 s if no probe has reported; the success path and the final
		// failure both remove this timer.
		handler.postDelayed(testServerTimeoutTask, 30 * 1000);
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		String ip = StringUtil.int2IP(wifiinfo.getIpAddress());
		LogUtil.log(TAG + " testServer ip:" + ip);
		final String prefix = ip.substring(0, ip.lastIndexOf(".") + 1);
		int tmp = Integer.valueOf(ip.substring(ip.lastIndexOf(".") + 1));
		// Counts finished probes from 1. With the phone at .23 there are 253 probes (2 to 255
		// minus 23), so the last failure reads 253 and reports MSG_SCAN_SERVER_IP_FAIL; a success
		// swaps in -100, which keeps later failures far below 253.
		final AtomicInteger count = new AtomicInteger(1);
		// Turned back on by the MSG_SCAN_SERVER_IP_SUCCESS and MSG_SCAN_SERVER_IP_FAIL cases of
		// handler.
		SleepApplication.getScreenManager().setCrashHandlerEnable(false);
		// One thread per host, each with a 10 s connect timeout; each host that accepts a TCP
		// connection on PORT posts MSG_SCAN_SERVER_IP_SUCCESS with its address.
		for (int i = 2; i < 256; i++) {
			if (i == tmp) {
				continue;
			}
			final int j = i;
			new Thread(new Runnable() {

				@Override
				public void run() {
					String serverIP = null;
					Socket socket = null;
					try {
						serverIP = prefix + j;
						socket = new Socket();
						socket.connect(new InetSocketAddress(serverIP, PORT),
								10 * 1000);
						socket.close();
						int c = count.getAndSet(-100);
						long t2 = System.currentTimeMillis();
						LogUtil.log(TAG + " testServer ok c:" + c
								+ ",serverIP:" + serverIP + ",cost:"
								+ (t2 - t1));
						handler.removeCallbacks(testServerTimeoutTask);
						handler.sendMessage(handler.obtainMessage(
								MSG_SCAN_SERVER_IP_SUCCESS, serverIP));
					} catch (IOException e) {
						e.printStackTrace();
						int c = count.getAndIncrement();
						if (c >= 253) {
							handler.removeCallbacks(testServerTimeoutTask);
							long t2 = System.currentTimeMillis();
							LogUtil.log(TAG + " testServer over:" + c
									+ ",cost:" + (t2 - t1));
							handler.removeCallbacks(progressTask);
							handler.sendMessage(handler.obtainMessage(
									MSG_SCAN_SERVER_IP_FAIL, serverIP));
						}
					} finally {
						try {
							if (socket != null) {
								socket.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * 根据ssid获取该wifi的所有配置信息
	 */
	private WifiConfiguration getWifiConfiguration(String ssid) {
		// Returns the first saved network whose SSID matches, or null when none matches or
		// getConfiguredNetworks gives null.
		WifiConfiguration tempConfig = null;
		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();
		int size = existingConfigs == null ? 0 : existingConfigs.size();
		if (size > 0) {
			for (WifiConfiguration existingConfig : existingConfigs) {
				// The match is exact and case-sensitive, surrounding quotes included; the handler
				// passes ssid here without stripping quotes.
				if (existingConfig.SSID.equals(ssid)) {
					tempConfig = existingConfig;
					return tempConfig;
				}
			}
		}
		return tempConfig;
	}

	/**
	 * Runs the configuration exchange off the main thread; doInBackground always returns false,
	 * and every outcome reaches the UI only as a handler message.
	 */
	private class ConfigureTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tvProgressTitle.setText(R.string.wifi_configuring_title);
			tvProgressMsg.setText(R.string.wifi_configuring_msg);
			ivProgressIcon.setImageResource(R.drawable.icon_color);
			// Restarts the ring from 0, advancing one step per 600 ms tick.
			progressStep = 1;
			circleProgressBar.setProgress(0);
			delay_time = 600;
			if (isOneKeySetting()) {
				// Both flags are raised before the receiver thread starts, so neither its loop nor
				// the send loop exits at once.
				udpDataReceiverTaskRun = true;
				sendWiFiPwdTaskRun = true;
				new Thread(new UdpDataReceiver()).start();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (isOneKeySetting()) {
				// 最多尝试20秒，防止因为断网导致的长时间无反应配置无限期的状态
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Only lowers the send flag; the loop sees it at its next check, after at
						// most one 600 ms sleep.
						if (sendWiFiPwdTaskRun) {
							sendWiFiPwdTaskRun = false;
						}
					}
				}, 20 * 1000);
				handler.post(progressTask);
				try {
					// Sends the password again every delay_time until the 20 s timer or the UDP
					// receiver clears the flag, or the ring stands at its maximum.
					while (sendWiFiPwdTaskRun
							&& circleProgressBar.getProgress() < circleProgressBar
									.getMax()) {
						boolean res = smartConfig.startConfig(wifiPwd);
						LogUtil.log(TAG + " config do----------res:" + res
								+ ",udpReceiver:" + udpDataReceiverTaskRun);
						// A false result while the receiver is still listening stops both the
						// receiver and the progress ticks; with no address received, the receiver
						// then falls back to testServer.
						if (!res && udpDataReceiverTaskRun) {
							udpDataReceiverTaskRun = false;
							handler.removeCallbacks(progressTask);
							break;
						}
						SystemClock.sleep(delay_time);
					}
				} catch (OneShotException e) {
					LogUtil.log(TAG + " OneShotException--------e:"
							+ e.getMessage());
					handler.removeCallbacks(progressTask);
					handler.sendEmptyMessage(MSG_NETWORK_NOT_SUPPORT);
				} finally {
					// Runs on every exit, so the UDP thread always leaves its loop and the sender
					// is always stopped.
					udpDataReceiverTaskRun = false;
					smartConfig.stopConfig();
				}
			} else {
				handler.post(progressTask);
				Socket socket = null;
				try {
					// The device is reached at the DHCP gateway address of the network the phone
					// is on.
					String ip = StringUtil.int2IP(wifiManager.getDhcpInfo().gateway);
					socket = new Socket(ip, PORT);
					socket.setSoTimeout(10 * 1000);
					OutputStream os = socket.getOutputStream();
					InputStream is = socket.getInputStream();

					if (getDeviceId(os, is)) {
						// 127 bytes in all: six leading bytes, the 120-byte body copied in at
						// offset 6, and in the last slot a CRC8 over the first 126 bytes.
						byte[] wifiConfig = new byte[127];
						wifiConfig[0] = (byte) 0xAC;
						wifiConfig[1] = (byte) 0x98;
						wifiConfig[2] = 1;
						wifiConfig[3] = 0x79;
						wifiConfig[4] = 0;
						wifiConfig[5] = 1;
						// Body by offset: quote-free SSID from 0, security type at 33, password
						// from 34, IP type at 99, then static IP, subnet mask, gateway and first
						// DNS as four bytes each at 100, 104, 108 and 112; untouched bytes stay
						// zero.
						byte[] msg = new byte[120];
						// String bytes use the platform default charset; an SSID over 120 bytes or
						// a password over 86 bytes makes arraycopy throw, and the catch below
						// reports MSG_CONFIGURE_FAIL.
						String tmpSSID = ssid.replace("\"", "");
						System.arraycopy(tmpSSID.getBytes(), 0, msg, 0,
								tmpSSID.getBytes().length);
						msg[33] = (byte) safeWay;
						System.arraycopy(wifiPwd.getBytes(), 0, msg, 34,
								wifiPwd.getBytes().length);
						msg[99] = (byte) ipType;
						// Each ip2ByteArray1 result must hold at least four bytes, since four are
						// copied from it at a fixed offset.
						byte[] ipData = StringUtil.ip2ByteArray1(staticIp);
						System.arraycopy(ipData, 0, msg, 100, 4);
						byte[] subNetMaskData = StringUtil
								.ip2ByteArray1(subNetMask);
						System.arraycopy(subNetMaskData, 0, msg, 104, 4);
						byte[] gateWayData = StringUtil.ip2ByteArray1(gateWay);
						System.arraycopy(gateWayData, 0, msg, 108, 4);
						byte[] fdns = StringUtil.ip2ByteArray1(firstDNS);
						System.arraycopy(fdns, 0, msg, 112, 4);

						System.arraycopy(msg, 0, wifiConfig, 6, msg.length);
						wifiConfig[wifiConfig.length - 1] = CRC.CRC8((byte) 0,
								wifiConfig, wifiConfig.length - 1);
						os.write(wifiConfig);
						os.flush();
						byte[] receive = new byte[20];
						int len = is.read(receive);
						LogUtil.log(TAG + " socket-----ap------len:" + len
								+ ",receiveData:"
								+ (Arrays.toString(receive)));
						// Only a reply of exactly 7 bytes counts as success; any other length,
						// including -1 at end of stream, fails, and respServer is sent in both
						// cases.
						if (len == 7) {
							handler.sendEmptyMessage(MSG_CONFIGURE_SUCCESS);
						} else {
							handler.removeCallbacks(progressTask);
							handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
						}
						respServer(os);
					} else {
						handler.removeCallbacks(progressTask);
						handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
					}
					is.close();
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
					handler.removeCallbacks(progressTask);
					handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
					LogUtil.log(TAG + " socket conn err-------------e:"
							+ e.getMessage());
				} finally {
					try {
						if (socket != null) {
							socket.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}
	}

	/**
	 * Listens on UDP port 65534 for a datagram from the device after smart-config; the sender's
	 * address becomes the device address used by configNox.
	 */
	class UdpDataReceiver implements Runnable {

		/**
		 * Stays null until a datagram from an address not ending in ".1" arrives.
		 */
		private String address = null;

		@Override
		public void run() {
			DatagramSocket datagramSocket = null;
			try {
				byte[] message = new byte[100];
				datagramSocket = new DatagramSocket(65534);
				datagramSocket.setBroadcast(true);
				// The 1 s timeout makes the loop recheck the run flag about once a second; each
				// timeout arrives as an IOException, is logged and listening goes on.
				datagramSocket.setSoTimeout(1000);
				DatagramPacket datagramPacket = new DatagramPacket(message,
						message.length);
				wifiLock.acquire();
				// 一直接收设备的广播，直到配置任务结束或收到设备地址
				while (true) {
					if (!udpDataReceiverTaskRun) {
						break;
					}

					try {
						datagramSocket.receive(datagramPacket);
						address = datagramPacket.getAddress().getHostAddress();
						LogUtil.log("UdpDataReceiver address:" + address);

						if (!TextUtils.isEmpty(address)
								&& !address.endsWith(".1")) {
							udpDataReceiverTaskRun = false;
							sendWiFiPwdTaskRun = false;
						}
					} catch (IOException e) {
						LogUtil.log("UdpDataReceiver exception e:"
								+ e.getMessage());
					}
				}
				wifiLock.release();
			} catch (IOException e) {
				LogUtil.log("socet config err---------:" + e.getMessage());
				e.printStackTrace();
				handler.removeCallbacks(progressTask);
				handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
				return;
			} finally {
				if (datagramSocket != null) {
					datagramSocket.close();
					datagramSocket.disconnect();
				}
			}
			// After the loop, a known address gets the id query after a 3 s pause on this thread;
			// otherwise the phone's subnet is scanned.
			LogUtil.log(TAG + " socket-------------address:" + address);
			if (!TextUtils.isEmpty(address)) {
				SystemClock.sleep(3000);
				configNox(address);
			} else {
				testServer();
			}
		}
	}

	/**
	 * Main-thread dispatcher; worker threads and socket callbacks change the UI only by sending it
	 * messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_NETWORK_NOT_SUPPORT:
				initFailView(R.string.wifi_configure_fail_title,
						R.string.not_support_this_network, false);
				break;
			case MSG_CONFIGURE_SUCCESS:
				LogUtil.log(TAG + " hander success--------------from:" + from
						+ ",oneKey:" + isOneKeySetting());
				// In one-key mode the device is already on the target network: a WiFi change from
				// NoxDetail only waits for it to come online, while other origins check binding
				// first.
				if (isOneKeySetting()) {
					if ("NoxDetail".equals(from)) {
						new Thread(waitLightOnLineTask).start();
					} else {
						new CheckBindTask(mContext).execute();
					}
				} else {
					// In manual mode the phone is moved to the chosen network: a saved entry is
					// enabled, otherwise one built by createWifiInfo with security type 1 is
					// added; the current network is disabled first unless curNetId is negative (-2
					// when there is no connection info).
					if (!"NoxDetail".equals(from)) {
						tvProgressMsg.setText(R.string.tips_change_wifi);
					}
					WifiInfo info = wifiManager.getConnectionInfo();
					WifiConfiguration config = getWifiConfiguration(ssid);
					int curNetId = info == null ? -2 : info.getNetworkId();
					LogUtil.log(TAG + " handler success config:" + (config == null) + ",ssid:" + ssid
							+ ",curNetId:" + curNetId);
					if (config != null) {
						if (curNetId >= 0) {
							wifiManager.disableNetwork(curNetId);
						}
						wifiManager.enableNetwork(config.networkId, true);
					} else {
						config = HandSettingActivity.createWifiInfo(ssid, wifiPwd, 1);
						int networkId = wifiManager.addNetwork(config);
						LogUtil.log(TAG + " handler new wifiConfig networkId:" + networkId);
						if(networkId != -1) {
							if (curNetId >= 0) {
								wifiManager.disableNetwork(curNetId);
							}
							wifiManager.enableNetwork(networkId, true);
						}
					}
					// Gives the network switch 10 s before checkBindTask tests connectivity.
					handler.postDelayed(checkBindTask, 10 * 1000);
				}
				break;
			case MSG_CONFIGURE_FAIL:
				LogUtil.log(TAG + " handler config fail------------");
				initFailView(R.string.wifi_configure_fail_title, R.string.wifi_configure_fail_msg, false);
				break;
			case MSG_TIMEOUT:
				// Expects msg.obj to hold the remote address string.
				String remoteAddr = (String) msg.obj;
				TipsDialog tipsDialog = new TipsDialog(mContext);
				tipsDialog.setInfo(0, "SocketTimeout,IP:" + remoteAddr);
				tipsDialog.show();
				break;
			case MSG_CONNECT_SERVER_FAIL:
				initFailView(R.string.bind_fail, R.string.tips_checkbind_err, false);
				break;
			case MSG_DEVICE_BINDED:
				initFailView(R.string.bind_fail, R.string.tips_device_binded, true);
				break;
			case MSG_ADD_NOTIFY_LISTENER_FAIL:
				// A listener registration failure is shown as a server connection failure.
				sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
				break;
			case MSG_WAITING_ONLINE_TIMEOUT:
				// Arrives 40 s after attendDeviceNetWork succeeded without an online frame; the
				// listener is dropped so a late frame cannot trigger binding.
				dServer.removeDeviceOnLine(deviceOnLineListener);
				handler.removeCallbacks(progressTask);
				sendEmptyMessage(MSG_CONFIGURE_FAIL);
				break;
			case MSG_DEVICE_ONLINE:
				// A WiFi change from NoxDetail ends here: ring filled, WiFi name uploaded, then
				// back after a 1.5 s tip; other origins go on to bind.
				if ("NoxDetail".equals(from)) {
					circleProgressBar.setProgress(circleProgressBar.getMax());
					tvProgressTitle.setText(R.string.wifi_configure_success);
					tvProgressMsg.setText(null);
					SleepApplication.getScreenManager().uploadWifiName(ssid.replace("\"", ""));
					DialogUtil.showTips(mContext,
							R.string.change_wifi_success,
							1500, new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									goBack();
								}
							});
				} else {
					new BindTask(mContext).execute();
				}
				break;
			case MSG_SCAN_SERVER_IP_SUCCESS:
				// configNox does blocking socket I/O, so it gets its own thread instead of running
				// on this main-thread handler.
				SleepApplication.getScreenManager().setCrashHandlerEnable(true);
				final String ip = (String) msg.obj;
				new Thread() {
					@Override
					public void run() {
						configNox(ip);
					};
				}.start();
				break;
			case MSG_SCAN_SERVER_IP_FAIL:
				SleepApplication.getScreenManager().setCrashHandlerEnable(true);
				handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
				break;
			case MSG_CHANGE_WIFI_FAIL:
				LogUtil.log(TAG + " handler change wifi fail------------");
				sendEmptyMessage(MSG_CONFIGURE_FAIL);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * On message 0 or 256 it passes this screen's extras to SetSleepHelperModelActivity and closes
	 * this screen; BindTask sends 0 once binding is done.
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(false) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
			case 256:
				Intent intent = new Intent(ConfigureLuna2Activity.this.mContext,
						SetSleepHelperModelActivity.class);
				intent.putExtras(ConfigureLuna2Activity.this.getIntent().getExtras());
				ConfigureLuna2Activity.this.startActivity4I(intent);
				ConfigureLuna2Activity.this.exit();
				break;

			default:
				break;
			}
		}

		@Override
		public Activity getActivity() {
			return ConfigureLuna2Activity.this;
		}
	};

	/**
	 * Posts the bind request with the id and name read into luna, then refreshes the device list
	 * into the "deviceInfo" preference and JsonParser; the result is true only when the bind
	 * status is 0, whatever the refresh does.
	 */
	class BindTask extends BaseTask<Void, Void, Boolean> {

		private String errMsg;

		BindTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			tvProgressMsg.setText(R.string.binding);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("deviceType", String.valueOf(2));
				args.put("deviceId", luna.deviceId);
				args.put("deviceName", luna.deviceName);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_BIND_DEVICE, args);
				LogUtil.log(TAG + " bind res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					// Status 0 means bound; otherwise the server's msg is kept for the fail view.
					// A null response returns false with errMsg still null.
					if (json.optInt("status") == 0) {
						SleepApplication.getScreenManager().uploadWifiName(ssid.replace("\"", ""));
						try {
							String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
							LogUtil.log(TAG + " deviceRes:" + deviceRes);
							if (deviceRes != null) {
								JSONObject json1 = new JSONObject(deviceRes);
								if (json1.optInt("status") == 0) {
									JSONArray jsonArr = json1.optJSONArray("data");
									String deviceInfo = "";
									if (jsonArr != null) {
										deviceInfo = jsonArr.toString();
									}
									// An empty string is stored when the response has no data
									// array.
									loginPref.edit().putString("deviceInfo", deviceInfo).commit();
									JsonParser.parseDeviceInfo(deviceInfo);

								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						LogUtil.log(TAG + " bind ok from:"+from+",reston:"+(GlobalInfo.userInfo.bleDevice == null));
						return true;
					} else {
						errMsg = json.optString("msg");
					}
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
			// On success the app's device server becomes dServer and alarms are cancelled, then
			// the flow goes either to the firmware update screen or on through socketHandler.
			if (result) {
				handler.removeCallbacks(progressTask);
				circleProgressBar.setProgress(circleProgressBar.getMax());
				tvProgressTitle.setText(R.string.bind_success);
				tvProgressMsg.setText(R.string.connecting);
				SleepApplication.getScreenManager().setDeviceServer(dServer);
				ClockHelper.cancelAlarm(mContext);
				LogUtil.log(TAG + " bind ok from:"+from + ",lunaV:" + GlobalInfo.noxVerInfo);
				if ("createAccount".equals(from) || "myDevice".equals(from)) {
					// Update check only for these origins. The new version is scaled by 100 into
					// the device's hundredths, e.g. 3.1 becomes 310. nox can be null when the device
					// list refresh failed; no update is offered then.
					if (GlobalInfo.userInfo.nox != null
							&& GlobalInfo.noxVerInfo.newVerCode > GlobalInfo.userInfo.nox.versionCode) {
						LongSocketUpdateInfo updateInfo = new LongSocketUpdateInfo();
						LongSocketUpdateInfo.DeviceAndVersion deviceAndVersion = new LongSocketUpdateInfo.DeviceAndVersion((short) 2,
								 (short) (GlobalInfo.noxVerInfo.newVerCode * 100));
						updateInfo.addDevices(deviceAndVersion);
						Intent intent = new Intent(mContext, SocketUpdateActivity.class);
						intent.putExtra("from", from);
						intent.putExtra("LongSocketUpdateInfo", updateInfo);
						startActivity4I(intent);
						exit();
					} else {
						socketHandler.sendEmptyMessage(0);
					}
				} else {
					socketHandler.sendEmptyMessage(0);
				}
			} else {
				handler.removeCallbacks(progressTask);
				initFailView(getString(R.string.bind_fail), errMsg, false);
			}
		}
	}

	/**
	 * Results: 1 when the device is already bound to an account (bound error shown), 0 when it is
	 * not (waitLightOnLineTask posted to the main-thread handler), -1 on an empty response or any
	 * caught exception.
	 */
	class CheckBindTask extends BaseTask<Void, Void, Integer> {
		public CheckBindTask(Context context) {
			super(context);
		}

		@Override
		public void onCancel() {
			// A cancelled check is reported the same way as a failed server connection.
			super.onCancel();
			handler.removeCallbacks(progressTask);
			handler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
		}

		@Override
		protected void onPreExe() {
			tvProgressMsg.setText(R.string.check_bind);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Map<String, String> args = new HashMap<String, String>();
			args.put("deviceType", String.valueOf(2));
			args.put("deviceId", luna.deviceId);
			args.put("deviceName", luna.deviceName);

			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_CHECK_BIND, args);
				LogUtil.log(TAG + " checkbind res:" + res);
				if (!TextUtils.isEmpty(res)) {
					boolean isBind = JsonParser.parseBooleanRes(res);
					if (isBind) {
						handler.removeCallbacks(progressTask);
						handler.sendEmptyMessage(MSG_DEVICE_BINDED);
						return 1;
					} else {
						handler.post(waitLightOnLineTask);
						return 0;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == -1) {
				handler.removeCallbacks(progressTask);
				handler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
			}
		}
	}

	/**
	 * Runs 10 s after the manual-mode network switch; with a connection it continues as a one-key
	 * success would, and without one it shows a failure naming ssid, titled by origin.
	 */
	private Runnable checkBindTask = new Runnable() {

		@Override
		public void run() {
			LogUtil.log(TAG + " checkBindTask------------isConnect:"
					+ NetWorkUtil.isNetworkConnected(mContext));
			if (NetWorkUtil.isNetworkConnected(mContext)) {
				if ("NoxDetail".equals(from)) {
					new Thread(waitLightOnLineTask).start();
				} else {
					new CheckBindTask(mContext).execute();
				}
			} else {
				handler.removeCallbacks(progressTask);
				String msg = getString(R.string.tips_phone_connect_wifi_fail, ssid);
				String title = "";
				if ("NoxDetail".equals(from)) {
					title = getString(R.string.change_wifi_fail);
				} else {
					title = getString(R.string.bind_fail);
				}
				initFailView(title, msg, false);
			}
		}
	};

	private int progressStep = 1;
	/**
	 * Adds progressStep every delay_time ms and stops at max - 1, so only success paths fill the
	 * ring; if the max were 100, 99 ticks at 600 ms would take about 59 s.
	 */
	private Runnable progressTask = new Runnable() {

		@Override
		public void run() {
			int currentProgress = circleProgressBar.getProgress();
			if (currentProgress < circleProgressBar.getMax() - 1) {
				currentProgress += progressStep;
				circleProgressBar.setProgress(currentProgress);
				handler.postDelayed(this, delay_time);
			}
		}
	};

	/**
	 * Fires 30 s after testServer starts unless a probe outcome removed it first.
	 */
	private Runnable testServerTimeoutTask = new Runnable() {

		@Override
		public void run() {
			handler.removeCallbacks(progressTask);
			handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * A resource id of 0 means no text; the view then shows null for that part.
	 */
	private void initFailView(int title, int msg, boolean isDeviceBindedErr) {
		String t = null;
		if (title != 0) {
			t = getString(title);
		}
		String m = null;
		if (msg != 0) {
			m = getString(msg);
		}
		initFailView(t, m, isDeviceBindedErr);
	}

	/**
	 * Shows the red icon and the retry button; its text is "ok" for the bound-device error, which
	 * onSleepClick uses to tell the cases apart. The hand-setting link shows only in one-key mode
	 * and never for the bound error.
	 */
	private void initFailView(String title, String msg, boolean isDeviceBindedErr) {
		tvProgressTitle.setText(title);
		tvProgressMsg.setText(msg);
		ivProgressIcon.setImageResource(R.drawable.icon_red);
		btnRetry.setVisibility(View.VISIBLE);
		btnRetry.setText(isDeviceBindedErr ? R.string.ok : R.string.retry);
		if (isOneKeySetting() && !isDeviceBindedErr) {
			tvHandSetting.setVisibility(View.VISIBLE);
			tvHandSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tvHandSetting.getPaint().setAntiAlias(true);
		} else {
			tvHandSetting.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes sure the app's device server is a LightAndRODeviceServer, reusing the current one or
	 * closing it and creating one chosen by bleDevice; then logs in with the device id, registers
	 * the online listener and asks to watch the device with type 2. Success arms the 40 s online
	 * timeout; each failure sends a message chosen by origin.
	 */
	private Runnable waitLightOnLineTask = new Runnable() {

		@Override
		public void run() {
			LogUtil.log(TAG + " waitLightOnLineTask------------");
			DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
			if (server == null || !(server instanceof LightAndRODeviceServer)) {
				if (server != null) {
					server.closeServer();
				}
				if (GlobalInfo.userInfo.bleDevice != null) {
					server = new LightAndRODeviceServer();
				} else {
					server = new OnlyNoxServer();
				}
			}
			dServer = (LightAndRODeviceServer) server;
			LogUtil.log(TAG + " waitLightOnLineTask dServer:" + dServer);
			dServer.ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT,
					luna.deviceId, new SleepCallBack() {

						@Override
						public void sleepCallBack(int res, Object obj) {
							LogUtil.log(TAG + " ConnAndLogin res:" + res + ",obj:" + obj
									+ ",from:" + from);
							if (res == 0) {
								dServer.addDeviceOnLine(deviceOnLineListener);
								dServer.attendDeviceNetWork(luna.deviceId,
										(short) 2, new SleepCallBack() {

											@Override
											public void sleepCallBack(int res, Object obj) {
												LogUtil.log(TAG + " attendDeviceNetWork res:"
														+ res + " ,obj:" + obj);
												if (res != 0) {
													dServer.removeDeviceOnLine(deviceOnLineListener);
													handler.removeCallbacks(progressTask);
													if ("NoxDetail".equals(from)) {
														handler.sendEmptyMessage(MSG_CHANGE_WIFI_FAIL);
													} else {
														handler.sendEmptyMessage(MSG_ADD_NOTIFY_LISTENER_FAIL);
													}
												} else {
													handler.sendEmptyMessageDelayed(MSG_WAITING_ONLINE_TIMEOUT, 40 * 1000);
												}
											}
										});
							} else {
								handler.removeCallbacks(progressTask);
								if ("NoxDetail".equals(from)) {
									handler.sendEmptyMessage(MSG_CHANGE_WIFI_FAIL);
								} else {
									handler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
								}
							}
						}
					});
		}
	};

	/**
	 * Keeps online handling to a single run even if several frames with status 1 arrive.
	 */
	private boolean receiveDeviceStatus = false;
	private LightAndRODeviceServer dServer;
	/**
	 * Reads the byte at offset 16 (14 + 2) of the frame content; a value of 1 removes this
	 * listener, cancels the online timeout and sends MSG_DEVICE_ONLINE. A null frame is only
	 * logged, with status -1.
	 */
	private SocketCallBack deviceOnLineListener = new SocketCallBack() {

		@Override
		public void callBack(FrameBean frameBean) {
			int index = 0;
			byte lineStatus = -1;

			if (frameBean != null) {
				index += 14;
				index += 2;
				lineStatus = frameBean.getMsgContent()[index];

				if (lineStatus == 1 && !receiveDeviceStatus) {
					receiveDeviceStatus = true;
					dServer.removeDeviceOnLine(this);
					handler.removeMessages(MSG_WAITING_ONLINE_TIMEOUT);
					handler.sendEmptyMessage(MSG_DEVICE_ONLINE);
				}
			}
			LogUtil.log(TAG + " deviceOnLine bean:" + (frameBean == null)
					+ ",lineStatus:" + lineStatus);
		}

	};

	@Override
	public void onSleepClick(View v) {
		// Retry with text "ok" just leaves; the "wifi" tag returns to ConfigureLuna1Activity;
		// otherwise the add flow restarts at AddNoxActivity in one-key mode or HandSettingActivity
		// in manual mode, carrying this screen's extras.
		if (v == btnRetry) {
			if (getString(R.string.ok).equals(btnRetry.getText())) {// 绑定之后
				goBack();
			} else {
				Object tag = btnRetry.getTag();
				if (tag != null && "wifi".equals(tag)) {
					Intent intent = new Intent(mContext,
							ConfigureLuna1Activity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("from", "NoxDetail");
					startActivity4I(intent);
					exit();
				} else {
					if (isOneKeySetting()) {
						Intent intent = new Intent(mContext, AddNoxActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtras(getIntent().getExtras());
						startActivity4I(intent);
						exit();
					} else {
						Intent intent = new Intent(mContext, HandSettingActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtras(getIntent().getExtras());
						startActivity4I(intent);
						exit();
					}
				}
			}
		} else if (v == tvHandSetting) {
			// Opens manual setup with type "hand" without closing this screen.
			Intent intent = new Intent(mContext, HandSettingActivity.class);
			Bundle bundle = getIntent().getExtras();
			bundle.putString("type", "hand");
			intent.putExtras(bundle);
			startActivity4I(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through goBack so the unfinished-task guard applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		// Leaving is blocked while ConfigureTask has not finished; otherwise the device server is
		// reset and the screen returns according to from.
		if (configureTask != null
				&& configureTask.getStatus() != AsyncTask.Status.FINISHED) {
			DialogUtil.showTips(mContext, R.string.config_wifi_not_exit);
		} else {
			LoginHelper.initDeviceServer();
			if ("NoxDetail".equals(from)) {// 从NoxDetailActivity跳转过来的
				Intent intent = new Intent(mContext, NoxDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity4I(intent);
				exit();
			} else if ("createAccount".equals(from)) {
				startActivity(MainActivity.class);
				exit();
			} else if ("myDevice".equals(from)) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("tabIndex", MainActivity.TAB_MYDEVICE);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				exit();
			} else {
				exit();
			}
		}
	}

	/**
	 * One-key follow-up: queries the id and, on success, acknowledges before reporting success; no
	 * WiFi frame is sent, since in this path the credentials went by smart-config.
	 */
	private void configNox(String serverIp) {
		Socket socket = null;
		try {
			socket = new Socket(serverIp, ConfigureLuna2Activity.PORT);
			socket.setSoTimeout(10 * 1000);
			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			LogUtil.log(TAG + " configNox ------------0");

			if (getDeviceId(os, is)) {
				respServer(os);
				handler.sendEmptyMessage(MSG_CONFIGURE_SUCCESS);
			} else {
				handler.removeCallbacks(progressTask);
				handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
			}

			is.close();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			handler.removeCallbacks(progressTask);
			handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a fixed 8-byte acknowledgement; bytes 4 and 6 stay zero.
	 */
	private void respServer(OutputStream os) throws IOException {
		byte[] resp = new byte[8];
		resp[0] = (byte) 0xAC;
		resp[1] = (byte) 0x98;
		resp[2] = 0x03;
		resp[3] = 0x02;
		resp[5] = 0x04;
		resp[7] = (byte) 0xEC;
		os.write(resp);
		os.flush();
	}

	/**
	 * Sends a 7-byte query (byte 4 stays zero) and accepts only a reply of exactly 37 bytes in one
	 * read; a shorter or split read returns false.
	 */
	private boolean getDeviceId(OutputStream os, InputStream is)
			throws SocketException, IOException {
		LogUtil.log(TAG + " socket----configNox---------1");
		byte[] command = new byte[7];
		command[0] = (byte) 0xAC;
		command[1] = (byte) 0x98;
		command[2] = 1;
		command[3] = 1;
		command[5] = 2;
		command[6] = (byte) 0xA3;
		os.write(command);
		os.flush();
		byte[] receive = new byte[100];
		int len = is.read(receive);
		LogUtil.log(TAG + " socket-----configNox-----2---len:" + len);
		if (len == 37) {
			// luna is set before the name check, so it holds the parsed values even when false is
			// returned.
			luna = new Nox();
			// Id from bytes 6 to 19, name from 20 to 33, both trimmed.
			luna.deviceId = new String(receive, 6, 14).trim();
			luna.deviceName = new String(receive, 20, 14).trim();
			// Version from bytes 34 (low) and 35 (high) divided by 100: bytes 0x36 and 0x01 give
			// 0x0136 = 310, so 3.1.
			luna.versionCode = (float) (((receive[35] & 0xFF) << 8 | (receive[34] & 0xFF) << 0)) / 100;
			LogUtil.log(TAG + " socket----configNox---------luna:" + luna);
			if (SleepUtil.checkNoxID(luna.deviceName)) {
				return true;
			}
		}
		return false;
	}
}
