/*
 * Manages a single BLE link to a monitoring device that records breath rate, heart rate and
 * status. It covers scanning, connecting, request and response messaging, history download and
 * live data dispatch. The link counts as usable only after both the write and the notify
 * characteristics are found and notifications are enabled, and request methods check
 * mConnectionState before sending. Requests are DataPacket objects that sendPacket writes in
 * 20-byte chunks, and notifications are reassembled by parseRead1 or parseRead2, chosen by type.
 * Replies go to a bounded static queue that requests poll, most on a worker thread, matching type
 * and sequence and discarding the rest; device reports go straight to the state listener,
 * registered Handlers or the SleepCallBack.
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
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.bean.FrameBean;
import com.renledex.socket.bean.MyQueue;
import com.garsatix.helper.SleepAnalysis;
import com.garsatix.helper.SleepHelper;
import com.garsatix.helper.reston.RestonHelper;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.BleDeviceNameUtil;
import com.pelrerex.pro.utils.BluetoothUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class BleHelper_Ron {

	private final static String TAG = BleHelper_Ron.class.getSimpleName();
	
	public final static String ACTION_LOW_POWER="com.medicatech.pelrerex.RestOn_LowPower";
	
	public final static String ACTION_FULL_POWER="com.medicatech.pelrerex.RestOn_FullPower";

	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;
	/**
	 * Not a link state: parseRead1 passes it to the state listener when the device reports low
	 * battery, and mConnectionState never takes this value.
	 */
	public final static int STATE_LOW_POWER=100;//低电量

	public static final int REQCODE_OPEN_BT = 0x999;// 打开设备
	public static final int SCAN_PERIOD = 3 * 1000;// 扫描时间
	public static final int FRAME_SIZE = 1024;

	/**
	 * Result codes of the private sendUpdateSummary and sendUpdateDetail; their public overloads
	 * retry until one returns OK and treat every other code as a failed attempt.
	 */
	public static final int RECV_TIMEOUT = 17;
	public static final int RECV_FAIL = 18;
	public static final int OK = 16;
	public static final int SEND_FAIL = 32;

	/**
	 * Each 20-byte chunk in sendPacket is written at most this many times, with a 500 ms sleep
	 * between attempts; after the last failure the whole packet is abandoned.
	 */
	private static final int BLE_SEND_DATA_MAX_TRY_COUNT = 3;
	
	/**
	 * Created lazily by getInstance and never replaced, so every caller shares one GATT
	 * connection, one parser state and the two static response queues.
	 */
	private static BleHelper_Ron instance;
	/**
	 * setCharacteristicNotification writes ENABLE_NOTIFICATION_VALUE to this descriptor of the
	 * notify characteristic so the device starts pushing data.
	 */
	private static final UUID UUID_NOTIFY_DESCRIPTOR = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Notify and write use separate services; onServicesDiscovered needs both services and both
	 * characteristics before it reports STATE_CONNECTED.
	 */
	private static final UUID UUID_NOTIFY_SERVER = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_NOTIFY_CHARACTER = UUID
			.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WRITE_SERVER = UUID
			.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WRITE_CHARACTER = UUID
			.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

	/**
	 * Holds request replies assembled by parseRead1, bounded at 10; offer drops a packet when it
	 * is full. Every waiting request method polls this one queue and takes and discards any packet
	 * whose type or sequence does not match its own request.
	 */
	private static final BlockingQueue<DataPacket> receivePacketQueue = new LinkedBlockingQueue<DataPacket>(10);
	
	/**
	 * Complete multi-frame messages from parseRead2, bounded at 5; only sendMsg2BLE reads it, and
	 * it fills only while type is 1.
	 */
	private static final BlockingQueue<FrameBean> receivePacketQueue2 = new LinkedBlockingQueue<FrameBean>(5);
	
	/**
	 * Monitor for the double-checked creation in getInstance only.
	 */
	private static final byte[] mLock = new byte[0];
	/**
	 * Application context, so the long-lived singleton holds no reference to a caller's activity.
	 */
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic gcNotify;
	private BluetoothGattCharacteristic gcWrite;
	/**
	 * Keeps scanBleDevice from starting a second scan; cleared only by stopScan.
	 */
	private boolean mScanning;

	/**
	 * Last address given to the public connectDevice; a request for the same address reuses or
	 * re-opens that link instead of tearing it down.
	 */
	private String cacheAddress;
	/**
	 * Set to STATE_CONNECTING when connectGatt is issued and to STATE_CONNECTED only after both
	 * characteristics are found, so request methods refuse to send during service discovery.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	
	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that first
	 * calls getInstance; the stop-scan task runs on that thread.
	 */
	private final Handler mHandler = new Handler();
	private BleHelper.BleScanListener bleScanListener;

	/**
	 * Chooses the notification parser: 0 feeds parseRead1 (header-framed DataPacket), 1 feeds
	 * parseRead2 (CRC-checked FrameBean), and any other value makes onCharacteristicChanged drop
	 * the data. Set only on getInstance's first call.
	 */
	public byte type = 0;
	
	
	/**
	 * 停止扫描任务
	 */
	private final Runnable stopScanTask = new Runnable() {
		// scanBleDevice posts this with the scan period; stopScan removes it, so a pending stop
		// from an earlier scan cannot cut short a scan started later.
		@Override
		public void run() {
			stopScan();
		}

	};

	/**
	 * 蓝牙扫描接口
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// The displayed name is read from the advertising data, not from device.getName(),
			// which goes to modelName instead.
			String name = BleDeviceNameUtil.getBleDeviceName(
					255, scanRecord);

			// Devices whose advertising data yields no name are never reported. A name of 2 to 12
			// characters is split after its second character and upper-cased there, e.g. "ab1234"
			// becomes "AB-1234"; longer names pass unchanged.
			if (name != null) {//完整ID
				if(name.length() >= 2 && name.length() < 13) {
					name = name.substring(0, 2).toUpperCase() + "-"
							+ name.substring(2);
				}
			} else {
				return;
			}
			if (bleScanListener != null) {
				BleDevice bleDevice = new BleDevice();
				bleDevice.deviceName = name;
				// The device type is derived from the reformatted name, so it sees the dashed
				// form.
				bleDevice.deviceType = SleepUtil.getDeviceTypeByID(name);
				bleDevice.modelName = device.getName();
				bleDevice.btMacAddress = device.getAddress();
				bleScanListener.onBleScan(bleDevice.deviceType, bleDevice);
			}
		}
	};

	/**
	 * Receives the STATE_ values and STATE_LOW_POWER, on the GATT callback thread for link events
	 * and on the caller's thread when connectDevice reports directly.
	 */
	private BleHelper.BleStateChangedListener bleStateChangedListener;

	/*************** 广播包解析变量 ********************/
	private byte[] headBuf = new byte[DataPacket.HEAD_LEN];
	/**
	 * Sliding window of the most recent nine bytes that tryMatchHead scans for a packet header.
	 */
	private Queue headQueue = new Queue(9);
	/**
	 * Header parsed by tryMatchHead; its length sizes msgBuffer for the packet being collected.
	 */
	private DataPacket.PacketHead heade = new DataPacket.PacketHead();
	/**
	 * Whole packet being assembled, header bytes first, so the header's length value counts the
	 * header too.
	 */
	private ByteBuffer msgBuffer;
	private DataPacket packet;
	/**
	 * False while hunting for a header, true while body bytes are collected; this state survives
	 * between notifications, so one packet may span several of them.
	 */
	private boolean bMatchFlag = false;
	
	/**
	 * 回调接口
	 */
	private SleepCallBack callBack;
	/**
	 * 硬件连接情况与结果的回调
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			LogUtil.log(TAG+" onConnectionStateChange status:"+status+",newState:"+newState);
			
			// Callbacks from a gatt object that disconnect() has already released are ignored,
			// because disconnect sets mBluetoothGatt to null and a new connect replaces it.
			if (gatt != mBluetoothGatt) {
				return;
			}
			// A link-level connect alone leaves mConnectionState at STATE_CONNECTING; only
			// onServicesDiscovered promotes it.
			if (newState == BluetoothProfile.STATE_CONNECTED) {// 连接成功
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {// 连接断开
				// BluetoothProfile.STATE_DISCONNECTED is 0, the same value as this class's
				// STATE_DISCONNECTED, so the listener receives the class constant.
				mConnectionState = newState;
				if(bleStateChangedListener != null) {
					bleStateChangedListener.onStateChanged(mConnectionState);
				}
				// Closes and releases the gatt; a later connect to the same cached address goes
				// through because mConnectionState is then STATE_DISCONNECTED.
				disconnect();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Here and at each later early return the state stays STATE_CONNECTING and the
			// listener is not told; the public connectDevice then does nothing for the same
			// address until a disconnect arrives.
			if (gatt != mBluetoothGatt || status != BluetoothGatt.GATT_SUCCESS) {
				LogUtil.log(TAG+" onServicesDiscovered status:"+(status)+",gatt==mBluetoothGatt:"+(gatt==mBluetoothGatt));
				return;
			}
			BluetoothGattService writeService = gatt
					.getService(UUID_WRITE_SERVER);
			BluetoothGattService notifyService = gatt
					.getService(UUID_NOTIFY_SERVER);
			LogUtil.log(TAG+" onServicesDiscovered writeService:"+(writeService==null)+",notifyService:"+(notifyService==null));
			
			if (writeService == null || notifyService == null) {
				return;
			}
			// Cached for sendPacket, which writes every outgoing chunk through gcWrite.
			gcWrite = writeService.getCharacteristic(UUID_WRITE_CHARACTER);
			gcNotify = notifyService.getCharacteristic(UUID_NOTIFY_CHARACTER);
			LogUtil.log(TAG+" onServicesDiscovered gcWrite:"+(gcWrite==null)+",gcNotify:"+(gcNotify==null));

			if(gcWrite == null || gcNotify == null) {
				return;
			}
			// notify
			final int charaRxProp = gcNotify.getProperties();
			if ((charaRxProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				setCharacteristicNotification(gcNotify, true);
			}
			LogUtil.log(TAG+" onServicesDiscovered ok-------------");
			
			// Reported as connected right after the descriptor write is issued, without waiting
			// for that write to complete.
			mConnectionState = STATE_CONNECTED;
			if(bleStateChangedListener != null) {
				bleStateChangedListener.onStateChanged(mConnectionState);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Write results are only logged; sendPacket does not wait for this callback and paces
			// its chunks with fixed sleeps instead.
			super.onCharacteristicWrite(gatt, characteristic, status);
			
			String uuid=getUuid(characteristic);
			
			LogUtil.log(TAG+" onCharacteristicWrite uuid:"+uuid+",status:"+status+",gatt==mBluetoothGatt:"+(gatt==mBluetoothGatt));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Each notification chunk goes to the parser selected by type; packets may be split
			// across chunks, and both parsers keep their state between calls.
			if(gatt==mBluetoothGatt && UUID_NOTIFY_CHARACTER.equals(characteristic.getUuid())) {
				byte[] data=characteristic.getValue();
				int len=data!=null?data.length:0;
				LogUtil.log(TAG+" onCharacteristicChanged------------len:"+len);
				if (len > 0) {
					switch (type) {
						case 0:
							parseRead1(data);
							break;
						case 1:
							parseRead2(data);
							break;
						default:
							break;
					}
				}
			}else{
				String uuid=getUuid(characteristic);
				LogUtil.log(TAG+" onCharacteristicChanged uuid:"+uuid+",gatt==mBluetoothGatt:"+(gatt==mBluetoothGatt));
			}
		}
	};
	/**
	 * Bytes of the current frame for parseRead2, collected since the last matched frame end.
	 */
	List<Byte> receives = new ArrayList<Byte>();
	/**
	 * Window of the last four bytes that parseRead2 tests for a frame end.
	 */
	MyQueue queue = new MyQueue(4);
	/**
	 * Message being assembled from numbered frames; it keeps the last complete message until a new
	 * one starts.
	 */
	FrameBean frame = null;

	/**
	 * Handlers that receive each real-time sample as message what 3; access is guarded by
	 * synchronizing on the list itself.
	 */
	private List<Handler> realHandler;

	/**
	 * Reads the adapter once; getAdapter gives null on hardware without Bluetooth, which
	 * connectDevice and disconnect check for.
	 */
	private BleHelper_Ron(Context context) {
		mContext = context.getApplicationContext();
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		realHandler = new ArrayList<>();
	}

	/**
	 * Double-checked creation: context and ProtocolVerison take effect only on the first call, and
	 * later calls return the same instance and ignore both, so the parser type cannot be switched
	 * this way.
	 */
	public static BleHelper_Ron getInstance(Context context,byte ProtocolVerison) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null) {
					instance = new BleHelper_Ron(context);
					instance.type=ProtocolVerison;
				}
			}
		}
		return instance;
	}
	/**
	 * Adding the same handler twice has no effect, so each handler gets one message per sample.
	 */
	public void setRealHandler(Handler realH){
		synchronized (realHandler) {
			if(!realHandler.contains(realH)){
				realHandler.add(realH);
			}
		}
	}
	/**
	 * Removing a handler that was never added does nothing.
	 */
	public void removeRealHandler(Handler realH){
		synchronized (realHandler) {
			if (realHandler.contains(realH)){
				realHandler.remove(realH);
			}
		}
	}

	/**
	 * 扫描设备
	 * 
	 * @param scanPeriod
	 * @param bleScanListener
	 */
	public void scanBleDevice(int scanPeriod, BleHelper.BleScanListener bleScanListener) {
		// Does nothing, and tells no listener, when a scan is already running or Bluetooth is off.
		// The stop task is posted before startLeScan, so scanPeriod milliseconds later stopScan
		// ends the scan and calls onBleScanFinish.
		if (!mScanning && BluetoothUtil.isBluetoothOpen(mContext)) {
			mScanning = true;

			this.bleScanListener = bleScanListener;
			if (this.bleScanListener != null) {
				bleScanListener.onScanStart();
			}
			mHandler.postDelayed(stopScanTask, scanPeriod);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	/**
	 * 是否正在扫描
	 * 
	 * @return
	 */
	public boolean bleIsScan() {
		return mScanning;
	}

	/**
	 * 停止扫描硬件
	 */
	public void stopScan() {
		// Calling it while no scan runs does nothing; the listener's finish callback fires before
		// stopLeScan.
		if (mScanning) {
			mHandler.removeCallbacks(stopScanTask);
			mScanning = false;
			if (bleScanListener != null) {
				bleScanListener.onBleScanFinish();
			}
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	
	/**
	 * 连接设备
	 * 
	 * @param address
	 * @param bleStateChangedListener
	 */
	public void connectDevice(String address, BleHelper.BleStateChangedListener bleStateChangedListener) {
		// Five cases: a null address or adapter returns at once; a new address is cached, the old
		// link closed and a new one opened; the same address while connected just re-reports
		// STATE_CONNECTED; the same address while disconnected reconnects; the same address while
		// connecting does nothing. The listener is replaced in every case but the first.
		if (address == null || mBluetoothAdapter == null) {
			return;
		}
		this.bleStateChangedListener = bleStateChangedListener;
		if (!address.equals(cacheAddress)) {
			cacheAddress = address;
			disconnect();
			connectDevice(address);
		} else {
			if (mConnectionState == STATE_CONNECTED) {
				if(bleStateChangedListener != null) {
					bleStateChangedListener.onStateChanged(mConnectionState);
				}
			} else {
				if (mConnectionState == STATE_DISCONNECTED) {
					connectDevice(address);
				}
			}
		}
	}

	/**
	 * 
	 * @param address
	 */
	private void connectDevice(String address) {
		// autoConnect false asks for a direct connection, and the listener sees STATE_CONNECTING
		// before connectGatt returns. The new gatt replaces mBluetoothGatt, which makes callbacks
		// from any older object ignored.
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device != null) {
			mConnectionState = STATE_CONNECTING;
			if(bleStateChangedListener != null) {
				bleStateChangedListener.onStateChanged(mConnectionState);
			}
			mBluetoothGatt = device
					.connectGatt(mContext, false, mGattCallback);
		}
	}

	/**
	 * 断开蓝牙连接并且关闭Gatt服务
	 */
	public void disconnect() {
		// Also reached from onConnectionStateChange. Without a gatt it only resets the state.
		// gcWrite and gcNotify are kept, but sendPacket refuses to write once mBluetoothGatt is
		// null.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			mConnectionState = STATE_DISCONNECTED;
			return;
		}
		try {
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mBluetoothGatt = null;
		mConnectionState = STATE_DISCONNECTED;
	}

	/**
	 * 当前蓝牙连接状态
	 * 
	 * @return
	 */
	public int getBleState() {
		return mConnectionState;
	}

	/**
	 * The argument checks throw before the connection check, so an empty id or member id 0 raises
	 * IllegalArgumentException even while disconnected. The callback runs on the worker thread, or
	 * on the caller's thread when not connected.
	 */
	public void login(final String deviceId, final int memberId, final BleHelper.ResultCallback callback) {

		if (TextUtils.isEmpty(deviceId)) {
			throw new IllegalArgumentException("DeviceId can't be empty.");
		}
		if (memberId == 0) {
			throw new IllegalArgumentException("Invalid memberId 0.");
		}
		// Encoded with the platform default charset, which is UTF-8 on Android.
		final byte[] deviceIdInfo = deviceId.getBytes();
		
		LogUtil.log(TAG+" login deviceId:"+deviceId+",memId:"+memberId);

		if (mConnectionState != STATE_CONNECTED) {
			if(callback != null){
				callback.onResult(BleHelper.ResultCallback.M_LOGIN, false);
			}
			return;
		}
		new Thread() {
			public void run() {
				boolean loginRes = false;

				// Seconds since the epoch, as an int.
				int timestamp = (int) ((System
						.currentTimeMillis() / 1000) & 0xFFFFFFFF);
				// Two 4-byte fields: type 2 carries memberId as an Integer, type 3 the value of
				// TimeUtill.GetTimeZone() times 3600 as a Float, e.g. 8 gives 28800.0f.
				DataPacket.StructureDesc desc = new DataPacket.StructureDesc(
						new DataPacket.StructureDesc.FieldDesc[] {
                                new DataPacket.StructureDesc.FieldDesc((byte) 2, (byte) 4),
                                new DataPacket.StructureDesc.FieldDesc((byte) 3, (byte) 4)});
				Object[] values = new Object[desc.descs.length];
				for (int i = 0; i < values.length; i++) {
					switch (desc.descs[i].type) {
					case 2:
						values[i] = memberId;
						break;
					case 3:
						float timezone=TimeUtill.GetTimeZone()*60f*60f;
						values[i] = timezone;
						break;
					}
				}
				DataPacket.BasePacket content = new DataPacket.MsgLoginRequest(deviceIdInfo,
						timestamp, desc, values);
				DataPacket pack = buildDataPacket((byte) 2,
						(byte) 0, content);

				// Up to six rounds resend the same packet with the same sequence number. In each
				// round the inner loop discards unrelated packets and ends on a 500 ms silence or
				// on the matching reply; a matching reply with a nonzero retCode also leads to
				// another round, and a failed send skips straight to the next one.
				for (int i = 0; i < 6; i++) {
					// This overload sends the whole backing array of pack.buffer rather than
					// stopping at its limit().
					if (sendPacket(pack.buffer.array())) {
						do {
							DataPacket pack2 = null;
							try {
								pack2 = receivePacketQueue.poll(500,
										TimeUnit.MILLISECONDS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (pack2 == null) {// 超时
								break;
							}
							if (pack2.msg.type == 0
									&& pack2.msg.senquence == pack.msg.senquence) {
								DataPacket.MsgLoginResponse resp = (DataPacket.MsgLoginResponse) pack2.msg.content;
								if (resp != null
										&& resp.retCode == 0) {
									loginRes = true;
								}
								break;
							}
						} while (true);
						if (loginRes) {
							break;
						}
					}
				}

				if (callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_LOGIN, loginRes);
				}

			}
		}.start();
	}

	/**
	 * 发送帧数据并等待匹配的应答帧
	 * @param beans
	 * @param senquence
	 * @param msgType
	 * @return
	 */
	public FrameBean sendMsg2BLE(List<FrameBean> beans,int senquence,int msgType) {
		// Writes every frame in order, logging but not acting on write failures, then polls once
		// for 1000 ms. Only a frame with the expected message type and a frame number equal to
		// senquence is returned; any other polled frame is dropped and null returned. A null list
		// sends nothing but still waits.
		FrameBean frament = null;
		int beanSize = beans==null?-1:beans.size();
		for (int i=0;i<beanSize;i++) {
			FrameBean bean = beans.get(i);
			byte[] send = FrameBean.FrameBean2Byte(bean);
			boolean res = sendPacket(send);
			LogUtil.log(TAG+" sendMsg2BLE i:"+i+",beanSize:"+beanSize+",res:"+res);
		}
		try {
			frament = receivePacketQueue2.poll(1000, TimeUnit.MILLISECONDS);
			if(frament != null && frament.getMsgType() == msgType && frament.getFrameXuhao() == senquence){
				return frament;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 注销
	 * 
	 * @param callback
	 */
	public void logout(final BleHelper.ResultCallback callback) {
		// A single attempt: the request goes out once and the loop waits for a type-1 reply with
		// the same sequence, ending on a 500 ms silence; the reply is read as a login response,
		// and retCode 0 means success.
		if (mConnectionState != STATE_CONNECTED) {
			if(callback != null){
				callback.onResult(BleHelper.ResultCallback.M_LOGOUT, false);
			}
			return;
		}

		new Thread() {
			public void run() {
				boolean loginRes = false;
				int timestamp = (int) ((System
						.currentTimeMillis() / 1000) & 0xFFFFFFFF);
				DataPacket.BasePacket content = new DataPacket.MsgLogoutRequest(timestamp);
				DataPacket pack = buildDataPacket(
						(byte) 2,
						(byte) 1, content);
				if (sendPacket(pack)) {
					do {
						DataPacket loginPack = null;
						try {
							loginPack = receivePacketQueue.poll(500,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (loginPack == null) {// 超时
							break;
						}
						if (loginPack.msg.type == 1
								&& loginPack.msg.senquence == pack.msg.senquence) {
							DataPacket.MsgLoginResponse resp = (DataPacket.MsgLoginResponse) loginPack.msg.content;
							if (resp != null
									&& resp.retCode == 0) {
								loginRes = true;
							}
							break;
						}
					} while (true);
				}
				if (callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_LOGOUT, loginRes);
				}
			}
		}.start();

	}
	/**
	 * Each call draws fresh sequence numbers: senquence in the body, which typed replies echo and
	 * callers match together with msg.type, and packSenquence in the head, which acks for packet
	 * type 1 echo in head.senquence.
	 */
	private DataPacket buildDataPacket(byte packetType, byte msgType, DataPacket.BasePacket content) {
		short senquence = DataPacket.getSenquence();
		byte packSenquence = DataPacket.getPackSenquence();
		DataPacket pack = new DataPacket();
		pack.msg = new DataPacket.PacketBody(msgType, senquence, content);
		pack.fill(packetType, packSenquence);
		return pack;
	}

	/**
	 * 获取设备采样状态
	 * 
	 * @param callback
	 */
	public void getDeviceStatus(int timeout, final BleHelper.ResultCallback callback) {
		// Reports -1 when not connected and on send failure, timeout or rejection; otherwise 1
		// when the device status is 1 and 0 for any other status. The timeout applies to each
		// poll, so every unrelated packet restarts the wait.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_QUERY_DEVICE_STATUS, -1);
			}
			return;
		}

		new Thread() {
			public void run() {
				int deviceStatus = -1;
				DataPacket.BasePacket content = new DataPacket.BasePacket();
				final DataPacket pack = buildDataPacket((byte) 2,
						(byte) 26, content);
				if (sendPacket(pack)) {
					do {
						DataPacket packGet = null;
						try {
							packGet = receivePacketQueue.poll(timeout,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
						if (packGet == null) {// 超时
							break;
						}

						if (packGet.msg.type == 26
								&& packGet.msg.senquence == pack.msg.senquence) {
							DataPacket.MsgGetSamplingResponse resp = (DataPacket.MsgGetSamplingResponse) packGet.msg.content;
							if (resp != null
									&& resp.retCode == 0) {
								deviceStatus = resp.status == 1 ? 1 : 0;
							}
							break;
						}

					} while (true);
				}

				if (callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_QUERY_DEVICE_STATUS, deviceStatus);
				}
			}
		}.start();
	}

	/**
	 * Blocks the calling thread; startCollect passes 1 and stopCollect 0, both with 500 ms. True
	 * only for a matching reply with retCode 0; a timeout, a send failure or a lost link give
	 * false.
	 */
	private boolean setDeviceStatus(byte status, int timeout) {
		if (mConnectionState != STATE_CONNECTED) {
			return false;
		}

		int timestamp = (int) ((System.currentTimeMillis() / 1000) & 0xFFFFFFFF);
		DataPacket.BasePacket content = new DataPacket.MsgSetSamplingRequest(timestamp, status);

		final DataPacket pack = buildDataPacket((byte) 2,
				(byte) 25, content);

		if (sendPacket(pack)) {
			do {
				DataPacket packResp = null;
				try {
					packResp = receivePacketQueue.poll(timeout,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				if (packResp == null) {// 超时
					break;
				}

				if (packResp.msg.type == 25
						&& packResp.msg.senquence == pack.msg.senquence) {
					DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) packResp.msg.content;
					if (resp != null
							&& resp.retCode == 0) {
						return true;
					}
					return false;
				}
			} while (true);
		}

		return false;

	}

	/**
	 * 设置实时数据发送频率
	 * @param frequency
	 * @return
	 */
	public boolean setRealTimeFrequency(int frequency) {
		// Runs on the caller's thread and blocks it for the chunk writes plus the reply wait. A
		// single config item carries frequency, and success needs retCode 0 in a type-16 reply.
		if (mConnectionState != STATE_CONNECTED) {
			return false;
		}

		DataPacket.BasePacket content = new DataPacket.MsgSetDeviceConfigRequest(
				new DataPacket.DeviceConfigItem[]{new DataPacket.DeviceConfigItem((byte) -16,frequency)});
		final DataPacket pack = buildDataPacket((byte) 2,
				(byte) 16, content);

		if (sendPacket(pack)) {
			do {
				DataPacket packResp = null;
				try {
					packResp = receivePacketQueue.poll(500,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				if (packResp == null) {// 超时
					break;
				}

				if (packResp.msg.type == 16
						&& packResp.msg.senquence == pack.msg.senquence) {
					DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) packResp.msg.content;
					if (resp != null
							&& resp.retCode == 0) {
						return true;
					}
					return false;
				}
			} while (true);
		}

		return false;

	}

	/**
	 * 设置开始采集
	 * 
	 * @param callback
	 */
	public void startCollect(final BleHelper.ResultCallback callback) {
		// Runs setDeviceStatus(1, 500) on a worker thread and hands its boolean to the callback
		// there.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_START_COLLECT, false);
			}
			return;
		}

		new Thread() {
			public void run() {
				boolean res = setDeviceStatus((byte) 1, 500);
				if (callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_START_COLLECT, res);
				}
			}
		}.start();

	}

	/**
	 * 停止采集
	 * 
	 * @param callback
	 */
	public void stopCollect(final BleHelper.ResultCallback callback) {
		// Same as startCollect with status 0.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_STOP_COLLECT, false);
			}
			return;
		}

		new Thread() {
			public void run() {
				boolean res = setDeviceStatus((byte) 0, 500);
				if (callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_STOP_COLLECT, res);
				}
			}
		}.start();

	}

	/**
	 * 开始看实时原始数据
	 * 
	 * @param callback
	 */
	public void startSeeRawData(final BleHelper.ResultCallback callback) {
		// This and the next three notice methods differ only in the item code (2 here; 0, 3 and 1
		// in startSeeRealtimeData, stopSeeRawData and stopSeeRealtimeData) and in the poll
		// timeout. They use packet type 1, so the device answers with an ack matched on head.type
		// 0 and head.senquence, and rAck 0 means accepted.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_START_REALTIME_DATA, false);
			}
			return;
		}

		new Thread() {
			public void run() {
				boolean res = false;
				DataPacket.MsgNoticeReport.NoticeItem item = new DataPacket.MsgNoticeReport.NoticeItem(
						(byte) 2);
				DataPacket.BasePacket content = new DataPacket.MsgNoticeReport(item);
				DataPacket pack = buildDataPacket((byte) 1,
						(byte) 6, content);
				if (sendPacket(pack)) {
					do {
						DataPacket pack2 = null;
						try {
							pack2 = receivePacketQueue.poll(500,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
						if (pack2 == null) {// 超时
							break;
						}

						if (pack2.head.type == 0
								&& pack2.head.senquence == pack.head.senquence) {
							DataPacket.MsgAckReport resp = (DataPacket.MsgAckReport) pack2.msg.content;
							if (resp != null && resp.rAck == 0) {
								res = true;
							}
							break;
						}
					} while (true);
				}
				if (callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_START_REALTIME_DATA, res);
				}
			}
		}.start();
	}

	/**
	 * 开始看实时数据
	 * 
	 * @param callback
	 */
	public void startSeeRealtimeData(final BleHelper.ResultCallback callback) {
		// Sends item code 0 and waits on 500 ms silences, as startSeeRawData does.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_START_REALTIME_DATA, false);
			}
			return;
		}

		new Thread() {
			public void run() {
				boolean res = false;
				DataPacket.MsgNoticeReport.NoticeItem item = new DataPacket.MsgNoticeReport.NoticeItem(
						(byte) 0);
				DataPacket.BasePacket content = new DataPacket.MsgNoticeReport(item);
				DataPacket pack = buildDataPacket((byte) 1,
						(byte) 6, content);
				if (sendPacket(pack)) {
					do {
						DataPacket pack2 = null;
						try {
							pack2 = receivePacketQueue.poll(500,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
						if (pack2 == null) {// 超时
							break;
						}

						if (pack2.head.type == 0
								&& pack2.head.senquence == pack.head.senquence) {
							DataPacket.MsgAckReport resp = (DataPacket.MsgAckReport) pack2.msg.content;
							if (resp != null && resp.rAck == 0) {
								res = true;
							}
							break;
						}
					} while (true);
				}
				if (callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_START_REALTIME_DATA, res);
				}
			}
		}.start();
	}

	/**
	 * 停止看实时原始数据
	 * 
	 * @param callback
	 */
	public void stopSeeRawData(final BleHelper.ResultCallback callback) {
		// Sends item code 3 and waits on 1000 ms silences, twice as long as the start methods.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_STOP_REALTIME_DATA, false);
			}
			return;
		}
		new Thread() {
			public void run() {
				boolean res = false;
				DataPacket.MsgNoticeReport.NoticeItem item = new DataPacket.MsgNoticeReport.NoticeItem(
						(byte) 3);
				DataPacket.BasePacket content = new DataPacket.MsgNoticeReport(item);
				DataPacket pack = buildDataPacket((byte) 1,
						(byte) 6, content);

				if (sendPacket(pack)) {
					do {
						DataPacket pack2 = null;
						try {
							pack2 = receivePacketQueue.poll(1000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (pack2 == null) {// 超时
							break;
						}

						if (pack2.head.type == 0
								&& pack2.head.senquence == pack.head.senquence) {
							DataPacket.MsgAckReport resp = (DataPacket.MsgAckReport) pack2.msg.content;
							if (resp != null && resp.rAck == 0) {
								res = true;
							}
							break;
						}
					} while (true);
				}
				if (callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_STOP_REALTIME_DATA, res);
				}

			}
		}.start();

	}

	/**
	 * 停止看实时数据
	 * 
	 * @param callback
	 */
	public void stopSeeRealtimeData(final BleHelper.ResultCallback callback) {
		// Sends item code 1; otherwise the same as stopSeeRawData.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_STOP_REALTIME_DATA, false);
			}
			return;
		}

		new Thread() {
			public void run() {
				boolean res = false;
				DataPacket.MsgNoticeReport.NoticeItem item = new DataPacket.MsgNoticeReport.NoticeItem(
						(byte) 1);
				DataPacket.BasePacket content = new DataPacket.MsgNoticeReport(item);
				DataPacket pack = buildDataPacket((byte) 1,
						(byte) 6, content);
				if (sendPacket(pack)) {
					do {
						DataPacket pack2 = null;
						try {
							pack2 = receivePacketQueue.poll(1000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
						if (pack2 == null) {// 超时
							break;
						}

						if (pack2.head.type == 0
								&& pack2.head.senquence == pack.head.senquence) {
							DataPacket.MsgAckReport resp = (DataPacket.MsgAckReport) pack2.msg.content;
							if (resp != null && resp.rAck == 0) {
								res = true;
							}
							break;
						}

					} while (true);
				}
				if (callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_STOP_REALTIME_DATA, res);
				}
			}
		}.start();
	}

	/**
	 * 查询范围
	 * 
	 * @param startTime
	 * @param endTime
	 * @param callback
	 */

	public void queryHistoryRange(final int startTime, final int endTime,
			final BleHelper.ResultCallback callback) {
		// History query kind 1 asks for the stored range. The callback gets exactly one result:
		// the first HistoryRange of the reply, or null when not connected, when sending fails,
		// after a 1500 ms silence, or when the reply holds no range. Each outcome is also logged
		// through TraceLog.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_RANGE, null);
			}
			TraceLog.LogAction(TraceLog.RangState, TraceLog.NoConn);
			return;
		}

		new Thread() {
			public void run() {
				DataPacket.HistoryQuery query = new DataPacket.HistoryQuery(startTime, endTime);
				DataPacket.BasePacket content = new DataPacket.MsgHistoryQueryRequest(
						(byte) 1, query);
				final DataPacket pack = buildDataPacket((byte) 2,
						(byte) 9, content);
				if (sendPacket(pack)) {
					do {
						DataPacket packRange = null;
						try {
							packRange = receivePacketQueue.poll(1500,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (packRange == null) {// 超时
							// On timeout the method returns at once, skipping the Success log
							// below.
							if (callback != null) {
								callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_RANGE, null);
							}
							TraceLog.LogAction(TraceLog.RangState, TraceLog.Err);
							return;
						}
						if (packRange.msg.type == 9
								&& packRange.msg.senquence == pack.msg.senquence) {
							if (callback != null) {
								DataPacket.MsgHistoryQueryResponse rangeData = (DataPacket.MsgHistoryQueryResponse) packRange.msg.content;
								DataPacket.HistoryRange[] range = rangeData == null ? null : (DataPacket.HistoryRange[]) rangeData.responseMsg;
								callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_RANGE, range == null || range.length == 0 ? null : range[0]);
							}
							TraceLog.LogAction(TraceLog.RangState, TraceLog.Success);
							break;
						}
					} while (true);
				} else {
					if (callback != null) {
						callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_RANGE, null);
					}
					TraceLog.LogAction(TraceLog.RangState, TraceLog.Err);
				}
			}
		}.start();
	}

	/**
	 * 获取历史列表
	 * @param startTime
	 * @param endTime
	 * @param callback
	 */
	public void getHistoryDataList(final int startTime, final int endTime,
			final int timeout, final BleHelper.ResultCallback callback) {

		// Same message as queryHistoryRange with query kind 0; the callback receives the reply
		// content uncast, a MsgHistoryQueryResponse, or null on any failure.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_SUMMARY, null);
			}
			return;
		}
		new Thread() {
			public void run() {

				DataPacket.HistoryQuery query = new DataPacket.HistoryQuery(startTime, endTime);
				DataPacket.BasePacket content = new DataPacket.MsgHistoryQueryRequest(
						(byte) 0, query);
				final DataPacket pack = buildDataPacket((byte) 2,
						(byte) 9, content);
				if (sendPacket(pack)) {
					do {
						DataPacket packSummary = null;
						try {
							packSummary = receivePacketQueue.poll(timeout,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (packSummary == null) {// 超时
							if (callback != null) {
								callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_SUMMARY, null);
							}
							break;
						}
						if (packSummary.msg.type == 9
								&& packSummary.msg.senquence == pack.msg.senquence) {
							if (callback != null) {
								callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_SUMMARY,
										packSummary.msg.content);
							}
							break;
						}

					} while (true);
				} else {
					if (callback != null) {
						callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_SUMMARY, null);
					}
				}

			}
		}.start();
	}

	/**
	 * 查询总结
	 * 
	 * @param startTime
	 * @param endTime
	 */
	public ArrayList<Summary> querySummary(int startTime, int endTime) {
		// Blocking form of the kind-0 query with 2500 ms polls. Returns null when not connected
		// and on send failure, timeout or empty content, but an empty list when the device reports
		// no summaries, which downloadHistoryData logs as size 0 rather than -1.
		if (mConnectionState != STATE_CONNECTED) {
			return null;
		}
		DataPacket.HistoryQuery query = new DataPacket.HistoryQuery(startTime, endTime);
		DataPacket.BasePacket content = new DataPacket.MsgHistoryQueryRequest(
				(byte) 0, query);
		final DataPacket pack = buildDataPacket((byte) 2,
				(byte) 9, content);
		if (sendPacket(pack)) {
			do {
				DataPacket packSummary = null;
				try {
					packSummary = receivePacketQueue.poll(2500,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (packSummary == null) {// 超时
					return null;
				}
				if (packSummary.msg.type == 9
						&& packSummary.msg.senquence == pack.msg.senquence) {
					DataPacket.MsgHistoryQueryResponse summaryData = (DataPacket.MsgHistoryQueryResponse) packSummary.msg.content;
					if (summaryData == null) {
						return null;
					}
					// For kind 0 the reply carries HistorySummary entries, where kind 1 in
					// queryHistoryRange carries HistoryRange entries.
					DataPacket.HistorySummary[] summarys = (DataPacket.HistorySummary[]) summaryData.responseMsg;

					int size = summarys == null ? 0 : summarys.length;
					ArrayList<Summary> list = new ArrayList<Summary>(size);
					for (int i = 0; i < size; i++) {
						Summary summ = new Summary();
						// Member id, device name and source come from the app's current user and
						// device, and the time zone is the phone's at download time, not a value
						// from the device.
						summ.setMemberId(SleepApplication.getScreenManager().getCurrentUserMemberID());
						summ.setDeviceId(GlobalInfo.userInfo.bleDevice.deviceName);
						summ.setStartTime(summarys[i].startTime);
						summ.setTimezone(TimeUtill.GetTimeZone());
						summ.setRecordCount(summarys[i].recordCount);
						summ.setTimeStep(summarys[i].timeStep);
						summ.setStopMode(summarys[i].stopMode);
						summ.setSource(GlobalInfo.userInfo.bleDevice.deviceType);
						list.add(summ);
					}

					return list;
				}

			} while (true);
		} else {
			return null;
		}
	}

	/**
	 * 查询历史详细
	 * @param startTime
	 * @param startIndex
	 * @param count
	 * @param timeout
	 * @param callback
	 */
	public void queryHistoryDetail(final int startTime, final int startIndex,
								   final int count, final int timeout, final BleHelper.ResultCallback callback) {
		// Downloads count records in chunks: each request asks for all remaining records, and the
		// device may return fewer. E.g. count 250 with 100-record replies sends requests at
		// startIndex, startIndex+100 and startIndex+200 for 250, 150 and 50 records. Any chunk
		// that fails all five tries ends with a null result.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_DETAIL, null);
			}
			return;
		}
		
		new Thread() {
			public void run() {
				DataPacket.MsgHistoryDownResponse response=getHistoryDataTries( startTime,  startIndex,  count,  timeout);
				if(callback!=null){
					if(response==null){
						callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_DETAIL, null);
					}else{
						int existCount = 0;
						// The arrays are sized for count up front; records never received stay 0.
						byte[] breats = new byte[count];
						short[] hearts = new short[count];
						byte[] statu = new byte[count];
						byte[] statusValue = new byte[count];
						do {
							if(response!=null){
								// Only rows actually present are read, and writes stop at count,
								// so an oversized reply cannot overflow the arrays.
								int recvCount = Math.min(response.count, response.values == null ? 0 : response.values.length);
								for (int i = 0; i < recvCount && i + existCount < count; i++) {
									int[] values = response.values[i];
									if (values == null) {
										continue;
									}
									int fieldCount = Math.min(values.length, response.desc.descs.length);
									for (int j = 0; j < fieldCount; j++) {
										// Field meaning follows the descriptor echoed in the
										// reply: 0 breath rate, 1 heart rate, 2 status, 3 status
										// value, each kept to its low 8 bits.
										switch (response.desc.descs[j].type) {
											case 0:
												breats[i + existCount] = (byte) (values[j] & 0xFF);
												break;
											case 1:
												hearts[i + existCount] = (short) (values[j] & 0xFF);
												break;
											case 2:
												statu[i + existCount] = (byte) (values[j] & 0xFF);
												break;
											case 3:
												statusValue[i + existCount] = (byte) (values[j] & 0xFF);
												break;
										}
									}
								}
								// Advances by the count the device reported, not by the rows read,
								// so a missing row leaves zeros but still moves the index on.
								existCount += response.count;
								// A reply with no records also ends the loop, and the Detail then
								// holds zeros for the rest.
								if (existCount >= count || response.count <= 0) {
									break;
								}
								// 50 ms pause between chunk requests.
								SystemClock.sleep(50);
								response = getHistoryDataTries(startTime, startIndex + existCount, count - existCount, timeout);
								if (response == null) {
									callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_DETAIL, null);
									return;
								}
							}
							
						} while (true);
						
						Detail detail = new Detail();
						detail.setBreathRate(breats);
						detail.setHeartRate(hearts);
						detail.setStatus(statu);
						detail.setStatusValue(statusValue);
						
						callback.onResult(BleHelper.ResultCallback.M_QUERY_HISTORY_DETAIL, detail);
					}
				}
			};
		}.start();
	}

	/** getHistoryData, tried up to 5 times; null if every try fails. */
	private DataPacket.MsgHistoryDownResponse getHistoryDataTries(int startTime, int startIndex,
																	int count, int timeout) {
		DataPacket.MsgHistoryDownResponse response = null;
		// Each try builds a new packet with a fresh sequence number, so a late reply to an earlier
		// try is discarded by the next try's match.
		for (int i = 0; i < 5 && response == null; i++) {
			response = getHistoryData(startTime, startIndex, count, timeout);
		}
		return response;
	}

	/**
	 * Asks for four 1-byte fields per record (types 0 to 3) from startIndex; count is cut to 16
	 * bits, e.g. 70000 becomes 4464. Returns the type-11 reply content, or null when not
	 * connected, on send failure, or after a silence of timeout ms.
	 */
	private DataPacket.MsgHistoryDownResponse getHistoryData(int startTime, int startIndex,
															 int count, int timeout) {
		if (mConnectionState != STATE_CONNECTED) {
			return null;
		}
		DataPacket.StructureDesc desc = new DataPacket.StructureDesc(new DataPacket.StructureDesc.FieldDesc[] {
                new DataPacket.StructureDesc.FieldDesc((byte) 0, (byte) 1),
                new DataPacket.StructureDesc.FieldDesc((byte) 1, (byte) 1),
                new DataPacket.StructureDesc.FieldDesc((byte) 2, (byte) 1),
                new DataPacket.StructureDesc.FieldDesc((byte) 3, (byte) 1) });
		DataPacket.BasePacket content = new DataPacket.MsgHistoryDownRequest(startTime, startIndex,
				(short) (count & 0xFFFF), desc);
		final DataPacket pack = buildDataPacket((byte) 2,
				(byte) 11, content);
		if (sendPacket(pack)) {
			do {
				DataPacket packData = null;
				try {
					packData = receivePacketQueue.poll(timeout,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (packData == null) {// 超时
					return null;
				}
				if (packData.msg.type == 11
						&& packData.msg.senquence == pack.msg.senquence) {
					return (DataPacket.MsgHistoryDownResponse) packData.msg.content;
				}
			} while (true);

		}
		return null;
	}
	
	/**
	 * 获取设备版本号
	 * 
	 * @param callback
	 */
	public void getDeviceVersion(final BleHelper.ResultCallback callback) {

		// Builds "major.minor" from the unsigned bytes, e.g. major 1 and minor 12 give "1.12";
		// null on any failure. Each poll waits 2000 ms.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_GET_DEVICE_VERSION, null);
			}
			return;
		}
		new Thread() {
			public void run() {
				String version = null;
				DataPacket.BasePacket msgContet = new DataPacket.BasePacket();
				final DataPacket pack = buildDataPacket((byte) 2,
						(byte) 20, msgContet);
				if (sendPacket(pack)) {
					do {
						DataPacket packData = null;
						try {
							packData = receivePacketQueue.poll(2000,TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (packData == null) {// 超时
							break;
						}
						if (packData != null) {
							if (packData.msg.type == 20
									&& packData.msg.senquence == pack.msg.senquence) {
								DataPacket.MsgDeviceVersionResponse resp = (DataPacket.MsgDeviceVersionResponse) packData.msg.content;
								if (resp != null
										&& resp.retCode == 0) {
									int major = resp.SWVersion.major & 0xff;
									int minor = resp.SWVersion.minor & 0xff;
									version = major + "." + minor;
								}
								break;
							}
						}

					} while (true);
				}

				if (callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_GET_DEVICE_VERSION, version);
				}
			}
		}.start();

	}

	/**
	 * 上传数据
	 * 
	 * @param uid
	 * @param account
	 * @param nickname
	 */
	private synchronized void uploadHistoryData(int uid, String account, String nickname) {
		// Holds this instance's monitor for the whole run, so sendPacket calls from other threads
		// wait until it finishes. The stored startTime is the end of the last accepted upload, and
		// 0 means nothing has been uploaded yet.
		SharedPreferences pref = mContext.getSharedPreferences("proConfig", Context.MODE_PRIVATE);
		pref.getString("deviceId", "");
		int startTime = pref.getInt("startTime", 0);
		// Starts one second after the last uploaded end so that boundary second is not fetched
		// twice.
		if (startTime != 0) {
			startTime++;
		}
		int endTime = (int) (System.currentTimeMillis() / 1000);
		ArrayList<Summary> list = querySummary(startTime, endTime); //获取本地历史的总结数据
		int summDataLen = list == null ? 0 : list.size();
		if (summDataLen != 0) {
			try {
				SleepHelper help = new RestonHelper();
				StringBuilder uploadData = new StringBuilder();
				uploadData.append("[");
				// Summaries are processed from the last list entry back to the first.
				for (int i = summDataLen - 1; i >= 0; i--) {
					Summary summ = list.get(i);
					Analysis sleepResult = new Analysis();

					Detail detail = queryHistoryDetail(summ.getStartTime(), summ.getRecordCount()); //查询每个详细数据
					LogUtil.log(TAG + " upload summ time:"
							+ summ.getTimeStep() * summ.getRecordCount() + " detail:" + (detail == null));
					if (summ.getRecordCount() > 0) {
						// Heart rates in a Detail are already cut to 8 bits, so narrowing to byte
						// keeps their bit pattern.
						byte[] heartRateAry = new byte[detail.getHeartRate().length];
						for (int j = 0; j < heartRateAry.length; j++) {
							heartRateAry[j] = (byte) (detail.getHeartRate()[j] & 0xFF);
						}
						// The summary's time zone in hours is passed to the analysis as seconds.
						SleepAnalysis analysis = help.SleepAnaly(summ.getStartTime(), (int) (summ.getTimezone() * 60 * 60), 1, summ.getTimeStep(), detail.getBreathRate(), heartRateAry, detail.getStatus(), detail.getStatusValue());

						if (analysis != null) {
							sleepResult.setApneaCount(analysis.MdBreathStopCnt); // 呼吸暂停次数
							sleepResult.setApneaDuration(analysis.MdBreathStopAllTime); // 呼吸暂停时间
							sleepResult.setAsleepTime(analysis.MdFallasleepTime);

							sleepResult.setAvgBreathRate(analysis.MdAverBreathRate);
							sleepResult.setAvgHeartRate(analysis.MdAverHeartRate);
							sleepResult.setBodyMoveCount(analysis.MdBodyMoveCnt);
							sleepResult.setBradycardiaDuration(analysis.MdHeartRateLowAllTime);
							sleepResult.setBradypneaDuration(analysis.MdBreathRateLowAllTime);
							sleepResult.setDeepSleepDuration(analysis.MdDeepAllTime);
							sleepResult.setHeartbeatPauseCount(analysis.MdHeartStopCnt); // 心跳停止次数
							sleepResult.setHeartbeatPauseDuration(analysis.MdHeartStopAllTime); // 心跳停止时间
							sleepResult.setLightSleepDuration(analysis.MdLightAllTime);

							sleepResult.setMaxBreathRate(analysis.MdBreathRateMax);
							sleepResult.setMaxHeartRate(analysis.MdHeartRateMax);
							sleepResult.setMemberId(uid);
							sleepResult.setMinBreathRate(analysis.MdBreathRateMin);
							sleepResult.setMinHeartRate(analysis.MdHeartRateMin);
							sleepResult.setOutOfBedCount(analysis.MdLeaveBedCnt); // 离床次数
							sleepResult.setOutOfBedDuration(analysis.MdLeaveBedAllTime); // 离床时间
							sleepResult.setRemSleepDuration(analysis.MdRemAllTime);
							sleepResult.setScale(analysis.QualityScale);

							sleepResult.setStartTime(summ.getStartTime());
							sleepResult.setTachycardiaDuration(analysis.MdHeartRateHigthAllTime); // 心跳过快时间
							sleepResult.setTachypneaDuration(analysis.MdBreathRateHigthAllTime); // 呼吸过快时间
							sleepResult.setTurningOverCount(analysis.MdTurnOverCnt); // 翻身次数
							sleepResult.setWake(analysis.MdWakeAllTime);
							sleepResult.setWakeTimes(analysis.MdWakeAllTimes);

							sleepResult.setMdDeepSleepPerc(analysis.MdDeepSleepPerc);
							sleepResult.setMdRemSleepPerc(analysis.MdRemSleepPerc);
							sleepResult.setMdLightSleepPerc(analysis.MdLightSleepPerc);
							sleepResult.setMdWakeSleepPerc(analysis.MdWakeSleepPerc);
							sleepResult.setMdWakeUpTime(analysis.MdWakeUpTime);
						}

					}
					uploadData.append("{");
					uploadData.append("\"summary\":");
					uploadData.append(",");
					uploadData.append("\"detail\":");
					uploadData.append(",");
					uploadData.append("\"analysis\":");
					uploadData.append("}");
					if (i > 0) {
						uploadData.append(",");
					}

				}
				uploadData.append("]");
				String historyData = uploadData.toString();
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("uid", String.valueOf(uid));
				args.put("nickname", nickname);
				args.put("account", account);
				args.put("historyList", historyData);
				String res = HttpUtil.sendPost("", args);
				LogUtil.log(TAG + " upload history data res:" + res);
				if (!TextUtils.isEmpty(res)) {
					JSONObject object = new JSONObject(res);
					int status = object.optInt("status");
					// The stored start moves to this run's end time only when the server answers
					// status 0; otherwise the next run asks for the same range again.
					if (status == 0) {
						pref.edit().putInt("startTime", endTime).commit();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * 分段下载并合并历史详细数据
	 *
	 * @param startTime
	 * @param count
	 * @return
	 */
	public Detail queryHistoryDetail(int startTime, int count) {
		// Blocking chunked download: each request asks for 100 records with a 3000 ms timeout and
		// up to five tries. E.g. for count 250, replies of 100, 100 and 50 move startIndex to 100,
		// 200 and 250, and 250 >= 250 builds the Detail. Rows past count are ignored. Returns null
		// when not connected or when a chunk fails. With count 0 one request still goes out, and
		// an empty reply yields an empty Detail.
		if (mConnectionState != STATE_CONNECTED) {
			return null;
		}
		Detail detail = null;
		int startIndex = 0;
		byte[] breats = new byte[count];
		short[] hearts = new short[count];
		byte[] statu = new byte[count];
		byte[] statusValue = new byte[count];
		do {
			DataPacket.MsgHistoryDownResponse data = null;
			for (int i = 0; i < 5; i++) {
				data = getHistoryData(startTime, startIndex, 100, 3000);
				if (data != null) {
					break;
				}
			}
			// No records while some are still due ends as a failure; asking again would never end.
			if (data == null || (data.count <= 0 && startIndex < count)) {// 超时
				TraceLog.LogAction(TraceLog.DetailDown, TraceLog.Err);
				break;
			}
			int recvCount = Math.min(data.count, data.values == null ? 0 : data.values.length);
			for (int i = 0; i < recvCount && i + startIndex < count; i++) {
				int[] values = data.values[i];
				if (values == null) {
					continue;
				}
				int fieldCount = Math.min(values.length, data.desc.descs.length);
				for (int j = 0; j < fieldCount; j++) {
					switch (data.desc.descs[j].type) {
						case 0:
							breats[i + startIndex] = (byte) (values[j] & 0xFF);
							break;
						case 1:
							hearts[i + startIndex] = (short) (values[j] & 0xFF);
							break;
						case 2:
							statu[i + startIndex] = (byte) (values[j] & 0xFF);
							break;
						case 3:
							statusValue[i + startIndex] = (byte) (values[j] & 0xFF);
							break;
					}
				}
			}
			startIndex += data.count;
			if (startIndex >= count) {
				TraceLog.LogAction(TraceLog.DetailDown, TraceLog.Success);
				detail = new Detail();
				detail.setBreathRate(breats);
				detail.setHeartRate(hearts);
				detail.setStatus(statu);
				detail.setStatusValue(statusValue);
				detail.setStartTime(startTime);
				detail.setMemberId(SleepApplication.getScreenManager().getCurrentUserMemberID());
				break;
			}
			SystemClock.sleep(50);
		} while (true);

		return detail;
	}

	/**
	 * 向设备来获取历史，并且上传到服务器
	 * @param startTime
	 * @param endTime
	 * @param callback
	 */
	public void downloadHistoryData(final int startTime,final int endTime,final BleHelper.ResultCallback callback){
		// Summaries and details are fetched on one worker thread, and each detail is handed to
		// ClientAnalyzeData before the next is fetched. The callback gets -1 when not connected or
		// when any detail download fails, stopping at that summary with the earlier ones already
		// passed on; otherwise it gets the summary count, which is -1 when the summary query
		// failed.
		if (mConnectionState != STATE_CONNECTED) {
			if(callback != null){
				callback.onResult(BleHelper.ResultCallback.M_DOWNLOAD_HISTORY_DATA, -1);
			}
			return;
		}

		new Thread(){
			public void run() {

				ArrayList<Summary> summarys = querySummary(startTime,endTime);
				int size = summarys == null?-1:summarys.size();
				LogUtil.log(TAG+" queryHistory summ size:"+size);

				if (size == -1) {
					TraceLog.LogAction(TraceLog.SummQuery, TraceLog.Err);
				} else {
					TraceLog.LogAction(TraceLog.SummQuery, TraceLog.Success);
					TraceLog.LogAction(TraceLog.HistorySize, size);
				}

				if (size > 0) {
					Detail detail = null;
					ClientAnalyzeData analyzeData = new ClientAnalyzeData();
					for (int i = 0; i < size; i++) {
						Summary summ = summarys.get(i);
						detail = queryHistoryDetail(summ.getStartTime(), summ.getRecordCount());
						if(detail == null) {
							if(callback != null) {
								callback.onResult(BleHelper.ResultCallback.M_DOWNLOAD_HISTORY_DATA, -1);
							}
							return;
						}
						analyzeData.analyzeDataAndSave2Server(summ.getStartTime(), TimeUtill.GetTimeZone(),
								(byte)GlobalInfo.userInfo.gender, (byte)60, detail, summ);
					}
				}
				if(callback != null) {
					callback.onResult(BleHelper.ResultCallback.M_DOWNLOAD_HISTORY_DATA, size);
				}
			}
		}.start();
	}

	/**
	 * 发送summary给设备，count为重试次数
	 */
	public boolean sendUpdateSummary(final DataPacket.UpdateSummary summ,final int timeout,int count){
		// Tries up to count times, each try a new request with a fresh sequence number; a count of
		// 0 or less sends nothing and returns false.
		for (int i = 0; i < count; i++) {
			if(sendUpdateSummary(summ, timeout) == OK) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 发送detail给设备，count为重试次数
	 */
	public boolean sendUpdateDetail(final DataPacket.UpdateDetail detail,final int timeout,int count){
		// Same retry scheme for a detail record, which is sent with sub-type 1 instead of 0.
		for (int i = 0; i < count; i++) {
			if(sendUpdateDetail(detail, timeout) == OK) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Not connected gives RECV_FAIL here; a matching type-21 reply is OK only when its count is
	 * exactly 1, and a silence of timeout ms gives RECV_TIMEOUT.
	 */
	private int sendUpdateSummary(DataPacket.UpdateSummary summ, int timeout) {
		if (mConnectionState != STATE_CONNECTED) {
			return RECV_FAIL;
		}

		DataPacket.BasePacket content = new DataPacket.MsgUpdateUpRequest((byte) 0, summ);

		final DataPacket pack = buildDataPacket((byte) 2,
				(byte) 21, content);

		if (sendPacket(pack)) {
			do {
				DataPacket packResponse = null;
				try {
					packResponse = receivePacketQueue.poll(timeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (packResponse == null) {// 超时
					return RECV_TIMEOUT;
				}
				if (packResponse.msg.type == 21
						&& packResponse.msg.senquence == pack.msg.senquence) {
					DataPacket.MsgUpdateUpResponse resp = (DataPacket.MsgUpdateUpResponse)packResponse.msg.content;
					return resp.count == 1 ? OK : SEND_FAIL ;
				}
			} while (true);

		}
		return SEND_FAIL ;
	}

	/**
	 * Like sendUpdateSummary, but not connected gives SEND_FAIL and any positive count in the
	 * reply counts as OK.
	 */
	private int sendUpdateDetail(DataPacket.UpdateDetail detail, int timeout) {
		if (mConnectionState != STATE_CONNECTED) {
			return SEND_FAIL;
		}

		DataPacket.BasePacket content = new DataPacket.MsgUpdateUpRequest((byte) 1, detail);

		final DataPacket pack = buildDataPacket((byte) 2,
				(byte) 21, content);

		if (sendPacket(pack)) {
			do {
				DataPacket packResponse = null;
				try {
					packResponse = receivePacketQueue.poll(timeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (packResponse == null) {// 超时
					return RECV_TIMEOUT;
				}
				if (packResponse.msg.type == 21
						&& packResponse.msg.senquence == pack.msg.senquence) {
					DataPacket.MsgUpdateUpResponse resp = (DataPacket.MsgUpdateUpResponse)packResponse.msg.content;
					return resp.count > 0 ? OK : SEND_FAIL ;
				}
			} while (true);

		}
		return SEND_FAIL ;
	}

	/**
	 * 关闭低电量提醒
	 * @param callback
	 */
	public void closeLowPowerWarn(final BleHelper.ResultCallback callback){
		// A notice report with a two-byte item, acknowledged like the real-time notice methods
		// through head.type 0 and head.senquence; rAck 0 means accepted.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_CLOSE_LOWPOWER_WARN, false);
			}
			return;
		}
		new Thread() {
			public void run() {
				boolean res = false;
				DataPacket.MsgNoticeReport.NoticeItem item = new DataPacket.MsgNoticeReport.NoticeItem(
						(byte) 16,(byte) 1);
				DataPacket.BasePacket content = new DataPacket.MsgNoticeReport(item);
				DataPacket pack = buildDataPacket((byte) 1,
						(byte) 6, content);

				if (sendPacket(pack)) {
					do {
						DataPacket pack2 = null;
						try {
							pack2 = receivePacketQueue.poll(1000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
						if (pack2 == null) {// 超时
							break;
						}
						if (pack2.head.type == 0
								&& pack2.head.senquence == pack.head.senquence) {
							DataPacket.MsgAckReport resp = (DataPacket.MsgAckReport) pack2.msg.content;
							if(resp != null && resp.rAck == 0){
								res = true;
							}
							break;
						}
					} while (true);
				}
				if(callback != null){
					callback.onResult(BleHelper.ResultCallback.M_CLOSE_LOWPOWER_WARN, res);
				}
			}
		}.start();
	}
	
	/**
	 * 获取电池电量
	 * @param callback
	 */
	public void getPowerStatus(final BleHelper.ResultCallback callback){
		// The callback receives an int -1 when not connected, but a byte from the worker, either
		// -1 on failure or batteryPer, so a receiver must accept both boxed types.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_GET_POWER_STATUS, -1);
			}
			return;
		}
		new Thread(){
			public void run() {
				byte power = -1;
				DataPacket.BasePacket content = new DataPacket.BasePacket();
				DataPacket pack = buildDataPacket((byte) 2,
						(byte) 28, content);
				if (sendPacket(pack)) {
					do {
						DataPacket pack2 = null;
						try {
							pack2 = receivePacketQueue.poll(1000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (pack2 == null) {// 超时
							break;
						}
						if (pack2.msg.type == 28
								&& pack2.msg.senquence == pack.msg.senquence) {
							DataPacket.MsgGetDevicePowerStatusResponse resp = (DataPacket.MsgGetDevicePowerStatusResponse) pack2.msg.content;
							if(resp != null && resp.retCode == 0){
								power = resp.batteryPer;
							}
							break;
						}
					} while (true);
				}
				if(callback != null){
					callback.onResult(BleHelper.ResultCallback.M_GET_POWER_STATUS, power);
				}
			}
		}.start();
	}
	
	/**
	 * 发送睡眠提醒（自动开始）设置
	 * @param remind
	 * @param callback
	 */
	public void setRestonAutoStart(final BaseClock remind, final BleHelper.ResultCallback callback){
		// Sends the BaseClock as a type-30 request; true only for a matching reply with retCode 0
		// before a 1000 ms silence.
		if (mConnectionState != STATE_CONNECTED) {
			if (callback != null) {
				callback.onResult(BleHelper.ResultCallback.M_SET_AUTO_START, false);
			}
			return;
		}
		new Thread(){
			public void run() {
				boolean result = false;
				DataPacket.BasePacket content = new DataPacket.MsgSetSleepRemindRequest(remind);
				DataPacket pack = buildDataPacket((byte) 2,
						(byte) 30, content);
				if (sendPacket(pack)) {
					do {
						DataPacket pack2 = null;
						try {
							pack2 = receivePacketQueue.poll(1000,
									TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (pack2 == null) {// 超时
							break;
						}
						if (pack2.msg.type == 30
								&& pack2.msg.senquence == pack.msg.senquence) {
							DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) pack2.msg.content;
							if(resp != null && resp.retCode == 0){
								result = true;
							}
							break;
						}
					} while (true);
				}
				if(callback != null){
					callback.onResult(BleHelper.ResultCallback.M_SET_AUTO_START, result);
				}
			}
		}.start();
	}
	
	/**
	 * Synchronized on the instance, so chunks of concurrent requests from different worker threads
	 * never interleave. Writes pack.buffer up to limit() in 20-byte chunks, e.g. 45 bytes go as
	 * 20, 20 and 5. A chunk that fails all three write attempts aborts the packet, with earlier
	 * chunks already sent. An empty buffer still causes one zero-length write.
	 */
	private synchronized boolean sendPacket(DataPacket pack) {
		if (pack == null || pack.buffer == null) {
			return false;
		}

		byte[] buf = pack.buffer.array();
		int len = pack.buffer.limit();
		int offset = 0;
		int size = 20;
		len = len - offset;
		boolean res = false;
		do {
			int countWrite = len < size ? len : size;
			// Checked for each chunk, so a disconnect while sending stops further writes.
			if (mBluetoothGatt == null || gcWrite == null) {
				return false;
			}
			byte[] send_buf = new byte[countWrite];
			System.arraycopy(buf, offset, send_buf, 0, countWrite);
			gcWrite.setValue(send_buf);

			for (int i = 0; i < BLE_SEND_DATA_MAX_TRY_COUNT; i++) {
				if (mBluetoothGatt.writeCharacteristic(gcWrite)) {
					res = true;
					break;
				} else {
					LogUtil.log(TAG + " sendPacket fail---------i:" + i
							+ ",pack:" + pack);
					if (i < BLE_SEND_DATA_MAX_TRY_COUNT - 1) {
						SystemClock.sleep(500);
					} else {
						return false;
					}
				}
			}
			// There is no wait for onCharacteristicWrite; the fixed 30 ms pause gives each write
			// time to finish before the next setValue.
			SystemClock.sleep(30);
			len -= countWrite;
			offset += countWrite;
		} while (len > 0);

		return res;
	}

	/**
	 * Same chunking as the DataPacket overload, but over the full array length; it also rechecks
	 * the gatt before each attempt, since disconnect may clear it during the 500 ms sleeps.
	 */
	private synchronized boolean sendPacket(byte[] buf) {
		if(buf == null){
			return false;
		}
		int len = buf.length;
		int offset = 0;
		int size = 20;
		len = len - offset;
		boolean res = false;
		do {
			int countWrite = len < size ? len : size;
			if (mBluetoothGatt == null || gcWrite == null) {
				return false;
			}
			byte[] send_buf = new byte[countWrite];
			System.arraycopy(buf, offset, send_buf, 0, countWrite);
			gcWrite.setValue(send_buf);

			for (int i = 0; i < BLE_SEND_DATA_MAX_TRY_COUNT; i++) {
				if(mBluetoothGatt == null || gcWrite == null){
					LogUtil.log(TAG + " sendPacket fail----gatt:"+(mBluetoothGatt == null)+",gcWrite:"+(gcWrite == null)+"-----i:" + i
							+ ",data:" + Arrays.toString(buf));
					return false;
				}
				if (mBluetoothGatt.writeCharacteristic(gcWrite)) {
					res = true;
					break;
				} else {
					LogUtil.log(TAG + " sendPacket fail---------i:" + i
							+ ",data:" + Arrays.toString(buf));
					if (i < BLE_SEND_DATA_MAX_TRY_COUNT - 1) {
						SystemClock.sleep(500);
					} else {
						return false;
					}
				}
			}
			SystemClock.sleep(30);
			len -= countWrite;
			offset += countWrite;
		} while (len > 0);

		return res;
	}
	
	/**
	 * Returns a printable label for log lines and never returns null.
	 */
	private String getUuid(BluetoothGattCharacteristic characteristic) {
		String uuid = null;
		if (characteristic == null) {
			uuid = "characteristic is null";
		} else {
			UUID uid = characteristic.getUuid();
			if (uid == null) {
				uuid = "uuid is null";
			} else {
				uuid = uid.toString();
			}
		}
		return uuid;
	}

	/**
	 * Byte-at-a-time state machine whose state is kept across notifications. Until a header is
	 * found each byte goes to tryMatchHead; then msgBuffer, sized by the header's length and
	 * already holding the header bytes, collects the rest. E.g. a packet of length 40 needs 40
	 * minus the header size more bytes, possibly spread over several notifications.
	 */
	private void parseRead1(byte[] data) {
		for (byte ch : data) {
			if (!bMatchFlag) {// 匹配头标志
				if (tryMatchHead(headQueue, headBuf, ch, heade)) {
					bMatchFlag = true;
					packet = new DataPacket();
					msgBuffer = ByteBuffer.allocate(heade.length).order(ByteOrder.BIG_ENDIAN);
					msgBuffer.limit(heade.length);
					msgBuffer.position(0);
					packet.head.parse(headBuf);

					msgBuffer.put(headBuf);
				}

			} else {
				if (msgBuffer.position() < msgBuffer.limit()) {
					msgBuffer.put(ch);
				}

				if (msgBuffer.position() == msgBuffer.limit()) {
					bMatchFlag = false;
					msgBuffer.position(0);
					// The buffer is rewound before check and parse so both read from the first
					// byte; a packet is used only when both succeed, and either way header hunting
					// resumes with the next byte.
					boolean check = DataPacket.check(msgBuffer);
					boolean parse = packet.parse(msgBuffer);
					if (check && parse) {
						// Head type 1 marks a report the device sends on its own, handled here;
						// any other head type is a reply to a request and goes to
						// receivePacketQueue.
						if (packet.head.type == 1) {

							if (packet.msg.type == 5) {

								// Only item type 1 in a status report is acted on, raising
								// STATE_LOW_POWER; other items are ignored, as are report message
								// types other than 5, 7 and 29.
								DataPacket.MsgDeviceStatusReport deviceStatus = (DataPacket.MsgDeviceStatusReport) packet.msg.content;
								for (DataPacket.DeviceStatus.DeviceStatusItem item : deviceStatus.status.items) {
									switch (item.type) {
									case 1:
										if (bleStateChangedListener != null) {
											bleStateChangedListener.onStateChanged(STATE_LOW_POWER);
										}
										break;
									}
								}

							} else if (packet.msg.type == 7) {
								processRealtimeData(packet);
							}else if(packet.msg.type == 29){
								processRawData(packet);
							}

						} else {
							// offer drops the packet when 10 replies are already waiting.
							receivePacketQueue.offer(packet);
						}
					}
				}
			}

		}
	}

	/**
	 * Collects bytes until the four-byte window matches a frame end, then checks a CRC32 over all
	 * but the last 8 bytes against the unsigned 32-bit value found 8 bytes from the end. Frames
	 * are numbered 0 to frameCount-1: frame 0, or any frame when none is held, starts a message,
	 * and later frames append their content while the held message is incomplete. E.g. for
	 * frameCount 3 the content grows to A, A+B, A+B+C, and after frame 2 (2+1 == 3) the message
	 * goes to receivePacketQueue2.
	 */
	private void parseRead2(byte[] buffer) {
		int leng = buffer.length;
		if (leng > 0) {
			for (int i = 0; i < leng; i++) {
				byte v = buffer[i];
				queue.write(v);
				receives.add(v);
				if (queue.TryToMatchEnd()) {
					CRC32 crc32 = new CRC32();
					final byte[] bb = new byte[receives.size()];
					for (int j = 0; j < bb.length; j++) {
						bb[j] = receives.get(j);
					}
					receives.clear();
					// Both buffers restart at every frame end, whether or not the CRC matches.
					queue.clear();
					crc32.update(bb, 0, bb.length - 8);
					long crc = crc32.getValue();
					if (crc == (ByteUtils.byte2Int(bb, bb.length - 8) & 0xffffffffL)) {
						FrameBean bean = PackageUtils.byte2Package(bb);
						if (frame != null && bean.getFrameNum() != 0) {
							// A held message that is already complete is replaced by the new frame
							// rather than extended.
							if (frame == null || frame.getFrameNum() >= frame.getFrameCount() - 1) {
								frame = bean;
							} else {
								ByteBuffer bbBufer = ByteBuffer.allocate(frame.getMsgContent().length + bean.getMsgContent().length);
								bbBufer.put(frame.getMsgContent());
								bbBufer.put(bean.getMsgContent());
								frame.setFrameNum(bean.getFrameNum());
								frame.setMsgContent(bbBufer.array());
							}
						} else {
							frame = bean;
						}

						// Also true for single-frame messages (frame number 0, frame count 1),
						// which are queued at once.
						if (frame.getFrameNum() + 1 == frame.getFrameCount()) {
							receivePacketQueue2.offer(frame);
						}
					} else {
						receives.clear();
					}
				}
			}
		}
	}

	/**
	 * 处理采样原始数据
	 * @param pack
	 */
    private void processRawData(DataPacket pack) {
        // Runs on the GATT callback thread; samples are dropped when no SleepCallBack is set.
        DataPacket.MsgRealRawUpReport rawData = (DataPacket.MsgRealRawUpReport)pack.msg.content;
		if (callBack != null) {
			callBack.sleepCallBack(0, rawData.values);
		}
    }

	/**
	 * 保存回调监听
	 * @param callBack
	 */
	public void setRawDataCB(SleepCallBack callBack) {
		// Replaces any earlier callback; passing null stops raw delivery.
		this.callBack = callBack;
	}

	/**
	 * 处理实时数据
	 * @param pack
	 */
	private void processRealtimeData(DataPacket pack) {
		// Each value row becomes one RealTimeBean built from the descriptor's field types: 0
		// breath rate, 1 heart rate (16 bits), 2 status, 5 and 6 sleep and wake flags, 48 to 50
		// raw values. Unknown types, and fields beyond the shorter of row and descriptor, are
		// skipped. Every bean is posted to each registered handler.
		DataPacket.MsgRealUpReport real = (DataPacket.MsgRealUpReport) pack.msg.content;
		for (int[] values : real.values) {
			RealTimeBean realTimeValue = new RealTimeBean();
			int fieldCount = Math.min(values.length, real.desc.descs.length);
			for (int i = 0; i < fieldCount; i++) {
				switch (real.desc.descs[i].type) {
					case 2:
						realTimeValue.setStatus((byte) (values[i] & 0xFF));
						break;
					case 1:
						realTimeValue.setHeartRate((short) (values[i] & 0xFFFF));
						break;
					case 0:
						realTimeValue.setBreathRate((byte) (values[i] & 0xFF));
						break;
					case 6:
						realTimeValue.setWakeFlag(values[i] & 0xffff);
						break;
					case 5:
						realTimeValue.setSleepFlag(values[i] & 0xffff);
						break;
					case 48:
						realTimeValue.setRaw(values[i] & 0xffff);
						break;
					case 49:
						realTimeValue.setBreathRaw(values[i] & 0xffff);
						break;
					case 50:
						realTimeValue.setHeartRaw(values[i] & 0xffff);
						break;
				}
			}
			realTimeValue.setDeviceState((short) 1);
			if (realHandler != null){
				synchronized (realHandler) {
					for (int j=0;j<realHandler.size();j++){
						Handler handler = realHandler.get(j);
						if (handler != null){
							// Message what 3 with the bean as obj; sendToTarget delivers it on the
							// handler's own Looper thread.
							handler.obtainMessage(3, realTimeValue).sendToTarget();
						}else{
							// Null entries are removed while iterating; j-- keeps the entry that
							// shifts into this slot from being skipped.
							realHandler.remove(j);
							j--;
						}
					}
				}

			}
		}

	}

	/**
	 * 尝试匹配包头
	 * 
	 * @param queue
	 * @param headBuf
	 * @param ch
	 * @param head
	 * @return
	 */
	private boolean tryMatchHead(Queue queue, byte[] headBuf, byte ch,
			DataPacket.PacketHead head) {
		// Each byte enters a nine-byte window. Once the window is full, positions 0, 1 and 4 must
		// hold the fixed values 18, -17 and 0 before all but the newest window byte are copied
		// into headBuf and parsed. A parse failure drops the two oldest bytes and a value mismatch
		// drops one, so the search slides forward.
		queue.write(ch);
		if (queue.full()) {
			if (queue.get(0) == 18
					&& queue.get(1) == -17
					&& queue.get(4) == 0x00) {
				for (int i = 0; i < queue.size() - 1; i++) {
					headBuf[i] = queue.get(i);
				}
				if (head.parse(headBuf)) {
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
	 * 设置notify的UUID
	 * 
	 * @param characteristic
	 * @param enabled
	 */
	private void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Enables notification delivery on the phone side, then writes the descriptor so the
		// device sends them; nothing happens without a gatt.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID_NOTIFY_DESCRIPTOR);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * 设置状态监听
	 * @param l
	 */
	public void setBleStateChangedListener(BleHelper.BleStateChangedListener l){
		// Sets the same listener field that connectDevice sets, so the last caller wins.
		this.bleStateChangedListener = l;
	}

}
