/*
 * Presents a swipeable guide of one or two pages with a title and optional dot indicators. The
 * "isLaunch" extra, true when absent, chooses the page set. When true there are two pages,
 * PhoneLocationFragment then WorkTheoryFragment, with dots. When false there is only the first
 * page and no dots. Each page change rebuilds the dots and title through setPointView, and
 * reaching the second page sends a broadcast with action "PhoneLocationFragment". The back icon
 * pops the activity from the screen manager it joined in onCreate.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrerex.pro.fragment.PhoneLocationFragment;
import com.pelrerex.pro.fragment.WorkTheoryFragment;
import com.pelrerex.steward.R;

/**
 * APP监测功能说明
 */
public class AppMonitorGuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private static final String TAG = AppMonitorGuideActivity.class.getSimpleName();
	
	private View parent;
	private ViewPager viewPager;
	private LinearLayout pointLayout;
	private CustomAdapter adapter;
	private ImageView ivBack;
	private TextView tv_phone__title;
	boolean isLaunch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_monitor_guide);
		// Pushed onto the app's screen manager; this pairs with the popActivity call in onClick.
		SleepApplication.getScreenManager().pushActivity(this);
		findView();
		initListener();
		initUI();
	}
	
	public void findView() {
		parent = findViewById(R.id.parent);
		ivBack = (ImageView)findViewById(R.id.iv_back);
		tv_phone__title = (TextView)findViewById(R.id.tv_phone__title);
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		pointLayout = (LinearLayout)findViewById(R.id.layout_point);
	}
	
	public void initListener() {
		ivBack.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);
	}

	public void initUI() {
		ivBack.setBackgroundResource(R.drawable.iv_close_bg);
		parent.setBackgroundResource(R.drawable.background);
		pointLayout.setVisibility(View.VISIBLE);
		isLaunch = getIntent().getBooleanExtra("isLaunch", true);
		if(isLaunch){
			// The page count here must match the dot count in setPointView; both are 2 only when
			// isLaunch is true.
			adapter = new CustomAdapter(getSupportFragmentManager(),2);
		}else{
			adapter = new CustomAdapter(getSupportFragmentManager(),1);
		}
		viewPager.setAdapter(adapter);
		setPointView(0);
	}
	
	private void setPointView(int currentIndex){
		// Old dots are removed first so repeated page changes do not keep adding views.
		pointLayout.removeAllViews();
		if(isLaunch){
			int size=2;
			for(int i=0;i<size;i++){
				ImageView imageView=new ImageView(this);
				LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				param.leftMargin=getResources().getDimensionPixelSize(R.dimen.dp3);
				param.rightMargin=getResources().getDimensionPixelSize(R.dimen.dp3);
				imageView.setLayoutParams(param);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				// The current page gets skills_dot_no and the others get skills_dot_yes. On index
				// 1, the second dot is skills_dot_no.
				if(currentIndex==i){
					imageView.setImageResource(R.drawable.skills_dot_no);
				}else{
					imageView.setImageResource(R.drawable.skills_dot_yes);
				}
				pointLayout.addView(imageView);
			}
		}
		// The title is set for pages 0 and 1 even without dots. Any other index leaves the
		// previous title in place.
		switch (currentIndex) {
		case 0:
			tv_phone__title.setText(R.string.tv_phone_location_title);
			break;
		case 1:
			tv_phone__title.setText(R.string.tv_work_theory_title);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int index) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {
		setPointView(index);
		// Only the second page triggers the broadcast, and that page exists only when isLaunch is
		// true.
		if (index==1) {
			sendBroadcast(new Intent("PhoneLocationFragment"));
		} 
	}
	
	@Override
	public void onClick(View v) {
		if(v==ivBack){
			SleepApplication.getScreenManager().popActivity();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class CustomAdapter extends FragmentStatePagerAdapter{
		private int size;
		
		public CustomAdapter(FragmentManager fragmentManager, int size) {
			super(fragmentManager);
			this.size = size;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions past 1 return null. The pager never asks for them, because getCount is at
			// most 2.
			Fragment f = null;
			switch (position) {
			case 0:
				f=new PhoneLocationFragment();
				Bundle bundle=new Bundle();
				// Passing isLaunch through arguments keeps it available when the state adapter
				// recreates the fragment.
				bundle.putBoolean("isLaunch", isLaunch);
				f.setArguments(bundle);
				break;
			case 1:
				f=new WorkTheoryFragment();
				break;
			default:
				break;
			}
			return f;
		}
		@Override
		public int getCount() {
			return size;
		}
	}
}
