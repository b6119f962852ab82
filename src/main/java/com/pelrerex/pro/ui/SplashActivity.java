/*
 * Shows a pulsing logo, starts background work (advertisement fetch, app update check, crash and
 * trace log upload, summary data load) and then routes to a login or upgrade screen. After 4000 ms
 * the handler either slides to the advertisement pager, which waits another 4000 ms, or runs
 * animTask directly. animTask picks the login screen from the saved login preferences. The skip
 * button runs animTask at once, and an update check that finds a newer version cancels the pending
 * navigation and opens the upgrade screen instead. Pages come from GlobalInfo.advertisementList,
 * one inflated view per entry, with a dot row tracking the selected page.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.AdvertisementBean;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.exception.CrashHandler;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.AdvertisementUtil;
import com.pelrerex.pro.utils.CheckUpdateUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.ImageLoadUtil;
import com.pelrerex.pro.utils.TraceLog;
import com.pelrerex.pro.utils.WebviewLoad;
import com.pelrerex.steward.R;

import java.util.ArrayList;

public class SplashActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	// 隐藏图片的延迟时间

	public static final int SplashActivity_live_time = 4000;

	/**
	 * One inflated page per advertisement, in list order. The adapter and the dot row both size
	 * themselves from this list.
	 */
	private ArrayList<View> views = new ArrayList<View>();

	ViewPager viewpager;
	RelativeLayout rl_logo;// logo页
	RelativeLayout rl_advertisement;// 广告页
	Button bt_skip;

	private LinearLayout pointLayout;

	private ViewPagerAdapter adapter;

	/**
	 * Message 1001 swaps the logo for the advertisement page with slide animations and schedules
	 * animTask after another SplashActivity_live_time.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				Animation in = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_right_in);
				Animation out = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_left_out);

				rl_logo.startAnimation(out);
				rl_advertisement.startAnimation(in);

				rl_advertisement.setVisibility(View.VISIBLE);
				rl_logo.setVisibility(View.GONE);
				handler.postDelayed(animTask, SplashActivity_live_time);
				break;
			}
		};
	};

	private SleepCallBack checkUpdateCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			if (result == 0) {
				if (ActivityUtil.isActivityAlive(SplashActivity.this)) {
					// Only a strictly higher new version code leads to the upgrade screen.
					// Otherwise the normal timer still decides where to go.
					if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) { // 有新版本
						// Both the pending slide message and the navigation task are cancelled so
						// the splash does not also open a login screen.
						handler.removeCallbacks(animTask);
						handler.removeMessages(1001);

						boolean auto = loginPref.getBoolean("autoLogin", true);
						String account = loginPref.getString("account", "");
						String password = loginPref.getString("password", "");
						LogUtil.log(TAG + " checkUpdate auto:" + auto + ",account:" + account + ",password:"
								+ (TextUtils.isEmpty(password) ? "" : "***"));
						// With auto login on and a saved account and password, the user is logged
						// in offline, the device server is set up and error history is uploaded.
						// The app then goes to the upgrade screen marked as coming from login2.
						if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && auto) {
							LoginHelper.loginOffLine();
							LoginHelper.initDeviceServer();
							new HistoryDataServer().uploadErrHistory(GlobalInfo.userInfo.userId);

							go2UpgradeFromLogin2();
						} else {
							Intent intent = new Intent(mContext, UpgradeActivity.class);
							intent.putExtra("from", "login1");
							startActivity(intent);
							exit();
						}

					}
				}
			}
		}
	};

	private SharedPreferences loginPref;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		new AdvertisementUtil(null).getAdvertisement(this);

		init();
		initListener();

		// Assigned before the update check and the timers start, because checkUpdateCB and
		// animTask both read it.
		loginPref = getSharedPreferences("login", MODE_PRIVATE);
			
			// Alpha pulses between 0.1 and 1.0 every 2000 ms, reversing without end until the logo
			// is hidden.
			Animation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
			alphaAnimation.setRepeatMode(Animation.REVERSE);
			alphaAnimation.setRepeatCount(Animation.INFINITE);
			alphaAnimation.setDuration(2000);
			rl_logo.startAnimation(alphaAnimation);
			rl_logo.setVisibility(View.VISIBLE);
			rl_advertisement.setVisibility(View.GONE);

		CheckUpdateUtil.checkUpdateAsync(checkUpdateCB);


		// With advertisements, navigation happens after about 8000 ms (logo, then ads). Without
		// them, it happens after 4000 ms.
		if (GlobalInfo.advertisementList.size() != 0) {
			handler.sendEmptyMessageDelayed(1001, SplashActivity_live_time);
		} else {
			handler.postDelayed(animTask, SplashActivity_live_time);
		}

		// 检查错误日志是否需要上传，如果需要则上传
		CrashHandler.checkAndSendErrLog(this);
		
		new TraceLog().UpTranceLog();
		
		new SummaryDao().getLastMonthData(0);
	}

	private Runnable animTask = new Runnable() {

		@Override
		public void run() {
			// autoLogin defaults to true, so the stored account and password decide unless auto
			// login was turned off.
			boolean auto = loginPref.getBoolean("autoLogin", true);
			String account = loginPref.getString("account", "");
			String password = loginPref.getString("password", "");
			LogUtil.log(TAG + " animTask auto:" + auto + ",account:" + account + ",password:"
					+ (TextUtils.isEmpty(password) ? "" : "***"));
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && auto) {
				// Saved credentials lead to Login2Activity. Otherwise Login1Activity gets "splash"
				// as its source. The splash exits either way.
				startActivity(Login2Activity.class);
			} else {

				Intent intent = new Intent(mContext, Login1Activity.class);
				intent.putExtra("from", "splash");
				startActivity4I(intent);
			}
			exit();
		}
	};

	@Override
	protected void initListener() {
		super.initListener();
		bt_skip.setOnClickListener(this);
	}

	private void init() {
		pointLayout = (LinearLayout) findViewById(R.id.layout_point);// 圆点所在的对象
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		rl_logo = (RelativeLayout) findViewById(R.id.rl_logo);
		rl_advertisement = (RelativeLayout) findViewById(R.id.rl_advertisement);
		bt_skip = (Button) findViewById(R.id.bt_skip);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Zero advertisements leave the pager and the dot row empty.
		if (GlobalInfo.advertisementList != null) {
			for (int i = 0; i < GlobalInfo.advertisementList.size(); i++) {
				views.add(inflater.inflate(R.layout.page_advertisement_iv, null));
			}
		}
		adapter = new ViewPagerAdapter();
		viewpager.setAdapter(adapter);
		viewpager.setOnPageChangeListener(this);

		setPointView(0);
		
	}

	@Override
	protected void onSleepClick(View v) {
		switch (v.getId()) {
		case R.id.bt_skip:
			// Removes the scheduled run first so navigation happens only once.
			handler.removeCallbacks(animTask);
			handler.post(animTask);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the pending slide message and animTask so neither runs after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void go2UpgradeFromLogin2() {
		Intent intent = new Intent(mContext, UpgradeActivity.class);
		intent.putExtra("from", "login2");
		startActivity(intent);

		exit();
	}

	/**
	 * 设置选中的tip的背景
	 *
	 * @param currentIndex
	 */
	private void setPointView(int currentIndex) {
		// The whole dot row is rebuilt on each call. The dot at currentIndex gets skills_dot_no
		// and every other dot gets skills_dot_yes.
		pointLayout.removeAllViews();
		int size = views.size();
		for (int i = 0; i < size; i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp3);
			param.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp3);
			imageView.setLayoutParams(param);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			if (currentIndex == i) {
				imageView.setImageResource(R.drawable.skills_dot_no);
			} else {
				imageView.setImageResource(R.drawable.skills_dot_yes);
			}
			pointLayout.addView(imageView);
		}
	}

	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are kept in views, so they only need to be detached from the pager.
			// instantiateItem re-adds the same view.
			container.removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view at a position pairs with the advertisement at the same position. Its image
			// is loaded by ImageLoadUtil.getBitmapFromSd from imageUrl, and background_new is used
			// when that returns null.
			View convertView = views.get(position);
			ImageView iv_advertisement = (ImageView) convertView.findViewById(R.id.iv_advertisement);
			final AdvertisementBean advertisementBean = GlobalInfo.advertisementList.get(position);
			Bitmap bitmap = ImageLoadUtil.getBitmapFromSd(advertisementBean.imageUrl);
			if (bitmap != null) {
				iv_advertisement.setImageBitmap(bitmap);
			}else{
				iv_advertisement.setImageResource(R.drawable.background_new);
			}
			iv_advertisement.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv_advertisement.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.iv_advertisement:
						String content = advertisementBean.content;// 点击后得到内容
						int contentStatus = advertisementBean.contentStatus;// 启动本地页面状态
						// Only content status 4 does anything on tap: it opens content through
						// WebviewLoad.loadOutWebview.
						switch (contentStatus) {
						case 4:
							// 外部链接
							WebviewLoad.loadOutWebview(content, SplashActivity.this);
							break;
						}
						break;
					}
				}
			});
			container.addView(convertView);
			return convertView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Items are the page views themselves, so an identity comparison is enough.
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

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the highlighted dot in step with the selected page.
		setPointView(position);
	}
}
