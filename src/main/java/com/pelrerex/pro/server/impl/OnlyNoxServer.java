/*
 * Extends the device server so the phone's own realtime sleep algorithm runs alongside the device
 * connection that AppDeviceServerImpi provides. Starting a session turns collection on and
 * registers appRealTimeCB. Each algorithm result can trigger a reconnect at the connect time, end
 * the sleep helper, send a realtime report every 20 results, or start the smart alarm ring.
 * One-shot flags and retry counters keep each of these actions from repeating. Ending a session
 * stops phone collection and, if sleep samples exist, tells the server with command 0x0043 before
 * completing. ConnAndLogin assigns appDeviceServerImpi, which most other methods dereference, so
 * it must run first.
 */
package com.pelrerex.pro.server.impl;

import android.app.Activity;

import com.renledex.jni.Algorithm_OUT_ACT;
import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.utils.AlarmUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;
import com.pelrerex.steward.R;

public class OnlyNoxServer extends LightAndRODeviceServer { 

	private AlarmUtil alarmUtil;
	/**
	 * One-shot guards: once set, the matching action is not sent again until a failure callback
	 * clears the flag or initLabel resets it.
	 */
	private boolean sleepMusicHasSend;
	private boolean alarmMusicHadSend;
	private AppDeviceServerImpi appDeviceServerImpi;
	/**
	 * Counts results whose alarm flag is 0 and drives the every-20 realtime report.
	 */
	private int count=0;
	
	
	/**
	 * Failure counters for the sleep-helper stop and the alarm ring commands; each is reset to 0
	 * on success or when retrying gives up.
	 */
	private byte SleepHelpOverReTryTime=0;
	private byte AlarmSendReTryTime=0;
	
	
	/**
	 * Runs at the start of each realtimeAction(true) session. It replaces alarmUtil with a fresh,
	 * initialised instance and re-arms both one-shot flags.
	 */
	public void initLabel() {
		this.beginGetData = false;
		sleepMusicHasSend = false;
		alarmMusicHadSend = false;  
		alarmUtil = new AlarmUtil();
		alarmUtil.init();
	}

	@Override
	public void upateAlarm() {
		// Does nothing until initLabel has created alarmUtil.
		if (alarmUtil != null) {
			alarmUtil.init();
		}
	}

	@Override
	public void getCollectState(SleepCallBack callBack) {
		// Copies the phone collection state into this server's collect state without firing a
		// callback, then always reports 0.
		final boolean app = appDeviceServerImpi.getAppRealTimeServer()
				.getCollectState();
		if (app) {
			setCollectState((byte) 1, false);
		} else {
			setCollectState((byte) 0, false);
		}
		if (callBack != null)
			callBack.sleepCallBack(0, "");
	} 
	@Override
	public void beginTest(SleepCallBack PhoneTestTip) { 
		appDeviceServerImpi.beginTest(PhoneTestTip);
	}
	 
	@Override
	public void endTest() { 
		appDeviceServerImpi.endTest();
	}

