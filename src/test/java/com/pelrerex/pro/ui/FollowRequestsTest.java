package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Job 11: a user's follow requests are listed; one is accepted, the other ignored from its swipe menu. */
@RunWith(RobolectricTestRunner.class)
public class FollowRequestsTest {

	@Before
	public void hosts() throws Exception {
		AppHosts.use();
	}

	private static ViewGroup row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
				return row;
			}
		}
		return null;
	}

	private static void touch(ListView v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void acceptOneRequestAndIgnoreTheOther() throws Exception {
		int ann = TestAccounts.register("ann11@example.com");
		TestAccounts.register("cat11@example.com");
		int bob = TestAccounts.register("bob11@example.com");
		// bob follows dan: the accept's answer carries bob's list with dan
		TestAccounts.register("dan11@example.com");
		TestAccounts.login("bob11@example.com");
		TestAccounts.post(WebUrlConfig.URL_ATTENTION_USER, "username", "dan11@example.com");
		TestAccounts.login("dan11@example.com");
		TestAccounts.post(WebUrlConfig.URL_AGREE_REQUEST, "friendUserId", String.valueOf(bob));
		for (String who : new String[] { "ann11@example.com", "cat11@example.com" }) {
			TestAccounts.login(who);
			TestAccounts.post(WebUrlConfig.URL_ATTENTION_USER, "username", "bob11@example.com");
		}
		TestAccounts.login("bob11@example.com");

		NewFriendsActivity act = Robolectric.buildActivity(NewFriendsActivity.class).setup().get();
		act.getSharedPreferences("login", 0).edit().putString("friends", "[]").commit();
		final ListView list = (ListView) act.findViewById(R.id.listView_SwipeMenuListView);
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		}));

		row(list, "ann11").findViewById(R.id.btn_accept).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 1;
			}
		}));
		assertEquals(act.getString(R.string.operate_success),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips_text)).getText().toString());
		// an offline login reads the list that the accept saved
		LoginHelper.loginOffLine();
		assertEquals(1, GlobalInfo.friends.size());
		assertEquals("dan11", GlobalInfo.friends.get(0).nickname);

		// swipe cat's row to the left and tap its menu item
		ViewGroup cat = row(list, "cat11");
		float y = cat.getTop() + cat.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y);
		touch(list, MotionEvent.ACTION_MOVE, 10, y);
		touch(list, MotionEvent.ACTION_UP, 10, y);
		shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.GONE;
			}
		}));

		assertEquals(0, TestAccounts.post(WebUrlConfig.URL_FRIEND_REQUEST).getJSONArray("data").length());
		TestAccounts.login("ann11@example.com");
		assertEquals(4, TestAccounts.post(WebUrlConfig.URL_SEARCH_USER, "username", "bob11@example.com")
				.getJSONObject("data").getInt("relationship"));
		TestAccounts.login("cat11@example.com");
		assertEquals(0, TestAccounts.post(WebUrlConfig.URL_SEARCH_USER, "username", "bob11@example.com")
				.getJSONObject("data").getInt("relationship"));
	}
}
