/*
 * Opens a friend's reports, using the friend found in GlobalInfo by the "userId" extra. On start
 * it makes that friend the screen manager's current member and shows a loading dialog. A
 * HistoryDataServer then counts downloadable history on another thread and replies to the handler
 * with message 1. A positive count opens DownHistoryActivity, and its return posts message 0 to
 * refresh the "new" badges; otherwise the badges are refreshed at once. Report rows open
 * MainActivity with a report kind, and exit sets the current member back to the logged-in user
 * before returning to MainActivity.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.dao.ReportNewUtils;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.steward.R;

/**
 * 好友报告详情Activity
 *
 */
public class FriendReportActivity extends BaseActivity {
	/**
	 * Sent as the "from" extra on every MainActivity launch from this screen.
	 */
	public static final String FROM_FRIEND_REPORT = "from_friend_report";
	
	private ImageView ivPhoto;
	private View vDayReport;
	private View dayReportIcon;
	private View vWeekReport;
	private View weekReportIcon;
	private View vMonthReport;
	private View monthReportIcon;
	private TextView tvAbout;
	/**
	 * Defaults to 0 when the intent carries no "userId" extra.
	 */
	private int userId;
	private LoadingDialog loadingDialog;
	private HistoryDataServer historyDataService;

	/**
	 * The two request codes let onActivityResult tell the about screen's result from the download
	 * screen's result.
	 */
	private static final int REQCODE_ABOUT = 200;
	private static final int REQCODE_DOWNHISTORY = 201;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_friendreport);

		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		vDayReport = findViewById(R.id.day_report);
		dayReportIcon = findViewById(R.id.iv_day_new);
		vWeekReport = findViewById(R.id.week_report);
		weekReportIcon = findViewById(R.id.iv_week_new);
		vMonthReport = findViewById(R.id.month_report);
		monthReportIcon = findViewById(R.id.iv_month_new);
		tvAbout = (TextView) findViewById(R.id.tv_about);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		vDayReport.setOnClickListener(this);
		vWeekReport.setOnClickListener(this);
		vMonthReport.setOnClickListener(this);
		tvAbout.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		userId = getIntent().getIntExtra("userId", 0);
		UserInfo user = GlobalInfo.getFriend(userId);
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(user.getDisplayName());

		if (!TextUtils.isEmpty(user.picUrl)) {
			ImageLoader.getInstance().displayImage(user.picUrl, ivPhoto,
					SleepApplication.getScreenManager()
							.getImageOption());
		}

		tvAbout.setText(getString(R.string.abount_friend, user.getDisplayName()));

		// exit sets this back to the logged-in user's id.
		SleepApplication.getScreenManager().setCurrentUserMemberID(user.userId);

		loadingDialog = new LoadingDialog(mContext);
		loadingDialog.setMessage(R.string.waiting);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();

		historyDataService = new HistoryDataServer();
		// The count comes back as message 1 on the handler, and the loading dialog shown above
		// stays up until that message arrives.
		historyDataService.getHistroySizeByThread(handler, 1);
	}

	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:// 点击跳转后显示是否还有new
				judgeNewIcon();
				break;
			case 1:// 计算服务器是否有可下载的数据条数
				loadingDialog.dismiss();
				// arg1 carries the count. With arg1 = 3 the download screen opens and the badges
				// wait for its result; with arg1 = 0 the badges are computed now.
				if (msg.arg1 > 0) {// 显示下载信息界面
					Intent in = new Intent(FriendReportActivity.this, DownHistoryActivity.class);
					in.putExtra(DownHistoryActivity.LabelGoWhere, DownHistoryActivity.isFriend);
					startActivity4Result(in, REQCODE_DOWNHISTORY);
				} else {// 直接显示new
					judgeNewIcon();
				}
				break;
			}
		}
	};

	/**
	 * Each badge is visible exactly when ReportNewUtils reports new data of that period for this
	 * userId, and is gone otherwise.
	 */
	private void judgeNewIcon() {
		ReportNewUtils reportNewUtils = new ReportNewUtils(mContext);
		boolean dayReportNew;
		boolean weekReportNew;
		boolean monthReportNew;
		weekReportNew = reportNewUtils.judgeWeekNew(userId);
		monthReportNew = reportNewUtils.judgeMonthNew(userId);
		dayReportNew = reportNewUtils.judgeDayNew(userId);

		if (dayReportNew) {
			dayReportIcon.setVisibility(View.VISIBLE);
		} else {
			dayReportIcon.setVisibility(View.GONE);
		}
		if (weekReportNew) {
			weekReportIcon.setVisibility(View.VISIBLE);
		} else {
			weekReportIcon.setVisibility(View.GONE);
		}
		if (monthReportNew) {
			monthReportIcon.setVisibility(View.VISIBLE);
		} else {
			monthReportIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == vDayReport) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("from", FROM_FRIEND_REPORT);
			intent.putExtra("WhoseReport", MainActivity.Report_Day);
			startActivity(intent);
			// The badge is hidden as soon as the row is tapped, without asking ReportNewUtils
			// again.
			dayReportIcon.setVisibility(View.GONE);
		} else if (v == vWeekReport) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("from", FROM_FRIEND_REPORT);
			intent.putExtra("WhoseReport", MainActivity.Report_week);
			startActivity(intent);
			weekReportIcon.setVisibility(View.GONE);
		} else if (v == vMonthReport) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("from", FROM_FRIEND_REPORT);
			intent.putExtra("WhoseReport", MainActivity.Report_month);
			startActivity(intent);
			monthReportIcon.setVisibility(View.GONE);
		} else if (v == tvAbout) {
			Intent intent = new Intent(mContext, AboutFriendActivity.class);
			// Forwards every extra, including "userId", to the about screen.
			intent.putExtras(getIntent().getExtras());
			startActivity4Result(intent, REQCODE_ABOUT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQCODE_ABOUT) {
			switch (resultCode) {
			// BACK only passes RESULT_OK on to this screen's caller, while CANCELAttention also
			// closes this screen. Other result codes leave the result unchanged.
			case AboutFriendActivity.BACK:
				setResult(RESULT_OK);
				break;
			case AboutFriendActivity.CANCELAttention:
				setResult(RESULT_OK);
				exit();
				break;
			}
		} else if (requestCode == REQCODE_DOWNHISTORY) {
			// Any return from the download screen, whatever its result code, refreshes the badges
			// through message 0.
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void exit() {
		// The current member must be set back before MainActivity starts, so it opens for the
		// logged-in user again.
		SleepApplication.getScreenManager().setCurrentUserMemberID(GlobalInfo.userInfo.userId);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("from", FROM_FRIEND_REPORT);
		startActivity(intent);
		super.exit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
