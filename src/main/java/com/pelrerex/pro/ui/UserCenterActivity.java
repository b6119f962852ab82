/*
 * Shows a profile summary for the user held in GlobalInfo.userInfo, with a back arrow and an
 * avatar that opens UserInfoActivity. Views are found and wired once in onCreate. The name and
 * counters are written in onResume, so they are refreshed each time the screen comes back, for
 * example after returning from UserInfoActivity.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelrerex.pro.bitmaputil.RoundedBitmapDisplayer;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

public class UserCenterActivity extends BaseActivity {

	private ImageView ivAvatar;

	private TextView tvName;

	private TextView tvSleepPoint;

	private TextView tvSleepMoney;

	private TextView tvBadge;

	private TextView tvPersonalRecord;

	private TextView tvSleepPlan;

	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usercenter);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvSleepPoint = (TextView) findViewById(R.id.tv_sleeppoint);
		tvSleepMoney = (TextView) findViewById(R.id.tv_sleepmoney);
		tvBadge = (TextView) findViewById(R.id.tv_badge);
		tvPersonalRecord = (TextView) findViewById(R.id.personal_record);
		tvSleepPlan = (TextView) findViewById(R.id.sleep_plan);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
		tvPersonalRecord.setOnClickListener(this);
		tvSleepPlan.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		// Round-avatar image options: the default icon shows while loading, for an empty address
		// and on failure, and loaded images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon).showImageOnFail(R.drawable.default_icon).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(false)).build();
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.usercenter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads GlobalInfo.userInfo on each resume, so it must be set before this screen is shown.
		tvName.setText(GlobalInfo.userInfo.nickname);
		tvSleepPoint.setText("2613");
		tvSleepMoney.setText("1222");
		tvBadge.setText("13");
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			// Leaves through the screen manager's stack rather than exit(), applying the slide
			// animation pair explicitly.
			SleepApplication.getScreenManager().popActivity();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		} else if (v == ivAvatar) {
			Intent intent = new Intent(mContext, UserInfoActivity.class);
			// Marks the launch with from=userInfo for the receiving screen to read.
			intent.putExtra("from", "userInfo");
			startActivity4I(intent);
		} else if (v == tvPersonalRecord) {

		}

	}

}
