/*
 * Abstract base for device servers. It keeps the connection state, a second connection state
 * (bConnState) and the collection state, and reports changes to registered SleepCallBacks. It also
 * turns numeric ack codes into localized messages, forwards real-time beans to registered Handlers
 * and resolves the active device and its id from GlobalInfo.userInfo. Subclasses supply connect,
 * login and command methods; many optional operations have empty defaults here. bConnState and
 * ConnState accept new values only while GlobalInfo.userInfo.userId is above 0.
 */
package com.pelrerex.pro.server;

import android.content.res.Resources;
import android.os.Handler;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.dao.RemarkTimePreference;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

import java.util.ArrayList;

public abstract class DeviceServer{
	/**
	 * Built from the runtime subclass, so log lines and toString name the concrete server.
	 */
	protected String TAG = getClass().getSimpleName();
	
	/**
	 * As a short this is 254; translateResultCode treats it like code 7 and returns an empty
	 * message.
	 */
	public static final short SocketBreakPleaseRetry = (short)0xFE;

	/** 设备的连接状态 */
	/** 已连接设备 */
	public static final byte ConnState_Success = 0x41;

	public static final byte Connecting = 0x42;
	/** 未连接设备 */
	public static final byte ConnState_Err = 0x43;
	/** 非局域网状态 */
	public static final byte ConnState_OFF = 0x44;
	
	/**
	 * Looks up strings through the application's Resources. Code 254 and code 7 yield "", -1
	 * yields the timeout text, and any unlisted value yields a fallback text containing the code.
	 * Codes 12 and 13 share one message.
	 */
	public String translateResultCode(short result) {
		String resStr = "";
		Resources res = SleepApplication.getScreenManager().getResources();
		switch (result) {
		case DeviceServer.SocketBreakPleaseRetry:
		case 7:
			break;
		case 0:
			resStr = res.getString(R.string.Ack_notice_Success);
			break;
		case 1:
			resStr = res.getString(R.string.Ack_notice_ServerWrong);
			break;
		case 2:
			resStr = res.getString(R.string.Ack_notice_NoLogin);
			break;
		case 3:
			resStr = res.getString(R.string.Ack_notice_LightNoBind);
			break;
		case 4:
			resStr = res.getString(R.string.Ack_notice_RestOnNoBind);
			break;
		case 5:
			resStr = res.getString(R.string.Ack_notice_RestOnBinded);
			break;
		case 6:
			resStr = res.getString(R.string.Ack_notice_LightNoLine);
			break;
		case 8:
			resStr = res.getString(R.string.Ack_notice_RestOnNoLine);
			break;
		case 9:
			resStr = res.getString(R.string.Ack_notice_RequestDataNoExit);
			break;
		case 10:
			resStr = res.getString(R.string.Ack_notice_NoPermission);
			break;
		case 11:
			resStr = res.getString(R.string.ActionIsFail);
			break;
		case 12:
			resStr = res.getString(R.string.RestOnNotFind);
			break;
		case 13:
			resStr = res.getString(R.string.RestOnNotFind);
			break;
		case 14:
			resStr = res.getString(R.string.BLEBusing);
			break;
		case 15:
			resStr = res.getString(R.string.DeviceIsUpdating);
			break;
		case -1:
			resStr = res.getString(R.string.Requst_timeOut);
			break;
		default:
			resStr = "Unknown Err!code:" + result;
			break;
		}
		return resStr;
	}
	
	/**
	 * Reports Wi-Fi only for the two subclasses named here; every other subclass returns false.
	 */
	public boolean serverIsWifiConn(){
		return (this instanceof WifiBedServerImpi || this instanceof LightAndRODeviceServer );
	}
	
	public abstract boolean connDevice(String deviceId,int type,String pwd);
	
	public abstract void ConnAndLogin(final String deviceId, final int type,
			String deviceType, final SleepCallBack cb);

	public abstract void loginDevice(SleepCallBack cb, String deviceType);
	
	/**
	 * Every handler here receives each bean passed to putRealTime; removeRealTimeHandler takes
	 * entries out.
	 */
	protected final ArrayList<Handler> realHandler = new ArrayList<Handler>();
	
