/*
 * Drives one Bluetooth LE device through BleHelper, and hands voice, music, alarm and sleep-helper
 * calls to the AppDeviceServerImpi singleton. ConnAndLogin starts a scan. A scan match posts
 * MSG_CONNECT, and the connected state schedules MSG_LOGIN one second later. A successful login
 * asks for the device status, and that status reply finishes the login and sets ConnState_Success.
 * Each request stores its SleepCallBack in listeners under its BleHelper method id, and the one
 * shared ResultCallback takes it out and answers it. loginTaskComplete keeps a second login flow
 * from starting while one is still running.
 */
package com.pelrerex.pro.server.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.BleHelper.ResultCallback;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.UploadDeviceVersionTask;
import com.pelrerex.pro.utils.BluetoothUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TraceLog;
import com.pelrerex.steward.R;

import java.util.ArrayList;
import java.util.HashMap;

//只连接一体机产品
public class OnlyRODeviceServerImpi extends DeviceServer {

	/**
	 * Pending caller callbacks, keyed by ResultCallback method id. Only one can wait per id, so a
	 * second request of the same kind made before the reply replaces the first callback. Reply
	 * handlers remove the entry when they answer it, so each stored callback is answered at most
	 * once.
	 */
	private HashMap<Integer, SleepCallBack> listeners = new HashMap<Integer, SleepCallBack>();
	private Context context;

	private BleHelper bleHelper;
	private AppDeviceServerImpi appDeviceServerImpi;
	/**
	 * The "login" preferences map a device name to the Bluetooth address it had when last matched
	 * in a scan. They are read back when a later scan finds nothing.
	 */
	private SharedPreferences loginPref;

