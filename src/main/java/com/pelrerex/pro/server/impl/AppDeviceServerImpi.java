/*
 * Runs sleep monitoring on the phone itself behind the DeviceServer interface, so callers that
 * normally talk to an external device get the phone's accelerometer service instead. A single
 * instance is created through getInstance, and its constructor binds to SleepHelperService. When
 * the binding connects, the service's AppRealtimeServer is stored and given appRealTimeCB, which
 * turns each algorithm output into RealTimeBean updates posted through putRealTime. Calls that
 * need the realtime server check that the binding has connected, and calls with nothing to do on a
 * phone either do nothing or answer the callback at once with result 0.
 */
package com.pelrerex.pro.server.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.renledex.jni.Algorithm_OUT_ACT;
import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.AlarmUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;

public class AppDeviceServerImpi extends DeviceServer {
	private static AppDeviceServerImpi instance;
	private Context context;
	private AppRealtimeServer appRealTimeServer;
	long t1 = 0;
	long t2 = 0;
	private SleepHelperService sleepHelperService;

	/**
	 * Empty array that serves only as the monitor for the double-checked creation in getInstance.
	 */
	private final static byte[] mLock = new byte[] {};

	private AlarmUtil alarmUtil;

	/**
	 * Only the first caller's context is kept: later calls return the existing instance whatever
	 * context they pass.
	 */
	public static AppDeviceServerImpi getInstance(Context context) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null) {
					instance = new AppDeviceServerImpi(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Binding starts here, so appRealTimeServer and sleepHelperService stay null until
	 * onServiceConnected runs later on the main thread.
	 */
	private AppDeviceServerImpi(Context context) {
		this.context = context;
		connAppService();
	}

	@Override
	public String toString() {
		return TAG;
	}

	/**
	 * Creates the AlarmUtil once and then re-initialises it on every call, so alarm settings are
	 * reread each time collection starts.
	 */
	public void initLabel() {
		if (alarmUtil == null) {
			alarmUtil = new AlarmUtil();
		}
		alarmUtil.init();
	}

	/**
	 * Does nothing until initLabel has created the AlarmUtil.
	 */
	@Override
	public void upateAlarm() {
		if (alarmUtil != null) {
			alarmUtil.init();
		}
	}

	/**
	 * No link is made: the state is marked successful and the callback gets result 0 at once.
	 */
	@Override
	public void ConnAndLogin(String deviceTag, int deviceType, String mac, SleepCallBack callBack) {
		setConnState(ConnState_Success, true);

		if (callBack != null) {
			callBack.sleepCallBack(0, "");
		}
	}

	@Override
	public void loginDevice(SleepCallBack callBack, String mac) {

	}

	@Override
	public void lookRealData(boolean look, short action, SleepCallBack callBack) {
		if (callBack != null) {
			callBack.sleepCallBack(0, "");
		}
	}

	public SleepHelperService getSleepHelperService() {
		return sleepHelperService;
	}

	public AppRealtimeServer getAppRealTimeServer() {
		return appRealTimeServer;
	}

	/**
	 * Binds through the application context, so the binding is not tied to the lifetime of
	 * whichever context was passed in.
	 */
	public void connAppService() {
		if (sleepHelperService == null) {
			Intent serviceIntent = new Intent(context, SleepHelperService.class);
			context.getApplicationContext().bindService(serviceIntent, new AppServiceConnection(), Context.BIND_AUTO_CREATE);
		}
	}

	private class AppServiceConnection implements ServiceConnection {

		/**
		 * On disconnect both references are cleared, so realtimeAction reports 68 and downHistory
		 * reports zero records until the service binds again.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.log(TAG + " onServiceDisconnected name:" + name.getShortClassName());
			sleepHelperService = null;
			appRealTimeServer = null;
		}

		/**
		 * The binder is cast to SleepHelperService.LocalBinder, so this only works for the
		 * in-process service. The realtime server's callback is set here, which routes its outputs
		 * into appRealTimeCB.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.log(TAG + " onServiceConnected name:" + name.getShortClassName());
			SleepHelperService.LocalBinder binder = (SleepHelperService.LocalBinder) service;
			sleepHelperService = binder.getService();
			appRealTimeServer = sleepHelperService.getAppRealTimeServer();
			appRealTimeServer.setCallBack(appRealTimeCB);
		}

	}

	/**
	 * Answers 68 when the service is not yet bound. Otherwise it starts or stops collection and
	 * answers 0, without waiting for the worker thread to begin or end.
	 */
	@Override
	public void realtimeAction(boolean is_collect, SleepCallBack callBack) {
		if (appRealTimeServer == null) {
			if (callBack != null) {
				callBack.sleepCallBack(68, "");
			}

			return;
		}

		if (is_collect) {
			// Alarm settings are refreshed before collection starts, so appRealTimeCB checks the
			// alarm window against current data.
			initLabel();
			setCollectState((byte) 1, false);
			appRealTimeServer.startSleep(false);
		} else {
			appRealTimeServer.stopSleep(false);
		}
		if (callBack != null) {
			callBack.sleepCallBack(0, "");
		}
	}

	/**
	 * Reports collection as byte 1 or 0 in the result object, and byte 0 when the service is not
	 * bound.
	 */
	@Override
	public void getCollectState(SleepCallBack callBack) {
		if (appRealTimeServer != null) {
			callBack.sleepCallBack(0, appRealTimeServer.getCollectState() ? (byte) 1 : (byte) 0);
		} else {
			callBack.sleepCallBack(0, (byte) 0);
		}
	}

	@Override
	public boolean connDevice(String deviceTag, int deviceType, String mac) {
		return false;
	}

	/**
	 * Each handler is added only once, so registering the same handler twice does not double its
	 * messages.
	 */
	@Override
	public void setRealTimesHandler(Handler handler) {
		if (!realHandler.contains(handler)) {
			realHandler.add(handler);
		}
	}

	@Override
	public boolean setLightIntenSity(byte intenSity, byte sex, SleepCallBack callBack) {
		return false;
	}

	/**
	 * Maps a device volume level on a scale of 16 onto the music stream's maximum and only writes
	 * it when it differs from the current level.
	 */
	@Override
	public boolean setVoice(byte volume, byte sex, SleepCallBack callBack) {
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// For example, volume 8 with a maximum of 15 gives ceil(0.5 × 15) = ceil(7.5) = 8.
		int index = (byte) Math.ceil((volume / 16.0f) * maxVolume);
		if (index != curVolume) {
			LogUtil.log(TAG + " setVoice max:" + maxVolume + ",cur:" + curVolume + ",value:" + volume + ",volume:" + index);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
		}
		return false;
	}

	/**
	 * 播放音频
	 */
	@Override
	public void playMusic(final byte target, final short musicIndex, final byte volume, final SleepCallBack sleepCallBack) {
		// A request made while music is already playing is dropped rather than restarting
		// playback.
		if (sleepHelperService != null && !sleepHelperService.isPlaying()) {
			sleepHelperService.playMusic(target, musicIndex, volume, sleepCallBack);
		}
	}

	/**
	 * 停止播放音频
	 */
	@Override
	public void stopPlayMusic(byte target, short musicIndex, SleepCallBack sleepCallBack) {
		if (sleepHelperService != null) {
			sleepHelperService.stopMusic();
		}
	}

	/**
	 * 获取音频是否在播放
	 */
	public void isMusicPlaying(final SleepCallBack callBack) {
		// Waits one second on a new thread before sampling, and the callback then runs on that
		// thread with 1 for playing or 0 otherwise. Without a bound service it answers 0 straight
		// away on the caller's thread.
		if (sleepHelperService != null) {
			new Thread() {

				@Override
				public void run() {
					SystemClock.sleep(1000);
					boolean isPlaying = sleepHelperService.isPlaying();
					if (callBack != null) {
						callBack.sleepCallBack(isPlaying ? 1 : 0, null);
					}
				}

			}.start();
		} else {
			if (callBack != null) {
				callBack.sleepCallBack(0, null);
			}
		}
	}

	@Override
	public void adjustLightOver(byte intenSity, SleepCallBack sleepCallBack) {

	}

	@Override
	public void notifyAlarmClock(long id, SleepCallBack sleepCallBack) {

	}

	@Override
	public void notifyAlarmClockOver(long id, SleepCallBack sleepCallBack) {

	}

	@Override
	public void removeAlartClock(long id, SleepCallBack sleepCallBack) {
		ClockHelper.delClock(context, id, sleepCallBack);
	}

	/**
	 * Only the music, volume, duration and light values are copied into the config sent to the
	 * server.
	 */
	@Override
	public void addSleepHelperConfig(byte helperOFF, byte voiseOFF, short musicIndex, byte voise, byte light, byte ZhiNengOFF, byte helperTime, SleepCallBack sleepCallBack,
			byte endTime_h, byte endTime_m, byte endLightValue, byte endVioceValue) {
		SleepHelperConfig config = new SleepHelperConfig();
		config.musicId = musicIndex;
		config.volume = voise;
		config.continueTime = helperTime;
		config.light = light;

		SleepHelperService.saveConfig2Server(config, sleepCallBack);
	}

	@Override
	public void closeServer() {

	}

	/**
	 * 获取历史数据，回调的参数值为获取到的数据数目
	 */
	@Override
	public void downHistory(final int curTime, int datalen, final SleepCallBack callBack) {
		// Runs on its own thread after a two-second pause. The callback's value is a record count
		// of 0 or 1, because at most one session is analysed.
		new Thread() {

			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int count = 0;
				// Copies the field once so a disconnect clearing it during this run cannot cause a
				// null dereference partway through.
				final AppRealtimeServer server = appRealTimeServer;
				if (server == null) {
					if (callBack != null) {
						callBack.sleepCallBack(0, count);
					}
					return;
				}
				Algorithm_OUT_ACT outData = server.getSleepResult();
				// A session is analysed and counted only when the native algorithm reports a sleep
				// count above zero.
				if (server.getSleepCount() > 0) {
					ClientAnalyzeData clientData = new ClientAnalyzeData();
					clientData.analyzeAppRealData(server.getStartTime(), SleepApplication.getScreenManager().getCurrentUserMemberID(), "", outData, null, null, null, null);

					count = 1;
				}

				if (callBack != null) {
					callBack.sleepCallBack(0, count);
				}

			}

		}.start();
	}

	@Override
	public void getDeviceVersion(String mac, short deviceType, SleepCallBack callBack) {
		// the phone has no firmware version to ask for: answer at once, so the caller goes on
		if (callBack != null) {
			callBack.sleepCallBack(256, null);
		}
	}

	@Override
	public void queryHistoryRange(int type, int end, SleepCallBack callBack) {

	}

	@Override
	public boolean setRealTimeFrequency(int type) {
		return false;
	}

	@Override
	public void setRawDataCb(SleepCallBack callBack) {

	}

	/**
	 * Builds the clock from the given fields, saves it to the server and then schedules it locally
	 * with the same object.
	 */
	@Override
	public void addAlarmClockConfig(long id, byte state, byte mode, byte time, byte h, byte m, byte week, byte repeat, byte early, byte volume, byte light, byte smartAndY_N, short musicIndex,
			SleepCallBack sleepCallBack) {

		SmartClock clock = new SmartClock();
		clock.id = id;
		clock.enable = state;
		clock.repeat = SleepUtil.getWeekRepeat(week);
		clock.hour = h;
		clock.minute = m;
		clock.cycle = repeat;
		clock.greedyTime = early;
		clock.volume = volume;
		clock.musicId = musicIndex;
		clock.remindTimeRange = time;

		ClockHelper.saveClock2Server(clock, sleepCallBack);
		ClockHelper.setAlarmClock(context, clock);
	}

	@Override
	public void setRawDataHandler(Handler mHandler) {

	}

	@Override
	public void actionSleepHelper(byte action, byte time, byte voice, SleepCallBack sleepCallBack) {

	}

	@Override
	public void actionSeeRawData(boolean on, short collectTime, SleepCallBack callBack) {

	}

	@Override
	public boolean deviceHasUpdate(short deviceType) {
		return false;
	}

	@Override
	public void setAutoMonite(BaseClock sleepRemind, SleepCallBack callBack, short deviceType) {

	}

	@Override
	public void getDeviceBattery(SleepCallBack sleepCallBack, short type) {

	}

	public SleepCallBack getPhoneTestCB() {
		return PhoneTestTip;
	}

	/**
	 * Set while a placement test runs; appRealTimeCB forwards placement tips to it instead of
	 * doing its normal processing.
	 */
	private SleepCallBack PhoneTestTip;

	/**
	 * Stores the test callback before starting the test, so the first outputs are already routed
	 * to it.
	 */
	@Override
	public void beginTest(SleepCallBack PhoneTestTip) {
		LogUtil.log(TAG + " beginTest PhoneTestTip:" + (PhoneTestTip == null));
		this.PhoneTestTip = PhoneTestTip;
		appRealTimeServer.beginTest();
	}

	/**
	 * Clearing the callback sends later outputs back to the normal sleep and alarm handling.
	 */
	@Override
	public void endTest() {
		LogUtil.log(TAG + " endTest PhoneTestTip-----------");

		if (appRealTimeServer != null) {
			appRealTimeServer.endTest();
		}
		if (PhoneTestTip != null) {
			PhoneTestTip = null;
		}
	}

	/**
	 * Stops any collection without a callback; if the service is unbound this just returns.
	 */
	@Override
	public void onAppExit() {
		super.onAppExit();
		realtimeAction(false, null);
	}

	/**
	 * Counts consecutive outputs whose alarm flag is 0; it is reset when it reaches a multiple of
	 * 20.
	 */
	private int count = 0;
	/**
	 * Receives outputs from the realtime worker, which passes along only every other sample while
	 * counting. During a test, only the placement tip is forwarded.
	 */
	private SleepCallBack appRealTimeCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object object) {
			Algorithm_OUT_ACT outData = (Algorithm_OUT_ACT) object;

			if (outData != null) {
				if (PhoneTestTip != null) {
					PhoneTestTip.sleepCallBack(0, outData.getFlag_Placement_TestTip());
				} else {
					// Inside the alarm window, the window length is passed to the native algorithm
					// before this output is examined.
					if (alarmUtil != null && alarmUtil.alarmTime()) {
						appRealTimeServer.setAlertEnable(alarmUtil.getAlarmRangeTime());
					}

					// A sleep-music flag of 0 posts a bean with the sleep flag set.
					if (outData.getFlag_Sleep_Music() == 0) {
						RealTimeBean realData = new RealTimeBean();
						realData.setDeviceState((short) 0);
						realData.setSleepFlag(1);
						putRealTime(realData);
					}
					if (outData.getFlag_Alarm_Clock() == 0) {
						count++;
						// With alarm flag 0, a bean clearing the sleep flag is posted only on
						// every 20th such output, which throttles these updates.
						if (count % 20 == 0) {
							RealTimeBean realData = new RealTimeBean();
							realData.setSleepFlag(0);
							realData.setDeviceState((short) 0);
							putRealTime(realData);
							count = 0;
						}
					} else if (outData.getFlag_Alarm_Clock() == 1) {// 起床
						RealTimeBean realData = new RealTimeBean();
						realData.setDeviceState((short) 0);
						realData.setWakeFlag(1);
						putRealTime(realData);
					}
				}
			}
		}
	};

	/**
	 * Acts only when the global sleep config status is 1, status is 2 and voise is 1. It then
	 * makes two actionSleepHelper calls: the first with action 2 and no callback, and the second
	 * with action 0, passing the caller's callback.
	 */
	@Override
	public void stopSetSleepHelp(byte status, byte voise, SleepCallBack sleepCallBack) {
		LogUtil.log(TAG + " stopSetSleepHelp model:" + status + ",save:" + voise + ",enable:" + GlobalInfo.sleepConfig.status);
		if (GlobalInfo.sleepConfig.status == 1 && status == 2 && voise == 1) {
			actionSleepHelper((byte) 2, (byte) 0, (byte) 0, null);
			actionSleepHelper((byte) 0, (byte) 0, (byte) 1, sleepCallBack);
		}
	}
}
