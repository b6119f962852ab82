package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.AdvertisementUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;
import com.pelrerex.stub.web.WebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Job 36: the settings pages: about, usage tips, licence and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	private WebServer web;

	@Before
	public void setUp() throws Exception {
		web = AppHosts.use();
		String email = "settings" + System.nanoTime() + "@example.com";
		TestAccounts.register(email);
		TestAccounts.login(email);
	}

	@Test
	public void aboutTipsAndLicenceShowTheirPages() throws Exception {
		// the about address comes with the start screen's ads
		GlobalInfo.AboutWebUrl = null;
		new AdvertisementUtil(new Handler(Looper.getMainLooper())).getAdvertisementFromWeb(RuntimeEnvironment.getApplication());
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GlobalInfo.AboutWebUrl != null;
			}
		}));
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WebView page = (WebView) about.findViewById(R.id.webView_advertisement);
		assertEquals(WebUrlConfig.SERVER_HOST + "/about/index.html", shadowOf(page).getLastLoadedUrl());

		UseSkillActivity tips = Robolectric.buildActivity(UseSkillActivity.class).setup().get();
		LinearLayout dots = (LinearLayout) tips.findViewById(R.id.layout_point);
		assertEquals(7, dots.getChildCount());
		((ViewPager) tips.findViewById(R.id.viewpager)).setCurrentItem(3);
		assertEquals(R.drawable.skills_dot_yes, shadowOf(((ImageView) dots.getChildAt(3)).getDrawable()).getCreatedFromResId());

		UserLicenseAgreementActivity licence = Robolectric.buildActivity(UserLicenseAgreementActivity.class).setup().get();
		String url = shadowOf((WebView) licence.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(WebUrlConfig.HTML5_Web + licence.getString(R.string.url_user_license), url);
	}

	@Test
	public void feedbackReachesTheServerAndEmptyIsRefused() throws Exception {
		final FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		a.findViewById(R.id.btn_send).performClick();
		TextView tips = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips_text);
		assertEquals(a.getString(R.string.scr_feedback_empty), tips.getText().toString());

		((EditText) a.findViewById(R.id.et_content)).setText("The alarm is too quiet");
		((EditText) a.findViewById(R.id.et_contact)).setText("me@example.com");
		final int before = web.feedbacks.size();
		a.findViewById(R.id.btn_send).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return web.feedbacks.size() > before;
			}
		}));
		assertTrue(web.feedbacks.get(before).contains("The alarm is too quiet"));
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
				return a.isFinishing();
			}
		}));
	}
}
