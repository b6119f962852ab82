/*
 * Sends commands for lights, music, alarms, the sleep helper, data collection and firmware over
 * one long-lived SleepSocket, and turns the replies into SleepCallBack results. Each command packs
 * its fields into a byte array and passes it to socket.putMsg2Server with a message type, a sub id
 * and a one-byte value. For type 256 the body starts with the sub id again as a short. Most
 * replies are read by notifyAck, which takes a short result code from offset 0. ConnAndLogin runs
 * the required order: address lookup and connect, then login, then the collect-state query,
 * updating the inherited connection states as it goes. Real-time, data-progress and break events
 * all go to the shared realHandler list.
 */
package com.pelrerex.pro.server.impl;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.SleepSocket;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.DeviceOnLineBean;
import com.pelrerex.pro.bean.DevicePower;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.io.IOException;

/**
 * TAG, realHandler, the connection-state setters, getDeviceId and translateResultCode are not
 * declared here, so they come from DeviceServer. TAG serves both as a log prefix and as the lock
 * that createSocket waits on.
 */
public class LightAndRODeviceServer extends DeviceServer {
		
	public final static String SOCKET_BREAK_ACTION="com.pelrerex.action.SOCKET_BREAK";
	public final static String SOCKET_BREAK_ACTION_EXTRA="com.pelrerex.action.SOCKET_BREAK_EXTRA";
	
	
	/**
	 * realtimeAction sets this to isBegin each time it runs; it is read only through
	 * isNeedShowTip.
	 */
	private boolean isNeedShowTip = false;
	/**
	 * Stored by setOtherCB when init is true. createSocket2 adds it to the socket on every
	 * successful connect, so it is registered again after each reconnect.
	 */
	private SocketCallBack otherCB;
	public void setNeedShowTip(boolean isNeedShowTip) {
		this.isNeedShowTip = isNeedShowTip;
	}

	public boolean isNeedShowTip() {
		return isNeedShowTip;
	}
	
	/**
	 * Adapts a SleepCallBack to a socket reply callback. A null frame, meaning no reply, gives
	 * code -1; otherwise the first two bytes of the body are the code. cb receives the code and
	 * translateResultCode's text. With a null cb the reply is dropped.
	 */
	@Override
	protected SocketCallBack notifyAck(final SleepCallBack cb){
		SocketCallBack callBack=new SocketCallBack() {
			@Override
			public void callBack(FrameBean data) {
				short resCode=-1;
				if(data!=null){
					byte[] arr=data.getMsgContent();
					resCode=ByteUtils.byte2short(arr, 0);
				}
				if(cb!=null){
					cb.sleepCallBack(resCode, translateResultCode(resCode));
				}
			}
		};
		return callBack;
	}
	
