package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Job 5: edit the profile (nickname, sex, birthday, height, weight, avatar). */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	private static void pick(NumberPicker p, int value) {
		p.setValue(value);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
	}

	/** Picks female, 1985-05-20, 165 cm and 55 kg through the profile screen's dialogs. */
	static void fillProfile(UserInfoActivity a) {
		a.findViewById(R.id.layout_sex).performClick();
		Dialog sex = ShadowDialog.getLatestDialog();
		ListView list = (ListView) ((android.view.ViewGroup) sex.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, 1, 0);
		a.findViewById(R.id.layout_age).performClick();
		((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.dp_birthday)).updateDate(1985, 4, 20);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		a.findViewById(R.id.layout_height).performClick();
		pick((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np_item), 165);
		a.findViewById(R.id.layout_weight).performClick();
		pick((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np_item), 55);
	}

	@Test
	public void editAllFieldsAndAvatar() throws Exception {
		TestAccounts.register("editor@example.com");
		TestAccounts.login("editor@example.com");
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		Intent intent = new Intent().putExtra("from", "userInfo");
		final UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.et_name)).setText("Night Owl");
		fillProfile(a);

		// avatar: album pick, then the crop screen
		a.findViewById(R.id.iv_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.albums).performClick();
		Intent pickIntent = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent cropIntent = shadowOf(a).getNextStartedActivity();
		ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
		crop.findViewById(R.id.btn_ok).performClick();
		shadowOf(a).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		a.findViewById(R.id.iv_right).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Night Owl".equals(GlobalInfo.userInfo.nickname);
			}
		}));
		assertEquals(2, GlobalInfo.userInfo.gender);
		assertEquals("1985-05-20 00:00:00", GlobalInfo.userInfo.birthday);
		assertEquals(165, GlobalInfo.userInfo.height);
		assertEquals(55, GlobalInfo.userInfo.weight);
		assertTrue(GlobalInfo.userInfo.picUrl, GlobalInfo.userInfo.picUrl.startsWith(WebUrlConfig.SERVER_HOST + "/files/"));
	}
}