	public OnlyRODeviceServerImpi(Context activty) {
		this.context = activty;
		bleHelper = BleHelper.getInstance(context);
		appDeviceServerImpi = AppDeviceServerImpi.getInstance(context);
		loginPref = context.getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	public BleHelper getBleHelper() {
		return bleHelper;
	}

	@Override
	public String toString() {
		return TAG;
	}

	private static final int MSG_CONNECT = 0x01;
	private static final int MSG_LOGIN = 0x02;
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * this object. Both connecting and logging in go through it.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT:
				final BleDevice device = (BleDevice) msg.obj;
				TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 1);
				// The address is saved before connecting so that onBleScanFinish can connect to it
				// directly later if a scan misses the device. commit() writes synchronously.
				loginPref.edit().putString(device.deviceName, device.btMacAddress).commit();
				bleHelper.connectDevice(device.btMacAddress, bleStateChangedListener);
				break;
			case MSG_LOGIN:
				// 调登陆方法
				if (GlobalInfo.userInfo.bleDevice != null) {
					// No login is sent if the user has no bound device by the time the one-second
					// delay ends.
					bleHelper.login(GlobalInfo.userInfo.bleDevice.deviceId, GlobalInfo.userInfo.userId, callback);
				}
				break;
			}
		}
	};
	/**
	 * True while no login flow is running. ConnAndLogin sets it false. The scan-failure,
	 * disconnect, login-rejected and status-reply paths each set it back to true and answer the
	 * stored M_LOGIN callback once.
	 */
	private boolean loginTaskComplete = true;
	private BleHelper.BleScanListener bleScanListener = new BleHelper.BleScanListener() {
		// Records whether the current scan matched the user's device. It is reset at scan start
		// and read when the scan finishes.
		private boolean scaned;

		@Override
		public void onScanStart() {
			LogUtil.log(TAG + " onScanStart----------");
			scaned = false;
		}

		@Override
		public void onBleScan(short deviceType, final BleDevice device) {
			// Matching is by device name only, against the user's bound device; the first match
			// stops the scan.
			synchronized (this) {
				if (GlobalInfo.userInfo.bleDevice != null && device.deviceName.equals(GlobalInfo.userInfo.bleDevice.deviceName)) {
					scaned = true;
					bleHelper.stopScan();
					// The connect is posted to the handler as MSG_CONNECT 500 ms after stopScan,
					// carrying the matched device.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mHandler.obtainMessage(MSG_CONNECT, device).sendToTarget();
						}
					}, 500);

				}
			}
		}

		@Override
		public void onBleScanFinish() {
			LogUtil.log(TAG + " onBleScanFinish scaned:" + scaned);
			// Runs only when nothing matched, because a match has already scheduled its own
			// connect.
			if (!scaned) {
				// 未扫描到设备时，尝试用上次保存的地址直接连接
				if (GlobalInfo.userInfo.bleDevice != null) {
					String deviceName = GlobalInfo.userInfo.bleDevice.deviceName;
					String address = loginPref.getString(deviceName, null);
					// Example: the bound device was matched earlier and its address was saved
					// under its name. The scan now misses it, so the saved address is connected
					// directly and the login flow goes on through bleStateChangedListener without
					// failing.
					if (!TextUtils.isEmpty(address)) {
						bleHelper.connectDevice(address, bleStateChangedListener);
						TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 2);
						return;
					}
				}
				TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 3);
				if (!loginTaskComplete) {
					loginTaskComplete = true;
					SleepCallBack sleepCallBack = listeners.get(ResultCallback.M_LOGIN);
					if (sleepCallBack != null) {
						// 256 is the failure code this class gives callers; 0 means success.
						sleepCallBack.sleepCallBack(256, "");
						listeners.remove(ResultCallback.M_LOGIN);
					}
				}
				setConnState(ConnState_Err);
			}
		}
	};

	private final BleHelper.BleStateChangedListener bleStateChangedListener = new BleHelper.BleStateChangedListener() {

		@Override
		public void onStateChanged(int state) {
			if (state == BleHelper.STATE_CONNECTED) {
				TraceLog.ThreadRemarkAction(TraceLog.ConnBle, 4);
				// Login is not sent at once; MSG_LOGIN is queued 1000 ms after the connection
				// comes up.
				mHandler.sendEmptyMessageDelayed(MSG_LOGIN, 1 * 1000); // 连接成功后延时登录
			} else if (state == BleHelper.STATE_LOW_POWER) {
				Intent intent = new Intent("com.medicatech.pelrerex.RestOn_LowPower");
				context.sendBroadcast(intent);
			} else if (state == BleHelper.STATE_DISCONNECTED) {
				TraceLog.ThreadRemarkAction(TraceLog.ConnBle, 8);
				// On disconnect the state turns to error, any pending login is failed with 256,
				// and the cached current versions of both device kinds are cleared.
				setConnState(ConnState_Err);
				if (!loginTaskComplete) {
					loginTaskComplete = true;
					SleepCallBack sleepCallBack = listeners.get(ResultCallback.M_LOGIN);
					if (sleepCallBack != null) {
						sleepCallBack.sleepCallBack(256, null);
						listeners.remove(ResultCallback.M_LOGIN);
					}
				}
				GlobalInfo.restonVerInfo.clearCurVerInfo();
				GlobalInfo.pillowVerInfo.clearCurVerInfo();
				// Null entries are removed in place, and i is decremented so the element that
				// shifts into slot i is not skipped. Every remaining handler then gets a message
				// with what 3.
				for (int i = 0; i < realHandler.size(); i++) {
					if (realHandler.get(i) == null) {
						realHandler.remove(i);
						i--;
						continue;
					}
					realHandler.get(i).obtainMessage(3, null).sendToTarget();
				}
			}
		}
	};

	/**
	 * The only ResultCallback passed to BleHelper. It tells replies apart by methodId and always
	 * answers the caller stored under that id.
	 */
	private final BleHelper.ResultCallback callback = new BleHelper.ResultCallback() {

		@Override
		public void onResult(int methodId, Object result) {
			LogUtil.log(TAG + " onResult mid:" + methodId + ",res:" + result + ",cb:" + (listeners.get(methodId) == null));
			if (methodId == ResultCallback.M_LOGIN) {// 用户登陆ble设备返回
				// A rejected login fails the pending callback and sets the error state. An
				// accepted one goes on to a status query, and that M_QUERY_DEVICE_STATUS reply
				// completes the login.
				boolean res = (Boolean) result;
				if (!res) {
					TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 7);
					if (!loginTaskComplete) {
						loginTaskComplete = true;
						SleepCallBack callback = listeners.get(methodId);
						if (callback != null) {
							listeners.remove(methodId);
							callback.sleepCallBack(256, null);
						}
					}
					setConnState(ConnState_Err);
					return;
				}
				TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 6);
				bleHelper.getDeviceStatus(1000, callback);

			} else if (methodId == ResultCallback.M_GET_DEVICE_VERSION) {// 获取蓝牙设备版本
				if (result != null) {
					// The version text is parsed as a float, e.g. "1.25" becomes 1.25f. Type 1
					// fills restonVerInfo, type 3 fills pillowVerInfo, and every type updates the
					// bound device and starts the upload task.
					String curVer = (String) result;
					if (GlobalInfo.userInfo.bleDevice.deviceType == 1) {
						GlobalInfo.restonVerInfo.curVerName = curVer;
						GlobalInfo.restonVerInfo.curVerCode = Float.valueOf(curVer);
					} else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
						GlobalInfo.pillowVerInfo.curVerName = curVer;
						GlobalInfo.pillowVerInfo.curVerCode = Float.valueOf(curVer);
					}
					GlobalInfo.userInfo.bleDevice.versionName = curVer;
					GlobalInfo.userInfo.bleDevice.versionCode = Float.valueOf(curVer);
					// 调接口上传服务器
					HashMap<String, String> args = new HashMap<String, String>();
					args.put("deviceType", String.valueOf(GlobalInfo.userInfo.bleDevice.deviceType));
					args.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
					args.put("deviceVersion", GlobalInfo.userInfo.bleDevice.versionName);
					new UploadDeviceVersionTask(args).execute(new Void[] {});
				} else {
					// With no version read, the cached version is cleared to null and 0, so
					// deviceHasUpdate reports false for that type.
					if (GlobalInfo.userInfo.bleDevice.deviceType == 1) {
						GlobalInfo.restonVerInfo.curVerName = null;
						GlobalInfo.restonVerInfo.curVerCode = 0;
					} else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
						GlobalInfo.pillowVerInfo.curVerName = null;
						GlobalInfo.pillowVerInfo.curVerCode = 0;
					}
				}

				SleepCallBack deviceVerCallback = listeners.get(methodId);
				if (deviceVerCallback != null) {
					listeners.remove(methodId);
					// The version callback always gets code 0, even when result is null, so the
					// caller has to check the object.
					deviceVerCallback.sleepCallBack(0, result);
				}

			} else if (methodId == ResultCallback.M_QUERY_DEVICE_STATUS) { // 获取设备状态返回
				// The numeric status is passed on as the caller's result code and, cast to a byte,
				// as the collect state.
				int status = (Integer) result;
				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack.sleepCallBack(status, null);
				}

				// Any status reply, not only the one that ends a login, sets ConnState_Success
				// here. That can in turn send the auto-start clock from setConnState.
				SleepUtil.setRealTimeFrequency(OnlyRODeviceServerImpi.this);
				setCollectState((byte) status, true);
				if (!loginTaskComplete) {
					loginTaskComplete = true;
					SleepCallBack callBack = listeners.get(ResultCallback.M_LOGIN);
					if (callBack != null) {
						listeners.remove(ResultCallback.M_LOGIN);
						callBack.sleepCallBack(0, null);
					}
				}
				setConnState(ConnState_Success);

			} else if (methodId == ResultCallback.M_START_REALTIME_DATA) {// 开始看实时数据
				Boolean res = (Boolean) result;
				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					// true maps to 0 and false to 256.
					sleepCallBack.sleepCallBack(res ? 0 : 256, null);
				}
			} else if (methodId == ResultCallback.M_STOP_REALTIME_DATA) {// 结束看实时数据
				Boolean res = (Boolean) result;
				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack.sleepCallBack(res ? 0 : 256, null);
				}

			} else if (methodId == ResultCallback.M_START_COLLECT) {// 开始探测
				Boolean res = (Boolean) result;
				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					int resCode;
					String str;
					if (res) {
						resCode = 0;
						// A success reply gets the success text, and a failure gets the timeout
						// text; both come from string resources.
						str = context.getString(R.string.Ack_notice_Success);
					} else {
						resCode = 256;
						str = context.getString(R.string.Requst_timeOut);
					}
					sleepCallBack.sleepCallBack(resCode, str);
				}

			} else if (methodId == ResultCallback.M_STOP_COLLECT) { // 停止探测
				Boolean res = (Boolean) result;
				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					int resCode;
					String str;
					if (res) {
						resCode = 0;
						str = context.getString(R.string.Ack_notice_Success);
					} else {
						resCode = 256;
						str = context.getString(R.string.Requst_timeOut);
					}
					sleepCallBack.sleepCallBack(resCode, str);
				}
			} else if (methodId == ResultCallback.M_DOWNLOAD_HISTORY_DATA) {// 下载历史数据
				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					// The download always reports 0 and passes on BleHelper's result object
					// unchanged.
					sleepCallBack.sleepCallBack(0, result);
				}
			} else if (methodId == ResultCallback.M_QUERY_HISTORY_RANGE) {// 查询历史数据范围
				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					// A null range is reported as failure 256; otherwise the result is passed on
					// with 0.
					sleepCallBack.sleepCallBack(result == null ? 256 : 0, result);
				}
			} else if (methodId == ResultCallback.M_SET_AUTO_START) {// 设置自动监测
				SleepCallBack sleepCallBack = listeners.get(methodId);
				boolean res = (Boolean) result;
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					// A failed auto-start setting reports -1, not the 256 used elsewhere.
					sleepCallBack.sleepCallBack(res ? 0 : -1, null);
				}

			} else if (methodId == ResultCallback.M_GET_POWER_STATUS) {// 获取电量
				SleepCallBack sleepCallBack = listeners.get(methodId);
				// The result is read through its text form as a byte. -1 means failure: "-1" gives
				// code 256, and "85" gives 0 with 85.
				byte electricity = Byte.valueOf(result.toString());
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack.sleepCallBack(electricity != -1 ? 0 : 256, electricity);
				}

			}
		}
	};
	long t1 = 0L;
	long t2 = 0L;

	@Override
	public void ConnAndLogin(final String ip, final int port, final String imei, final SleepCallBack cb) {

		if (getConnState() == ConnState_Success) {// 如果已经连接成功
			if (cb != null) {
				cb.sleepCallBack(0, "");
			}
			return;
		}

		if (!BluetoothUtil.isBluetoothOpen(context)) {
			if (cb != null) {
				cb.sleepCallBack(256, 768);
			}
			return;
		}

		LogUtil.log(TAG + " ConnAndLogin loginTaskComplete:" + loginTaskComplete + ",cb:" + (cb == null) + ",sleepCB:" + (listeners.get(ResultCallback.M_LOGIN) == null) + ",connS:" + getConnState());
		// 登录流程进行中时，其他调用直接忽略
		if (loginTaskComplete) {
			loginTaskComplete = false;
			setConnState(Connecting);
			TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 0);
			if (cb != null) {
				// The callback is stored before scanning, because scan, disconnect and reply
				// handlers can answer it later.
				listeners.put(ResultCallback.M_LOGIN, cb);
			}
			boolean res = bleHelper.scanBleDevice(bleScanListener);
			LogUtil.log(TAG + " ConnAndLogin scanBleDevice res:" + res);
		}
	}

	@Override
	public void setConnState(byte ConnState) {
		// After the base class records the state, every success re-sends the bound device's
		// auto-start clock if it is enabled. It goes through the screen manager's current
		// DeviceServer, and the result is only logged.
		super.setConnState(ConnState);
		if (ConnState == ConnState_Success) {
			BaseClock baseClock = null;
			if (GlobalInfo.userInfo.bleDevice != null) {
				baseClock = GlobalInfo.userInfo.bleDevice.autoStart;
			}
			if (baseClock != null && baseClock.enable == 1) {

				DeviceServer deviceServer = SleepApplication.getScreenManager().getDeviceServer();
				deviceServer.setAutoMonite(baseClock, new SleepCallBack() {

					@Override
					public void sleepCallBack(int result, Object obj) {
						LogUtil.log(TAG + " setAutoMonite res:" + result + ",obj:" + obj);
					}
				}, GlobalInfo.userInfo.bleDevice.deviceType);
			}
		}
	}

	@Override
	public void loginDevice(SleepCallBack cb, String pwd) {

	}

	@Override
	public void lookRealData(boolean beginSee, short state, SleepCallBack cb) {
		// When state is 2 the call returns at once and cb is never answered.
		if (state == 2) {
			return;
		}
		if (beginSee) {
			if (cb != null) {
				listeners.put(ResultCallback.M_START_REALTIME_DATA, cb);
			}
			bleHelper.startSeeRealtimeData(callback);
		} else {
			if (cb != null) {
				listeners.put(ResultCallback.M_STOP_REALTIME_DATA, cb);
			}
			bleHelper.stopSeeRealtimeData(callback);
		}

	}

	@Override
	public void realtimeAction(boolean beginColl, SleepCallBack cb) {
		if (beginColl) {
			if (cb != null) {
				listeners.put(ResultCallback.M_START_COLLECT, cb);
			}
			bleHelper.startCollect(callback);
		} else {
			if (cb != null) {
				listeners.put(ResultCallback.M_STOP_COLLECT, cb);
			}
			bleHelper.stopCollect(callback);
		}
	}

	@Override
	public void getCollectState(SleepCallBack callBack) {
		if (callBack != null) {
			listeners.put(ResultCallback.M_QUERY_DEVICE_STATUS, callBack);
		}
		bleHelper.getDeviceStatus(1000, callback);
	}

	@Override
	public boolean connDevice(String ip, int port, String deviceType) {
		return false;
	}

	@Override
	public void setRealTimesHandler(Handler handler) {
		bleHelper.setRealHandler(handler);
	}

	@Override
	public boolean setLightIntenSity(byte target, byte value, SleepCallBack cb) {
		return false;
	}

	/**
	 * Voice, music, alarm and sleep-helper calls are passed unchanged to AppDeviceServerImpi.
	 */
	@Override
	public boolean setVoice(byte target, byte value, SleepCallBack cb) {
		return appDeviceServerImpi.setVoice(target, value, cb);
	}

	@Override
	public void playMusic(byte musicType, short musicId, byte volume, SleepCallBack cb) {
		appDeviceServerImpi.playMusic(musicType, musicId, volume, cb);

	}

	@Override
	public void stopPlayMusic(byte musicType, short musicId, SleepCallBack cb) {
		appDeviceServerImpi.stopPlayMusic(musicType, musicId, cb);
	}

	public void isMusicPlaying(SleepCallBack cb) {
		appDeviceServerImpi.isMusicPlaying(cb);
	}

	@Override
	public void adjustLightOver(byte target, SleepCallBack cb) {

	}

	@Override
	public void notifyAlarmClock(long alarmIndex, SleepCallBack cb) {

	}

	@Override
	public void notifyAlarmClockOver(long alarmIndex, SleepCallBack cb) {

	}

	@Override
	public void removeAlartClock(long alartID, SleepCallBack cb) {
		appDeviceServerImpi.removeAlartClock(alartID, cb);
	}

	@Override
	public void addSleepHelperConfig(byte helpID, byte musicOff, short musicIndex, byte voice, byte light,
			byte perDayInterval, byte intervalDay, SleepCallBack cb, byte r, byte g, byte b, byte w) {
		appDeviceServerImpi.addSleepHelperConfig(helpID, musicOff, musicIndex, voice, light, perDayInterval, intervalDay, cb, r, g, b, w);
	}

	@Override
	public void closeServer() {
		// After the disconnect request, the state turns to error straight away rather than waiting
		// for the disconnect callback.
		bleHelper.disconnect();
		setConnState(ConnState_Err);
	}

	/**
	 * Returns BleHelper's data directly instead of through a stored callback.
	 */
	public ArrayList<Summary> querySummary(int startTime, int endTime) {
		return bleHelper.querySummary(startTime, endTime);
	}

	public Detail queryDetail(int startTime, int sleepCycle) {
		return bleHelper.queryHistoryDetail(startTime, sleepCycle);
	}

	@Override
	public void downHistory(int startUTC, int endUTC, SleepCallBack callBack) {
		if (callBack != null) {
			listeners.put(ResultCallback.M_DOWNLOAD_HISTORY_DATA, callBack);
		}

		bleHelper.downloadHistoryData(startUTC, endUTC, callback);
	}

	@Override
	public void getDeviceVersion(String deviceId, short deviceState, SleepCallBack callBack) {
		if (callBack != null) {
			listeners.put(ResultCallback.M_GET_DEVICE_VERSION, callBack);
		}
		bleHelper.getDeviceVersion(callback);

	}

	@Override
	public void queryHistoryRange(int startTime, int endTime, SleepCallBack callBack) {
		if (callBack != null) {
			listeners.put(ResultCallback.M_QUERY_HISTORY_RANGE, callBack);
		}
		bleHelper.queryHistoryRange(startTime, endTime, callback);
	}

	@Override
	public boolean setRealTimeFrequency(int frequency) {
		return bleHelper.setRealTimeFrequency(frequency);
	}

	@Override
	public void setRawDataCb(SleepCallBack rawDataCB) {
		bleHelper.setRawDataCB(rawDataCB);
	}

	@Override
	public void addAlarmClockConfig(long alartId, byte alartOFF, byte autoStartSleepHelp, byte autoActionOff, byte alartHour, byte alartMin, byte weekCycle, byte alartTimes, byte alartIntervalTime, byte volume, byte light, byte musicType, short musicIndex, SleepCallBack cb) {

		appDeviceServerImpi.addAlarmClockConfig(alartId, alartOFF, autoStartSleepHelp, autoActionOff, alartHour, alartMin, weekCycle, alartTimes, alartIntervalTime, volume, light, musicType, musicIndex, cb);
	}

	@Override
	public void setRawDataHandler(Handler rawHandler) {

	}

	@Override
	public void actionSleepHelper(byte SleepHelperType, byte lightOff, byte musicOff, SleepCallBack cb) {

		appDeviceServerImpi.actionSleepHelper(SleepHelperType, lightOff, musicOff, cb);
	}

	@Override
	public void actionSeeRawData(boolean isSee, short deviceType, SleepCallBack cb) {

		// BleHelper gets a null callback here, so cb receives no answer.
		if (isSee) {
			bleHelper.startSeeRawData(null);
		} else {
			bleHelper.stopSeeRawData(null);
		}
	}

	@Override
	public boolean deviceHasUpdate(short deviceType) {
		boolean ret = false;

		if (deviceType == 1) {
			if (GlobalInfo.restonVerInfo.curVerCode > 0 && GlobalInfo.restonVerInfo.newVerCode > GlobalInfo.restonVerInfo.curVerCode) {
				ret = true;
			}

		} else if (deviceType == 3) {
			if (GlobalInfo.pillowVerInfo.curVerCode > 0 && GlobalInfo.pillowVerInfo.newVerCode > GlobalInfo.pillowVerInfo.curVerCode) {
				ret = true;
			}
		}

		return ret;
	}

	@Override
	public void setAutoMonite(BaseClock sleepRemind, SleepCallBack cb, short DeviceType) {
		if (cb != null) {
			listeners.put(ResultCallback.M_SET_AUTO_START, cb);
		}
		bleHelper.setRestonAutoStart(sleepRemind, callback);
	}

	@Override
	public void getDeviceBattery(SleepCallBack cb, short deviceType) {
		// The battery level comes back through M_GET_POWER_STATUS, where -1 marks failure.
		if (cb != null) {
			listeners.put(ResultCallback.M_GET_POWER_STATUS, cb);
		}
		bleHelper.getPowerStatus(callback);

	}

	@Override
	public void removeRealTimeHandler(Handler handler) {
		bleHelper.removeRealHandler(handler);
	}

	@Override
	public void stopSetSleepHelp(byte type, byte pageId, SleepCallBack cb) {
		appDeviceServerImpi.stopSetSleepHelp(type, pageId, cb);
	}

}
