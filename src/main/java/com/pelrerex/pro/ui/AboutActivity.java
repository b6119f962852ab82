/*
 * Shows the app's About screen as a one-page ViewPager whose only page is a WebView that loads
 * GlobalInfo.AboutWebUrl. onCreate runs findView, initListener and initUI in that order, because
 * initUI uses the views that findView looks up. initUI also fills GlobalInfo.appVerInfo with the
 * installed version code and name if they are still 0, fills the page list and attaches the
 * adapter. The adapter builds its pages from the views list, and setPointView draws one indicator
 * dot per entry in that list. The back icon is routed through onSleepClick and closes the screen.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.WebviewLoad;
import com.pelrerex.steward.R;

import java.util.ArrayList;

/**
 * 有关该应用程序信息
 */
public class AboutActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private static final int[] PIC_RES = { R.drawable.about_monitoring, R.drawable.about_history, R.drawable.about_tips,
			R.drawable.about_family };
	private static final int[] TITLE_RES = { R.string.about_p2_title, R.string.about_p3_title, R.string.about_p4_title,
			R.string.about_p5_title };
	private static final int[] CONTENT_RES = { R.string.about_p2_content, R.string.about_p3_content,
			R.string.about_p4_content, R.string.about_p5_content };

	private ImageView iv_left;
	private View parent;
	/**
	 * Pages of the pager, indexed by pager position; the adapter reads this list directly, so
	 * getCount is its size and initUI must fill it before setAdapter.
	 */
	private ArrayList<View> views = new ArrayList<View>();

	private ViewPagerAdapter adapter;
	private ViewPager viewPager;
	private LinearLayout pointLayout;

	TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_about);
		igoneRom(false);
		findView();
		initListener();
		initUI();
	}

	private View.OnClickListener go2WebSite = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.url: {//进入网址
				// The address comes from the clicked view's tag, so any view carrying this id must
				// have its URL set as the tag, or toString on a null tag throws.
				String url = v.getTag().toString();
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
				break;
			case R.id.bt_update_about:
				Intent intent = new Intent(AboutActivity.this, UpgradeActivity.class);
				startActivity(intent);
				// Called right after startActivity so the push animation applies to this
				// transition and not the default one.
				AboutActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				break;
			}
		}
	};


	@Override
	public void findView() {
		parent = findViewById(R.id.parent);
		iv_left = (ImageView) findViewById(R.id.iv_left);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pointLayout = (LinearLayout) findViewById(R.id.layout_point);
		tv_title = (TextView) findViewById(R.id.tv_title);
	}

	@Override
	public void initListener() {
		iv_left.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		iv_left.setVisibility(View.VISIBLE);
		
		tv_title.setText(getString(R.string.tv_title_about));
		iv_left.setBackgroundResource(R.drawable.iv_back_bg);
		// A code of 0 means the cached version info has not been filled yet, so SleepUtil reads
		// the code and name once and later screens reuse them from GlobalInfo.
		if (GlobalInfo.appVerInfo.curVerCode == 0) {
			GlobalInfo.appVerInfo.curVerCode = SleepUtil
					.getVerCode(AboutActivity.this);
			GlobalInfo.appVerInfo.curVerName = SleepUtil
					.getVerName(AboutActivity.this);
		}

		parent.setBackgroundResource(R.drawable.background);
		
		// With a single page there is nothing to indicate, so the dot row is hidden.
		pointLayout.setVisibility(View.GONE);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent; the view is attached to the pager only in instantiateItem and
		// detached in destroyItem.
		views.add(inflater.inflate(R.layout.page_webview, null));
		adapter = new ViewPagerAdapter();
		viewPager.setAdapter(adapter);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == iv_left) {
			exit();
		} 
	}
	/**
	 * 设置viewPager下方的点
	 * 
	 * @param currentIndex
	 *            当前页
	 */
	private void setPointView(int currentIndex) {
		// Clears the dots and rebuilds them from scratch, one per page, so the count always
		// matches views.size(); with 3 pages and index 1 the row is no, yes, no.
		pointLayout.removeAllViews();
		int size = views.size();
		for (int i = 0; i < size; i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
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
	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// The same view instance stays in the list, so removing it here lets instantiateItem
			// add it back later without inflating again.
			container.removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View convertView = views.get(position);
			// Page 0 is set up on every instantiation, so if the pager drops and recreates this
			// page the URL is loaded again.
			if (position == 0) {
				WebView webView_advertisement = (WebView) convertView
						.findViewById(R.id.webView_advertisement);
				webView_advertisement.getSettings().setJavaScriptEnabled(true);
				new WebviewLoad(webView_advertisement,
						AboutActivity.this).loadUrl(GlobalInfo.AboutWebUrl);

			}
			container.addView(convertView);
			return convertView;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity check works because instantiateItem returns the page view itself as the key
			// object.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager restores no adapter state; pages are rebuilt from the
			// list.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Redraws the indicator so the selected position gets the highlighted dot.
		setPointView(arg0);
	}
}