	@SuppressWarnings("rawtypes")
	protected SleepCallBack connStateCB;
	
	@SuppressWarnings("rawtypes")
	private SleepCallBack rawConnStateCB;
	
	@SuppressWarnings("rawtypes")
	private SleepCallBack bConnStateCB;
	
	/**
	 * Online flags: Nox starts as online and RestOn as offline until a setter changes them.
	 */
	private boolean NoxOnline = true;
	
	private boolean RestOnLine = false;

	public interface OnDeviceListener {
		void onDeviceStateChange(int state);
	}
	protected OnDeviceListener onDeviceLis;
	/**
	 * Starts disconnected; changed only through setbConnState.
	 */
	private byte bConnState=ConnState_Err;
	
	public byte getbConnState() {
		return bConnState;
	}
	
	/**
	 * Ignored entirely while no user is logged in (userId 0 or below). Otherwise the value is
	 * stored and the callback fires on every call, even if the value is unchanged, with an empty
	 * string as the second argument.
	 */
	public void setbConnState(byte bConnState) {
		if(GlobalInfo.userInfo.userId>0){
			this.bConnState = bConnState;
			if(bConnStateCB!=null)bConnStateCB.sleepCallBack(bConnState, "");
		}
	}


	@SuppressWarnings("rawtypes")
	public void setbConnStateCB(SleepCallBack callB){
		this.bConnStateCB = callB;
	}
	
	public boolean isNoxOnline() {
		return NoxOnline;
	}

	public  void setNoxOnline(boolean noxOnline) {
		NoxOnline = noxOnline;
	}

	@SuppressWarnings("rawtypes")
	public void setConnStateCB(SleepCallBack connStateCB) {
		this.connStateCB = connStateCB;
	}
	
	@SuppressWarnings("rawtypes")
	public SleepCallBack getConnStateCB() {
		return connStateCB;
	}

	@SuppressWarnings("rawtypes")
	public void setRawConnStateCB(SleepCallBack rawConnStateCB){
		this.rawConnStateCB = rawConnStateCB;
	}
	
	protected byte ConnState = ConnState_Err;
	
	public abstract void getDeviceVersion(String deviceId, short deviceState,
			SleepCallBack cb);

	public abstract void setRawDataHandler(Handler handler);
	
	public abstract void setRawDataCb(SleepCallBack cb);

	public abstract void actionSeeRawData(boolean open, short deviceState, SleepCallBack cb);

	public byte getConnState() {
		return ConnState;
	}
	
	public void setConnState(byte ConnState) {
		setConnState(ConnState, true);
	}
	
	/**
	 * Acts only when a user is logged in and the value differs, so repeated sets of the same state
	 * are dropped without callbacks. A drop to ConnState_Err also resets the collection state to
	 * -1 without a UI callback. With needCB false the state changes silently for both callbacks.
	 */
	public void setConnState(byte ConnState, boolean needCB) {
		int userId = GlobalInfo.userInfo.userId;
		LogUtil.log(TAG+" setConnState connS1:" + this.ConnState+",connS2:"+ConnState+",needCB:"+needCB+",userId:"+userId);
		if (userId > 0 && this.ConnState != ConnState) {
			this.ConnState = ConnState;
			if(this.ConnState == ConnState_Err){
				setCollectState((byte)-1, false);
			}
			if (connStateCB != null  && needCB) {
				connStateCB.sleepCallBack(ConnState, 0);
			}
			if(rawConnStateCB !=null  && needCB){
				rawConnStateCB.sleepCallBack(ConnState, 0);
			}
		}
	}

	//波形数据
	public abstract void setRealTimesHandler(Handler handler);

	//波形数据
	public void putRealTime(RealTimeBean bean) {
		for (int i = 0; i < realHandler.size(); i++) {
			// Sends message what=3 with the bean as its object to each handler in list order.
			realHandler.get(i).obtainMessage(3, bean).sendToTarget();
		}
	}
	
