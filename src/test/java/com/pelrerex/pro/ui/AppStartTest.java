package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The program's start, as a phone runs it: SplashActivity from the manifest (SleepApplication is
 * created by Robolectric from the manifest), pointed at the stand-ins through the TestModel
 * setting. Each screen reached is printed; the last one is saved as a PNG in target/screens
 * (robolectric.properties draws with native graphics).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void hosts() throws Exception {
		AppHosts.use();
	}

	@Test
	public void withoutSavedLoginSplashGoesToLogin1() throws Exception {
		Activity splash = show(new Intent(), SplashActivity.class);
		Intent next = nextScreen(splash, Login1Activity.class, Login2Activity.class);
		assertEquals(Login1Activity.class.getName(), next.getComponent().getClassName());
		save(show(next, Login1Activity.class), "login1");
	}

	@Test
	public void withSavedLoginSplashLogsInAndReachesMain() throws Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("username", "sleeper@example.com");
		args.put("password", "secret12");
		args.put("password2", "secret12");
		args.put("type", "1");
		HttpUtil.clearCookie();
		HttpUtil.sendPost(WebUrlConfig.URL_REGIST, args);
		TestAccounts.fillProfile();
		SleepApplication.getInstance().mSp.edit().putString("account", "sleeper@example.com")
				.putString("password", "secret12").commit();

		Activity splash = show(new Intent(), SplashActivity.class);
		Intent next = nextScreen(splash, Login1Activity.class, Login2Activity.class);
		assertEquals(Login2Activity.class.getName(), next.getComponent().getClassName());
		Intent main = nextScreen(show(next, Login2Activity.class), MainActivity.class, DownHistoryActivity.class,
				UserInfoActivity.class, SetMainAccountActivity.class, UpgradeActivity.class);
		// where the history count has not answered yet, the history download comes first
		if (main.getComponent().getClassName().equals(DownHistoryActivity.class.getName())) {
			main = nextScreen(show(main, DownHistoryActivity.class), MainActivity.class);
		}
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("sleeper", GlobalInfo.userInfo.nickname);
		save(show(main, MainActivity.class), "main");
	}

	private Activity show(Intent intent, Class<? extends Activity> screen) {
		intent.setClass(SleepApplication.getInstance(), screen);
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		System.out.println("screen: " + screen.getSimpleName());
		return a;
	}

	/** Runs the main looper (and the timers) until the screen starts one of the given ones; the
	 * clock moves 50 ms a step so that the background requests answer in their time. The started
	 * screens are one list for the whole app, so others (of screens left by earlier tests) are
	 * skipped. */
	private Intent nextScreen(final Activity from, final Class<?>... screens) throws Exception {
		final Intent[] next = new Intent[1];
		assertTrue("no next screen from " + from.getClass().getSimpleName(), AppHosts.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
				for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
					for (Class<?> screen : screens) {
						if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
							next[0] = i;
							return true;
						}
					}
				}
				return false;
			}
		}));
		return next[0];
	}

	private void save(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved: target/screens/" + name + ".png");
	}
}