	/**
	 * Wraps the login callback. After a successful login it starts the real-data query, and if
	 * that query reports 6 while MainActivity is in front, it shows the no-link image. Any
	 * non-zero login code reaches cb as 256.
	 */
	@Override
	public void ConnAndLogin(final String address, final int port,
			final String deviceId, final SleepCallBack cb) {
		appDeviceServerImpi = AppDeviceServerImpi
				.getInstance(SleepApplication.getScreenManager());
		SleepCallBack sleepCallBack = new SleepCallBack() {
			@Override
			public void sleepCallBack(int retCode, Object obj) {
				if (retCode == 0) {
					lookRealData(true, (short) 2, new SleepCallBack() {
						@Override
						public void sleepCallBack(int retCode, Object obj) { 
								if (retCode == 6) {
									Activity current = SleepApplication.getScreenManager()
											.currentActivity();
									if (current instanceof MainActivity) {
										((MainActivity) current)
												.addException(R.drawable.bg_luna_nolink);
									} 
								} 
						}
					});
				}
				if (cb != null) {
					if (retCode != 0)
						retCode = 256;
					cb.sleepCallBack(retCode, obj);
				}
 
			}
		};
		super.ConnAndLogin(address, port, deviceId, sleepCallBack);
	}
	// 手机实时算法结果回调
	private SleepCallBack appRealTimeCB = new SleepCallBack() {
		@Override
		public void sleepCallBack(int state, final Object obj) { 
			// Handles each algorithm result from the phone. The placement test tip is forwarded
			// first. If the connect time has arrived, the only further action is a reconnect;
			// otherwise the sleep-helper, realtime-report and alarm branches are checked in turn.
			Algorithm_OUT_ACT algorithmOutAct = (Algorithm_OUT_ACT) obj;
			if(algorithmOutAct!=null){
			SleepCallBack testHelpCB = appDeviceServerImpi.getPhoneTestCB();
			if (testHelpCB != null) {
				testHelpCB.sleepCallBack(0, algorithmOutAct.getFlag_Placement_TestTip());
			} 
			if(alarmUtil.connTimeCome()){
				if (GlobalInfo.userInfo.nox != null) {
					final String deviceId = GlobalInfo.userInfo.nox.deviceId;
					ConnAndLogin(SleepConfig.SOCKETADRESS,
							SleepConfig.SOCKETPORT, deviceId, null);
					LogUtil.log(TAG+" connecttime------did:"+deviceId);
				}
			}else{
				// The alarm can only ring on a result where alarmTime() is true, because
				// needAlterCome stays false otherwise.
				boolean needAlterCome =false;
            if(alarmUtil.alarmTime()){
            	needAlterCome = true;
				appDeviceServerImpi.getAppRealTimeServer()
						.setAlertEnable(alarmUtil.getAlarmRangeTime());  
				LogUtil.log(TAG+" alarmtime------");
				}
			
			// Runs when the sleep-music flag drops to 0. If the device is disconnected, it
			// reconnects, and a successful login re-arms the flag so the next result sends the
			// stop. If connected, it sends actionSleepHelper(5,0,0): success closes the server,
			// and failure re-arms until the counter passes 10. That gives up to 12 attempts, after
			// which the server is closed anyway.
			if (algorithmOutAct.getFlag_Sleep_Music() == 0
						&& !sleepMusicHasSend) {//非睡觉   睡眠小助手 并且没有发
					LogUtil.log(TAG+" stop sleephelper------bconns:"+getbConnState());
					TraceLog.LogAction(TraceLog.EndSleepHelper, 200);
					sleepMusicHasSend = true;
					if (getbConnState() != ConnState_Success) {//当前是否断开
						if (GlobalInfo.userInfo.nox != null) {
							String deviceId = GlobalInfo.userInfo.nox.deviceId;
							ConnAndLogin(SleepConfig.SOCKETADRESS,
									SleepConfig.SOCKETPORT, deviceId,
									new SleepCallBack() {
										@Override
										public void sleepCallBack(int state,
												Object obj) { 
											if(state==0){
												sleepMusicHasSend = false;
											}
										}
									});
						}
					} else { 
							actionSleepHelper((byte) 5, (byte) 0, (byte) 0, new SleepCallBack() {
								 @Override
								public void sleepCallBack(int state, Object obj) {
									 LogUtil.log(TAG+" actionSleepHelper------res:"+state+",SleepHelpOverReTryTime:"+SleepHelpOverReTryTime);
									 if(state==0){
										 SleepHelpOverReTryTime=0;
										 closeServer();
									 }else{
										 if(SleepHelpOverReTryTime>10){
											 SleepHelpOverReTryTime=0;
										   closeServer();
										 }else{
											 sleepMusicHasSend = false;
											 SleepHelpOverReTryTime++;
										 }
									 }
								}
							});
						}
				}
				if (algorithmOutAct.getFlag_Alarm_Clock() == 0) {
					count++;
					// For example, on the 20th such result a RealTimeBean with sleep flag 0 and
					// device state 0 is sent, and the count restarts at 0.
					if(count%20==0){ // 每20次上报一次实时状态
						RealTimeBean realTimeBean=new RealTimeBean();
						realTimeBean.setSleepFlag(0);
						realTimeBean.setDeviceState((short)0);
						putRealTime(realTimeBean);
						count = 0;
					}
				
				} else if (needAlterCome&&algorithmOutAct.getFlag_Alarm_Clock() == 1
						&& !alarmMusicHadSend) {
					// Sent at most once per session unless a failure re-arms it.
					LogUtil.log(TAG+" smart clock trigger----------bConnS:"+getbConnState());
					alarmMusicHadSend = true;
					// While disconnected, the login callback clears the flag whatever the result,
					// so the ring is tried again on a later alarm-time result.
					if (getbConnState() != ConnState_Success) {
						if (GlobalInfo.userInfo.nox != null) {
							final String deviceId = GlobalInfo.userInfo.nox.deviceId;
							ConnAndLogin(SleepConfig.SOCKETADRESS,
									SleepConfig.SOCKETPORT, deviceId,
									new SleepCallBack() {
										@Override
										public void sleepCallBack(int state,
												Object obj) {
											alarmMusicHadSend = false;
											
										}
									});
						}
					} else { 
					    
						// Always rings the first clock, so GlobalInfo.clocks must not be empty
						// here.
						final SmartClock clock = GlobalInfo.clocks.get(0);
						beginAlartRing(true, clock.id, new SleepCallBack() {
									@Override
									public void sleepCallBack(int res,
											Object obj) {
										LogUtil.log(TAG+" smart clock trigger----------------res:"+res+",obj:"+obj+",clock:"+clock);
										if (res == 0) {
											// A clock with no weekly repeat is disabled and saved
											// after it rings.
											if (clock.getWeekRepeat() == 0) {
												clock.enable = 0;
												ClockHelper.saveClock2Server(
														clock,
														 null);
											}
											alarmMusicHadSend = true;
											AlarmSendReTryTime=0;
											  TraceLog.LogAction(TraceLog.AlarmBeginRing, TimeUtill.getCurrentTimeInt());
										}else{ 
											// Failures re-arm the ring for the first 9 tries; the
											// 10th failure resets the counter and stops retrying.
											AlarmSendReTryTime++;
									        if(AlarmSendReTryTime<10){
									        	alarmMusicHadSend = false;
									        }else{
									        	AlarmSendReTryTime=0;
									        	alarmMusicHadSend = true;
									        }
										} 
									}
								});
					}
				}
			  }
			}
		}
	};

