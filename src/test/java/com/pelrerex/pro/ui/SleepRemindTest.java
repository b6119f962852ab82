package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.SleepRemindHelper;
import com.pelrerex.pro.ui.help.SleepRemindReceiver;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.NetUtils;
import com.pelrerex.pro.view.wheelview.WheelView;
import com.pelrerex.steward.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** Job 35: the bedtime reminder is set, saved to the server, scheduled and shown when due. */
@RunWith(RobolectricTestRunner.class)
public class SleepRemindTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		// a fresh session: nothing cached from an earlier account
		GlobalInfo.clearCache();
		String email = "remind" + System.nanoTime() + "@example.com";
		GlobalInfo.userInfo.userId = TestAccounts.register(email);
		TestAccounts.login(email);
	}

	/** Switches the reminder on at 22:30 on Mondays and saves; returns the screen. */
	private SleepRemindActivity setRemind() throws Exception {
		final SleepRemindActivity a = Robolectric.buildActivity(SleepRemindActivity.class).setup().get();
		a.findViewById(R.id.sb_remind).performClick();
		((WheelView) a.findViewById(R.id.hour)).setCurrentItem(22);
		((WheelView) a.findViewById(R.id.minute)).setCurrentItem(30);
		((CheckBox) ((LinearLayout) a.findViewById(R.id.layout_days)).getChildAt(0)).setChecked(true);
		((Button) a.findViewById(R.id.btn_save)).performClick();
		return a;
	}

	@Test
	public void remindIsSavedScheduledAndShown() throws Exception {
		final SleepRemindActivity a = setRemind();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		}));
		JSONObject remind = TestAccounts.post(WebUrlConfig.URL_GET_SLEEP_CONFIG).getJSONObject("data").getJSONObject("remind");
		assertEquals(1, remind.getInt("flag"));
		assertEquals(22, remind.getInt("hour"));
		assertEquals(30, remind.getInt("minute"));
		assertEquals(false, SleepRemindHelper.isConfigNeedSync());

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		assertEquals(1, alarms.size());
		Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals("sleepRemind_1", fired.getAction());

		new SleepRemindReceiver().onReceive(app, fired);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void weeklyRemindRepeatsEveryWeek() throws Exception {
		final SleepRemindActivity a = setRemind();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		}));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(7L * 24 * 60 * 60 * 1000, alarms.get(0).getIntervalMs());
	}

	@Test
	public void failedUploadIsKeptToSyncLater() throws Exception {
		NetUtils.SESSION_ID = "";
		SleepRemindActivity a = setRemind();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SleepRemindHelper.isConfigNeedSync();
			}
		}));
		TextView tips = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips_text);
		assertEquals(a.getString(R.string.scr_saved_sync_later), tips.getText().toString());
		assertEquals(22, SleepRemindHelper.getLocalConfig().hour);
	}
}
