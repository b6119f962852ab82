/*
 * Shows a ringing alarm over the lock screen and handles snooze and dismissal for the SmartClock
 * passed in the "clock" extra. initUI takes a wake lock, starts the music through server and
 * schedules greedySleep after CLOCK_CONTINUE_TIME. greedySleep stops the music, spends one snooze
 * and starts a per-second countdown in updateGreedyTime. When the countdown ends, the alarm rings
 * again and either schedules another snooze or schedules closeClockTask. Sliding closeAlarmView
 * far enough, or closeClockTask firing on its own, opens the follow-up screen and tears down
 * through closeClock. All timers run on one Handler on the main thread.
 */
package com.pelrerex.pro.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;

import java.util.Calendar;

public class AlarmActivity extends BaseActivity {
	/**
	 * Six minutes (6 * 60 * 1000 ms) of ringing. After that the alarm snoozes by itself, or closes
	 * if no snoozes remain.
	 */
	private static final int CLOCK_CONTINUE_TIME = 6 * 60 * 1000;
	private Handler handler = new Handler();
	/**
	 * True once teardown is already handled. It stops onDestroy from calling closeClock again,
	 * which reads clock fields and would fail when clock is null.
	 */
	private boolean clockOver = false;
	private PowerManager.WakeLock wakeLock;
	private View parent;
	private TextView tvTips;

	private TextView tvHour;
	private TextView tvMinute;
	private TextView tvApm;
	private SmartClock clock;

	/**
	 * Fires on each ACTION_TIME_TICK, once a minute, to refresh the displayed time.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setAlarmTime();
		}
	};
	private ActivityManager activityManger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 窗口对用户可见
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_alarm);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		parent = findViewById(R.id.parent);
		tvHour = (TextView) findViewById(R.id.tv_hour);
		tvMinute = (TextView) findViewById(R.id.tv_minute);
		tvApm = (TextView) findViewById(R.id.time_unit);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		closeAlarmView = findViewById(R.id.close_alarm);
	}

	@Override
	public void initListener() {
		parent.setOnClickListener(this);
		closeAlarmView.setOnTouchListener(onTouchListener);
	}

	@Override
	public void initUI() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		// The lock is not reference-counted, so the repeated acquire() in updateGreedyTime is
		// undone by the single release() in closeClock.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		activityManger = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		clock = (SmartClock) getIntent().getSerializableExtra("clock");
		LogUtil.log(TAG + " initUI clock:" + clock + ",server:" + server
				+ ",screenLight:" + GlobalInfo.screenLight);
		// Without a clock extra there is nothing to ring. clockOver is set before finish() so
		// onDestroy skips closeClock.
		if (clock == null) {
			clockOver = true;
			wakeLock.release();
			finish();
			return;
		}
		if (GlobalInfo.screenLight != 0) {// 点亮屏幕
			SleepUtil.setScreenBrightness(this, GlobalInfo.screenLight);
		}
		clockOver = false;
		setAlarmTime();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		// The receiver is registered only after the null check. onDestroy therefore wraps
		// unregisterReceiver in a try, because on the no-clock path the receiver was never
		// registered and the call throws.
		registerReceiver(receiver, filter);
		// Starts the auto-snooze: if the user does nothing for six minutes, greedySleep runs.
		handler.postDelayed(greedySleep, CLOCK_CONTINUE_TIME);
		server.actionSleepHelper((byte) 3, (byte) -1, (byte) 0, null);
		server.playMusic((byte) 2, clock.musicId,
				clock.volume, null);
		LogUtil.log(TAG + " rang clockInfo:" + clock.toString());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent is stored, but nothing reads it here; initUI runs only from onCreate, so
		// a new clock does not restart ringing.
		setIntent(intent);
	}

	/**
	 * Displays the current system time, not the clock's set time. In 24-hour mode the hour is
	 * zero-padded with DF_2. In 12-hour mode the hour comes from getHour12 without padding, and
	 * the am/pm label is shown.
	 */
	private void setAlarmTime() {
		Calendar calendar = Calendar.getInstance();
		int sysHour = calendar.get(Calendar.HOUR_OF_DAY);
		int sysMinute = calendar.get(Calendar.MINUTE);

		if (TimeUtill.HourIs24()) {
			tvApm.setVisibility(View.GONE);
			tvHour.setText(StringUtil.DF_2.format(sysHour));
		} else {
			tvApm.setVisibility(View.VISIBLE);
			if (TimeUtill.isAM(sysHour, sysMinute)) {
				tvApm.setText(R.string.am);
			} else {
				tvApm.setText(R.string.pm);
			}
			tvHour.setText(String.valueOf(TimeUtill.getHour12(sysHour)));
		}
		tvMinute.setText(StringUtil.DF_2.format(sysMinute));
	}

