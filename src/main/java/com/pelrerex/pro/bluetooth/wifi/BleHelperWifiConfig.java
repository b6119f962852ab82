/*
 * Singleton that drives one Bluetooth LE link: it scans and reports named devices, connects to a
 * GATT server, and finds a write and a read characteristic by fixed service UUIDs. On the read
 * side it subscribes to notifications. Outgoing frames leave through sendPacket in 20-byte writes.
 * Incoming bytes are gathered until an end marker, CRC32-checked and joined across numbered
 * packets; each finished frame goes to the listener and, unless of type 1, to a bounded queue that
 * getFrame waits on. Callers must scan, call connectDevice, then wait for STATE_CONNECTED, since
 * writes are skipped while the GATT client or write characteristic is null.
 */
package com.pelrerex.pro.bluetooth.wifi;

import android.app.Activity;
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
import android.util.Log;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.bean.FrameBean;
import com.renledex.socket.bean.MyQueue;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.utils.BleDeviceNameUtil;
import com.pelrerex.pro.utils.BluetoothUtil;
import com.pelrerex.pro.utils.SleepUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class BleHelperWifiConfig {
    private static final String TAG = BleHelperWifiConfig.class.getSimpleName();
    
    /**
     * Default scan length in milliseconds for the one-argument scanBleDevice.
     */
    private static final int SCAN_PERIOD = 8000;

    /**
     * The standard Client Characteristic Configuration descriptor, which
     * setCharacteristicNotification writes to turn notifications on or off.
     */
    private final static UUID BLE_NOTIFY_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final static UUID BLE_READ_SERVER_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private final static UUID BLE_READ_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    private final static UUID BLE_WRITE_SERVER_UUID = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    private final static UUID BLE_WRITE_UUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

    /**
     * A connect request moves mConnectionState to CONNECTING, and discovery with both services
     * found moves it to CONNECTED. A link drop or failed discovery returns it to DISCONNECTED.
     */
    public static final byte STATE_DISCONNECTED = -1;
    public static final byte STATE_CONNECTING = 0;
    public static final byte STATE_CONNECTED = 1;

    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;

    private boolean mScanning;
    private byte mConnectionState = STATE_DISCONNECTED;

    private BluetoothGatt mBluetoothGatt;

    /**
     * Private, so instances come only from getInstance. getAdapter may return null on hardware
     * without Bluetooth, which connectDevice and disconnect check for.
     */
    private BleHelperWifiConfig(Activity ctx) {
        this.mContext = ctx.getApplicationContext();
        final BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }
    

    /**
     * Holds at most five completed frames for getFrame; offer drops a new frame while the queue is
     * full.
     */
    private final BlockingQueue<FrameBean> msgQueue = new LinkedBlockingQueue<FrameBean>(5);
    /**
     * Sends every frame in list order, then blocks up to timeOut ms for the oldest queued frame.
     * That frame may have arrived before this call. Returns null on timeout or interrupt.
     */
    public FrameBean getFrame(int serial, List<FrameBean> list, int timeOut) {
        for (FrameBean frame : list) {
            sendPacket(FrameBean.FrameBean2Byte(frame));
        }
        FrameBean frame = null;
        try {
            frame = msgQueue.poll(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return frame;
    }
    
    
    /**
     * Guards both singleton creation and the reassembly state changed in onCharacteristicChanged.
     */
    private static final byte[] mLock = new byte[0];
    private static BleHelperWifiConfig instance;

    /**
     * Double-checked creation. The first caller's application context is kept for the life of the
     * instance, and later contexts are ignored.
     */
    public static BleHelperWifiConfig getInstance(Activity context) {
        if (instance == null) {
            synchronized (mLock) {
                if (instance == null) {
                    instance = new BleHelperWifiConfig(context);
                }
            }
        }
        return instance;
    }

    private BleScanListener bleScanListener;

    public void scanBleDevice(BleScanListener bleScanListener) {
        scanBleDevice(SCAN_PERIOD, bleScanListener);
    }

    public void scanBleDevice(int scanTime, BleScanListener bleScanListener) {
        // The listener is replaced even when no scan starts, because one is already running or
        // Bluetooth is off.
        this.bleScanListener = bleScanListener;
        // Stops scanning after a pre-defined scan period.
        if (!mScanning && BluetoothUtil.isBluetoothOpen(mContext)) {
            mScanning = true;
            // The auto-stop is queued before scanning begins, so the scan ends after scanTime ms
            // unless stopScan removes the task first.
            mHandler.postDelayed(stopScanTask, scanTime);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    public boolean isScan() {
        return mScanning;
    }

    /**
     * onBleScanFinish is reported on every call, even when no scan was running.
     */
    public void stopScan() {
        if (mScanning) {
            mHandler.removeCallbacks(stopScanTask);
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if (bleScanListener != null) {
            bleScanListener.onBleScanFinish();
        }
    }

    private BleStateChangedListener bleStateChangedListener;

    public void setBleStateChangedListener(BleStateChangedListener bleStateChangedListener) {
        this.bleStateChangedListener = bleStateChangedListener;
    }

    /**
     * A new address drops the current link before connecting. For the same address, a new
     * connection is made unless already connected; when connected the state is reported and the
     * call returns true without reconnecting.
     */
    public boolean connectDevice(BleDevice device) {
        boolean isOk = false;
        if (mBluetoothAdapter != null && device != null) {
            String address = device.btMacAddress;
            if (!TextUtils.isEmpty(address)) {
                // The address is recorded before the old link is dropped, so a repeat call with
                // this address takes the same-address branch.
                if (!address.equals(mBluetoothDeviceAddress)) {
                    mBluetoothDeviceAddress = address;
                    disconnect();
                    isOk = connectDevice(address);
                } else {
                    if (mConnectionState == STATE_CONNECTED) {
                        if (bleStateChangedListener != null) {
                            bleStateChangedListener.onStateChanged(mConnectionState);
                        }
                    } else {
                        disconnect();
                        return connectDevice(address);
                    }
                    isOk = true;
                }
            }
        }
        return isOk;
    }

    /**
     * Returns true once the request is issued; the outcome arrives later through mGattCallback.
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    private boolean connectDevice(String address) {
        boolean isOk = false;
        // autoConnect is false, so the device is connected directly
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device != null) {
            mConnectionState=STATE_CONNECTING;
            if (bleStateChangedListener != null) {
            	bleStateChangedListener.onStateChanged(mConnectionState);
            }
            // connect to the GATT server on the device
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
            isOk = true;
        }
        return isOk;
    }

    /**
     * Closes the GATT client and sets DISCONNECTED without notifying the listener. gcWrite and
     * gcRead keep their old values.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
       
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
    }

    public byte getBleState() {
        return mConnectionState;
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // A connected link stays CONNECTING until onServicesDiscovered finishes; intermediate
        // states are ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.log(TAG + " onConnectionStateChange status:" + status + ",newState:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The listener hears DISCONNECTED before disconnect closes the client.
                mConnectionState = STATE_DISCONNECTED;
                if (bleStateChangedListener != null) {
                    bleStateChangedListener.onStateChanged(mConnectionState);
                }

                disconnect();

            }
        }

        // Both services present is enough for CONNECTED, even if a characteristic is missing. The
        // listener then gets onStateChanged followed by onBleConn. A failed discovery or a missing
        // service falls through to DISCONNECTED, which is set and reported only when a listener is
        // registered.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService gsWrite = gatt.getService(BLE_WRITE_SERVER_UUID);
                BluetoothGattService gsRead = gatt.getService(BLE_READ_SERVER_UUID);
                if (gsWrite != null && gsRead != null) {
                    gcWrite = gsWrite.getCharacteristic(BLE_WRITE_UUID);
                    gcRead = gsRead.getCharacteristic(BLE_READ_UUID);

                    if (gcWrite != null && gcRead != null) {
                        int charaRxProp = gcRead.getProperties();
                        // A read-only characteristic is read once. A notifying one is subscribed
                        // and kept in gcNotify so it can be switched off later.
                        if ((charaRxProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0
                                && (charaRxProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                            // If there is an active notification on a characteristic, clear
                            // it first so it doesn't update the data field on the user interface.
                            if (gcNotify != null) {
                                setCharacteristicNotification(gcNotify, false);
                                gcNotify = null;
                            }
                            gatt.readCharacteristic(gcRead);
                        }
                        if ((charaRxProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            gcNotify = gcRead;
                            setCharacteristicNotification(gcRead, true);
                        }

                    }
                    mConnectionState = STATE_CONNECTED;
                    if (bleStateChangedListener != null) {
                    	
                        bleStateChangedListener.onStateChanged(mConnectionState);
                        
                        
                        bleStateChangedListener.onBleConn();
                    }
                    return;
                }
            }
            if (bleStateChangedListener != null) {
                mConnectionState = STATE_DISCONNECTED;
                bleStateChangedListener.onStateChanged(mConnectionState);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] bb;
                if (BLE_READ_UUID.equals(characteristic.getUuid())) {
                    // receives, queue and frame are changed only under mLock, so overlapping
                    // callbacks cannot interleave updates.
                    synchronized (mLock) {
                        byte[] buffer = characteristic.getValue();
                        int leng = buffer == null ? 0 : buffer.length;
                        Log.e("onCharacteristicChanged","接受到数据的长度："+leng);
                        if (leng > 0) {
                            for (int i = 0; i < leng; i++) {
                                byte curByte = buffer[i];
                                queue.write(curByte);//byte 数组转换 byte 队列
                                receives.add(curByte);//byte 集合
                                // Once the end marker matches, the buffered run becomes one
                                // packet, and both buffers are cleared before it is checked.
                                if(queue.TryToMatchEnd()){
                                    CRC32 crc32 = new CRC32();
                                    bb = new byte[receives.size()];
                                    for(int j =0;j<bb.length;j++){//把 byte集合转换byte数组
                                        bb[j] = receives.get(j);
                                    }
                                    receives.clear();//清空 集合数据
                                    queue.clear();//清空队列数据
                                    // The last 8 bytes are trailer: the CRC covers everything
                                    // before them and the stored value starts at length minus 8.
                                    // For a 30-byte packet, bytes 0 to 21 are hashed and the
                                    // stored value is read from byte 22.
                                    crc32.update(bb, 0, bb.length - 8);//crc校验
                                    long c = crc32.getValue();
                                    // Masking keeps the low 32 bits as an unsigned value, matching
                                    // CRC32's non-negative result.
                                    if(c == (ByteUtils.byte2Int(bb, bb.length - 8)&0XFFFFFFFFL)){
                                        FrameBean bean = PackageUtils.byte2Package(bb);
                                        // A packet numbered 0, or the first one seen, starts a new
                                        // frame.
                                        if(frame==null||bean.getFrameNum()==0){//第一包数据
                                            frame=bean;
                                        }else {
                                            // Packets append while the held frame is incomplete.
                                            // With frameCount 3, packets 0, 1 and 2 leave frameNum
                                            // at 2 with all three contents joined in order. A
                                            // packet arriving after a completed frame replaces it.
                                            if(frame!=null&&frame.getFrameNum()<frame.getFrameCount()-1){//多包数据，需组装
                                                ByteBuffer bbBufer = ByteBuffer.allocate(frame.getMsgContent().length+bean.getMsgContent().length);
                                                bbBufer.put(frame.getMsgContent());
                                                bbBufer.put(bean.getMsgContent());
                                                frame.setFrameNum(bean.getFrameNum());
                                                frame.setMsgContent(bbBufer.array());

                                            }else {
                                                frame=bean;
                                            }
                                        }
                                      
                                        // The frame is complete when 2 + 1 == 3 in the example
                                        // above. Type 1 frames reach only the listener; all others
                                        // also go to msgQueue.
                                        if(frame.getFrameNum()+1==frame.getFrameCount()){
                                            if(frame.getType()!=1){
                                                msgQueue.offer(frame);
                                            }
                                        	if (bleStateChangedListener != null) {
                                        			bleStateChangedListener.onBleConfig(frame.getMsgContent());
                                            }
                                        	
                                        }
                                    }else{
                                        receives.clear();//crc校验不过则走此处
                                    }

                                }



                            }
                        }
                    }

                } else {
                    byte[] buffer = characteristic.getValue();
                    if (buffer != null) {
                        int length = buffer.length;
                    }
                }
            }


    };
    /**
     * Reassembly state kept between notifications. frame holds the last completed frame until the
     * next packet replaces or extends it.
     */
    List<Byte> receives = new ArrayList<>();//wifi配网接受数据byte集合
    MyQueue queue = new MyQueue(4);
    FrameBean frame = null;
    
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Devices whose scan record gives no name are skipped. A name of 2 to 12 characters gets
        // its first two letters upper-cased and a hyphen after them, so "ab1234" becomes
        // "AB-1234"; other lengths pass unchanged.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            String name = BleDeviceNameUtil.getBleDeviceName(255, scanRecord);
            if (name != null) {
                if (name.length() >= 2 && name.length() < 13) {
                    name = name.substring(0, 2).toUpperCase() + "-" + name.substring(2);
                }
                if (bleScanListener != null) {
                    BleDevice bleDevice = new BleDevice();
                    bleDevice.deviceName = name;
                    bleDevice.deviceType = SleepUtil.getDeviceTypeByID(name);
                    bleDevice.modelName = device.getName();
                    bleDevice.btMacAddress = device.getAddress();
                    bleScanListener.onBleScan(bleDevice);
                }
            }
        }
    };
    /**
     * Splits buf into BLE_SEND_BUF_SIZE chunks, so 45 bytes go out as 20, 20 and 5. An empty buf
     * still makes one zero-length write. Chunks are skipped while unconnected, yet true is
     * returned. synchronized keeps chunks of concurrent calls from interleaving.
     */
    public synchronized boolean sendPacket(byte[] buf) {
        int count = buf.length;
        int offset = 0;
        int remaining = count - offset;
        byte[] send_buf;
        do {
            int countWrite = BLE_SEND_BUF_SIZE;
            if (remaining < BLE_SEND_BUF_SIZE) {
                countWrite = remaining;
            }

            if (mBluetoothGatt != null && gcWrite != null) {
                send_buf = new byte[countWrite];
                System.arraycopy(buf, offset, send_buf, 0, countWrite);
                gcWrite.setValue(send_buf);
                Log.e("sendPacket","发送数据:"+send_buf.length);
                mBluetoothGatt.writeCharacteristic(gcWrite);
                // Each chunk waits 10 ms, so a 45-byte buffer takes at least 30 ms.
                SystemClock.sleep(10);

            }

            offset += BLE_SEND_BUF_SIZE;
            remaining -= BLE_SEND_BUF_SIZE;
        } while (remaining > 0);

        return true;
    }
    /**
     * 20 bytes is the payload of the default 23-byte ATT MTU after its 3-byte header.
     */
    private static final int BLE_SEND_BUF_SIZE = 20;
    private BluetoothGattCharacteristic gcNotify;
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled){
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
            return;
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BLE_NOTIFY_UUID);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }


    private String mBluetoothDeviceAddress;

    private BluetoothGattCharacteristic gcWrite;
    private BluetoothGattCharacteristic gcRead;

    /**
     * onBleScan fires for each named device found; onBleScanFinish fires whenever stopScan runs.
     */
    public interface BleScanListener {
        void onBleScan(BleDevice bleDevice);

        void onBleScanFinish();

    }

    /**
     * onStateChanged receives a STATE_ value; onBleConn follows a successful discovery;
     * onBleConfig receives each completed frame's content.
     */
    public interface BleStateChangedListener {
        void onStateChanged(byte state);
        void onBleConn();
        void onBleConfig(byte[] msgContent);

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance. That
     * thread therefore needs a Looper, and stopScanTask runs on it.
     */
    private final Handler mHandler = new Handler();
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };
}