	/**
	 * Set by realtimeActionNotCallNox and cleared by realtimeAction. While true, the next
	 * quaryDeviceWorkModel skips the device query and clears it, and setConnState treats every
	 * state as success.
	 */
	private boolean notCallNox = false; 
	/**
	 * Counts successful callbacks when a session ends; the first does the cleanup and the second
	 * carries the server's notify ack.
	 */
	private int getUpCount = 0;

	/**
	 * Starts or stops phone collection without sending anything to the device, then always reports
	 * 0. cb must be non-null.
	 */
	public void realtimeActionNotCallNox(boolean beginGetData, final SleepCallBack cb) {
		if (beginGetData) {
			  TraceLog.LogAction(TraceLog.BeginSleepHelper, 111);
			  setCollectState((byte) 1, false); // 采集接口
			  appDeviceServerImpi.getAppRealTimeServer()
						.setCallBack(appRealTimeCB); 
			  appDeviceServerImpi.getAppRealTimeServer().startSleep(false);
		} else { 
			appDeviceServerImpi.getAppRealTimeServer().stopSleep(false);
			setCollectState((byte) 0, false); // 采集接口  
		} 
		notCallNox = true;
		cb.sleepCallBack(0, "");
	}

	@Override
	public void quaryDeviceWorkModel(final SleepCallBack cb) {
		if (notCallNox) {
			notCallNox = false;
		} else {
			super.quaryDeviceWorkModel(cb);
		}
	}
	
	
	/**
	 * Starting a session resets the labels, and the phone collection is switched on only after the
	 * superclass reports success. cb is called exactly once on this path.
	 */
	@Override
	public void realtimeAction(boolean beginGetData, final SleepCallBack cb) { 
		notCallNox = false; 
		if (beginGetData) {
			initLabel(); 
			SleepCallBack sc = new SleepCallBack() {
				@Override
				public void sleepCallBack(int retCode, Object obj) {
					if (retCode == 0) {
						  TraceLog.LogAction(TraceLog.BeginSleepHelper, 111);
						  setCollectState((byte) 1, false); // 采集接口
						  appDeviceServerImpi.getAppRealTimeServer()
									.setCallBack(appRealTimeCB); 
						  appDeviceServerImpi.getAppRealTimeServer().startSleep(false);
					}
					cb.sleepCallBack(retCode, obj);	
				}
			};
			super.realtimeAction(beginGetData, sc);
		} else { 
			getUpCount = 0;
			// On success the first call stops phone collection. If samples exist, it sends
			// notifyServerDownEnvrioment with this same callback, and the ack then arrives as the
			// second call, which is passed to cb. With no samples, cb gets 0 straight away. A
			// non-zero code is passed to cb at any stage.
			SleepCallBack getUpCallBack = new SleepCallBack() {
				@Override
				public void sleepCallBack(int retCode, Object obj) {
					if (retCode == 0) {
						getUpCount++;
						if (getUpCount == 1) {
							appDeviceServerImpi.getAppRealTimeServer()
									.stopSleep(false);
							setCollectState((byte) 0, false); // 采集接口 
							int sleepCount = appDeviceServerImpi
									.getAppRealTimeServer().getSleepCount();
							if (sleepCount > 0 && GlobalInfo.userInfo!=null && GlobalInfo.userInfo.nox!=null) {
								notifyServerDownEnvrioment(
										GlobalInfo.userInfo.nox.deviceId,
										(short) 0x02, GlobalInfo.userInfo.userId, appDeviceServerImpi.getAppRealTimeServer().getStartTime(), sleepCount,
										this);
							} else {
								cb.sleepCallBack(0, obj);
							}
						} else if (getUpCount == 2) {
							cb.sleepCallBack(retCode, obj);
						}
					} else {
						cb.sleepCallBack(retCode, obj);
					}

				}
			};
			super.realtimeAction(beginGetData, getUpCallBack);
		}
	}

