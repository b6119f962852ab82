package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.fragment.DayReportFragment;
import com.pelrerex.pro.fragment.ReportNights;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Job 12: a followed friend's report screen, remark name and unfollow; the friend ranking page. */
@RunWith(RobolectricTestRunner.class)
public class FriendReportTest {

	private String ann, bobName;
	private int bob;

	@Before
	public void annFollowsBob() throws Exception {
		AppHosts.use();
		long n = System.nanoTime();
		ann = "ann" + n + "@example.com";
		bobName = "bob" + n;
		int annId = TestAccounts.register(ann);
		bob = TestAccounts.register(bobName + "@example.com");
		TestAccounts.login(ann);
		TestAccounts.post(WebUrlConfig.URL_ATTENTION_USER, "username", bobName + "@example.com");
		TestAccounts.login(bobName + "@example.com");
		TestAccounts.post(WebUrlConfig.URL_AGREE_REQUEST, "friendUserId", String.valueOf(annId));
		TestAccounts.login(ann);
	}

	private AboutFriendActivity about() {
		Intent in = new Intent().putExtra("userId", bob);
		FriendReportActivity report = Robolectric.buildActivity(FriendReportActivity.class, in).setup().get();
		assertEquals(GlobalInfo.getFriend(bob).getDisplayName(), ((TextView) report.findViewById(R.id.tv_title)).getText().toString());
		report.findViewById(R.id.day_report).performClick();
		Intent day = shadowOf(report).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), day.getComponent().getClassName());
		assertEquals(1, day.getByteExtra("WhoseReport", (byte) 0));
		assertEquals(bob, SleepApplication.getScreenManager().getCurrentUserMemberID());
		report.findViewById(R.id.tv_about).performClick();
		Intent next = shadowOf(report).getNextStartedActivity();
		return Robolectric.buildActivity(AboutFriendActivity.class, next).setup().get();
	}

	@Test
	public void remarkNameThenUnfollow() throws Exception {
		final AboutFriendActivity about = about();
		((EditText) about.findViewById(R.id.et_remarkname)).setText("Bobby");
		about.findViewById(R.id.iv_left).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return about.isFinishing();
			}
		}));
		assertEquals(AboutFriendActivity.BACK, shadowOf(about).getResultCode());
		assertEquals("Bobby", TestAccounts.login(ann).getJSONArray("friends").getJSONObject(0).getString("remarkName"));
		assertEquals("Bobby", GlobalInfo.getFriend(bob).getDisplayName());

		final AboutFriendActivity again = about();
		again.findViewById(R.id.btn_cancel_attention).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the success tip closes the screen after its 1.5 s
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return again.isFinishing();
			}
		}));
		assertEquals(AboutFriendActivity.CANCELAttention, shadowOf(again).getResultCode());
		assertEquals(null, GlobalInfo.getFriend(bob));
		assertEquals(0, TestAccounts.login(ann).getJSONArray("friends").length());
	}

	@Test
	public void friendReportsLeaveTheOwnReceivers() throws Exception {
		LoginHelper.initDeviceServer();
		ActivityController<MainActivity> friend = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.WHOSE_REPORT, MainActivity.Report_Day)).setup();
		// the time zone's alone
		assertEquals(1, mainReceivers().size());
		friend.pause().stop().destroy();

		// the own screen, then a friend's night opened on it
		ActivityController<MainActivity> own = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(3, mainReceivers().size());
		own.newIntent(new Intent().putExtra(MainActivity.WHOSE_REPORT, MainActivity.AloneReport_Day)
				.putExtra(MainActivity.AloneReportDayTime, 1709564400));
		shadowOf(Looper.getMainLooper()).idle();
		DayReportFragment day = ReportNights.find(own.get().getSupportFragmentManager(), DayReportFragment.class);
		assertEquals(1709564400, (int) ReflectionHelpers.getField(day, "findSleepTime"));
		own.pause().stop().destroy();
		assertEquals(0, mainReceivers().size());
	}

	/** The receivers of MainActivity that are registered. */
	private static List<ShadowApplication.Wrapper> mainReceivers() {
		List<ShadowApplication.Wrapper> list = new ArrayList<ShadowApplication.Wrapper>();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.broadcastReceiver.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
				list.add(w);
			}
		}
		return list;
	}

	@Test
	public void rankingPageListsTheFriend() throws Exception {
		WebViewUI web = Robolectric.buildActivity(WebViewUI.class).setup().get();
		String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(WebUrlConfig.RANK_FRIEND + "?sid="));
		// what the WebView shows: the page fetched with the session the URL names
		Scanner page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		assertTrue(page.next().contains("<li>" + bobName + "</li>"));
	}
}
