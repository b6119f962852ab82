/*
 * Shows a swipeable guide of seven fixed images with a row of dots marking the current page. The
 * pager's adapter builds one ImageView per page, decoding its bitmap from a raw resource stream,
 * and removes that view when the pager discards the page. Each page selection rebuilds the dot row
 * from scratch, so the dot count follows imgRes and the highlighted dot follows the selected
 * position.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrerex.steward.R;

import java.io.IOException;
import java.io.InputStream;

public class UseSkillActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;

	/**
	 * Sets both the page count and the number of dots, so adding or removing an entry changes both
	 * together.
	 */
	private final int[] imgRes = new int[] { R.drawable.skills_1, R.drawable.skills_2, R.drawable.skills_3,
			R.drawable.skills_4, R.drawable.skills_5, R.drawable.skills_6, R.drawable.skills_7 };

	private ViewPagerAdapter adapter;

	private LinearLayout pointLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useskill);
		findView();
		initListener();
		initUI();
	}

	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_back);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pointLayout = (LinearLayout) findViewById(R.id.layout_point);
	}

	public void initListener() {
		ivLeft.setOnClickListener(this);
		// Only page selection is used; the scroll callbacks below are left empty.
		viewPager.setOnPageChangeListener(this);
	}

	public void initUI() {
		adapter = new ViewPagerAdapter();
		viewPager.setAdapter(adapter);
		// Draws the dots for page 0 before any swipe has happened.
		setPointView(0);
	}

	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		}
	}

	/**
	 * Clears and recreates every dot, giving the one at currentIndex the selected image and each
	 * dot left and right margins from R.dimen.dp3.
	 */
	private void setPointView(int currentIndex) {
		pointLayout.removeAllViews();
		final int size = imgRes.length;
		ImageView imageView;
		LinearLayout.LayoutParams param;
		for (int i = 0; i < size; i++) {
			imageView = new ImageView(this);
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp3);
			param.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp3);
			imageView.setLayoutParams(param);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			if (currentIndex == i) {
				imageView.setImageResource(R.drawable.skills_dot_yes);
			} else {
				imageView.setImageResource(R.drawable.skills_dot_no);
			}
			pointLayout.addView(imageView);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		setPointView(position);
	}

	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return imgRes.length;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The view is added at child index 0 and returned as the page key; isViewFromObject
			// matches it by identity, and destroyItem removes the same view.
			ImageView imgView = new ImageView(mContext);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setImageBitmap(getBitMap(mContext, imgRes[position]));
			((ViewPager) container).addView(imgView, 0);
			return imgView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	/**
	 * Decodes the resource as a raw stream in RGB_565, which stores two bytes per pixel instead of
	 * four and drops alpha. The stream is closed in finally even if decoding throws, and a close
	 * failure is ignored.
	 */
	public static Bitmap getBitMap(Context context, int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(id);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		return bitmap;
	}
}
