/*
 * Manages one Bluetooth LE link to a device and runs a request/response protocol over it. Scanning
 * reports found devices through BleScanListener. connectDevice opens GATT, but the link counts as
 * connected only after onServicesDiscovered finds the write and notify characteristics. Requests
 * are built by buildDataPacket and written in 20-byte pieces by sendPacket; replies come back as
 * notifications that onCharacteristicChanged reassembles into DataPacket objects. Notifications of
 * head type 1 go straight to listeners, handlers or the raw-data callback, and every other valid
 * packet lands in the shared static receivePacketQueue, which each request method polls, dropping
 * packets until one carries its own message type and sequence.
 */
package com.pelrerex.pro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.bluetooth.DataPacket.BasePacket;
import com.pelrerex.pro.bluetooth.DataPacket.DeviceConfigItem;
import com.pelrerex.pro.bluetooth.DataPacket.DeviceStatus.DeviceStatusItem;
import com.pelrerex.pro.bluetooth.DataPacket.HistoryQuery;
import com.pelrerex.pro.bluetooth.DataPacket.HistoryRange;
import com.pelrerex.pro.bluetooth.DataPacket.HistorySummary;
import com.pelrerex.pro.bluetooth.DataPacket.MsgAckReport;
import com.pelrerex.pro.bluetooth.DataPacket.MsgDeviceStatusReport;
import com.pelrerex.pro.bluetooth.DataPacket.MsgDeviceVersionResponse;
import com.pelrerex.pro.bluetooth.DataPacket.MsgGetDevicePowerStatusResponse;
import com.pelrerex.pro.bluetooth.DataPacket.MsgGetDeviceProductInfo;
import com.pelrerex.pro.bluetooth.DataPacket.MsgGetSamplingResponse;
import com.pelrerex.pro.bluetooth.DataPacket.MsgHistoryDownRequest;
import com.pelrerex.pro.bluetooth.DataPacket.MsgHistoryDownResponse;
import com.pelrerex.pro.bluetooth.DataPacket.MsgHistoryQueryRequest;
import com.pelrerex.pro.bluetooth.DataPacket.MsgHistoryQueryResponse;
import com.pelrerex.pro.bluetooth.DataPacket.MsgLoginRequest;
import com.pelrerex.pro.bluetooth.DataPacket.MsgLoginResponse;
import com.pelrerex.pro.bluetooth.DataPacket.MsgLogoutRequest;
import com.pelrerex.pro.bluetooth.DataPacket.MsgNoticeReport;
import com.pelrerex.pro.bluetooth.DataPacket.MsgNoticeReport.NoticeItem;
import com.pelrerex.pro.bluetooth.DataPacket.MsgRealRawUpReport;
import com.pelrerex.pro.bluetooth.DataPacket.MsgRealUpReport;
import com.pelrerex.pro.bluetooth.DataPacket.MsgResultCodeResponse;
import com.pelrerex.pro.bluetooth.DataPacket.MsgSetAlarmTimePackage;
import com.pelrerex.pro.bluetooth.DataPacket.MsgSetDeviceConfigRequest;
import com.pelrerex.pro.bluetooth.DataPacket.MsgSetSamplingRequest;
import com.pelrerex.pro.bluetooth.DataPacket.MsgSetSleepRemindRequest;
import com.pelrerex.pro.bluetooth.DataPacket.MsgUpdateUpRequest;
import com.pelrerex.pro.bluetooth.DataPacket.MsgUpdateUpResponse;
import com.pelrerex.pro.bluetooth.DataPacket.PacketBody;
import com.pelrerex.pro.bluetooth.DataPacket.PacketHead;
import com.pelrerex.pro.bluetooth.DataPacket.StructureDesc;
import com.pelrerex.pro.bluetooth.DataPacket.StructureDesc.FieldDesc;
import com.pelrerex.pro.bluetooth.DataPacket.UpdateDetail;
import com.pelrerex.pro.bluetooth.DataPacket.UpdateSummary;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.BleDeviceNameUtil;
import com.pelrerex.pro.utils.BluetoothUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A process-wide singleton, so the GATT connection, the receive parser state and the response
 * queue are shared by every caller.
 */
public class BleHelper {
	/**
	 * Milliseconds that connectDevice allows, through connectTimeoutTask, for service discovery to
	 * finish before it gives up with disconnect.
	 */
	public static final int CONNECT_TIMEOUT = 20000;
	/**
	 * Default scan length in milliseconds, used by the one-argument scanBleDevice before
	 * stopScanTask ends the scan.
	 */
	public static final int SCAN_PERIOD = 5000; // 搜索周期
	public static final int REQCODE_OPEN_BT = 0x999;

	/**
	 * 正常状态
	 */
	public static final int OK = 0x10;
	/**
	 * 接收超时
	 */
	public static final int RECV_TIMEOUT = 0x11;
	/**
	 * 接收错误
	 */
	public static final int RECV_FAIL = 0x12;
	/**
	 * 发送失败
	 */
	public static final int SEND_FAIL = 0x20;

	public static final int FRAME_SIZE = 1024;

	// 已断开
	public static final int STATE_DISCONNECTED = 0;
	// 连接中
	public static final int STATE_CONNECTING = 1;
	// 连接成功
	public static final int STATE_CONNECTED = 2;

	/**
	 * Not a connection state: mConnectionState never holds it. It is only passed to onStateChanged
	 * when a device status report carries an item of type 1.
	 */
	public static final int STATE_LOW_POWER = 100;

	/** 底电量、充电广播 */
	// 底电量广播，此次广播只用作底电量提示
	public static final String ACTION_LOW_POWER = "com.medicatech.pelrerex.RestOn_LowPower";
	// 充满电 广播
	public static final String ACTION_FULL_POWER = "com.medicatech.pelrerex.RestOn_FullPower";

	// Device connect result callback.
	public static interface ResultCallback {

		/**
		 * Values passed as what to onResult. The result object depends on the call: a Boolean for
		 * login, logout, collect, notice and auto-start calls; an Integer or Byte where -1 means
		 * failure for status, power and download; a String version; a HistoryRange, raw response
		 * content or Detail for history queries, with null on failure.
		 */
		int M_LOGIN = 0;
		int M_LOGOUT = 1;
		int M_BIND_DEVICE = 2;
		int M_UNBIND_DEVICE = 3;
		int M_UPLOAD_DATA = 4;
		int M_GET_NEW_VERSION = 5;
		int M_GET_DEVICE_VERSION = 6;
		int M_QUERY_DEVICE_STATUS = 7;
		int M_START_COLLECT = 8;
		int M_STOP_COLLECT = 9;
		int M_START_REALTIME_DATA = 10;
		int M_STOP_REALTIME_DATA = 11;
		int M_QUERY_HISTORY_RANGE = 12;
		int M_QUERY_HISTORY_SUMMARY = 13;
		int M_QUERY_HISTORY_DETAIL = 14;
		int M_DOWNLOAD_HISTORY_DATA = 15;
		int M_CLOSE_LOWPOWER_WARN = 16;
		int M_GET_POWER_STATUS = 17;
		int M_SET_AUTO_START = 18;
		int M_PLAY_MUSIC = 19;
		int M_STOP_MUSIC = 20;
		int M_DEVICE_INFO = 21;

		/**
		 * Called on the worker thread that ran the exchange, except for the immediate
		 * not-connected failures, which are reported on the caller's own thread.
		 */
		void onResult(int what, Object result);
	}

	/**
	 * onScanStart fires once when a scan begins, onBleScan for each scan callback with a readable
	 * name, and onBleScanFinish once from stopScan.
	 */
	public static interface BleScanListener {
		void onScanStart();

		void onBleScan(short deviceType, BleDevice device);

		void onBleScanFinish();
	}

	/**
	 * Receives STATE_DISCONNECTED, STATE_CONNECTING and STATE_CONNECTED, and also STATE_LOW_POWER
	 * from device status reports.
	 */
	public static interface BleStateChangedListener {
		void onStateChanged(int state);
	}

	/**
	 * Created lazily by getInstance, so the first caller's context supplies the application
	 * context for the life of the process.
	 */
	private static BleHelper instance;
	// Bluetooth API
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Non-null from connectGatt until releaseGatt. The GATT callbacks compare against it, so
	 * events from a released connection are ignored.
	 */
	private BluetoothGatt mBluetoothGatt;

	private Context mContext;
	/**
	 * Becomes CONNECTED only in onServicesDiscovered; most request methods check it before sending
	 * anything.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	/**
	 * Bound to the looper of the thread that created the instance; the connect timeout and scan
	 * stop tasks run there.
	 */
	private final Handler mHandler = new Handler();
	private BleStateChangedListener bleStateChangedListener;
	/**
	 * Address of the current or last target. connectDevice compares against it to decide whether
	 * to reuse or replace the GATT, and the status-133 retry reconnects to it.
	 */
	private String deviceAddress;
	/**
	 * Handlers that receive each real-time sample as message what 3; access is guarded by
	 * synchronizing on the list itself.
	 */
	private List<Handler> realHandler;
	/**
	 * True from scanBleDevice until stopScan, which keeps a second scan from starting.
	 */
	private boolean mScanning;
	private BleScanListener bleScanListener;

