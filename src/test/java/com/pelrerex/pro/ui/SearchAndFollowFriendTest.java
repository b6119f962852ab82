package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Job 10: search a user by e-mail, follow, and unfollow from the friend's detail screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndFollowFriendTest {

	@Before
	public void hosts() throws Exception {
		AppHosts.use();
	}

	/** Searches the account on SearchFriendActivity; returns the detail screen it opens. */
	private FriendDetailActivity search(String account) throws Exception {
		final SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		((EditText) search.findViewById(R.id.et_account)).setText(account);
		search.findViewById(R.id.iv_search).performClick();
		final Intent[] next = new Intent[1];
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the started screens are one list for the whole app: skip any other one
				next[0] = shadowOf(search).getNextStartedActivity();
				return next[0] != null && next[0].getComponent() != null
						&& FriendDetailActivity.class.getName().equals(next[0].getComponent().getClassName());
			}
		}));
		return Robolectric.buildActivity(FriendDetailActivity.class, next[0]).setup().get();
	}

	private static Dialog waitDialog(final int textId, final String text) throws Exception {
		final Dialog[] d = new Dialog[1];
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				d[0] = ShadowDialog.getLatestDialog();
				TextView tv = d[0] == null ? null : (TextView) d[0].findViewById(textId);
				return tv != null && tv.getText().toString().contains(text);
			}
		}));
		return d[0];
	}

	@Test
	public void searchFollowAndUnfollow() throws Exception {
		int ann = TestAccounts.register("ann10@example.com");
		TestAccounts.register("bob10@example.com");
		TestAccounts.login("ann10@example.com");

		FriendDetailActivity detail = search("bob10@example.com");
		assertEquals("bob10", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		Button btn = (Button) detail.findViewById(R.id.btn_attention);
		assertEquals(detail.getString(R.string.attention), btn.getText().toString());
		btn.performClick();
		waitDialog(R.id.tv_content, "bob10");
		assertEquals(2, TestAccounts.post(WebUrlConfig.URL_SEARCH_USER, "username", "bob10@example.com")
				.getJSONObject("data").getInt("relationship"));

		// bob accepts: ann now follows bob, and the detail screen offers to unfollow
		TestAccounts.login("bob10@example.com");
		TestAccounts.post(WebUrlConfig.URL_AGREE_REQUEST, "friendUserId", String.valueOf(ann));
		TestAccounts.login("ann10@example.com");
		detail = search("bob10@example.com");
		btn = (Button) detail.findViewById(R.id.btn_attention);
		assertEquals(detail.getString(R.string.cancel_attention), btn.getText().toString());
		btn.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		waitDialog(R.id.tv_tips_text, detail.getString(R.string.cancel_attention_success));
		assertEquals(0, TestAccounts.post(WebUrlConfig.URL_SEARCH_USER, "username", "bob10@example.com")
				.getJSONObject("data").getInt("relationship"));
	}

	@Test
	public void unknownAccountShowsServerMessage() throws Exception {
		TestAccounts.register("cat10@example.com");
		TestAccounts.login("cat10@example.com");
		SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		((EditText) search.findViewById(R.id.et_account)).setText("nobody10@example.com");
		search.findViewById(R.id.iv_search).performClick();
		waitDialog(R.id.tv_tips_text, "No such user");
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}
}