	@Override
	protected void onSleepClick(View v) {
		LogUtil.log(TAG + " onSleepClick---------v:" + v);
		if (v == parent) {
			LogUtil.log(TAG + " sleep again-----------clock:" + clock);
			// isGreedySleep stops a second tap from starting another snooze while a countdown
			// runs. The pending auto-snooze is removed first so it cannot fire on top of the
			// tapped one.
			if (clock.cycle > 0 && !isGreedySleep) {// 贪睡次数大于0
				isGreedySleep = true;
				handler.removeCallbacks(greedySleep);
				handler.post(greedySleep);
			}
		}
	}

	private int greedyTime;
	private boolean isGreedySleep = false;

	private Runnable greedySleep = new Runnable() {
		@Override
		public void run() {
			// Also marks a snooze as active when it was started by the six-minute timeout rather
			// than by a tap.
			isGreedySleep = true;
			server.stopPlayMusic((byte) 2,
					clock.musicId, null);
			// The clock stores the snooze length in minutes; the countdown works in seconds, so 5
			// becomes 300.
			greedyTime = clock.greedyTime * 60;
			// The snooze count is spent on the shared clock object, so updateGreedyTime sees how
			// many remain.
			clock.cycle--;
			LogUtil.log(TAG + " greedySleep run---------" + "greedyTime:"
					+ greedyTime + ",cycle:" + clock.cycle);
			updateGreedyTime();
		}
	};

	private Runnable updateTimeTask = new Runnable() {

		@Override
		public void run() {
			updateGreedyTime();
		}
	};

	private Runnable closeClockTask = new Runnable() {
		@Override
		public void run() {
			clockOver = true;
			// The follow-up screen is started before closeClock pops this activity.
			go2CreateReport();
			closeClock();
			server.actionSleepHelper((byte) 2, (byte) -1, (byte) -1, null);
		}
	};

	private void updateGreedyTime() {
		LogUtil.log(TAG + " updateGreedyTime greedyTime:" + greedyTime
				+ ",cycle:" + clock.cycle);
		// Each call shows the time left, decrements it and runs again one second later. From 300
		// it shows "-5:00", then "-4:59", down to "-0:01"; at 0 the snooze ends.
		if (greedyTime > 0) {
			int minute = greedyTime / 60;
			int second = greedyTime % 60;
			tvTips.setText(getString(R.string.greedy_slee_time, "-" + minute
					+ ":" + StringUtil.DF_2.format(second)));
			greedyTime--;
			handler.postDelayed(updateTimeTask, 1000);
		} else {
			isGreedySleep = false;
			// Wakes the screen again and brings this task to the front, since the user may have
			// left it during the snooze.
			wakeLock.acquire();
			activityManger.moveTaskToFront(getTaskId(), 0);
			server.playMusic((byte) 2, clock.musicId,
					clock.volume, null);
			// cycle was already decremented in greedySleep, so 0 means no snoozes remain. In that
			// case the alarm rings for six more minutes and then closes itself.
			if (clock.cycle > 0) {
				tvTips.setText(R.string.click_sleep);
				handler.postDelayed(greedySleep, CLOCK_CONTINUE_TIME);
			} else {
				tvTips.setText(null);
				handler.postDelayed(closeClockTask, CLOCK_CONTINUE_TIME);
			}
		}
	}

