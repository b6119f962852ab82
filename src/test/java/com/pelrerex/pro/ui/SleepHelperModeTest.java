package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.steward.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Job 33: a sleep-aid music is chosen, downloaded and saved with the sleep-aid mode. */
@RunWith(RobolectricTestRunner.class)
public class SleepHelperModeTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		// a fresh session: nothing cached from an earlier account
		GlobalInfo.clearCache();
		String email = "aid" + System.nanoTime() + "@example.com";
		GlobalInfo.userInfo.userId = TestAccounts.register(email);
		TestAccounts.login(email);
		LoginHelper.initDeviceServer();
		// the musics the server lists, read as the login does
		JSONObject data = TestAccounts.post(WebUrlConfig.URL_SLEEP_HELPER_INFO).getJSONObject("data");
		GlobalInfo.sleepMusics.clear();
		JsonParser.parseSleepMusic(data.getJSONArray("allMusicSleep"));
	}

	/** Opens the music list from the sleep-aid screen and taps Forest (on mobile data, confirms). */
	private SelectMusicActivity tapForest(SleepHelperModelActivity mode) {
		mode.findViewById(R.id.select_music).performClick();
		SelectMusicActivity select = Robolectric.buildActivity(SelectMusicActivity.class,
				shadowOf(mode).peekNextStartedActivity()).setup().get();
		int pos = GlobalInfo.sleepMusics.indexOf(forest());
		ListView list = (ListView) select.findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Dialog ask = ShadowDialog.getLatestDialog();
		if (ask instanceof YesNoDialog && ask.isShowing()) {
			ask.findViewById(R.id.tv_ok).performClick();
		}
		return select;
	}

	private static SleepMusic forest() {
		for (SleepMusic m : GlobalInfo.sleepMusics) {
			if (m.name.equals("Forest")) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void failedDownloadIsToldAndNotKept() throws Exception {
		final SleepMusic forest = forest();
		forest.fileUrl = forest.fileUrl.replace("forest", "missing");
		final SelectMusicActivity select = tapForest(Robolectric.buildActivity(SleepHelperModelActivity.class).setup().get());
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return select.getString(R.string.download_fail).equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertFalse(forest.isLoad);
		// leaving with it asks first instead of taking it
		select.findViewById(R.id.iv_left).performClick();
		assertFalse(select.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof YesNoDialog);
	}

	@Test
	public void musicIsDownloadedChosenAndSaved() throws Exception {
		final SleepHelperModelActivity mode = Robolectric.buildActivity(SleepHelperModelActivity.class).setup().get();
		final SleepMusic forest = forest();
		SelectMusicActivity select = tapForest(mode);
		Intent pick = shadowOf(mode).getNextStartedActivity();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return forest.isLoad;
			}
		}));
		select.findViewById(R.id.iv_left).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		shadowOf(mode).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("Forest", ((TextView) mode.findViewById(R.id.tv_music)).getText().toString());

		mode.findViewById(R.id.iv_right).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mode.isFinishing();
			}
		}));
		JSONObject aid = TestAccounts.post(WebUrlConfig.URL_SLEEP_HELPER_INFO).getJSONObject("data").getJSONObject("sleepAiding");
		assertEquals(forest.id, aid.getInt("musicSeqid"));
	}
}