	/**
	 * Returns the BLE device's type when one is set, otherwise 2 for a Nox, and 0 when neither
	 * exists.
	 */
	public short getDeviceState(){
		short DeviceState = 0;
		if (GlobalInfo.userInfo.bleDevice != null) {
			DeviceState = GlobalInfo.userInfo.bleDevice.deviceType;
		} else if (GlobalInfo.userInfo.nox != null) {
			DeviceState = 2;
		}
		return DeviceState;
	}
	//获取deviceId byte[]表示的
	protected byte[] getDeviceId(short deviceState){
		byte[] deviceId = null;
		if (deviceState == 2) {
			if (GlobalInfo.userInfo.nox != null) {
				deviceId = ByteUtils.Str2Byte(GlobalInfo.userInfo.nox.deviceId);
			}
		} else {
			if (GlobalInfo.userInfo.bleDevice != null) {
				deviceId = ByteUtils.Str2Byte(GlobalInfo.userInfo.bleDevice.deviceId);
			}
		}
		return deviceId;
	}

	public void setOnDeviceListener(OnDeviceListener onDeviceLis) {
		this.onDeviceLis = onDeviceLis;
	}

	public void removeRealTimeHandler(Handler handler) {
		if (realHandler != null && realHandler.contains(handler)) {
			realHandler.remove(handler);
		}
	}

	/**
	 * Resets fields directly rather than through the setters, so no callback fires and the saved
	 * sleep flag is not rewritten.
	 */
	public void closeServer() {
		ConnState = ConnState_Err;
		CollectState = -1;
	}

	public abstract void realtimeAction(boolean open, SleepCallBack cb);

	public abstract void lookRealData(boolean open, short deviceState, SleepCallBack cb);

	public abstract boolean deviceHasUpdate(short deviceState);
	
	//设备升级
	public void updateFireware(LongSocketUpdateInfo.DeviceAndVersion device,SleepCallBack cb){}
	
	public void setUpdatingCB(SocketCallBack cb){}
	
	//设备上下线状态查询
	public void queryDeviceLine(String deviceId, short deviceState,SleepCallBack cb){}
	//退出应用的一些操作
	public void onAppExit(){}
	//-----------------------------------------------光照度
	//----------------------------------------------日模式，光照度，点亮和关闭
	public abstract boolean setLightIntenSity(byte start, byte level,
			SleepCallBack cb);

	//光照度调节完后
	public abstract void adjustLightOver(byte model, SleepCallBack cb);
	
	
	private int beginCollectTime;
	private byte CollectState = -1 ;
	private SleepCallBack collectCb;
	
	public byte getCollectState() {
		return CollectState;
	}
	
	/**
	 * Mirrors the state into workModel.startSleep when it exists and saves whether it equals 1 as
	 * the last sleep state. Unlike setConnState, it stores the value even when unchanged and
	 * regardless of the logged-in user. The callback receives the state as both arguments.
	 */
	public void setCollectState(byte CollectState,boolean needUiCB) {
		if(GlobalInfo.workModel!=null){
			GlobalInfo.workModel.startSleep = CollectState;
		}
		this.CollectState=CollectState;
		RemarkTimePreference sp = new RemarkTimePreference(SleepApplication.getScreenManager());
		if(this.CollectState == 1){
			sp.saveLastSleepState(true);
		}else{
			sp.saveLastSleepState(false);
		}
		if(collectCb!=null && needUiCB){
			collectCb.sleepCallBack(CollectState, CollectState);
		}
	}

	public void setCollectStateCb(SleepCallBack callBack){
		this.collectCb = callBack;
	}
	public void queryHistoryRange(int beginTime,int endTime,SleepCallBack callBack){}
	
	public boolean setRealTimeFrequency(int millSecond){
		return false;
	};
	
	//获取电池电量
	public void getDeviceBattery(SleepCallBack cb,short deviceState){}
	
	public abstract void getCollectState(SleepCallBack callBack);
	
	// --------------------------------------------
	
	public abstract void downHistory(int beginTime,int endTime,SleepCallBack callBack);

	//获取设备的当前状态（是否可以开始监测）
	public void getCollectState(SleepCallBack callBack,
			byte CollectState){}

