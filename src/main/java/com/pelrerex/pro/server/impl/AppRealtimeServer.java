/*
 * Collects accelerometer samples while a sleep session or placement test runs and feeds them one
 * by one to the native sleep algorithm. The sensor listener converts each reading to g and queues
 * it, and a worker thread takes samples from the queue, fills the shared input object and passes
 * each result to the registered callback. onCreate must run before startSleep, because it creates
 * the sensor, the native wrapper and the queue. startSleep registers the listener, the screen-off
 * receiver and the worker. stopSleep undoes all three and then closes the native session.
 */
package com.pelrerex.pro.server.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;

import com.renledex.jni.Algorithm_IN_ACT;
import com.renledex.jni.Algorithm_OUT_ACT;
import com.renledex.jni.PhoneSleepJni;
import com.renledex.socket.LogUtil;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.NoneActivity;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.AppSleepTestFile;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class AppRealtimeServer {

	private static final String TAG = AppRealtimeServer.class.getSimpleName();
	private SleepHelperService sleepService;
	private SleepCallBack callBack;
	private PhoneSleepJni sleepJni;

	public AppRealtimeServer(SleepHelperService sleepService) {
		this.sleepService = sleepService;
	}

	/**
	 * Stamped with the current time only for non-test sessions, so a test does not overwrite the
	 * start of the last real session.
	 */
	private int startTime;

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setCallBack(SleepCallBack callBack) {
		this.callBack = callBack;
	}

	private AppSleepTestFile testFile;

	private SensorManager sensorManager;
	private Sensor accelerometerSensor;

	public void onCreate() {
		sensorManager = (SensorManager) sleepService.getSystemService(Context.SENSOR_SERVICE);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sleepJni = new PhoneSleepJni();
		// Holds up to 10240 samples; once the queue is full, offer drops new readings.
		dataQueue = new LinkedBlockingDeque<float[]>(10 * 1024);
	}

	public void setAlertEnable(short time) {
		sleepJni.setAlartBegin(time);
	}

	private Thread writeThread;

	private BlockingQueue<float[]> dataQueue;

	/**
	 * 125 × 250 = 31250 microseconds between readings, roughly 32 readings a second, passed to
	 * registerListener as a sampling period.
	 */
	private final int frequency = 125 * 250;

	private boolean collectState;

	/**
	 * Tells the worker loop to end; it is set by stopSleep or by the worker itself after repeated
	 * timeouts.
	 */
	private boolean writeOver = false;

	/**
	 * Counts consecutive queue timeouts that saw no sample, during a normal session only.
	 */
	private int failCount = 0;

	public boolean getCollectState() {
		return collectState;
	}

	/**
	 * Only acts when collection is off, so a repeated call neither re-registers receivers nor
	 * resets the native memory.
	 */
	public void startSleep(final boolean isTest) {
		LogUtil.log(TAG + " startMonitor test:" + isTest + ",collS:" + collectState);
		if (!collectState) {
			// App state 5 marks a test and 2 a normal session; the worker reads this state before
			// every poll.
			sleepJni.setAppState(isTest ? (byte) 5 : (byte) 2);
			collectState = true;
			sleepJni.freeMemory();
			sleepJni.initMemory();

			sleepService.startSleep(isTest);
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction(Intent.ACTION_SCREEN_OFF);
			sleepService.registerReceiver(screenReceiver, filter1);

			registerLis();

			if (!isTest) {
				startTime = TimeUtill.getCurrentTimeInt();
			}

			failCount = 0;

			writeOver = false;
			// Only starts a new worker if none is alive, so one left over from an earlier session
			// is reused.
			if (writeThread == null || !writeThread.isAlive()) {
				writeThread = new Thread(run);
				writeThread.start();
			} else {
				LogUtil.log(TAG + " run alive----------");
			}

			TraceLog.LogAction(TraceLog.BeginRealTime, startTime);
		}

	}

	private Runnable run = new Runnable() {

		@Override
		public void run() {
			try {
				if (sleepJni.getAppState() == 2) {
				}
				outer: while (!writeOver) {
					// Each outer pass starts counting from 0, and every timeout restarts the pass,
					// so count holds the samples received since the last timeout.
					int count = 0;
					while (true) {
						in.Flag_Control = sleepJni.getAppState();
						float[] data = dataQueue.poll(20, TimeUnit.MILLISECONDS);
						if (data == null) {
							// Only in a normal session (state 2) does a timeout pause for five
							// seconds and count as a failure; otherwise the loop just rechecks
							// writeOver every 20 ms.
							if (in.Flag_Control == 2) {
								LogUtil.log(TAG + " " + (TAG + " collect count:" + count + ",flag:" + in.Flag_Control) + ",fail:" + failCount);

								Thread.sleep(5000);
								if (count == 0) {
									failCount++;
									if (failCount == 2) {
										continue outer;
									}
									// After five timeouts in a row with no sample in between, for
									// example when the sensor stops delivering, the worker ends
									// itself and clears writeThread.
									if (failCount >= 5) {
										writeOver = true;
										writeThread = null;
										break;
									}
								} else {
									failCount = 0;
								}
							}
							// no data: re-check writeOver and start counting again
							continue outer;
						}

						in.X_Data = data[0];
						in.Y_Data = data[1];
						in.Z_Data = data[2];
						in.Alarm_Duration = sleepJni.getAlartBegin();

						Algorithm_OUT_ACT out = sleepJni.phoneSleep(in);
						// count only grows in state 2, so a normal session delivers every other
						// output, while a test (count stays 0) delivers every output.
						if (callBack != null && count % 2 == 0) {
							callBack.sleepCallBack(0, out);
						}
						if (in.Flag_Control == 2) {
							count++;
						}
					}
					break;
				}
				LogUtil.log(TAG + " collect data over------fail:" + failCount);
			} catch (Exception e) {
				LogUtil.log(TAG + " collect data exception=======e:" + e.getMessage());
			}
		}
	};

	public Algorithm_OUT_ACT getSleepResult() {
		return sleepJni == null ? null : sleepJni.getSleepResult();
	}

	/**
	 * A single input object is reused for every sample and is only written by the worker.
	 */
	private Algorithm_IN_ACT in = new Algorithm_IN_ACT();

	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor == accelerometerSensor) {
				// 加速度传感器 获取x,y,z轴方向的加速度
				if (collectState) {
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];

					// m/s² 换算为 g
					float g1 = 0.10197162f;
					// For example, a reading of 9.80665 m/s² becomes 1.0 g.
					float[] data = { x * g1, y * g1, z * g1 };
					dataQueue.offer(data);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public void registerLis() {
		LogUtil.log(TAG + " registerLis-------------------------");
		sensorManager.registerListener(sensorEventListener, accelerometerSensor, frequency);
	}

	public void beginTest() {
		startSleep(true);
	}

	public void endTest() {
		stopSleep(true);
	}

	/**
	 * The interrupt makes a pending poll or sleep throw, which the worker catches and logs before
	 * it exits.
	 */
	public void stopSleep(boolean isTest) {
		LogUtil.log(TAG + " stopMonitor test:" + isTest + ",collS:" + collectState);
		if (collectState) {
			collectState = false;
			try {
				sleepService.unregisterReceiver(screenReceiver);
			} catch (Exception e) {
			}
			try {
				sensorManager.unregisterListener(sensorEventListener);
			} catch (Exception e) {
			}
			// The worker is interrupted and awaited, so it has exited before queued samples are
			// discarded and the native session is closed.
			writeOver = true;
			Thread worker = writeThread;
			writeThread = null;
			// Skips the join when stopSleep runs on the worker itself, which would otherwise wait
			// on its own thread forever.
			if (worker != null && worker != Thread.currentThread()) {
				worker.interrupt();
				try {
					worker.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			dataQueue.clear();
			sleepService.stopSleep(isTest);
			sleepJni.SleepOver();
		}
	}

	public int getSleepCount() {
		return sleepJni.SleepCountTime();
	}

	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String phoneStatus = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(phoneStatus)) {
				// Only when the stored preference is on does it open NoneActivity 500 ms after the
				// screen turns off, unless NoneActivity reports the screen as already off.
				boolean appFt = sleepService.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("appMonitorForeground", false);
				if (appFt) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							boolean foregroud = SleepUtil.isAppForeground(sleepService);
							LogUtil.log(TAG + " screen off------------foreground:" + foregroud + ",screenOff:" + NoneActivity.screenOff);
							if (!NoneActivity.screenOff) {
								Intent in = new Intent(sleepService, NoneActivity.class);
								in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								sleepService.startActivity(in);
							}
						}
					}, 500);
				}
			}
		}
	};

	/**
	 * Created when this object is built, so the delayed runnables run on that thread's looper.
	 */
	private Handler handler = new Handler();

}
