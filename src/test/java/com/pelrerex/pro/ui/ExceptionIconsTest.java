package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Gallery;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.steward.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The exception icons of the main screen: each problem shows once, the icons turn in turn, and a
 * tap explains the problem.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionIconsTest {

	@Test
	public void exceptionIconsTurnAndExplain() throws Exception {
		AppHosts.use();
		String email = "except" + System.nanoTime() + "@example.com";
		GlobalInfo.userInfo.userId = TestAccounts.register(email);
		TestAccounts.login(email);
		LoginHelper.initDeviceServer();
		MainActivity.exceptDrawable.clear();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.addException(R.drawable.bg_no_wify);
		main.addException(R.drawable.bg_no_wify);
		main.addException(R.drawable.bg_luna_nolink);
		main.showExceptions(true);
		Gallery icons = (Gallery) main.findViewById(R.id.exceptList);
		assertEquals(2, icons.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		int first = icons.getSelectedItemPosition();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals((first + 1) % 2, icons.getSelectedItemPosition());

		icons.getAdapter().getView(0, null, icons).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof TipsDialog && d.isShowing());
		main.removeException(R.drawable.bg_no_wify);
		assertEquals(1, icons.getAdapter().getCount());
	}
}