	private static final String TAG = BleHelper.class.getSimpleName();

	/**
	 * The standard Client Characteristic Configuration descriptor, written by
	 * setCharacteristicNotification to switch notifications on.
	 */
	private static final UUID CONFIG_NOTIFY_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Service and characteristic that carry device-to-phone data; onCharacteristicChanged ignores
	 * any other characteristic.
	 */
	private static final UUID BLE_NOTIFY_SERVER_UUID = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_NOTIFY_UUID = UUID
			.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
	/**
	 * Service and characteristic that sendPacket writes request chunks to.
	 */
	private static final UUID BLE_WRITE_SERVER_UUID = UUID
			.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_WRITE_UUID = UUID
			.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

	/**
	 * Double-checked creation under mLock. Once the instance exists, later calls ignore their
	 * context argument.
	 */
	public static BleHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null) {
					instance = new BleHelper(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Stores the application context rather than the passed one, so a passed activity is not held
	 * by the singleton. getAdapter returns null where Bluetooth is unsupported, which
	 * connectDevice checks.
	 */
	private BleHelper(Context context) {
		mContext = context.getApplicationContext();
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		realHandler = new ArrayList<Handler>();
	}

	/**
	 * Adding the same handler twice has no effect, so each handler gets one message per sample.
	 */
	public void setRealHandler(Handler realH) {
		synchronized (realHandler) {
			if (!realHandler.contains(realH)) {
				realHandler.add(realH);
			}
		}
	}

	/**
	 * Removing a handler that is not registered does nothing.
	 */
	public void removeRealHandler(Handler h) {
		synchronized (realHandler) {
			if (realHandler.contains(h)) {
				realHandler.remove(h);
			}
		}
	}

	public boolean scanBleDevice(BleScanListener listener) {
		return scanBleDevice(SCAN_PERIOD, listener);
	}

	/**
	 * Returns false without touching the listener when a scan is already running or Bluetooth is
	 * off. The stop task is posted before the scan starts, so the scan ends after delay
	 * milliseconds even if no device answers; stopScan can end it sooner.
	 */
	public boolean scanBleDevice(int delay, BleScanListener listener) {
		if (mScanning || !BluetoothUtil.isBluetoothOpen(mContext)) {
			return false;
		}

		mScanning = true;
		this.bleScanListener = listener;
		if (bleScanListener != null) {
			bleScanListener.onScanStart();
		}
		mHandler.postDelayed(stopScanTask, delay);
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		return true;
	}

	/**
	 * Calls after the first do nothing, so onBleScanFinish fires once per scan. Removing the
	 * pending stop task means a manual stop is not followed by the timed one.
	 */
	public void stopScan() {
		LogUtil.log(TAG + " stopScan mScanning:" + mScanning
				+ ",bleScanListener:" + bleScanListener);
		if (!mScanning) {
			return;
		}
		mScanning = false;
		mHandler.removeCallbacks(stopScanTask);
		if (bleScanListener != null) {
			bleScanListener.onBleScanFinish();
		}
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	public boolean isScanning() {
		return mScanning;
	}

	/**
	 * Three cases by address. The same address while connecting returns at once, and the same
	 * address while connected only re-reports CONNECTED. A new address cancels the timeout, drops
	 * the old GATT and resets the status-133 counter. Otherwise, including the same address after
	 * a disconnect, a fresh connectGatt starts. The listener is replaced on every call that passes
	 * the null checks.
	 */
	public void connectDevice(final String address,
			BleStateChangedListener listener) {
		if (address == null || mBluetoothAdapter == null) {
			return;
		}
		this.bleStateChangedListener = listener;
		LogUtil.log(TAG + " connectDevice cacheAddr:" + deviceAddress
				+ ",addr:" + address + ",connS:" + mConnectionState);
		if (address.equals(deviceAddress)) {
			if (mConnectionState == STATE_CONNECTING) {
				return;
			} else if (mConnectionState == STATE_CONNECTED) {
				if (bleStateChangedListener != null) {
					bleStateChangedListener.onStateChanged(mConnectionState);
				}
				return;
			}
		} else {
			mHandler.removeCallbacks(connectTimeoutTask);
			releaseGatt();
			deviceAddress = address;
			// A new device starts with the full set of status-133 retries.
			btStatus133TryCount = 0;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device != null) {
			mConnectionState = STATE_CONNECTING;
			if (bleStateChangedListener != null) {
				bleStateChangedListener.onStateChanged(mConnectionState);
			}
			// The timeout is posted before connectGatt, so a connection that never reaches service
			// discovery is torn down by connectTimeoutTask.
			mHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
			// autoConnect false requests a direct connection. mGattCallback then moves the state
			// to CONNECTED or back to DISCONNECTED.
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		} else {
			mConnectionState = STATE_DISCONNECTED;
			if (bleStateChangedListener != null) {
				bleStateChangedListener.onStateChanged(mConnectionState);
			}
		}
	}

	/**
	 * Runs CONNECT_TIMEOUT ms after a connect attempt and leaves a link that reached CONNECTED in
	 * time alone.
	 */
	private Runnable connectTimeoutTask = new Runnable() {

		@Override
		public void run() {
			LogUtil.log(TAG + " connect timeout----------------connS:"
					+ mConnectionState);
			if (mConnectionState == STATE_CONNECTED) {
				return;
			}
			disconnect();
		}
	};

	/**
	 * Listeners hear STATE_DISCONNECTED only on an actual transition, so repeated calls report
	 * once, but the GATT is released every time.
	 */
	public void disconnect() {
		mHandler.removeCallbacks(connectTimeoutTask);

		if (mConnectionState != STATE_DISCONNECTED) {
			mConnectionState = STATE_DISCONNECTED;
			if (bleStateChangedListener != null) {
				bleStateChangedListener.onStateChanged(mConnectionState);
			}
			LogUtil.log(TAG + " disconnect--------------");
		}
		releaseGatt();
	}

	/**
	 * Closes and disconnects the current GATT, then clears the field so later callbacks from it
	 * fail the identity checks. Exceptions from the framework calls are caught and ignored.
	 */
	private void releaseGatt() {
		if (mBluetoothGatt != null) {
			try {
				mBluetoothGatt.close();
				mBluetoothGatt.disconnect();
				mBluetoothGatt = null;
			} catch (Exception e) {
			}

		}
	}

	public int getBleState() {
		return mConnectionState;
	}

	/**
	 * An empty deviceId or a memberId of 0 throws IllegalArgumentException before the link is
	 * checked, so these arguments fail even while disconnected. The exchange then runs on a worker
	 * thread, and the callback receives a Boolean.
	 */
	public void login(final String deviceId, final int memberId,
			final ResultCallback callback) {
		LogUtil.log(TAG + " login deviceId:" + deviceId + ",memId:" + memberId);
		if (TextUtils.isEmpty(deviceId)) {
			throw new IllegalArgumentException("DeviceId can't be empty.");
		}
		if (memberId == 0) {
			throw new IllegalArgumentException("Invalid memberId 0.");
		}
		// getBytes without a charset uses the platform default.
		final byte[] deviceIdInfo = deviceId.getBytes();
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_LOGIN, false);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean loginRes = false;
				// Seconds since the epoch, truncated to int.
				int timestamp = (int) (System.currentTimeMillis() / 1000);
				// Describes two fields, types 2 and 3. The loop below fills values by type, so the
				// order of the descs array decides the order of values.
				StructureDesc desc = new StructureDesc(new FieldDesc[] {
						new FieldDesc((byte) 2, (byte) 4),
						new FieldDesc((byte) 3, (byte) 4) });
				Object[] values = new Object[desc.descs.length];
				for (int i = 0; i < values.length; i++) {
					switch (desc.descs[i].type) {
					case 2:
						values[i] = memberId;
						break;
					case 3:
						// Time-zone hours converted to seconds: an offset of 8 gives 28800, and
						// 5.5 gives 19800.
						values[i] = (int) (TimeUtill.GetTimeZone() * 60f * 60f); // second
						break;
					}
				}
				BasePacket content = new MsgLoginRequest(deviceIdInfo,
						timestamp, desc, values);
				// Built once, so every retry resends the same message sequence, and a late reply
				// to an earlier attempt still matches.
				DataPacket pack = buildDataPacket((byte) 2, (byte) 0, content);

				// Up to six attempts. Each one polls the queue at 1-second intervals until its
				// reply arrives or a poll comes back empty.
				OUT: for (int i = 0; i < 6; i++) {
					if (sendPacket(pack)) {
						// Polling continues while packets keep arriving; replies to other requests
						// are taken off the queue and dropped. An empty poll ends this attempt.
						while (true) {
							DataPacket packLogin = null;
							try {
								packLogin = receivePacketQueue.poll(1000,
										TimeUnit.MILLISECONDS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							LogUtil.log(TAG + " login i:" + i + ",seq:"
									+ pack.msg.senquence + ",receivePack:"
									+ packLogin);
							if (packLogin != null) {
								// Login replies are matched on message type 0 and on the request's
								// message sequence.
								if (packLogin.msg.type == 0
										&& packLogin.msg.senquence == pack.msg.senquence) {
									MsgLoginResponse loginPack = (MsgLoginResponse) packLogin.msg.content;
									if (loginPack != null) {
										if (loginPack.retCode == 0) {
											loginRes = true;
											// After a successful login, pushes the saved
											// auto-start setting synchronously on this thread and
											// pauses 100 ms before the alarm request. Both finish
											// before the callback runs.
											if (GlobalInfo.userInfo.bleDevice != null) {
												setRestonAutoStart(GlobalInfo.userInfo.bleDevice.autoStart);
												SystemClock.sleep(100);
											}
											if (GlobalInfo.clocks.size() > 0) {
												SmartClock clock = GlobalInfo.clocks
														.get(0);
												// autoGet is 1 only when the clock is enabled and
												// its remindTimeRange is non-zero. A disabled clock
												// is still sent, with autoGet 0.
												byte autoGet = 0;
												if (clock.enable == 1) {
													autoGet = (byte) (clock.remindTimeRange == 0 ? 0
															: 1);
												}
												setAlarmTime(autoGet,
														(byte) clock.remindTimeRange,
														(byte) clock.hour,
														(byte) clock.minute,
														SleepUtil.getWeekRepeat(clock.repeat));
											}
										}
									}
									// A matching reply ends the inner loop whatever its retCode,
									// so a refused login moves on to the next attempt.
									break;
								}
							} else {
								break;
							}
						}
						if (loginRes) {
							break OUT;
						}

						// The 100 ms pause is skipped after the sixth attempt. An attempt whose
						// sendPacket returns false skips both the wait and the pause.
						if (i < 5) {
							SystemClock.sleep(100);
						}
					}
				}
				if (callback != null) {
					callback.onResult(ResultCallback.M_LOGIN, loginRes);
				}

			};
		}.start();
	}

	/**
	 * Follows the login pattern but makes one attempt with 500 ms polls. The reply is matched on
	 * message type 1 and read as MsgLoginResponse.
	 */
	public void logout(final ResultCallback callback) {
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_LOGOUT, false);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean logoutRes = false;
				int timestamp = (int) (System.currentTimeMillis() / 1000);

				BasePacket content = new MsgLogoutRequest(timestamp);
				DataPacket pack = buildDataPacket((byte) 2, (byte) 1, content);
				if (sendPacket(pack)) {
					DataPacket packLogin = null;
					do {
						packLogin = null;
						try {
							packLogin = receivePacketQueue.poll(500,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (packLogin == null) {
							break;
						}
						if (packLogin.msg.type == 1
								&& packLogin.msg.senquence == pack.msg.senquence) {
							MsgLoginResponse loginPack = (MsgLoginResponse) packLogin.msg.content;
							if (loginPack != null) {
								if (loginPack.retCode == 0) {
									logoutRes = true;
								}
							}
							break;
						}
					} while (true);
				}
				if (callback != null) {
					callback.onResult(ResultCallback.M_LOGOUT, logoutRes);
				}
			};
		}.start();
	}

	/**
	 * Takes fresh message and packet sequence numbers from DataPacket, wraps content in a body of
	 * message type mt, and lets fill serialize it with packet type pt. Callers use pt 2 for
	 * requests answered by message type and sequence, and pt 1 for notices answered by an
	 * acknowledgement matched on the head sequence.
	 */
	private DataPacket buildDataPacket(byte pt, byte mt, BasePacket content) {
		short senquence = DataPacket.getSenquence();
		byte packSenquence = DataPacket.getPackSenquence();

		DataPacket pack = new DataPacket();
		pack.msg = new PacketBody(mt, senquence, content);
		pack.fill(pt, packSenquence);
		return pack;
	}

	/**
	 * Query device sampling status.
	 */
	public void getDeviceStatus(final int timeout, final ResultCallback callback) {
		// Delivers an Integer: 1 when the device reports status 1, and 0 for any other status with
		// retCode 0. It delivers -1 when disconnected, on timeout, or on a non-zero retCode.
		// timeout applies to each poll, not to the whole call.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_QUERY_DEVICE_STATUS, -1);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				int deviceStatus = -1;
				BasePacket content = new BasePacket();
				DataPacket pack = buildDataPacket((byte) 2, (byte) 26, content);
				if (sendPacket(pack)) {
					do {
						DataPacket packGet = null;
						try {
							packGet = receivePacketQueue.poll(timeout,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
						if (packGet == null) {
							break;
						}
						if (packGet.msg.type == 26
								&& packGet.msg.senquence == pack.msg.senquence) {
							MsgGetSamplingResponse sampling = (MsgGetSamplingResponse) packGet.msg.content;
							if (sampling != null) {
								if (sampling.retCode == 0) {
									if (sampling.status == 1) {
										deviceStatus = 1;
									} else {
										deviceStatus = 0;
									}
								}
							}
							break;
						}
					} while (true);
				}
				if (callback != null) {
					callback.onResult(ResultCallback.M_QUERY_DEVICE_STATUS, deviceStatus);
				}

			};
		}.start();
	}

	/**
	 * Set device sampling status.
	 */
	private boolean setDeviceStatus(byte deviceStatus, int timeout) {
		// Blocks the calling thread; startCollect and stopCollect run it on their own threads with
		// 1000 ms polls. Returns true only for a matching reply with retCode 0.
		if (mConnectionState != STATE_CONNECTED) {
			return false;
		}

		int timestamp = (int) (System.currentTimeMillis() / 1000);
		BasePacket content = new MsgSetSamplingRequest(timestamp, deviceStatus);
		DataPacket pack = buildDataPacket((byte) 2, (byte) 25, content);

		if (sendPacket(pack)) {
			DataPacket packSet = null;
			do {
				packSet = null;
				try {
					packSet = receivePacketQueue.poll(timeout,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				if (packSet == null) {
					break;
				}
				if (packSet.msg.type == 25
						&& packSet.msg.senquence == pack.msg.senquence) {
					MsgResultCodeResponse result = (MsgResultCodeResponse) packSet.msg.content;
					if (result != null) {
						if (result.retCode == 0) {
							return true;
						}
					}
					break;
				}
			} while (true);
		}
		return false;
	}

	/**
	 * Runs on the caller's thread and blocks for at least one 500 ms poll when no reply comes. It
	 * sends one config item whose type byte is -16 and whose value is frequency, then waits for
	 * message type 16.
	 */
	public boolean setRealTimeFrequency(int frequency) {
		if (mConnectionState != STATE_CONNECTED) {
			return false;
		}
		BasePacket content = new MsgSetDeviceConfigRequest(
				new DeviceConfigItem[] { new DeviceConfigItem(
						(byte) -16, frequency) });
		DataPacket pack = buildDataPacket((byte) 2, (byte) 16, content);
		if (sendPacket(pack)) {
			DataPacket packSet = null;
			do {
				packSet = null;
				try {
					packSet = receivePacketQueue.poll(500,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				if (packSet == null) {
					break;
				}
				if (packSet.msg.type == 16
						&& packSet.msg.senquence == pack.msg.senquence) {
					MsgResultCodeResponse result = (MsgResultCodeResponse) packSet.msg.content;
					if (result != null) {
						if (result.retCode == 0) {
							return true;
						}
					}
					break;
				}
			} while (true);
		}
		return false;
	}

	/**
	 * Start device data collect.
	 */
	public void startCollect(final ResultCallback callback) {
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_START_COLLECT, false);
			}
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// startCollect writes status 1 and stopCollect writes 0, both through
				// setDeviceStatus.
				boolean res = setDeviceStatus((byte) 1, 1000);
				if (callback != null) {
					callback.onResult(ResultCallback.M_START_COLLECT, res);
				}

			};
		}.start();
	}

	/**
	 * Stop device data collect.
	 */
	public void stopCollect(final ResultCallback callback) {
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_STOP_COLLECT, false);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean res = setDeviceStatus((byte) 0, 1000);
				if (callback != null) {
					callback.onResult(ResultCallback.M_STOP_COLLECT, res);
				}

			};
		}.start();
	}

	/**
	 * Start receive raw data.
	 */
	public void startSeeRawData(final ResultCallback callback) {
		// Sends a notice rather than a request. The reply is an acknowledgement matched on head
		// type 0 and the request's head sequence, and the call succeeds when rAck is 0.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_START_REALTIME_DATA, false);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean res = false;

				// Notice item 2. The other three notice methods differ only in this item (0, 1 or
				// 3), in their poll time, and in the result code. Both start methods report
				// M_START_REALTIME_DATA and both stop methods report M_STOP_REALTIME_DATA, so the
				// code alone does not tell raw from regular.
				NoticeItem noticeItem = new NoticeItem((byte) 2);
				BasePacket content = new MsgNoticeReport(noticeItem);
				DataPacket pack = buildDataPacket((byte) 1, (byte) 6, content);
				if (sendPacket(pack)) {
					do {
						DataPacket ackPack = null;
						try {
							ackPack = receivePacketQueue.poll(500,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
						if (ackPack == null) {
							break;
						}
						if (ackPack.head.type == 0
								&& ackPack.head.senquence == pack.head.senquence) {
							MsgAckReport ack = (MsgAckReport) ackPack.msg.content;
							if (ack != null) {
								if (ack.rAck == 0) {
									res = true;
								}
							}
							break;
						}
					} while (true);
				}

				if (callback != null) {
					callback.onResult(ResultCallback.M_START_REALTIME_DATA, res);
				}

			};
		}.start();
	}

	/**
	 * Start receive regular data of collect.
	 */
	public void startSeeRealtimeData(final ResultCallback callback) {
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_START_REALTIME_DATA, false);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean res = false;

				// Item 0, with 1000 ms polls instead of the 500 ms used in startSeeRawData.
				NoticeItem noticeItem = new NoticeItem((byte) 0);
				BasePacket content = new MsgNoticeReport(noticeItem);
				DataPacket pack = buildDataPacket((byte) 1, (byte) 6, content);
				if (sendPacket(pack)) {
					do {
						DataPacket ackPack = null;
						try {
							ackPack = receivePacketQueue.poll(1000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
						if (ackPack == null) {
							break;
						}
						if (ackPack.head.type == 0
								&& ackPack.head.senquence == pack.head.senquence) {
							MsgAckReport ack = (MsgAckReport) ackPack.msg.content;
							if (ack != null) {
								if (ack.rAck == 0) {
									res = true;
								}
							}
							break;
						}
					} while (true);
				}

				if (callback != null) {
					callback.onResult(ResultCallback.M_START_REALTIME_DATA, res);
				}

			};
		}.start();
	}

	/**
	 * Stop receive raw data.
	 */
	public void stopSeeRawData(final ResultCallback callback) {
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_STOP_REALTIME_DATA, false);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean res = false;

				// Item 3, reported as M_STOP_REALTIME_DATA like stopSeeRealtimeData.
				NoticeItem noticeItem = new NoticeItem((byte) 3);
				BasePacket content = new MsgNoticeReport(noticeItem);
				DataPacket pack = buildDataPacket((byte) 1, (byte) 6, content);
				if (sendPacket(pack)) {
					do {
						DataPacket ackPack = null;
						try {
							ackPack = receivePacketQueue.poll(1000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (ackPack == null) {
							break;
						}
						if (ackPack.head.type == 0
								&& ackPack.head.senquence == pack.head.senquence) {
							MsgAckReport ack = (MsgAckReport) ackPack.msg.content;
							if (ack != null) {
								if (ack.rAck == 0) {
									res = true;
								}
							}
							break;
						}
					} while (true);
				}

				if (callback != null) {
					callback.onResult(ResultCallback.M_STOP_REALTIME_DATA, res);
				}

			};
		}.start();
	}

	/**
	 * Stop receive regular data.
	 */
	public void stopSeeRealtimeData(final ResultCallback callback) {
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_STOP_REALTIME_DATA, false);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean res = false;

				// Item 1; otherwise the same as stopSeeRawData.
				NoticeItem noticeItem = new NoticeItem((byte) 1);
				BasePacket content = new MsgNoticeReport(noticeItem);
				DataPacket pack = buildDataPacket((byte) 1, (byte) 6, content);
				if (sendPacket(pack)) {
					do {
						DataPacket ackPack = null;
						try {
							ackPack = receivePacketQueue.poll(1000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
						if (ackPack == null) {
							break;
						}
						if (ackPack.head.type == 0
								&& ackPack.head.senquence == pack.head.senquence) {
							MsgAckReport ack = (MsgAckReport) ackPack.msg.content;
							if (ack != null) {
								if (ack.rAck == 0) {
									res = true;
								}
							}
							break;
						}
					} while (true);
				}

				if (callback != null) {
					callback.onResult(ResultCallback.M_STOP_REALTIME_DATA, res);
				}

			};
		}.start();
	}

	/**
	 * Sends a history query of kind 1 and passes on only the first HistoryRange of the reply. The
	 * callback gets null when the reply is empty, times out or cannot be sent. Each outcome is
	 * also recorded with TraceLog.
	 */
	public void queryHistoryRange(final int startTime, final int endTime,
			final ResultCallback callback) {
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_QUERY_HISTORY_RANGE, null);
			}
			TraceLog.LogAction(TraceLog.RangState, TraceLog.NoConn);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				HistoryQuery query = new HistoryQuery(startTime, endTime);
				BasePacket content = new MsgHistoryQueryRequest((byte) 1,
						query);
				DataPacket pack = buildDataPacket((byte) 2, (byte) 9, content);
				if (sendPacket(pack)) {
					DataPacket packRange = null;
					do {
						packRange = null;
						try {
							packRange = receivePacketQueue.poll(1500,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (packRange == null) {
							if (callback != null) {
								callback.onResult(
										ResultCallback.M_QUERY_HISTORY_RANGE,
										null);
							}
							TraceLog.LogAction(TraceLog.RangState,
									TraceLog.Err);
							break;
						}
						if (packRange.msg.type == 9
								&& packRange.msg.senquence == pack.msg.senquence) {
							if (callback != null) {
								MsgHistoryQueryResponse rangeData = (MsgHistoryQueryResponse) packRange.msg.content;
								// responseMsg is cast to HistoryRange[] because kind 1 was asked
								// for; kind 0 queries cast the same field to HistorySummary[].
								HistoryRange[] range = rangeData == null ? null
										: (HistoryRange[]) rangeData.responseMsg;
								callback.onResult(
										ResultCallback.M_QUERY_HISTORY_RANGE,
										range == null || range.length == 0 ? null : range[0]);
							}
							TraceLog.LogAction(TraceLog.RangState,
									TraceLog.Success);
							break;
						}
					} while (true);
				} else {
					if (callback != null) {
						callback.onResult(
								ResultCallback.M_QUERY_HISTORY_RANGE, null);
					}
					TraceLog.LogAction(TraceLog.RangState,
							TraceLog.Err);
				}
			};
		}.start();
	}

	/**
	 * Query history summary list in specified range.
	 */
	public void getHistoryDataList(final int startTime, final int endTime,
			final int timeout, final ResultCallback callback) {
		// A kind 0 query like querySummary, but asynchronous. The callback gets the response
		// content object exactly as received, without conversion.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_QUERY_HISTORY_SUMMARY, null);
			}
			return;
		}
		new Thread() {
			@Override
			public void run() {
				HistoryQuery query = new HistoryQuery(startTime, endTime);
				BasePacket content = new MsgHistoryQueryRequest((byte) 0, query);
				DataPacket pack = buildDataPacket((byte) 2, (byte) 9, content);
				if (sendPacket(pack)) {
					DataPacket packSummary = null;
					do {
						packSummary = null;
						try {
							packSummary = receivePacketQueue.poll(timeout,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (packSummary == null) {
							if (callback != null) {
								callback.onResult(
										ResultCallback.M_QUERY_HISTORY_SUMMARY,
										null);
							}
							break;
						}
						if (packSummary.msg.type == 9
								&& packSummary.msg.senquence == pack.msg.senquence) {
							if (callback != null) {
								callback.onResult(
										ResultCallback.M_QUERY_HISTORY_SUMMARY,
										packSummary.msg.content);
							}
							break;
						}
					} while (true);
				} else {
					if (callback != null) {
						callback.onResult(
								ResultCallback.M_QUERY_HISTORY_SUMMARY, null);
					}
				}
			};
		}.start();
	}

	/**
	 * A synchronous kind 0 query with 2500 ms polls that turns each HistorySummary into a Summary.
	 * It returns null when disconnected, when nothing matches in time, or when the content is
	 * null. It returns an empty list when the reply holds no summaries.
	 */
	public ArrayList<Summary> querySummary(final int startTime,
			final int endTime) {
		if (mConnectionState != STATE_CONNECTED) {
			return null;
		}
		HistoryQuery query = new HistoryQuery(startTime, endTime);
		BasePacket content = new MsgHistoryQueryRequest((byte) 0, query);
		DataPacket pack = buildDataPacket((byte) 2, (byte) 9, content);
		if (sendPacket(pack)) {
			DataPacket packSummary = null;
			do {
				packSummary = null;
				try {
					packSummary = receivePacketQueue.poll(2500,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (packSummary == null) {
					break;
				}
				if (packSummary.msg.type == 9
						&& packSummary.msg.senquence == pack.msg.senquence) {
					MsgHistoryQueryResponse summaryData = (MsgHistoryQueryResponse) packSummary.msg.content;
					if (summaryData == null) {
						break;
					}
					HistorySummary[] summarys = (HistorySummary[]) summaryData.responseMsg;
					int len = summarys == null ? 0 : summarys.length;
					ArrayList<Summary> currentSummarys = new ArrayList<Summary>(
							len);
					for (int i = 0; i < len; i++) {
						Summary summ = new Summary();
						// Member id, device name, source and time zone come from the app's current
						// state, not from the device reply, so GlobalInfo.userInfo.bleDevice must
						// be non-null here.
						summ.setMemberId(SleepApplication.getScreenManager()
								.getCurrentUserMemberID());
						summ.setDeviceId(GlobalInfo.userInfo.bleDevice.deviceName);
						summ.setStartTime(summarys[i].startTime);
						summ.setTimezone(TimeUtill.GetTimeZone());
						summ.setRecordCount(summarys[i].recordCount);
						summ.setTimeStep(summarys[i].timeStep);
						summ.setStopMode(summarys[i].stopMode);
						summ.setSource(GlobalInfo.userInfo.bleDevice.deviceType);

						currentSummarys.add(summ);
					}
					return currentSummarys;
				}
			} while (true);
		}
		return null;
	}

	/**
	 * Download history detail data from device.
	 */
	public void queryHistoryDetail(final int startTime, final int startIndex,
			final int count, final int timeout, final ResultCallback callback) {
		// An asynchronous paged download into arrays of count entries. Each page starts at
		// startIndex plus the records already stored and asks for the remaining count, and each
		// page is retried up to five times by getHistoryDataTries.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_QUERY_HISTORY_DETAIL, null);
			}
			return;
		}

		new Thread() {

			@Override
			public void run() {
				// The callback receives null if every try fails.
				MsgHistoryDownResponse response = getHistoryDataTries(startTime, startIndex, count,
						timeout);
				if (callback != null) {
					if (response == null) {
						callback.onResult(
								ResultCallback.M_QUERY_HISTORY_DETAIL, null);
						return;
					}

					// Slots the device never fills stay 0.
					byte[] breats = new byte[count];
					short[] hearts = new short[count];
					byte[] statu = new byte[count];
					byte[] statusValue = new byte[count];
					int[] values = null;
					int capacity = 0;
					while (true) {
						// The i + capacity < count test keeps an oversized page from writing past
						// the arrays. Example: count 250 with two pages of 100 fills slots 0 to
						// 199, then asks from startIndex + 200 for 50 more.
						for (int i = 0; i < response.count
								&& i < response.values.length
								&& i + capacity < count; i++) {
							values = response.values[i];
							for (int j = 0; j < values.length
									&& j < response.desc.descs.length; j++) {
								switch (response.desc.descs[j].type) {
								case 0:
									breats[i + capacity] = ((byte) (values[j] & 0xff));
									break;

								case 1:
									// Heart rate keeps only the low 8 bits here, so values range
									// from 0 to 255; the real-time path keeps 16 bits.
									hearts[i + capacity] = ((short) (values[j] & 0x0ff));
									break;

								case 2:
									statu[i + capacity] = ((byte) (values[j] & 0xff));
									break;

								case 3:
									statusValue[i + capacity] = ((byte) (values[j] & 0xff));
									break;

								default:
									break;
								}
							}
						}
						capacity += response.count;
						// A page with zero or fewer records ends the loop, and the Detail is still
						// delivered with the unfilled tail left as zeros; the synchronous overload
						// fails in that case instead.
						if (capacity >= count || response.count <= 0) {
							break;
						}
						SystemClock.sleep(50);
						response = getHistoryDataTries(startTime, startIndex + capacity,
								count - capacity, timeout);
						if (response == null) {
							callback.onResult(
									ResultCallback.M_QUERY_HISTORY_DETAIL, null);
							return;
						}
					}

					Detail detail = new Detail();
					detail.setBreathRate(breats);
					detail.setHeartRate(hearts);
					detail.setStatus(statu);
					detail.setStatusValue(statusValue);

					callback.onResult(ResultCallback.M_QUERY_HISTORY_DETAIL,
							detail);
				}
			}
		}.start();
	}

	/** getHistoryData, tried up to 5 times; null if every try fails. */
	private MsgHistoryDownResponse getHistoryDataTries(int startTime, int startIndex, int count,
			int timeout) {
		MsgHistoryDownResponse response = null;
		// Stops at the first non-null response. With a per-poll timeout t, a silent device costs
		// at least 5t before null is returned.
		for (int i = 0; i < 5 && response == null; i++) {
			response = getHistoryData(startTime, startIndex, count, timeout);
		}
		return response;
	}

	/**
	 * Sends one download request with four field descriptors, types 0 to 3, each with a second
	 * value of 1; callers map these types to breath rate, heart rate, status and status value.
	 * Returns the matching MsgHistoryDownResponse, or null when disconnected, unsent or timed out.
	 */
	private MsgHistoryDownResponse getHistoryData(final int startTime,
			final int startIndex, final int count, final int timeout) {
		if (mConnectionState != STATE_CONNECTED) {
			return null;
		}
		StructureDesc desc = new StructureDesc(new FieldDesc[] {
				new FieldDesc((byte) 0, (byte) 1),
				new FieldDesc((byte) 1, (byte) 1),
				new FieldDesc((byte) 2, (byte) 1),
				new FieldDesc((byte) 3, (byte) 1) });

		// The count is cut to 16 bits, so 70000 is sent as 4464.
		BasePacket content = new MsgHistoryDownRequest(startTime, startIndex,
				(short) (count & 0xffff), desc);
		DataPacket pack = buildDataPacket((byte) 2, (byte) 11, content);
		if (sendPacket(pack)) {
			DataPacket packData = null;
			do {
				packData = null;
				try {
					packData = receivePacketQueue.poll(timeout,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (packData == null) {
					break;
				}
				if (packData.msg.type == 11
						&& packData.msg.senquence == pack.msg.senquence) {
					return (MsgHistoryDownResponse) packData.msg.content;
				}
			} while (true);
		}
		return null;
	}

	/**
	 * Get device version.
	 */
	public void getDeviceVersion(final ResultCallback callback) {
		// Delivers a String built from the software version's major and minor bytes, or null on
		// disconnect, timeout or a non-zero retCode.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_GET_DEVICE_VERSION, null);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				String version = null;
				BasePacket content = new BasePacket();
				DataPacket pack = buildDataPacket((byte) 2, (byte) 20, content);

				if (sendPacket(pack)) {
					DataPacket packData = null;
					do {
						packData = null;
						try {
							packData = receivePacketQueue.poll(2000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (packData == null) {
							break;
						}
						if (packData.msg.type == 20
								&& packData.msg.senquence == pack.msg.senquence) {
							MsgDeviceVersionResponse result = (MsgDeviceVersionResponse) packData.msg.content;
							if (result != null) {
								if (result.retCode == 0) {
									// Masking with 0xff reads each byte as unsigned, so a byte of
									// -1 becomes 255.
									int major = result.SWVersion.major & 0xff;
									int minor = result.SWVersion.minor & 0xff;
									version = major + "." + StringUtil.DF_2.format(minor);
								}
							}
							break;
						}
					} while (true);
				}
				if (callback != null) {
					callback.onResult(ResultCallback.M_GET_DEVICE_VERSION,
							version);
				}

			};
		}.start();
	}

	// Sync methods

	public Detail queryHistoryDetail(int startTime, int count) {
		// A synchronous download of count records from startTime, with up to five 3000 ms tries
		// per page. It returns a Detail stamped with startTime and the current member id, or null
		// when disconnected, when count is negative, or when a page fails.
		Detail result = null;
		if (mConnectionState != STATE_CONNECTED || count < 0) {
			return result;
		}
		int n = 0;

		byte[] breats = new byte[count];
		short[] hearts = new short[count];
		byte[] statu = new byte[count];
		byte[] statusValue = new byte[count];
		int[] values = null;
		while (true) {
			MsgHistoryDownResponse data = null;
			// Every page asks for 100 records even when fewer remain, and the n + i < count test
			// skips the extras. Example: count 250 reads pages at n = 0, 100 and 200, and keeps
			// only the first 50 of the last page.
			int capaCount = 100;
			for (int i = 0; i < 5; i++) {
				data = getHistoryData(startTime, n, capaCount, 3000);
				if (data != null) {
					break;
				}
			}
			// A page with no records while records are still due ends the call as a failure;
			// asking again at the same n would never finish.
			if (data == null || (data.count <= 0 && n < count)) {
				TraceLog.LogAction(TraceLog.DetailDown, TraceLog.Err);
				break;
			}
			for (int i = 0; i < data.count && i < data.values.length
					&& n + i < count; i++) {
				values = data.values[i];
				for (int j = 0; j < values.length
						&& j < data.desc.descs.length; j++) {
					switch (data.desc.descs[j].type) {
					case 0:
						breats[n + i] = ((byte) (values[j] & 0xff));
						break;

					case 1:
						hearts[n + i] = ((short) (values[j] & 0x0ff));
						break;

					case 2:
						statu[n + i] = ((byte) (values[j] & 0xff));
						break;

					case 3:
						statusValue[n + i] = ((byte) (values[j] & 0xff));
						break;

					default:
						break;
					}
				}
			}
			n += data.count;
			// With count 0, the first answered page makes n >= count true, so an empty Detail
			// still needs one successful request.
			if (n >= count) {
				TraceLog.LogAction(TraceLog.DetailDown, TraceLog.Success);
				result = new Detail();
				result.setBreathRate(breats);
				result.setHeartRate(hearts);
				result.setStatus(statu);
				result.setStatusValue(statusValue);
				result.setStartTime(startTime);
				result.setMemberId(SleepApplication.getScreenManager().getCurrentUserMemberID());
				break;
			}

			SystemClock.sleep(50);
		}

		return result;
	}

	/**
	 * Sync history data in specified range.
	 */
	public void downloadHistoryData(final int startTime, final int endTime,
			final ResultCallback callback) {
		// Downloads every summary in the range, then each one's detail, and passes each pair to
		// ClientAnalyzeData. The callback reports -1 on failure, otherwise the number of
		// summaries, 0 included.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_DOWNLOAD_HISTORY_DATA, -1);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				ArrayList<Summary> summarys = querySummary(startTime, endTime);
				int size = summarys == null ? -1 : summarys.size();
				LogUtil.log(TAG + " queryHistory summ size:" + size);
				if (size == -1) {
					TraceLog.LogAction(TraceLog.SummQuery,
							TraceLog.Err);
				} else {
					TraceLog.LogAction(TraceLog.SummQuery,
							TraceLog.Success);
					TraceLog.LogAction(TraceLog.HistorySize, size);
				}
				if (size > 0) {
					int index = 0;
					int count = 0;
					ClientAnalyzeData sleepCallback= new ClientAnalyzeData();
					Detail detail = null;
					Summary summ = null;

					for (int i = 0; i < size; i++) {
						summ = summarys.get(i);
						index = summ.getStartTime();
						count = summ.getRecordCount();
						detail = queryHistoryDetail(index, count);
						// The first failed detail stops the loop with -1. Summaries before it have
						// already been passed to analyzeDataAndSave2Server.
						if (detail == null) {
							if (callback != null) {
								callback.onResult(
										ResultCallback.M_DOWNLOAD_HISTORY_DATA,
										-1);
							}
							return;
						}
						// Uses the phone's current time zone and the saved user's gender, and
						// passes the fixed 60 unchanged.
						sleepCallback.analyzeDataAndSave2Server(summ.getStartTime(),TimeUtill.GetTimeZone(),
								(byte)GlobalInfo.userInfo.gender,(byte)60,detail,summ);
					}
				}
				if (callback != null) {
					callback.onResult(
							ResultCallback.M_DOWNLOAD_HISTORY_DATA, size);
				}
			};
		}.start();
	}

	/**
	 * Retries the single send up to retry times and succeeds on the first OK. A retry of 0 or less
	 * returns false without sending.
	 */
	public boolean sendUpdateSummary(UpdateSummary summary, int timeout,
			int retry) {
		for (int i = 0; i < retry; i++) {
			if (sendUpdateSummary(summary, timeout) == OK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same retry loop as sendUpdateSummary, around the detail sender.
	 */
	public boolean sendUpdateDetail(UpdateDetail detail, int timeout, int retry) {
		for (int i = 0; i < retry; i++) {
			if (sendUpdateDetail(detail, timeout) == OK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns OK only when the matching reply reports count 1, and RECV_TIMEOUT when a poll comes
	 * back empty. It returns RECV_FAIL when disconnected, and SEND_FAIL for any other reply count
	 * or an unsent packet.
	 */
	private int sendUpdateSummary(UpdateSummary summary, int timeout) {
		if (mConnectionState != STATE_CONNECTED) {
			return RECV_FAIL;
		}
		BasePacket content = new MsgUpdateUpRequest((byte) 0, summary);
		DataPacket pack = buildDataPacket((byte) 2, (byte) 21, content);
		if (sendPacket(pack)) {
			DataPacket packResponse = null;
			do {
				packResponse = null;
				try {
					packResponse = receivePacketQueue.poll(timeout,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (packResponse == null) {
					return RECV_TIMEOUT;
				}
				if (packResponse.msg.type == 21
						&& packResponse.msg.senquence == pack.msg.senquence) {
					MsgUpdateUpResponse response = (MsgUpdateUpResponse) packResponse.msg.content;
					if (response.count == 1) {
						return OK;
					}
					break;
				}
			} while (true);
		}
		return SEND_FAIL;
	}

	/**
	 * Works like sendUpdateSummary but with kind 1: any positive reply count is OK, and a
	 * disconnected link gives SEND_FAIL.
	 */
	private int sendUpdateDetail(UpdateDetail detail, int timeout) {
		if (mConnectionState != STATE_CONNECTED) {
			return SEND_FAIL;
		}
		BasePacket content = new MsgUpdateUpRequest((byte) 1, detail);
		DataPacket pack = buildDataPacket((byte) 2, (byte) 21, content);
		if (sendPacket(pack)) {
			DataPacket packResponse = null;
			do {
				packResponse = null;
				try {
					packResponse = receivePacketQueue.poll(timeout,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (packResponse == null) {
					return RECV_TIMEOUT;
				}
				if (packResponse.msg.type == 21
						&& packResponse.msg.senquence == pack.msg.senquence) {
					MsgUpdateUpResponse response = (MsgUpdateUpResponse) packResponse.msg.content;
					if (response.count > 0) {
						return OK;
					}
					break;
				}
			} while (true);
		}
		return SEND_FAIL;
	}

	/**
	 * Close the device's low power warning.
	 */
	public void closeLowPowerWarn(final ResultCallback callback) {
		// Sends notice item 16 with value 1; it is acknowledged like the other notices.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_CLOSE_LOWPOWER_WARN, false);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean res = false;

				NoticeItem noticeItem = new NoticeItem((byte) 16, (byte) 1);
				BasePacket content = new MsgNoticeReport(noticeItem);
				DataPacket pack = buildDataPacket((byte) 1, (byte) 6, content);
				if (sendPacket(pack)) {
					do {
						DataPacket ackPack = null;
						try {
							ackPack = receivePacketQueue.poll(1000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
						if (ackPack == null) {
							break;
						}
						if (ackPack.head.type == 0
								&& ackPack.head.senquence == pack.head.senquence) {
							MsgAckReport ack = (MsgAckReport) ackPack.msg.content;
							if (ack != null) {
								if (ack.rAck == 0) {
									res = true;
								}
							}
							break;
						}
					} while (true);
				}

				if (callback != null) {
					callback.onResult(ResultCallback.M_CLOSE_LOWPOWER_WARN, res);
				}
			};
		}.start();
	}

	/**
	 * Delivers the device's battery percentage byte, or -1 on failure. The not-connected path
	 * passes an Integer -1 and the worker path a Byte, so callers should compare numerically
	 * rather than by type.
	 */
	public void getPowerStatus(final ResultCallback callback) {
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_GET_POWER_STATUS, -1);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				byte power = -1;
				BasePacket content = new BasePacket();
				DataPacket pack = buildDataPacket((byte) 2, (byte) 28, content);

				if (sendPacket(pack)) {
					DataPacket packLogin = null;
					do {
						packLogin = null;
						try {
							packLogin = receivePacketQueue.poll(1000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (packLogin == null) {
							break;
						}
						if (packLogin.msg.type == 28
								&& packLogin.msg.senquence == pack.msg.senquence) {
							MsgGetDevicePowerStatusResponse resp = (MsgGetDevicePowerStatusResponse) packLogin.msg.content;
							if (resp != null) {
								if (resp.retCode == 0) {
									power = resp.batteryPer;
								}
							}
							break;
						}
					} while (true);
				}
				if (callback != null) {
					callback.onResult(ResultCallback.M_GET_POWER_STATUS, power);
				}

			};
		}.start();
	}

	/**
	 * An asynchronous wrapper around the private setRestonAutoStart that reports its Boolean
	 * result as M_SET_AUTO_START.
	 */
	public void setRestonAutoStart(final BaseClock sleepRemind,
			final ResultCallback callback) {
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(ResultCallback.M_SET_AUTO_START, false);
			}
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean result = setRestonAutoStart(sleepRemind);
				if (callback != null) {
					callback.onResult(ResultCallback.M_SET_AUTO_START, result);
				}

			}
		}.start();
	}

	/**
	 * A blocking exchange with no connection check, also used from login's thread. It sends
	 * message type 30, succeeds on retCode 0, and logs the result.
	 */
	private boolean setRestonAutoStart(BaseClock sleepRemind) {
		boolean result = false;

		BasePacket content = new MsgSetSleepRemindRequest(sleepRemind);
		DataPacket pack = buildDataPacket((byte) 2, (byte) 30, content);

		if (sendPacket(pack)) {
			DataPacket responsePacket = null;
			do {
				responsePacket = null;
				try {
					responsePacket = receivePacketQueue.poll(1000,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (responsePacket == null) {
					break;
				}
				if (responsePacket.msg.type == 30
						&& responsePacket.msg.senquence == pack.msg.senquence) {
					MsgResultCodeResponse resp = (MsgResultCodeResponse) responsePacket.msg.content;
					if (resp != null) {
						if (resp.retCode == 0) {
							result = true;
						}
					}
					break;
				}
			} while (true);
		}
		LogUtil.log(TAG + " setRestonAutoStart sleepRemind:" + sleepRemind
				+ ",res:" + result);
		return result;
	}

	/**
	 * A blocking exchange for message type 32, used after login. The result is only logged, so
	 * callers cannot tell whether the alarm was accepted.
	 */
	private void setAlarmTime(byte autoGet, byte autoMove, byte hourOfDay,
			byte minute, byte week) {
		boolean result = false;

		BasePacket content = new MsgSetAlarmTimePackage(autoGet, autoMove,
				hourOfDay, minute, week);
		DataPacket pack = buildDataPacket((byte) 2, (byte) 32, content);

		if (sendPacket(pack)) {
			DataPacket responsePacket = null;
			do {
				responsePacket = null;
				try {
					responsePacket = receivePacketQueue.poll(1000,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (responsePacket == null) {
					break;
				}
				if (responsePacket.msg.type == 32
						&& responsePacket.msg.senquence == pack.msg.senquence) {
					MsgResultCodeResponse resp = (MsgResultCodeResponse) responsePacket.msg.content;
					if (resp != null) {
						if (resp.retCode == 0) {
							result = true;
						}
					}
					break;
				}
			} while (true);
		}
		LogUtil.log(TAG + " setAlarmTime autoGet:" + autoGet + ",autoMove:"
				+ autoMove + ",hour:" + hourOfDay + ",minute:" + minute
				+ ",week:" + week + ",res:" + result);
	}

	// Writes the packet in chunks of at most 20 bytes.
	private synchronized boolean sendPacket(DataPacket pack) {
		// synchronized, so chunks from two threads never interleave on the characteristic.
		// Example: a 45-byte packet is written as 20, 20 and 5 bytes, with a 10 ms sleep after
		// each write.
		if (pack == null || pack.buffer == null) {
			return false;
		}

		byte[] buf = pack.buffer.array();
		int pos = 0;
		int fillSize = pack.buffer.limit();
		int writeCount = 0;
		int avaliable = fillSize - pos;
		do {

			// pos advances by the previous chunk's size at the top of the loop, so the first chunk
			// starts at 0.
			pos += writeCount;
			writeCount = avaliable < 20 ? avaliable : 20;
			// With no GATT or write characteristic the chunks are skipped, yet the loop still runs
			// and the method still returns true. A true result only means the packet had a buffer.
			if (mBluetoothGatt != null && gcWrite != null) {
				byte[] send_buf = new byte[writeCount];
				System.arraycopy(buf, pos, send_buf, 0, writeCount);
				gcWrite.setValue(send_buf);
				mBluetoothGatt.writeCharacteristic(gcWrite);
				SystemClock.sleep(10);
			}
			avaliable -= writeCount;
		} while (avaliable > 0);

		return true;
	}

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			LogUtil.log(TAG + " onConnectionStateChange gatt:"
					+ (gatt == mBluetoothGatt) + ",status:" + status
					+ ",newState:" + newState);
			// Events from any GATT other than the current one are ignored.
			if (gatt == mBluetoothGatt) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// Reaching the link layer is not enough: the state becomes CONNECTED only in
					// onServicesDiscovered.
					boolean result = mBluetoothGatt.discoverServices();
					LogUtil.log(TAG + " discoverServices--" + result);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// Status 133 releases this GATT, waits 100 ms, and reconnects to the same
					// address up to btStatus133MaxTryCount times. Setting the state to
					// DISCONNECTED first makes connectDevice skip its early returns, and the
					// unchanged address keeps the retry count. Once the count is used up nothing
					// happens here, and the timeout still pending from the last attempt does the
					// teardown.
					if (status == 133) {
						releaseGatt();
						SystemClock.sleep(100);
						if (btStatus133TryCount < btStatus133MaxTryCount) {
							btStatus133TryCount++;
							mHandler.removeCallbacks(connectTimeoutTask);
							mConnectionState = STATE_DISCONNECTED;
							connectDevice(deviceAddress, bleStateChangedListener);
						}
					} else {
						// Any other disconnect goes through disconnect, which reports once and
						// releases the GATT.
						disconnect();
					}
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LogUtil.log(TAG + " onServicesDiscovered gatt:"
					+ (gatt == mBluetoothGatt) + ",status:" + status);
			// Both services must be present; otherwise the link is dropped.
			if (gatt == mBluetoothGatt) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					BluetoothGattService writeService = gatt
							.getService(BLE_WRITE_SERVER_UUID);
					BluetoothGattService notifyService = gatt
							.getService(BLE_NOTIFY_SERVER_UUID);
					LogUtil.log(TAG + " onServicesDiscovered writeService:"
							+ (writeService == null) + ",notifyService:"
							+ (notifyService == null));
					if (writeService == null || notifyService == null) {
						disconnect();
						return;
					}
					// gcWrite is the characteristic that sendPacket writes to.
					gcWrite = writeService.getCharacteristic(BLE_WRITE_UUID);
					gcNotify = notifyService.getCharacteristic(BLE_NOTIFY_UUID);
					// Without the notify characteristic no replies can arrive, so the link is
					// dropped.
					if (gcNotify != null) {
						int charaRxProp = gcNotify.getProperties();
						if ((charaRxProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
							setCharacteristicNotification(gcNotify, true);
						}

						// Success resets the status-133 counter and cancels the connect timeout
						// before CONNECTED is reported.
						btStatus133TryCount = 0;
						mHandler.removeCallbacks(connectTimeoutTask);
						mConnectionState = STATE_CONNECTED;
						LogUtil.log(TAG
								+ " onServicesDiscovered connect------------listener:"
								+ (bleStateChangedListener == null));
						if (bleStateChangedListener != null) {
							bleStateChangedListener
									.onStateChanged(mConnectionState);
						}
					} else {
						disconnect();
					}
				}
			}

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Only notifications from the current GATT on the notify characteristic are parsed.
			if (gatt != mBluetoothGatt
					|| !BLE_NOTIFY_UUID.equals(characteristic.getUuid())) {
				return;
			}
			byte[] data = characteristic.getValue();
			int len = data == null ? 0 : data.length;
			if (len > 0) {
				LogUtil.log(TAG + " onCharacteristicChanged len:" + len
						+ ",data:" + Arrays.toString(data));

				for (int i = 0; i < data.length; i++) {
					byte ch = data[i];

					// The parser keeps its state in fields across callbacks, so a packet split
					// over several notifications is reassembled. While bMatchFlag is false, bytes
					// slide through tryMatchHead looking for a head; once one is found, the rest
					// of the packet is collected into msgBuffer.
					if (!bMatchFlag) {
						if (tryMatchHead(headQueue, headBuf, ch, heade)) {
							bMatchFlag = true;
							packet = new DataPacket();

							// The buffer is sized to the length parsed into heade and starts with
							// the head bytes, so that length counts the head too.
							msgBuffer = ByteBuffer.allocate(heade.length).order(
									ByteOrder.BIG_ENDIAN);
							msgBuffer.limit(heade.length);
							msgBuffer.position(0);

							packet.head.parse(headBuf);
							msgBuffer.put(headBuf);
						}
					} else {
						if (msgBuffer.position() < msgBuffer.limit()) {
							msgBuffer.put(ch);
						}

						// Once the buffer is full, the parser returns to head matching whatever
						// the outcome, so a corrupt packet costs only itself.
						if (msgBuffer.position() == msgBuffer.limit()) {
							// 数据包长度已经满足。
							bMatchFlag = false;

							msgBuffer.position(0);
							boolean checkFlag = DataPacket
									.check(msgBuffer);
							boolean res = packet.parse(msgBuffer);

							// The packet is used only when both check and parse succeed; otherwise
							// it is dropped without notice.
							if (checkFlag && res) {
								// Head type 1 packets are unsolicited and are handled by message
								// type: 5 is a status report, 7 real-time samples, and 29 raw
								// data; others are dropped. Every other head type is a reply,
								// offered to receivePacketQueue. offer does not block, so a reply
								// is lost when 100 are already waiting.
								if (packet.head.type == 1) {
									// 通知消息
									if (packet.msg.type == 5) {
										// Only status items of type 1 are acted on, by sending
										// STATE_LOW_POWER to the state listener.
										MsgDeviceStatusReport msg = (MsgDeviceStatusReport) packet.msg.content;
										for (DeviceStatusItem item : msg.status.items) {
											switch (item.type) {
											case 1:
												if (bleStateChangedListener != null) {
													bleStateChangedListener
															.onStateChanged(STATE_LOW_POWER);
												}
												break;
											default:
												break;
											}
										}
									} else if (packet.msg.type == 7) {
										processRealtimeData(packet);
									} else if (packet.msg.type == 29) {
										processRawData(packet);
									}
								} else {
									// 查询响应消息。
									receivePacketQueue.offer(packet);
								}

							}
						}

					}
				}

			}
		}
	};

	/**
	 * Hands the raw values to the callback set by setRawDataCB, with 0 as the first argument. It
	 * runs on the thread that delivers GATT callbacks.
	 */
	private void processRawData(DataPacket pack) {
		MsgRealRawUpReport upPacket = (MsgRealRawUpReport) pack.msg.content;
		if (callBack != null) {
			callBack.sleepCallBack(0, upPacket.values);
		}
	}

	/**
	 * Null until setRawDataCB is called; raw data arriving before then is dropped.
	 */
	private SleepCallBack callBack;

	/**
	 * Set device raw data callback.
	 */
	public void setRawDataCB(SleepCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Turns each sample row into a RealTimeBean by mapping values through the field types in desc,
	 * and sends it to every registered handler as message what 3. Unknown field types are ignored,
	 * and fields the row lacks are left unset by this loop.
	 */
	private void processRealtimeData(DataPacket pack) {
		MsgRealUpReport upPacket = (MsgRealUpReport) pack.msg.content;
		int[] values = null;

		for (int i = 0; i < upPacket.values.length; i++) {
			values = upPacket.values[i];

			RealTimeBean data = new RealTimeBean();
			for (int j = 0; j < values.length
					&& j < upPacket.desc.descs.length; j++) {
				switch (upPacket.desc.descs[j].type) {
				case 0:
					data.setBreathRate((byte) (values[j] & 0x0ff));
					break;

				case 1:
					// Heart rate keeps 16 bits here but only 8 in the history download paths.
					data.setHeartRate(((short) (values[j] & 0x0ffff)));
					break;

				case 2:
					data.setStatus(((byte) (values[j] & 0xff)));
					break;

				case 5:
					data.setSleepFlag((values[j] & 0x0ffff));
					break;
				case 6:
					data.setWakeFlag((values[j] & 0x0ffff));
					break;
				case 49:
					data.setBreathRaw((values[j] & 0x0ffff));
					break;
				case 50:
					data.setHeartRaw(values[j] & 0x0ffff);
					break;
				case 48:
					data.setRaw(values[j] & 0x0ffff);
					break;
				default:
					break;
				}
			}

			// The device type comes from the app's saved device, not from the packet.
			data.setDeviceState(GlobalInfo.userInfo.bleDevice.deviceType);

			if (realHandler != null) {
				synchronized (realHandler) {
					// The list lock is held while posting, so handlers cannot be added or removed
					// mid-loop. Null entries are removed in place, and l is stepped back so the
					// next entry is not skipped.
					for (int l = 0; l < realHandler.size(); l++) {
						Handler h = realHandler.get(l);
						if (h != null) {
							h.obtainMessage(3, data)
									.sendToTarget();

						} else {
							realHandler.remove(l);
							l--;
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the head bytes copied out of headQueue once a head matches.
	 */
	private byte[] headBuf = new byte[DataPacket.HEAD_LEN];
	/**
	 * A sliding window of the last 9 received bytes, which tryMatchHead tests for a packet head.
	 */
	private Queue headQueue = new Queue(9);
	/**
	 * Collects one whole packet, head included, from a head match until the byte that fills it.
	 */
	private ByteBuffer msgBuffer;
	private DataPacket packet;
	/**
	 * Reused for every head match; its length sizes msgBuffer.
	 */
	private PacketHead heade = new PacketHead();
	/**
	 * False while searching for a head, true while filling msgBuffer.
	 */
	private boolean bMatchFlag = false;
	/**
	 * Static and bounded to 100 entries. The GATT callback fills it with replies and whichever
	 * request method is polling drains it, so replies that one request polls and does not match
	 * are lost to the others.
	 */
	private static final BlockingQueue<DataPacket> receivePacketQueue = new LinkedBlockingQueue<DataPacket>(
			100);
	/**
	 * Monitor for getInstance; a zero-length array is enough to lock on.
	 */
	private static final byte[] mLock = new byte[0];

	// Slides over the incoming bytes until a valid packet head is found.
	private boolean tryMatchHead(Queue queue, byte[] headBuf, byte ch,
			PacketHead head) {
		// Each byte enters the window, and nothing is tested until the window is full.
		queue.write(ch);
		if (queue.full()) {
			// A candidate head has fixed values at positions 0, 1 and 4. A candidate that
			// head.parse accepts clears the window and reports a match, and a rejected candidate
			// drops two bytes. A window without those values drops one byte, so the search
			// advances byte by byte.
			if (queue.get(0) == 18
					&& queue.get(1) == -17
					&& queue.get(4) == 0x00) {
				// Copies every window byte except the last into headBuf.
				for (int i = 0; i < queue.size() - 1; i++) {
					headBuf[i] = queue.get(i);
				}
				boolean res = head.parse(headBuf);
				if (res) {
					queue.clear();
					return true;
				}
				queue.read();
				queue.read();
				return false;
			}
			queue.read();
		}

		return false;
	}

	/**
	 * Enables local delivery of notifications, then writes ENABLE_NOTIFICATION_VALUE to the
	 * characteristic's configuration descriptor so the device starts sending. Both steps are
	 * needed before onCharacteristicChanged fires.
	 */
	private void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CONFIG_NOTIFY_UUID);
		descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Replaces the listener without touching the connection; connectDevice also sets it.
	 */
	public void setBleStateChangedListener(BleStateChangedListener l) {
		bleStateChangedListener = l;
	}

	/**
	 * Reconnect attempts allowed after status-133 disconnects. The counter resets on a new address
	 * and on successful service discovery.
	 */
	private final static int btStatus133MaxTryCount = 3;
	private int btStatus133TryCount = 0;
	/**
	 * Set in onServicesDiscovered; sendPacket writes nothing while gcWrite is null.
	 */
	private BluetoothGattCharacteristic gcWrite;
	private BluetoothGattCharacteristic gcNotify;
	/**
	 * Runs for each scan result. Results whose name BleDeviceNameUtil cannot read from the scan
	 * record are skipped, and nothing is built while no scan listener is set.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			String name = BleDeviceNameUtil.getBleDeviceName(
					255, scanRecord);
			if (name != null) {
				String formatName = null;
				// Names of 13 or more characters, or of fewer than 2, are kept as they are. Others
				// get the first two characters upper-cased plus a hyphen, so "ab1234" becomes
				// "AB-1234".
				if (name.length() >= 13 || name.length() < 2) {
					formatName = name;
				} else {
					formatName = name.substring(0, 2).toUpperCase() + "-"
							+ name.substring(2);
				}

				if (bleScanListener != null) {
					BleDevice bleDevice = new BleDevice();
					bleDevice.deviceName = formatName;
					// The device type is derived from the formatted name, so getDeviceTypeByID
					// sees the hyphenated form. modelName holds the advertised Bluetooth name,
					// while deviceName holds the one read from the scan record.
					bleDevice.deviceType = SleepUtil
							.getDeviceTypeByID(formatName);
					bleDevice.modelName = device.getName();
					bleDevice.btMacAddress = device.getAddress();
					bleScanListener.onBleScan(bleDevice.deviceType, bleDevice);
				}
			}
		}
	};

	/**
	 * Posted by scanBleDevice to end the scan after the scan period; it runs on mHandler's thread.
	 */
	private final Runnable stopScanTask = new Runnable() {

		@Override
		public void run() {
			stopScan();
		}
	};
	
	/**
	 * A blocking request for message type 27 with no connection check and 1000 ms polls. Returns
	 * the reply's deviceMDID when result is 0, and null otherwise.
	 */
	public String getDeviceMDIDSync(){
		String deviceMDID = null;
		BasePacket content = new MsgGetDeviceProductInfo();
		DataPacket pack = buildDataPacket((byte) 2, (byte) 27, content);
		if (sendPacket(pack)) {
			DataPacket responsePacket = null;
			do {
				responsePacket = null;
				try {
					responsePacket = receivePacketQueue.poll(1000,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (responsePacket == null) {
					break;
				}
				if (responsePacket.msg.type == 27
						&& responsePacket.msg.senquence == pack.msg.senquence) {
					MsgGetDeviceProductInfo resp = (MsgGetDeviceProductInfo) responsePacket.msg.content;
					if (resp != null) {
						if (resp.result == 0) {
							deviceMDID = resp.deviceMDID;
						}
					}
					break;
				}
			} while (true);
		}
		
		return deviceMDID;
	}
}