	// 删除指定时间的闹铃
	public abstract void removeAlartClock(long alartTime, SleepCallBack callBack);

	// 有闹铃则播放音乐
	public abstract void notifyAlarmClock(long alartTime, SleepCallBack callBack);

	// 关闭闹铃
	public abstract void notifyAlarmClockOver(long alartTime,
			SleepCallBack callBack);

	// 播放音频助眠
	public abstract void playMusic(byte type, short deviceState, byte volume,
			SleepCallBack callBack);

	// 停止播放音频
	public abstract void stopPlayMusic(byte type, short deviceState,
			SleepCallBack cb);

	// 日模式设置
	public void dayModelSet(byte status, byte start, byte modelId,
			byte red, byte green, byte white, byte bule, SleepCallBack cb){}

	// 指定颜色模式设置(通用)
	public void lightColorSet(byte red, byte green, byte white,
			byte bule, SleepCallBack cb){}

	public void queryLightModelSet(SocketCallBack cb){}

	// 监测前的助眠配置设置
	public abstract void addSleepHelperConfig(byte id, byte position,
			short value, byte upLimit, byte downLimit, byte status,
			byte television, SleepCallBack callBack, byte soundhelper,
			byte lightType, byte extra1, byte extra2);

	// 语音开关和音量
	public abstract boolean setVoice(byte status, byte voiceValue,
			SleepCallBack cb);

	// -----------------------------------助眠控制
	public abstract void actionSleepHelper(byte type, byte flag, byte id,
			SleepCallBack callBack);

	// 开始导入音乐
	public void informNoxLoadMusic(SleepMusic sleepMusic, byte ctrl,
			byte type, SleepCallBack cb, short deviceState, Handler handler){}

	// ---------------------------------setAlart
	public abstract void addAlarmClockConfig(long alarmId, byte type,
			byte hour, byte minute, byte second, byte status, byte musicId,
			byte repeat, byte duration, byte interval, byte spectrum1,
			byte spectrum2, short deviceState, SleepCallBack callBack);

	
	// ---------------------------------
	public void clockSleepSet(SleepCallBack cb, short deviceState, byte type,
			byte startTime, byte endTime, byte sleepModel, byte alarmModel){}

	public void stopSetSleepHelp(byte type,byte sleepModle,SleepCallBack cb){};
	

	public void beginSetSleepHelp(byte type, SleepCallBack cb){}

	public int getBeginCollectTime() {
		return beginCollectTime;
	}

	public void setBeginCollectTime(int beginCollectTime) {
		this.beginCollectTime = beginCollectTime;
	}
	
	public abstract void setAutoMonite(BaseClock clock, SleepCallBack cb,short deviceState);
	public void beginTest(SleepCallBack PhoneTestTip){};
	
	public void endTest(){}

	public boolean isRestOnLine() {
		return RestOnLine;
	}
	
	public void setRestOnLine(boolean restOnLine) {
		RestOnLine = restOnLine;
	}
	
	public void upateAlarm(){
		
	}
	
	/**
	 * The returned SocketCallBack reads the first two bytes of the frame content as the result
	 * code; a null frame gives -1, which translates to the timeout message.
	 */
	protected SocketCallBack notifyAck(final SleepCallBack cb){
		SocketCallBack callBack=new SocketCallBack() {
			@Override
			public void callBack(FrameBean bean) {
				short result = -1;
				if (bean != null) {
					result = ByteUtils.byte2short(bean.getMsgContent(), 0);
				}
				if(cb != null){
					cb.sleepCallBack(result, translateResultCode(result));
				}
			}
		};
		return callBack;
	}
	
	public void queryWifiConfigByNet(SleepCallBack cb){};
	
	@Override
	public String toString() {
		// Combines the three state bytes with TAG for log output.
		return TAG + ",connS:" + getConnState()
		+ ",collS:" + getCollectState() + ",bConnS:" + getbConnState();
	}
	
	/**
	 * 获取连接的设备的MDID（校验码）
	 */
	public String getDeviceMDID(){
		// Base implementation has no checksum to report and returns an empty string.
		return "";
	}
}
