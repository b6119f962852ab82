package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.ui.help.SmartClockReceiver;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.wheelview.WheelView;
import com.pelrerex.steward.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Job 34: smart alarms are added, listed, switched and deleted; one rings, snoozes and is dismissed. */
@RunWith(RobolectricTestRunner.class)
public class SmartClockTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		// a fresh session: nothing cached from an earlier account
		GlobalInfo.clearCache();
		String email = "clock" + System.nanoTime() + "@example.com";
		GlobalInfo.userInfo.userId = TestAccounts.register(email);
		GlobalInfo.clocks.clear();
		TestAccounts.login(email);
	}

	private JSONArray serverClocks() throws Exception {
		return TestAccounts.post(WebUrlConfig.URL_SLEEP_HELPER_INFO).getJSONObject("data").getJSONArray("alarmClock");
	}

	private int alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	private void waitFinish(final BaseActivity a) throws Exception {
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		}));
	}

	@Test
	public void clockIsAddedListedSwitchedAndDeleted() throws Exception {
		ActivityController<SmartClockActivity> list = Robolectric.buildActivity(SmartClockActivity.class).setup();
		list.get().findViewById(R.id.btn_add).performClick();
		EditClockActivity add = Robolectric.buildActivity(EditClockActivity.class,
				shadowOf(list.get()).getNextStartedActivity()).setup().get();
		((WheelView) add.findViewById(R.id.hour)).setCurrentItem(6);
		((WheelView) add.findViewById(R.id.minute)).setCurrentItem(40);
		((CheckBox) ((LinearLayout) add.findViewById(R.id.layout_days)).getChildAt(0)).setChecked(true);
		add.findViewById(R.id.btn_save).performClick();
		waitFinish(add);
		assertEquals(1, serverClocks().length());
		assertEquals(6, serverClocks().getJSONObject(0).getInt("hour"));
		assertTrue(alarms() > 0);

		// the list shows it; its switch turns it off on the server and on the phone
		list.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = (ListView) list.get().findViewById(R.id.list);
		View row = listView.getChildAt(0);
		assertEquals("06:40", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
		assertEquals(View.GONE, list.get().findViewById(R.id.btn_add).getVisibility());
		row.findViewById(R.id.sb_switch).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return serverClocks().getJSONObject(0).getInt("isOpen") == 0 && alarms() == 0;
			}
		}));

		// opened from the list it is deleted
		listView.performItemClick(listView.getChildAt(0), 0, 0);
		EditClockActivity edit = Robolectric.buildActivity(EditClockActivity.class,
				shadowOf(list.get()).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		waitFinish(edit);
		assertEquals(0, serverClocks().length());
		assertTrue(GlobalInfo.clocks.isEmpty());
	}

	@Test
	public void alarmRingsSnoozesAndIsDismissed() throws Exception {
		LoginHelper.initDeviceServer();
		SmartClock clock = new SmartClock();
		clock.id = 1;
		clock.enable = 1;
		clock.hour = 7;
		clock.cycle = 2;
		clock.greedyTime = 5;
		Intent ring = new Intent(app, SmartClockReceiver.class).setAction("clock_ring_0").putExtra("clock", clock);
		new SmartClockReceiver().onReceive(app, ring);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());

		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
		alarm.findViewById(R.id.parent).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(alarm.getString(R.string.greedy_slee_time, "-5:00"),
				((TextView) alarm.findViewById(R.id.tv_tips)).getText().toString());

		// sliding the close button to the right ends it
		View close = alarm.findViewById(R.id.close_alarm);
		long t = SystemClock.uptimeMillis();
		close.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		close.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 0, 0));
		close.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarm.isFinishing());
		assertEquals(Login1Activity.class.getName(), shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alarmOpenedWithoutClockClosesItself() throws Exception {
		LoginHelper.initDeviceServer();
		// the sleep reminder's notification opens the alarm screen with no clock
		Intent remind = new Intent(app, AlarmActivity.class).putExtra("from", "sleepRemind");
		ActivityController<AlarmActivity> alarm = Robolectric.buildActivity(AlarmActivity.class, remind).setup();
		assertTrue(alarm.get().isFinishing());
		alarm.pause().stop().destroy();
	}
}