	/**
	 * The 6-byte body is short 58 followed by r, g, b and w. Unlike most commands here, it skips
	 * the changeSocketIsNotLive check and sends on the caller's thread.
	 */
	@Override
	public void lightColorSet(byte r, byte g, byte b, byte w, SleepCallBack cb) {
		int index=0;
		byte []msgdata=new byte[6];
		byte []sort=ByteUtils.short2byte((short)58);
		System.arraycopy(sort, 0, msgdata, index, sort.length);
		index+=sort.length;
		msgdata[index++]=r;
		msgdata[index++]=g;
		msgdata[index++]=b;
		msgdata[index++]=w;
		
		socket.putMsg2Server(msgdata,(short)256,(short)58,(byte)1,notifyAck(cb));
	}
	
	
	/**
	 * The 21-byte body holds the id from getDeviceId(deviceState), the state short, then valid and
	 * the start and end hour and minute. With a 14-byte id this fills 14 + 2 + 5 = 21 bytes
	 * exactly.
	 */
	@Override
	public void clockSleepSet(SleepCallBack cb, short deviceState, byte valid, byte startHour, byte startMinute, byte endHour, byte endMinute) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		int index=0;
		byte [] data=new byte[21];
		byte []device=getDeviceId(deviceState);
		// A null id returns silently and cb is never called, so the caller gets no answer at all.
		if(device==null){
			return;
		}
		System.arraycopy(device, 0, data, index, device.length);
		index+=device.length;
		System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, index, 2);
		index+=2;
		data[index++]=valid;
		data[index++]=startHour;
		data[index++]=startMinute;
		data[index++]=endHour;
		data[index++]=endMinute;
		socket.putMsg2Server(data,(short)806,(short)0,(byte)2,notifyAck(cb));
	}
	
	/**
	 * Seven raw bytes with no sub-command prefix, sent as type 804 with sub id 804. There is no
	 * liveness check.
	 */
	@Override
	public void dayModelSet(byte light,byte model,byte cycleModel,byte r,byte g,byte b,byte w,SleepCallBack cb){
		int index=0;
		byte []msgdata=new byte[7];
		msgdata[index++]=light;
		msgdata[index++]=model;
		msgdata[index++]=cycleModel;
		msgdata[index++]=r;
		msgdata[index++]=g;
		msgdata[index++]=b;
		msgdata[index++]=w;
		socket.putMsg2Server(msgdata,(short)804,(short)804,(byte)2,notifyAck(cb));
	}

	
	/**
	 * 设置长连接IP和端口,webIP为要连接的web地址,webPort为要连接的web端口
	 * 
	 * @param webIP
	 * @param webPort
	 * @throws IOException
	 */
	public void createSocket(String webIP,int webPort,String deviceId) throws IOException  {
		// Single-slot arrays let the anonymous callback pass back the error and the done flag,
		// because captured locals must be final.
		final IOException[] error=new IOException[1];
		final boolean[] lookupDone=new boolean[1];
		CreatSocketServer createServer=new CreatSocketServer(webIP,webPort);
		// The lookup result arrives through this callback, possibly on another thread. On code 0
		// the connection is made to SleepConfig.Long_SOCKETADRESS and Long_SOCKETPORT; webIP and
		// webPort are passed only to CreatSocketServer.
		createServer.getSleepSocketAddres((byte)1, deviceId, new SleepCallBack() {
			@Override
			public void sleepCallBack(int resultCode, Object result) {
				if(resultCode==0){
					try {
						createSocket2(SleepConfig.Long_SOCKETADRESS, SleepConfig.Long_SOCKETPORT);
					} catch (IOException e) {
						e.printStackTrace();
						// Throwing e and catching it at once only ends with e stored in error[0]
						// for the waiting caller.
						try {
							throw e;
						} catch (IOException e1) {
							e1.printStackTrace();
							error[0]=e1;
						}
					}
				}else{
					// Any nonzero lookup code becomes an IOException with this message, which
					// createSocket rethrows after the wait.
					try {
						throw new Exception("get long socket address fail!");
					} catch (Exception e) {
						e.printStackTrace();
						error[0]=new IOException(e.getMessage());
					}
				}
				// The flag is set and notify is called under the same TAG monitor the caller waits
				// on. Because the waiter checks lookupDone before waiting, a notify that comes
				// before the wait is not lost.
				synchronized (TAG) {
					lookupDone[0]=true;
					TAG.notify();
				}
			}
		});
		// Blocks the calling thread until the callback has run; the loop absorbs spurious wakeups.
		// If the thread is interrupted, the trace is printed and the code goes on to the error
		// check with whatever error[0] holds at that moment.
		synchronized (TAG) {
			try {
				while(!lookupDone[0]){
					TAG.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(error[0]!=null){
			throw error[0];
		}
		
	}
	/**
	 * Opens the socket first and only then attaches the break listener and otherCB. Both are
	 * attached again on every successful lookup.
	 */
	private void createSocket2(final String webIP,final int webPort) throws IOException{
		
		socket.createSocket(webIP, webPort);
		socket.setOnSocketBreakLis(onSocketBreak);
		
		socket.addOtherCB(otherCB);
	}
	
	/**
	 * With init true the callback is also stored, so later connects add it again. With init false
	 * it is only added to the current socket.
	 */
	public void setOtherCB(SocketCallBack otherCB,boolean init){
		if(init){
			this.otherCB = otherCB;
		}
		if(socket!=null){
			socket.addOtherCB(otherCB);
		}
	}

    public void removeOtherCb(SocketCallBack otherCB) {
        if (socket != null) {
            socket.removeOtherCb(otherCB);
        }
    }
	
	/**
	 * On a dropped connection both connection states become ConnState_Err and each handler gets
	 * what 3 with a null obj. The real-time listener also sends what 3, but with a bean. Null
	 * entries are removed in place, and i-- makes sure the element that shifts into slot i is not
	 * skipped.
	 */
	private SleepSocket.OnSocketBreakListener onSocketBreak=new SleepSocket.OnSocketBreakListener() {
		@Override
		public void onSocketBreak() {
			setConnState(ConnState_Err);
			setbConnState(ConnState_Err);
			for(int i=0;i<realHandler.size();i++){
				Handler h=realHandler.get(i);
				if(h==null){
					realHandler.remove(i);
					i--;
				}else{
					h.obtainMessage(3, null).sendToTarget();
				}
			}
		}
	};
	
	@Override
	public String toString() {
		return TAG;
	}
	
	/**
	 * Calls createSocket synchronously, so it blocks until the lookup callback fires. An
	 * IOException is reported to the handlers as a socket break and gives false.
	 */
	@Override
	public boolean connDevice(String address, int port,String deviceId) {
		try {
			createSocket(address,port,deviceId);
		} catch (IOException e) {
			onSocketBreak.onSocketBreak();
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The 10-byte body is short 0, the user id as 4 bytes, then the current time from TimeUtill as
	 * 4 bytes. The raw reply goes to callBack; there is no liveness check.
	 */
	public void userOnLine(final SocketCallBack callBack){
		byte []msgdata=new byte[10];
		byte []memberId=ByteUtils.int2byte(GlobalInfo.userInfo.userId);
		byte []time=ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());
		System.arraycopy(ByteUtils.short2byte((short)0),0, msgdata, 0, 2);
		System.arraycopy(memberId, 0, msgdata, 2, 4);
		System.arraycopy(time, 0, msgdata, 6, 4);
		socket.putMsg2Server(msgdata, (short)256,(short)0, (byte) 1, callBack);
	}
	
	/**
	 * Sleeps 2 s on the calling thread before doing anything. ConnAndLogin calls it from its
	 * worker thread.
	 */
	@Override
	public void loginDevice(final SleepCallBack cb,String pwd) {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(pwd==null){
			pwd="";
		}
		
		// The check runs after the sleep, so a connection that drops during the wait is still
		// caught. With a null cb it never stops the send.
		if(changeSocketIsNotLive(cb)){
			return;
		}
		
		
		// The body is a zero byte, the current member id as 4 bytes, then the password in the
		// platform default charset. For example, "abc" gives 5 + 3 = 8 bytes, and a null password
		// sends just 5.
		byte []pwdData=pwd.getBytes();
		byte []memberId=ByteUtils.int2byte(SleepApplication.getScreenManager().getCurrentUserMemberID());
		byte []data=new byte[5+pwdData.length];
		data[0]=0;
		System.arraycopy(memberId, 0, data, 1, 4);
		System.arraycopy(pwdData, 0, data, 5, pwdData.length);
		socket.putMsg2Server(data, (short)512,(short)0, (byte) 2, new SocketCallBack() {
			@Override
			public void callBack(FrameBean data) {
				// With no reply, cb gets -1 and a timeout text, and the long connection is closed.
				if(data==null){
					cb.sleepCallBack(-1, "登陆超时");
					socket.closeConnLong((byte) 2);
				}else{
					// Every reply, whatever its code, first stores its gallery value in the shared
					// static PackageUtils.gallery.
					PackageUtils.gallery=data.getGallery();
					int resultCode= ByteUtils.byte2short(data.getMsgContent(), 0);
					// Only code 0 has extra work. If the bound device has an autoStart clock with
					// enable 1, it is pushed through the device server from the screen manager,
					// and that result is only logged. cb gets the code with empty text for every
					// code.
					switch (resultCode) {
					case 0:{
						BaseClock autoStart=null;
						if(GlobalInfo.userInfo.bleDevice!=null){
							autoStart=GlobalInfo.userInfo.bleDevice.autoStart;
						}
						
						if(autoStart!=null && autoStart.enable==1){
							DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
							server.setAutoMonite(autoStart, new SleepCallBack() {
								@Override
								public void sleepCallBack(int resultCode, Object result) {
									LogUtil.log(TAG+" setAutoMonite res:"+resultCode+",obj:"+result);
								}
							}, GlobalInfo.userInfo.bleDevice.deviceType);
						}
						
					}break;
					}
					cb.sleepCallBack(resultCode, "");
				}
			}
		});
		
	}
	
	/**
	 * The 18-byte body is short 7, the id from offset 2 and the state short at offset 16, which
	 * leaves a 14-byte slot for the id. If getDeviceId returns null, nothing is sent and cb is
	 * never called.
	 */
	public void startLookSleep(final SocketCallBack cb,short deviceState) {
		byte []data=new byte[18];
		byte []deviceId=getDeviceId(deviceState);
		if(deviceId==null){
			return;
		}
		System.arraycopy(ByteUtils.short2byte((short)7), 0, data, 0, 2);
		System.arraycopy(deviceId, 0, data, 2, deviceId.length);
		System.arraycopy(ByteUtils.short2byte(deviceState),0, data, 16, 2);
		socket.putMsg2Server(data, (short)256, (short)7, (byte) 1, cb);
	}
	
	/**
	 * Same layout as startLookSleep, with sub-command 8.
	 */
	public void stopLookSleep(final SocketCallBack cb,short deviceState) {
		byte []data=new byte[18];
		byte []deviceId=getDeviceId(deviceState);
		if(deviceId==null){
			return;
		}
		System.arraycopy(ByteUtils.short2byte((short)8), 0, data, 0, 2);
		System.arraycopy(deviceId, 0, data, 2, deviceId.length);
		System.arraycopy(ByteUtils.short2byte(deviceState),0,data, 16, 2);
		socket.putMsg2Server(data, (short)256,(short)8, (byte) 1, cb);
	}
	
	/**
	 * The first 18 bytes follow the startLookSleep layout with sub-command 9; the user id goes at
	 * offset 18 and the current time at offset 22, 4 bytes each.
	 */
	public void beginCollectData(final SocketCallBack cb, short deviceState) {
		byte []data=new byte[26];
		byte []deviceId=getDeviceId(deviceState);
		if(deviceId==null){
			return;
		}
		System.arraycopy(ByteUtils.short2byte((short)9), 0, data, 0, 2);
		System.arraycopy(deviceId, 0, data, 2, deviceId.length);
		System.arraycopy(ByteUtils.short2byte(deviceState),0, data, 16, 2);
		System.arraycopy(ByteUtils.int2byte(GlobalInfo.userInfo.userId), 0, data, 18, 4);
		System.arraycopy(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()), 0, data, 22, 4);
		socket.putMsg2Server(data, (short)256,(short)9, (byte) 1, cb);
	}
	
	/**
	 * Same layout as beginCollectData, with sub-command 10.
	 */
	public void endCollectData(final SocketCallBack cb, short deviceState) {
		byte []data=new byte[26];
		byte []deviceId=getDeviceId(deviceState);
		if(deviceId==null){
			return;
		}
		System.arraycopy(ByteUtils.short2byte((short)10), 0, data, 0, 2);
		System.arraycopy(deviceId, 0, data, 2, deviceId.length);
		System.arraycopy(ByteUtils.short2byte(deviceState),0, data, 16, 2);
		System.arraycopy(ByteUtils.int2byte(GlobalInfo.userInfo.userId), 0, data, 18, 4);
		System.arraycopy(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()), 0, data, 22, 4);
		socket.putMsg2Server(data, (short)256,(short)10, (byte) 1, cb);
	}

	/**
	 * Each handler is added only once. The real-time and data-progress listeners are set on the
	 * socket only when a new handler is added.
	 */
	@Override
	public void setRealTimesHandler(Handler handler) {
		if(!realHandler.contains(handler)){
			realHandler.add(handler);
			socket.setOnRealTimeLis(getRealTimeListener);
			socket.setOnServerGetDataLis(onGetDataLis);
		}
	}
	
	/**
	 * Starting state 1 first sends a stop for state 2 with a null cb, and that stop still goes out
	 * because changeSocketIsNotLive(null) is false. The stop and the start are each sent from
	 * their own new thread, so this code does not fix their order.
	 */
	@Override
	public void lookRealData(final boolean isBegin, final short DeviceState, final SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return ;
		}
		if(isBegin && DeviceState==1){
			lookRealData(false, (short)2,null);
		}
		// Both branches of the state check pass the same code and text. A null frame gives -1, or
		// only a log line when cb is null.
		final SocketCallBack callback = new SocketCallBack() {
			@Override
			public void callBack(FrameBean data) {
				if(data==null){
					if(cb == null){
						// With no reply and no cb, the missing reply is only logged.
						LogUtil.log(TAG+" lookRealData no reply, isBegin:"+isBegin+",state:"+DeviceState);
					}else{
						cb.sleepCallBack(-1, translateResultCode((short)-1));
					}
				}else{
					short	resultCode = ByteUtils.byte2short(data.getMsgContent(), 0);
					if (cb != null) {
						if (DeviceState == 2) {
							cb.sleepCallBack(resultCode,translateResultCode(resultCode));
						} else {
							cb.sleepCallBack(resultCode,translateResultCode(resultCode));
						}
					}
				}
			}
		};

		
		// Sending happens on a new thread so the caller is not blocked. cb is called later from
		// the socket's reply.
		new Thread(){
			public void run() {
				if (isBegin) {
					startLookSleep(callback,DeviceState);
				} else {
					stopLookSleep(callback,DeviceState);
				}
			}
		}.start();
	}
	
		
	/**
	 * Each real-time frame becomes a RealTimeBean. The bean's own state is checked before the
	 * frame's deviceState overwrites it; if either is 2, status is forced to -1. Every live
	 * handler then gets what 3 with the bean.
	 */
	private PackageUtils.OnGetRealTimeListener getRealTimeListener=new PackageUtils.OnGetRealTimeListener() {

		@Override
		public void onRealTime(byte[] data, String deviceId, short deviceState) {
				RealTimeBean bean = RealTimeBean.byte2RealTimeBean(data);
				if (deviceState==2 || bean.getDeviceState()==2) {
					bean.setStatus((byte) -1);
				}
				
				 bean.setDeviceState(deviceState);
				if (realHandler != null) {
					for (int i = 0; i < realHandler.size(); i++) {
						Handler h = realHandler.get(i);
						if (h == null) {
							realHandler.remove(i);
							i--;
						} else {
							 h.obtainMessage(3, bean).sendToTarget();
						}
					}
				}
			
		}
	};
	/**
	 * Set true by onGetDataLis when a progress frame arrives while at least one non-null handler
	 * is registered. It is cleared by realtimeAction after a start request and by downHistory
	 * after its count.
	 */
	boolean beginGetData=false;
	private PackageUtils.OnServerGetDataListener onGetDataLis=new PackageUtils.OnServerGetDataListener() {
		@Override
		public void onGetData(int progress) {
			if(realHandler!=null){
				for(int i=0;i<realHandler.size();i++){
					Handler h=realHandler.get(i);
					if(h==null){
						realHandler.remove(i);
						i--;
					}else{
						beginGetData=true;
					}
				}
			}
		};
	};
	
	/**
	 * The device state is read at call time, before the liveness check. Every reply branch hands
	 * cb the same code and text.
	 */
	@Override
	public void realtimeAction(final boolean isBegin, final SleepCallBack cb) {
		final short DeviceState = getDeviceState();
		if(changeSocketIsNotLive(cb)){
			return ;
		}
		
		final SocketCallBack callback = new SocketCallBack() {
			@Override
			public void callBack(FrameBean data) {
				if(data==null){
					if(cb!=null){
						cb.sleepCallBack(-1, translateResultCode((short)-1));
					}
					return ;
				}
				short resultCode = ByteUtils.byte2short(data.getMsgContent(), 0);
				if (isBegin) {
					if (resultCode == 0) {
						if (cb != null) {
							 cb.sleepCallBack(resultCode, translateResultCode(resultCode));
						}
					} else {
						if (cb != null) {
							cb.sleepCallBack(resultCode, translateResultCode(resultCode));
						}
					}
				} else {
					if (cb != null) {
						cb.sleepCallBack(resultCode, translateResultCode(resultCode));
					}
				}
			
			}
		};

		new Thread() {
			public void run() {
                // isNeedShowTip is set before the request is sent.
                setNeedShowTip(isBegin);
				if (isBegin) {
					beginCollectData(callback, DeviceState);
					// Cleared right after the start request is handed to the socket, so only
					// progress frames seen after this point leave it true.
					beginGetData=false;
				} else {
					endCollectData(callback, DeviceState);
				}
			};
		}.start();
	}
	
	/**
	 * On code 0, the reply byte at offset 18 is stored as the collect state and passed to callBack
	 * as a Byte, and the int at offset 19 is the collect start time. That time is stored only
	 * after callBack returns. Any other code stores -1 as the state.
	 */
	@Override
	public void getCollectState(final SleepCallBack callBack) {
		final short deviceState = getDeviceState();
		if(changeSocketIsNotLive(callBack)){
			return ;
		}
		SocketCallBack cb = new SocketCallBack() {
			@Override
			public void callBack(FrameBean data) {
				if(data==null){
					callBack.sleepCallBack(-1, translateResultCode((short)-1));
				}else{
					short resultCode = ByteUtils.byte2short(data.getMsgContent(), 0);
					if (resultCode == 0) {
						setCollectState(data.getMsgContent()[18],true);
						callBack.sleepCallBack(0, data.getMsgContent()[18]);
						setBeginCollectTime(ByteUtils.byte2Int(data.getMsgContent(), 19));
					} else {
						setCollectState((byte)-1,true);
						callBack.sleepCallBack(resultCode, translateResultCode(resultCode));
					}
				}
			}
		};
		new Thread() {
			public void run() {
				// The 16-byte request copies only the first 13 id bytes to offset 0, leaves byte
				// 13 zero, and puts the state short at 14. The id must be at least 13 bytes long
				// for the copy to work.
				byte []data=new byte[16];
				byte []deviceId=getDeviceId(deviceState);
				if(deviceId==null){
					return;
				}
				System.arraycopy(deviceId, 0, data, 0, 13);
				System.arraycopy(ByteUtils.short2byte(deviceState),0, data, 14, 2);
				socket.putMsg2Server(data, (short)1026,(short)0, (byte) 2, cb);
			};
		}.start();
	}

	/**
	 * Returns true once the send is started on a new thread, not when the device answers. It
	 * returns false only after a non-null cb has been told the socket is down. The body is short
	 * 48, target, value.
	 */
	@Override
	public boolean setLightIntenSity(final byte target,final byte value, final SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return false;
		}
		
		new Thread(){
			@Override
			public void run() {
				byte []data=new byte[4];
				System.arraycopy(ByteUtils.short2byte((short)48), 0, data, 0, 2);
				data[2]=target;
				data[3]=value;
				socket.putMsg2Server(data, (short)256,(short)48, (byte) 1, notifyAck(cb));
			}
		}.start();
		
		return true;
	}

	/**
	 * Same pattern as setLightIntenSity, with sub-command 49. Target and value are logged first.
	 */
	@Override
	public boolean setVoice(final byte target, final byte value, final SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return false;
		}
		
		new Thread(){
			@Override
			public void run() {
				LogUtil.log(TAG+" setVoice target:"+target+",value:"+value);
				byte []data=new byte[4];
				System.arraycopy(ByteUtils.short2byte((short)49), 0, data, 0, 2);
				data[2]=target;
				data[3]=value;
				socket.putMsg2Server(data, (short)256,(short)49, (byte) 1, notifyAck(cb));
			}
		}.start();
		
		return true;
	}

	@Override
	public void ConnAndLogin(final String address, final int port, final String deviceId, final SleepCallBack cb) {
		
		// If the state is Connecting or ConnState_Success, it is set again to the same value, and
		// only success answers cb with 0. A caller who arrives during Connecting gets no callback
		// from this call.
		byte connS=getConnState();
		LogUtil.log(TAG+" ConnAndLogin connS:"+connS+",address:"+address+",port:"+port+",deviceId:"+deviceId+",cb:"+(cb==null));
		if(connS==Connecting || connS==ConnState_Success){
			setConnState(connS);
			setbConnState(connS);
			if(connS==ConnState_Success){
				if(cb!=null){
					cb.sleepCallBack(0, "");
				}
				
			}
		}else{
			// Connecting is set before the worker starts, so a second call that comes in meanwhile
			// takes the branch above.
			setConnState(Connecting);
			setbConnState(Connecting);
			
			new Thread(){
				@Override
				public void run() {
					super.run();
					// The steps run in order: connDevice, loginDevice, then getCollectState.
					// ConnState_Success is set only inside the getCollectState callback, whatever
					// code it returned, and cb then gets 0 with that result.
					boolean b=connDevice(address,port,deviceId);
					if(b){
						loginDevice(new SleepCallBack() {
							@Override
							public void sleepCallBack(int resultCode, Object result) {
								if(resultCode==0){
									getCollectState(new SleepCallBack() {
										@Override
										public void sleepCallBack(int resultCode, Object result) {
											setConnState(ConnState_Success);
											setbConnState(ConnState_Success);
											if(cb!=null){
												cb.sleepCallBack(0, result);
											}
										}
									});
								}else{
									// A rejected login reports 256 with the login result; a failed
									// connect below reports 256 with the text for code 6000.
									setConnState(ConnState_Err);
									setbConnState(ConnState_Err);
									if(cb!=null){
										cb.sleepCallBack(256, result);
									}
								}
							}
						},GlobalInfo.userInfo.getPassword());
						
					}else{
						setConnState(ConnState_Err);
						setbConnState(ConnState_Err);
						if(cb!=null){
							cb.sleepCallBack(256, translateResultCode((short)6000));
						}
					}
					
				};
			}.start();
			
		}
	}
	
	/**
	 * Reports a dead socket only when cb is non-null: cb gets SocketBreakPleaseRetry and the
	 * method returns true. With a null cb it returns false even when the socket is down, so the
	 * caller goes on to send.
	 */
	protected boolean changeSocketIsNotLive(SleepCallBack cb){
		boolean b=false;
		if(cb!=null){
			if(socket==null || !socket.getConned()){
				b=true;
				cb.sleepCallBack(SocketBreakPleaseRetry, translateResultCode(SocketBreakPleaseRetry));
			}
		}
		return b;
	}
	
	/**
	 * The base class closes first, then the long connection is closed on a new thread, so this
	 * method returns before the socket is closed.
	 */
	@Override
	public void closeServer() {
		super.closeServer();
		
		new Thread(){
			public void run() {
				super.run();
				socket.closeConnLong((byte) 2);
				LogUtil.log(TAG+" closeServer-----------");
			};
		}.start();
		
	}
	
	/**
	 * The body is just short 2; closeNoxLight uses short 3.
	 */
	public void openNoxLight(final SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[2];
		System.arraycopy(ByteUtils.short2byte((short)2), 0, data, 0, 2);
		socket.putMsg2Server(data, (short)256,(short)2, (byte) 1, notifyAck(cb));
	}

	public void closeNoxLight(final SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[2];
		System.arraycopy(ByteUtils.short2byte((short)3), 0, data, 0, 2);
		socket.putMsg2Server(data, (short)256,(short)3, (byte) 1, notifyAck(cb));
	}

	/**
	 * The body is short 50, target, then the music index short at offset 3. The volume goes in a
	 * separate setVoice call with a null cb, started after the play frame has been handed to the
	 * socket, and its result is not reported.
	 */
	@Override
	public void playMusic(final byte target, short musicIndex,byte volume, SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[5];
		System.arraycopy(ByteUtils.short2byte((short)50), 0, data, 0, 2);
		data[2]=target;
		System.arraycopy(ByteUtils.short2byte(musicIndex), 0, data, 3, 2);
		socket.putMsg2Server(data, (short)256,(short)50, (byte) 1, notifyAck(cb));
		
		setVoice(target, volume, null);
	}

	/**
	 * The body is short 51, then target.
	 */
	@Override
	public void stopPlayMusic(final byte target, short musicIndex,SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[3];
		System.arraycopy(ByteUtils.short2byte((short)51), 0, data, 0, 2);
		data[2]=target;
		socket.putMsg2Server(data, (short)256,(short)51, (byte) 1, notifyAck(cb));
	}

	/**
	 * The body is short 52, then target.
	 */
	@Override
	public void adjustLightOver(final byte target, SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[3];
		System.arraycopy(ByteUtils.short2byte((short)52), 0, data, 0, 2);
		data[2]=target;
		socket.putMsg2Server(data, (short)256,(short)52, (byte) 1, notifyAck(cb));
	}

	/**
	 * The 10-byte body is short 53 followed by the 8-byte alarm index from long2byte.
	 */
	@Override
	public void notifyAlarmClock(long alarmIndex, SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[10];
		System.arraycopy(ByteUtils.short2byte((short)53), 0, data, 0, 2);
		byte []Alarm=ByteUtils.long2byte(alarmIndex);
		System.arraycopy(Alarm, 0, data, 2, 8);
		socket.putMsg2Server(data, (short)256,(short)53, (byte) 1, notifyAck(cb));
	}

	/**
	 * The alarm index fills bytes 2 to 9; the frame is sent with sub id 54.
	 */
	@Override
	public void notifyAlarmClockOver(long alarmIndex,SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[10];
		System.arraycopy(ByteUtils.int2byte(54), 0, data, 0, 2);
		byte []Alarm=ByteUtils.long2byte(alarmIndex);
		System.arraycopy(Alarm, 0, data, 2, 8);
		socket.putMsg2Server(data, (short)256,(short)54, (byte) 1, notifyAck(cb));
	}

	/**
	 * The 21-byte body is the 8-byte clock id, the eleven one-byte settings in parameter order
	 * from offset 8, then the music index short at 19: 8 + 11 + 2 = 21. It is sent as type 768.
	 */
	@Override
	public void addAlarmClockConfig(long alartId, byte alartOFF,byte autoGet, byte autoMove, byte hourOfDay, byte minute, byte week, byte palyTimes, byte snoozeTime, byte voice, byte light, byte vibratorOff, short musicIndex, SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[21];
		byte []clockID=ByteUtils.long2byte(alartId);
		System.arraycopy(clockID, 0, data, 0, 8);
		byte position=8;
		data[position++]=alartOFF;
		data[position++]=autoGet;
		data[position++]=autoMove;
		data[position++]=hourOfDay;
		data[position++]=minute;
		data[position++]=week;
		data[position++]=palyTimes;
		data[position++]=snoozeTime;
		data[position++]=voice;
		data[position++]=light;
		data[position++]=vibratorOff;
		byte []music=ByteUtils.short2byte(musicIndex);
		System.arraycopy(music, 0, data, position, 2);
		socket.putMsg2Server(data, (short)768, (short)0, (byte) 2, notifyAck(cb));
	}

	/**
	 * The body is the 8-byte clock id, sent as type 800.
	 */
	@Override
	public void removeAlartClock(long alartID, SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[8];
		byte []clockID=ByteUtils.long2byte(alartID);
		System.arraycopy(clockID, 0, data, 0, 8);
		socket.putMsg2Server(data, (short)800,(short)0, (byte) 2, notifyAck(cb));
	}

	/**
	 * The 12-byte body is off, musicOff, the music index short, voice, light, then r, g, b and w,
	 * then ZhiNengOFF and helperTime. The colour bytes come after light even though they are last
	 * in the parameter list. It is sent as type 770 with sub id 53.
	 */
	@Override
	public void addSleepHelperConfig(final byte off,final byte musicOff, short musicIndex, byte voise, byte light,final byte ZhiNengOFF,final byte helperTime, SleepCallBack cb, byte r, byte g, byte b, byte w) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[12];
		int poistion=0;
		data[poistion++]=off;
		data[poistion++]=musicOff;
		byte []bts=ByteUtils.short2byte(musicIndex);
		System.arraycopy(bts, 0, data, poistion, 2);
		poistion+=2;
		data[poistion++]=voise;
		data[poistion++]=light;
		data[poistion++]=r;
		data[poistion++]=g;
		data[poistion++]=b;
		data[poistion++]=w;
		data[poistion++]=ZhiNengOFF;
		data[poistion++]=helperTime;
		socket.putMsg2Server(data, (short)770,(short)53, (byte) 2, notifyAck(cb));
	}
		
	@Override
	public void downHistory(final int startTime,final int endTime,final SleepCallBack callBack) {
		
		
				// On a new thread it waits 15 × 500 ms = 7.5 s, asks HistoryDataServer for a
				// count, passes that count with code 0, then clears beginGetData.
				new Thread(){
					public void run() {
						super.run();
						for(int i=0;i<15;i++){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						boolean b=beginGetData;
						
						HistoryDataServer data = new HistoryDataServer();
						int count = data.downHistoryCount(null);
						if (callBack != null) {
							callBack.sleepCallBack(0, count);
						}
						
						beginGetData=false;
					}
				}.start();
	}
	
	
	@Override
	public void getDeviceVersion(String deviceId,short deviceState, final SleepCallBack callBack) {
		// The 16-byte request has the id string's bytes from offset 0 and a state short of 2 at
		// offset 14, sent as type 514 with sub id 514.
		byte []data=new byte[16];
		int index=0;
		byte []device=ByteUtils.Str2Byte(deviceId);
		System.arraycopy(device, 0, data, index, device.length);
		index+=14;
		System.arraycopy(ByteUtils.short2byte((short)2), 0, data, index, 2);
		socket.putMsg2Server(data,(short)514, (short)514, (byte)2, new SocketCallBack() {
			@Override
			public void callBack(FrameBean data) {
				// When callBack is non-null and the socket is no longer connected, the reply is
				// dropped and callBack gets SocketBreakPleaseRetry instead.
				if(!changeSocketIsNotLive(callBack)){
					int index=0;
					short resCode=-1;
					Short state=null;
					// Only a 28-byte body is parsed: code at 0, a 14-byte id at 2, a short at 18,
					// state at 20. callBack gets the code and the state as a Short; the state is
					// null when the code is nonzero, and the code is -1 when the length differs.
					if(data!=null && data.getMsgContent().length==28){
						resCode=ByteUtils.byte2short(data.getMsgContent(), index);
						index+=2;
						if(resCode==0){
							new String(data.getMsgContent(), index, 14);
							index+=14;
							
							short plant=ByteUtils.byte2short(data.getMsgContent(), index);
							index+=2;
							 state=ByteUtils.byte2short(data.getMsgContent(), index);
						}
					}
					callBack.sleepCallBack(resCode, state);
				}
			}
		});
	}
	
	/**
	 * Created with the object and never reassigned here. The same instance is opened by
	 * createSocket2 and closed by closeServer.
	 */
	protected SleepSocket socket=new SleepSocket();
	
	public void setNotifyLis(PackageUtils.OnNotifyDataListener onNotifyDataLis){
		socket.setOnNotifyDataLis(onNotifyDataLis);
	}
	
	/**
	 * Sends an empty body as type and sub id 1031 from a new thread, after the liveness check on
	 * that thread. cb gets the code and the whole frame.
	 */
	public void quaryDeviceWorkModel(final SleepCallBack cb){
		
		new Thread(){
			@Override
			public void run() {
				super.run();
				if(changeSocketIsNotLive(cb)){
					return;
				}
				socket.putMsg2Server(new byte[0], (short)1031, (short)1031, (byte) 2, new SocketCallBack() {
					@Override
					public void callBack(FrameBean data) {
						short resCode=-1;
						// With no reply cb gets -1 with null data.
						if(data!=null){
							resCode=ByteUtils.byte2short(data.getMsgContent(), 0);
						}
						
						if(cb!=null){
							cb.sleepCallBack(resCode, data);
						}
					}
				});
			}
		}.start();
		
	}

	@Override
	public void setRawDataHandler(Handler rawHandler) {
	}
	
	@Override
	public void actionSleepHelper(byte actionState, byte lightOff, byte musicOff, SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		LogUtil.log(TAG+" actionSleepHelper actionS:"+actionState+",lightOff:"+lightOff+",musicOff:"+musicOff);
		// Shared sleepConfig.status is updated before sending: actions 2 and 5 set 0, actions 0
		// and 1 set 1, 4 moves 2 to 1, 3 moves 1 to 2, and other actions leave it alone. The
		// change happens even if the device later rejects the command.
		if(actionState==2 
		 ||actionState==5){
			GlobalInfo.sleepConfig.status=0;
		}else if(actionState==0 
			||actionState==1){
			GlobalInfo.sleepConfig.status=1;
		}else if(actionState==4){
			if(GlobalInfo.sleepConfig.status==2){
				GlobalInfo.sleepConfig.status=1;
			}
		}else if(actionState==3){
			if(GlobalInfo.sleepConfig.status==1){
				GlobalInfo.sleepConfig.status=2;
			}
		}
		
		// The body is short 55, actionState, lightOff, musicOff.
		byte []data=new byte[5];
		System.arraycopy(ByteUtils.short2byte((short)55), 0, data, 0, 2);
		data[2]=actionState;
		data[3]=lightOff;
		data[4]=musicOff;
		socket.putMsg2Server(data, (short)256, (short)55, (byte) 1, notifyAck(cb));
	}

	/**
	 * Sub-command 15 starts raw data and 16 stops it. The id is the bound device's, taken from
	 * global user info, and the state slot at offset 16 holds 1.
	 */
	@Override
	public void actionSeeRawData(final boolean isSee, final short deviceState,SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		byte []data=new byte[18];
		short id=16;
		if(isSee){
			id=15;
		}
		System.arraycopy(ByteUtils.short2byte(id), 0, data, 0, 2);
		byte []device=ByteUtils.Str2Byte(GlobalInfo.userInfo.bleDevice.deviceId);
		System.arraycopy(device, 0, data, 2, device.length);
		System.arraycopy(ByteUtils.short2byte((short)1),0, data, 16, 2);
		socket.putMsg2Server(data, (short)256, id, (byte) 1, notifyAck(cb));
	}
	
	@Override
	public void setRawDataCb(final SleepCallBack rawDataCB) {
		// Each raw frame is a 14-byte id, a state short, a 4-byte time, a short, then a sample
		// count and that many shorts widened to int. Frames under 24 bytes, counts that are
		// negative or too large for the remaining bytes, and state-2 frames are dropped. For
		// example, a 34-byte body leaves 10 bytes after the head, so counts up to 5 are accepted.
		socket.setRawDataCB(new SocketCallBack() {
			@Override
			public void callBack(FrameBean data) {
				if(rawDataCB!=null){
					int index=0;
					byte []da=data.getMsgContent();
					if(da==null || da.length<24){
						return;
					}
					String deviceId=new String(da, index, 14);
					index+=14;
					short deviceState=ByteUtils.byte2short(da, index);
					index+=2;
					int time=ByteUtils.byte2Int(da, index);
					index+=4;
					short roclFenShi=ByteUtils.byte2short(da, index);
					index+=2;
					short length=ByteUtils.byte2short(da, index);
					index+=2;
					if(length<0 || length>(da.length-index)/2){
						return;
					}
					int []shorts=new int[length];
					if(deviceState==2){
						return;
					}
					for(int i=0;i<shorts.length;i++){
						short s=ByteUtils.byte2short(da, index);
						shorts[i]=s;
						index+=2;
					}
					
					rawDataCB.sleepCallBack(0, shorts);
				}
			}
		});
	}
	

	public void addDeviceOnLine(SocketCallBack cb){
		socket.addPostOnlineCB(cb);
	}
	
	public void removeDeviceOnLine(SocketCallBack cb){
		socket.removePostOnlineCB(cb);
	}


	/**
	 * Forwards the clock's enable flag, hour, minute and week-repeat byte to setAutoCollect.
	 */
	@Override
	public void setAutoMonite(final BaseClock sleepRemind, final SleepCallBack callBack,short deviceState) {
		setAutoCollect(callBack, deviceState,sleepRemind.enable, sleepRemind.hour, sleepRemind.minute, sleepRemind.getWeekRepeat());
	}
	
	@Override
	public boolean deviceHasUpdate(short deviceType) {
		return false;
	}
	
	/**
	 * 设置自动检测
	 *
	 * valid:是否生效
	 *
	 * hour, minute:自动检测开始时间
	 *
	 * week:循环的星期
	 */
	public void setAutoCollect(final SleepCallBack cb,short deviceState, byte valid, byte hour,byte minute,byte week) {
		LogUtil.log(TAG+" setAutoCollect deviceState:"+deviceState);
		if(changeSocketIsNotLive(cb)){
			return ;
		}
		// The 20-byte body is the id, the state short, then valid, hour, minute and week; a
		// 14-byte id fills 14 + 2 + 4 = 20 exactly. It is sent as type 802.
		byte [] data=new byte[20];
		int index=0;
		byte []device=getDeviceId(deviceState);
		if(device==null){
			return;
		}
		System.arraycopy(device, 0, data, index, device.length);
		index+=device.length;
		System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, index, 2);
		index+=2;
		data[index++]=valid;
		data[index++]=hour;
		data[index++]=minute;
		data[index++]=week;
		socket.putMsg2Server(data,(short)802,(short)0,(byte)2,notifyAck(cb));
	}
	
	/**
	 * 获取自动检测的设置
	 */
	public void getAutoCollectSetting(final SleepCallBack cb, final String deviceID, final short deviceState) {
		// Runs entirely on a new thread, liveness check included. The state short follows right
		// after the id bytes. cb gets the code and the raw frame, or -1 with null when there is no
		// reply.
		new Thread(){
			public void run() {
				super.run();
				if(changeSocketIsNotLive(cb)){
					return ;
				}
				byte [] data=new byte[16];
				int index=0;
				byte [] device=ByteUtils.Str2Byte(deviceID);
				System.arraycopy(device, 0, data, index, device.length);
				index+=device.length;
				System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, index, 2);
				index+=2;
				socket.putMsg2Server(data, (short)803 ,(short)0, (byte)2, new SocketCallBack() {
					@Override
					public void callBack(FrameBean data) {
						short resultCode = -1;
						if(data!=null){
							resultCode = ByteUtils.byte2short(data.getMsgContent(), 0);
						}
						if (null!=cb) {
							cb.sleepCallBack(resultCode, data);
						}
					}
				});
			};
		}.start();
	}
	
	
	
	/**
	 * 查询更新信息
	 * @param cb
	 */
	public void getUpdateInfo(final SleepCallBack cb){
		if(changeSocketIsNotLive(cb)){
			return ;
		}
		
		// The 6-byte request is a byte 1, the app version code as 4 bytes, then a byte 3, sent as
		// type 516.
		int index=0;
		byte [] data=new byte[6];
		data[index++]=1;
		byte []verson=ByteUtils.int2byte(SleepUtil.getVerCode(SleepApplication.getScreenManager()));
		System.arraycopy(verson, 0, data, index, verson.length);
		index+=verson.length;
		data[index++]=3;
		socket.putMsg2Server(data,(short)516,(short)0,(byte)2,new SocketCallBack() {
			@Override
			public void callBack(FrameBean data) {
				short resultCode=-1;
				int index=0;
				if(data!=null){
					resultCode=ByteUtils.byte2short(data.getMsgContent(), 0);
					index+=2;
				}
				LongSocketUpdateInfo updateInfo=new LongSocketUpdateInfo();
				// On code 0, byte 2 is the app-update flag, and the rest is read as pairs of state
				// short and version short until the body ends. For example, an 11-byte body gives
				// pairs at offsets 3 and 7.
				if(resultCode==0){
					
					updateInfo.setAppNeedUpdate(data.getMsgContent()[index++]);
					
					while (index<(data.getMsgContent().length)) {
						short deviceState=ByteUtils.byte2short(data.getMsgContent(),index);
						index+=2;
						short updateVerson=ByteUtils.byte2short(data.getMsgContent(),index);
						index+=2;
						updateInfo.addDevices(new LongSocketUpdateInfo.DeviceAndVersion(deviceState, updateVerson));
					}
				}
				// On failure cb gets an empty LongSocketUpdateInfo.
				cb.sleepCallBack(resultCode, updateInfo);
			}
		});
	}
	
	
	@Override
	public void updateFireware(LongSocketUpdateInfo.DeviceAndVersion device,SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		// The 21-byte body is short 32, the id, the state short, a byte 3, then the target version
		// short: 2 + 14 + 2 + 1 + 2 = 21 with a 14-byte id.
		int index=0;
		byte []data=new byte[21];
		System.arraycopy(ByteUtils.short2byte((short)32), 0, data, index, 2);
		index+=2;
		// an entry nobody gave an id is a bound device: the Nox (state 2), or the pad or bed
		String id = device.getDeviceId() != null ? device.getDeviceId()
				: device.getDeviceState() == 2 ? GlobalInfo.userInfo.nox.deviceId : GlobalInfo.userInfo.bleDevice.deviceId;
		byte []deviceId=ByteUtils.Str2Byte(id);
		System.arraycopy(deviceId, 0, data, index, deviceId.length);
		index+=deviceId.length;
		System.arraycopy(ByteUtils.short2byte(device.getDeviceState()), 0, data, index, 2);
		index+=2;
		data[index++]=3;
		System.arraycopy(ByteUtils.short2byte(device.getUpdateVerson()),0,data,index,2);
		index+=2;
		socket.putMsg2Server(data,(short)256, (short)32, (byte)1, notifyAck(cb));
	}
	
	@Override
	public void setUpdatingCB(SocketCallBack updatingCB) {
		// The base class keeps the callback, and it is also registered on the socket through
		// setUpdateDeviceInfo.
		super.setUpdatingCB(updatingCB);
		socket.setUpdateDeviceInfo(updatingCB);
	}
	
	/**
	 * 查询设备是否在线
	 * @param deviceId
	 * @param deviceState
	 * @param cb
	 */
	@Override
	public void queryDeviceLine(String deviceId, short deviceState, final SleepCallBack cb) {
		// The base implementation runs before the liveness check, so it runs even when the socket
		// is down.
		super.queryDeviceLine(deviceId, deviceState, cb);
		if(changeSocketIsNotLive(cb)){
			return;
		}
		int index=0;
		byte [] data=new byte[16];
		byte []ids=ByteUtils.Str2Byte(deviceId);
		System.arraycopy(ids, 0, data, index, ids.length);
		index+=ids.length;
		System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, index, 2);
		index+=2;
		socket.putMsg2Server(data, (short)1025,(short)0, (byte)2,new SocketCallBack() {
			@Override
			public void callBack(FrameBean data) {
				short state=-1;
				int index=0;
				if(data!=null){
					state=ByteUtils.byte2short(data.getMsgContent(), 0);
					index+=2;
				}
				
				DeviceOnLineBean online=new DeviceOnLineBean();
				// On code 0 the reply holds a 14-byte id at offset 2, the state short at 16 and
				// the online byte at 18. Otherwise cb gets an empty DeviceOnLineBean, with -1 when
				// there was no reply.
				if(state==0){
					String devicesId=new String(data.getMsgContent(), index, 14);
					index+=14;
					online.setDeviceId(devicesId);
					online.setDeviceState(ByteUtils.byte2short(data.getMsgContent(), index));
					index+=2;
					online.setOnline(data.getMsgContent()[index]);
				}
				cb.sleepCallBack(state, online);
			}
		});
	}
	
	
	public void attendDeviceNetWork(String deviceId,short deviceState,final SleepCallBack cb){
		if(changeSocketIsNotLive(cb)){
			return;
		}
		int index=0;
		// The 18-byte body is short 66, the id, then the state short, sent with sub id 66.
		byte [] data=new byte[18];
		byte []ids=ByteUtils.Str2Byte(deviceId);
		System.arraycopy(ByteUtils.short2byte((short)66), 0, data, index, 2);
		index+=2;
		System.arraycopy(ids, 0, data, index, ids.length);
		index+=ids.length;
		System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, index, 2);
		
		socket.putMsg2Server(data, (short)256, (short)66, (byte)1,notifyAck(cb));
	}
	
	/**
	 * 查询设备电量
	 */
	public void queryDevicePower(short deviceState,final SleepCallBack cb){
		if(changeSocketIsNotLive(cb)){
			return;
		}
		// Only state 1 resolves an id, the bound device's. Any other state, or no bound device,
		// leaves the id empty, so nothing is sent and cb is never called.
		String deviceId="";
		switch (deviceState) {
		case 1:{
			if(GlobalInfo.userInfo.bleDevice!=null){
				deviceId=GlobalInfo.userInfo.bleDevice.deviceId;
			}
		}break;
		}
		
		if(!TextUtils.isEmpty(deviceId)){
			byte []data=ByteUtils.Str2Byte(deviceId);
			socket.putMsg2Server(data, (short)1027, (short)0, (byte)2, new SocketCallBack() {
				@Override
				public void callBack(FrameBean data) {
					// A null frame is ignored and cb is not called. On code 0 the body holds a
					// 14-byte id at offset 2, then a power-state byte and a remaining-power byte.
					if(data!=null){
						int index=0;
						short resCode=ByteUtils.byte2short(data.getMsgContent(), index);
						DevicePower power=null;
						index+=2;
						if(resCode==0){
							power=new DevicePower();
							String deviceId=new String(data.getMsgContent(), index, 14);
							index+=14;
							byte powerState=data.getMsgContent()[index++];
							byte leftPower=data.getMsgContent()[index++];
							power.setDeviceId(deviceId);
							power.setLeftPower(leftPower);
							power.setPowerState(powerState);
						}
						cb.sleepCallBack(resCode, power);
					}
				}
			});
		}
	}
	
	public void beginAlartRing(boolean begin,long alarmIndex,SleepCallBack cb){
		if(changeSocketIsNotLive(cb)){
			return;
		}
		
		// Sub id 4 starts the ring and 5 stops it; the 8-byte alarm index follows.
		int id=begin?4:5;
		byte []data=new byte[10];
		System.arraycopy(ByteUtils.short2byte((short)id), 0, data, 0, 2);
		System.arraycopy(ByteUtils.long2byte(alarmIndex), 0, data, 2, 8);
		socket.putMsg2Server(data, (short)256,(short)id, (byte) 1, notifyAck(cb));
	}
	
	/**
	 * 设备剩余电量
	 * @param cb
	 * @param deviceState
	 */
	@Override
	public void getDeviceBattery(SleepCallBack cb, short deviceState){
		super.getDeviceBattery(cb, deviceState);
		if(changeSocketIsNotLive(cb)){
			return;
		}
		String deviceId="";
		// State 3 is answered here without a request: cb gets 3 as the code and (byte)30 as the
		// level. States other than 1 and 3 send nothing.
		switch (deviceState) {
		case 1:{
			if(GlobalInfo.userInfo.bleDevice!=null){
				deviceId=GlobalInfo.userInfo.bleDevice.deviceId;
			}
		}break;
		case 3:{
			if(cb!=null){
				cb.sleepCallBack(deviceState, (byte)30);
			}
		}return;
		}
		
		if(!TextUtils.isEmpty(deviceId)){
			byte []data=ByteUtils.Str2Byte(deviceId);
			socket.putMsg2Server(data, (short)1027, (short)0, (byte)2, new SocketCallBack() {
				@Override
				public void callBack(FrameBean data) {
					DevicePower power=null;
					byte electricity=-1;
					if(data!=null){
						int index=0;
						short resCode=ByteUtils.byte2short(data.getMsgContent(), index);
						index+=2;
						if(resCode==0){
							power=new DevicePower();
							String deviceId=new String(data.getMsgContent(), index, 14);
							index+=14;
							byte powerState=data.getMsgContent()[index++];
							electricity=data.getMsgContent()[index++];
							power.setDeviceId(deviceId);
							power.setLeftPower(electricity);
							power.setPowerState(powerState);
						}
					}
					
					// cb gets 0 with the level on success, and 256 with -1 when there was no
					// reply, the code was nonzero, or the level byte itself was -1.
					if(cb!=null){
						cb.sleepCallBack(electricity==-1?256:0, electricity);
					}
				}
			});
		}
	}

	@Override
	public void beginSetSleepHelp(byte setModel,SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		// The body is short 56, then setModel.
		byte []data=new byte[3];
		System.arraycopy(ByteUtils.short2byte((short)56), 0, data, 0, 2);
		data[2]=setModel;
		socket.putMsg2Server(data, (short)256, (short)56, (byte) 1, notifyAck(cb));
	}

	@Override
	public void stopSetSleepHelp(byte model,byte save,SleepCallBack cb) {
		if(changeSocketIsNotLive(cb)){
			return;
		}
		// The body is short 57, model, save.
		byte []data=new byte[4];
		System.arraycopy(ByteUtils.short2byte((short)57), 0, data, 0, 2);
		data[2]=model;
		data[3]=save;
		socket.putMsg2Server(data, (short)256, (short)57, (byte) 1, notifyAck(cb));
	}


	/**
	 * Sends an empty body as type and sub id 805 and passes the raw frame to cb; there is no
	 * liveness check.
	 */
	@Override
	public void queryLightModelSet(SocketCallBack cb) {
		super.queryLightModelSet(cb);
		byte []data=new byte[0];
		socket.putMsg2Server(data, (short)805, (short)805, (byte) 2, cb);		
	}

	/**
	 * Set by informNoxLoadMusic. The load-status listener posts to whichever handler was set last.
	 */
	Handler handler ;
	
	/**
	 * The frame's id is compared with GlobalInfo.userInfo.nox.deviceName. The body is a sound
	 * index short, a load-info byte, then a schedule byte; they go out as what 1002 with arg1, obj
	 * as a Byte, and arg2.
	 */
	PackageUtils.OnGetNoxLoadStatusListener onGetNoxLoadStatusListener=new PackageUtils.OnGetNoxLoadStatusListener() {
		@Override
		public void onNoxLoadStatus(byte[] data, String deviceID, short deviceState) {
			String deviceIdString= GlobalInfo.userInfo.nox.deviceName;
			if(deviceIdString.equals(deviceID)){
				int index=0;
				short soundIndex=ByteUtils.byte2short(data, index);
				index+=2;
				byte loadINfo=data[index++];
				byte schedule=data[index++];
				Message msg = new Message();
				msg.what= 1002;
				msg.arg1=soundIndex;
				msg.arg2=schedule;
				msg.obj=loadINfo;
				handler.sendMessage(msg);
			}
		}
	};
	
	@Override
	public void informNoxLoadMusic(final SleepMusic sound, final byte musicType, final byte control,final SleepCallBack cb,short deviceState,Handler handler) {
		// The handler and listener are set before the liveness check, so they take effect even
		// when nothing is sent.
		this.handler=handler;
		socket.setOnGetNoxLoadStatusListener(onGetNoxLoadStatusListener);
		if(changeSocketIsNotLive(cb)){
			return;
		}
		// The 20-byte body is the id, the state short, musicType, control, then the sound id
		// short: 14 + 2 + 1 + 1 + 2 = 20 with a 14-byte id. It is sent as type 68.
		byte []data=new byte[20];
		int index=0;
		byte [] device=getDeviceId(deviceState);
		if(device==null){
			return;
		}
		System.arraycopy(device, 0, data, index, device.length);
		index+=device.length;
		System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, index, 2);
		index+=2;
		data[index++]=musicType;
		data[index++]=control;
		System.arraycopy(ByteUtils.short2byte(sound.id),0, data, index, 2);
		socket.putMsg2Server(data, (short)68, (short)0, (byte) 2, notifyAck(cb));
	}

}