	/**
	 * Picks the next screen. Login1Activity with from=alarm opens when auto-login is off or the
	 * stored account or password is empty. Otherwise MainActivity opens if the app is running,
	 * else Login2Activity.
	 */
	private void go2CreateReport() {
		SleepFragment.setAutoStopSleep(true);
		SharedPreferences loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
		boolean autoLogin = loginPref.getBoolean("autoLogin", true);// 是否自动登录
		String account = loginPref.getString("account", "");
		String password = loginPref.getString("password", "");
		Intent intent;
		if (!autoLogin || TextUtils.isEmpty(account)
				|| TextUtils.isEmpty(password)) {
			intent = new Intent(mContext, Login1Activity.class);
			intent.putExtra("from", "alarm");
			LogUtil.log(TAG + " go2CreateReport login not login--------");
		} else {
			if (SleepUtil.isAppRunning(mContext)) {
				intent = new Intent(mContext, MainActivity.class);
				LogUtil.log(TAG + " go2CreateReport login run--------");
			} else {
				intent = new Intent(mContext, Login2Activity.class);
				LogUtil.log(TAG + " go2CreateReport login not run--------");
			}
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void closeClock() {
		LogUtil.log(TAG + " closeClock---------------finish");
		// Removes all three pending tasks so nothing rings again, or closes again, after teardown.
		handler.removeCallbacks(greedySleep);
		handler.removeCallbacks(updateTimeTask);
		handler.removeCallbacks(closeClockTask);
		server.stopPlayMusic((byte) 2, clock.musicId,
				null);
		// wakeLock is set to null after release, so this check stops a released lock from being
		// released again.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		SleepApplication.getScreenManager().popActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log(TAG + " onDestroy----------------clockOver:" + clockOver);
		if (!clockOver) {
			closeClock();
		}
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the back key, so the alarm can end only by the slide gesture or by timeout.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private View closeAlarmView;

	/**
	 * startX is the last touch x, relative to the view. originalX and originalY hold the view's
	 * resting spot, and 0 means the spot has not been captured yet.
	 */
	private int startX;
	private int originalX;
	private int originalY;

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// 获得按下时的坐标
			case MotionEvent.ACTION_DOWN:
				startX = (int) event.getX();
				// The resting spot is captured on the first press only, so later presses keep it
				// even while the view sits displaced.
				if (originalX == 0) {
					originalX = (int) closeAlarmView.getX();
					originalY = (int) closeAlarmView.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// 当前的坐标与按下时的坐标做比较
				int curX = (int) event.getX();
				int disX = curX - startX;// 偏移量
				// Only rightward movement shifts the view. startX is reset after each shift so
				// every move adds just its own step.
				if (disX > 0) {
					int x = (int) (closeAlarmView.getX() + disX);
					closeAlarmView.layout(x, originalY, x
							+ closeAlarmView.getWidth(), originalY
							+ closeAlarmView.getHeight());
					startX = curX;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// ACTION_CANCEL is treated like a release. With a resting x of 40, releasing at
				// 150 gives 110, which is over 100, so the alarm closes. Releasing at 120 gives
				// 80, so the view snaps back.
				if (closeAlarmView.getX() - originalX > 100) {
					handler.removeCallbacks(closeClockTask);
					handler.post(closeClockTask);
				} else {
					closeAlarmView.layout(originalX, originalY, originalX
							+ closeAlarmView.getWidth(), originalY
							+ closeAlarmView.getHeight());
				}
				break;
			default:
				break;
			}
			// Consumes every event so the view keeps receiving MOVE and UP for the whole gesture.
			return true;
		}
	};

}