	@Override
	public void onAppExit() {
		super.onAppExit();
		// Ends the session after the superclass exit handling, ignoring the result.
		realtimeAction(false, new SleepCallBack() {
			@Override
			public void sleepCallBack(int retCode, Object obj) {
			}
		});
	}
	
	/**
	 * Builds a 30-byte body: 2-byte command, 14-byte device id, 2-byte type, then 4-byte user id,
	 * start time and sleep count (2+14+2+4+4+4 = 30). Str2Byte must return at least 14 bytes, or
	 * arraycopy throws. Nothing is sent when changeSocketIsNotLive(cb) returns true.
	 */
	public void notifyServerDownEnvrioment(final String DevID, short DevType, int UserID,
			int StarTime, int SleepTime, final SleepCallBack cb) {

		if (changeSocketIsNotLive(cb)) {
			return;
		}
		int offest = 0;
		byte[] data = new byte[30];
		byte[] cmd = ByteUtils.short2byte((short) 0x0043);
		System.arraycopy(cmd, 0, data, offest, 2);
		offest += 2;
		byte[] devid = ByteUtils.Str2Byte(DevID);
		System.arraycopy(devid, 0, data, offest, 14);
		offest += 14;
		byte[] devtyp = ByteUtils.short2byte(DevType);
		System.arraycopy(devtyp, 0, data, offest, 2);
		offest += 2;
		byte[] userid = ByteUtils.int2byte(UserID);
		System.arraycopy(userid, 0, data, offest, 4);
		offest += 4;
		byte[] starTime = ByteUtils.int2byte(StarTime);
		System.arraycopy(starTime, 0, data, offest, 4);
		offest += 4;
		byte[] sleepTime = ByteUtils.int2byte(SleepTime);
		System.arraycopy(sleepTime, 0, data, offest, 4);
	 
		offest += 4;
		socket.putMsg2Server(data, (short) 256, (short)0x0043, (byte) 1,
				notifyAck(cb));
	}
	

	@Override
	public void downHistory(final int beginTime, final int endTime,
			final SleepCallBack callBack) {

		// Runs on a background thread, so callBack is invoked off the caller's thread.
		new Thread() {
			@Override
			public void run() {
				// Waits 15 × 500 ms = 7.5 s before reading the phone session, and keeps waiting
				// even if interrupted.
				for (int i = 0; i < 15; i++) { 
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) { 
						e.printStackTrace();
					}
				}
				// null before the helper service binds or after it disconnects: no data then
				final AppRealtimeServer server = appDeviceServerImpi.getAppRealTimeServer();
				int count = server == null ? 0 : server.getSleepCount();
				boolean hasData = false;
				// Environment data is fetched for the start time ±1. The phone result is analysed
				// with those values, or with nulls when none are returned. The result is always
				// code 0, with obj 1 only when an analysis ran.
				if (count > 0) { 
					HistoryDataServer hisServer = new HistoryDataServer();
					Detail envrionment = hisServer.downHistoryEnvrionmentData(
							server.getStartTime()-1, server.getStartTime()+1, 1, 1);
					if (appDeviceServerImpi.getAppRealTimeServer() != null) {
						Algorithm_OUT_ACT sleepResult = appDeviceServerImpi
								.getAppRealTimeServer().getSleepResult();
						if (sleepResult != null) { 
							ClientAnalyzeData clientAnalyzeData = new ClientAnalyzeData();
							if(envrionment!=null&&envrionment.geteTemp()!=null)
							clientAnalyzeData.analyzeAppRealData(
									appDeviceServerImpi.getAppRealTimeServer()
											.getStartTime(), SleepApplication
											.getScreenManager()
											.getCurrentUserMemberID(), "",
									sleepResult, envrionment.geteTemp(),
									envrionment.geteHumidity(),
									envrionment.geteNoise(),
									envrionment.geteLight());
							else {
								clientAnalyzeData.analyzeAppRealData(
										appDeviceServerImpi.getAppRealTimeServer()
												.getStartTime(), SleepApplication
												.getScreenManager()
												.getCurrentUserMemberID(), "",
										sleepResult, null, null, null, null);
								
							}
							hasData = true;
						}
					} 
					if (callBack != null)
						callBack.sleepCallBack(0, hasData?1:0);
				}else{
					if (callBack != null)
						callBack.sleepCallBack(0, 0);
				}
			}
		}.start();
	}
	@Override
	public void setConnState(byte s, final boolean needCB) { 
		// In phone-only mode every state is reported as connected.
		if(notCallNox){
			s = ConnState_Success;
		}
		// While the phone is collecting, a device disconnect is applied without a callback and a
		// reconnect fires one. Otherwise needCB is used as given.
		if(appDeviceServerImpi!=null&&appDeviceServerImpi.getAppRealTimeServer()!=null&&getCollectState()==1){
			if (s!= ConnState_Success) {
				//设备断开。但是手机没断开，并且是在测信号
				super.setConnState(s, false);
			}else{
				super.setConnState(s, true);
			}
		}else{ 
			super.setConnState(s, needCB); 
		} 
	}
	@Override
	public void getDeviceVersion(String devID,short type, SleepCallBack callBack) {
		super.getDeviceVersion(devID,type,callBack);
	}
}
