/*
 * Keeps the user on a progress screen while HistoryDataServer downloads history on its own thread
 * and posts progress or errors to progressHandler; remark data for the current member is fetched
 * at the same time. When progress reaches its end, downOver opens the screen chosen by the
 * LabelGoWhere extra and finishes. A failure shows retry and skip buttons, and the back key is
 * swallowed throughout.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.utils.RemarkUtil;
import com.pelrerex.steward.R;

public class DownHistoryActivity extends Activity implements View.OnClickListener {
	private static final String TAG = DownHistoryActivity.class.getSimpleName();
	private TextView tv_title;
	private TextView tv_downErr;
	private LinearLayout ll_layout;
	private Button btn_retry;
	private Button btn_nextRetry;
	private ProgressBar progress;
	private TextView tv_downSize;
	/**用于判断下载完成后跳转的activity*/
	public static String LabelGoWhere = "LabelGoWhere";
	/**
	 * Read from the LabelGoWhere extra in onCreate; decides where downOver goes and what the skip
	 * button does.
	 */
	private byte isFromFirend = NoFriend; 
	/**
	 * NoFriend leads to MainActivity, isFriendDay to AloneReportActivity, and isFriend only
	 * finishes.
	 */
	public static final byte NoFriend = 0;
	public static final byte isFriend = 1;
	public static final byte isFriendDay = 2;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_history);
		LogUtil.log(TAG+" onCreate----------");
		tv_title = (TextView) findViewById(R.id.tv_downHistory_title);
		tv_downErr = (TextView) findViewById(R.id.tv_downErr_tip);
		ll_layout = (LinearLayout) findViewById(R.id.ll_down_content);
		btn_retry = (Button) findViewById(R.id.btn_retry);
		btn_retry.setOnClickListener(this);
		btn_nextRetry = (Button) findViewById(R.id.btn_next_retry);
		btn_nextRetry.setOnClickListener(this);
		progress = (ProgressBar) findViewById(R.id.progress);
		tv_downSize = (TextView) findViewById(R.id.tv_down_progress_num);
		isFromFirend = getIntent().getByteExtra(LabelGoWhere, NoFriend);
		updateUI(false);
		beginDownHistory();
	}
	/**刷新ui*/
	private void updateUI(boolean isErr) {
		// The error state shows the retry and skip buttons and hides progress; the normal state
		// reverses this and resets progress to 0%.
		if (isErr) {
			tv_title.setText(R.string.label_down_err);
			btn_retry.setVisibility(View.VISIBLE);
			btn_nextRetry.setVisibility(View.VISIBLE);
			tv_downErr.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
			ll_layout.setVisibility(View.INVISIBLE);
			
		} else {
			tv_title.setText(R.string.label_down_history);
			btn_retry.setVisibility(View.INVISIBLE);
			btn_nextRetry.setVisibility(View.INVISIBLE);
			tv_downErr.setVisibility(View.INVISIBLE);
			ll_layout.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			tv_downSize.setText("0%");
			progress.setProgress(0);
		}
	}

	/**
	 * Values above 100 are clamped; the handler already keeps values at 5 or more.
	 */
	private void updateProgress(int progress) {
		if (progress > 100) {
			progress = 100;
		}
		tv_downSize.setText(String.valueOf(progress) + "%");
		this.progress.setProgress(progress);
	}

	/**开始下载历史数据*/
	private void beginDownHistory() {
		HistoryDataServer dataServer = new HistoryDataServer();
		// progressHandler receives what 0 for progress and what 1 for a failure.
		dataServer.downHistoryWithThread(progressHandler);
		
		//下载备注信息
		RemarkUtil remark = new RemarkUtil();
		remark.down(SleepApplication.getScreenManager().getCurrentUserMemberID());
	}
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				int progress = 0;
				// arg1 is the items done and arg2 the total; the integer percent is floored at 5,
				// e.g. 1 of 40 gives 2 and is raised to 5, while 30 of 40 gives 75. A total of 0
				// means there was no history and counts as done.
				if (msg.arg2 != 0) {
					progress = msg.arg1 * 100 / msg.arg2;
					if (progress < 5) {
						progress = 5;
					}
				} else {
					progress = 100;
					// occur when no history data
				}
				updateProgress(progress);
				// Finishes when all items are done or the percent reaches 100.
				if (msg.arg1 == msg.arg2 || progress==100) {
					downOver();
				}
				break;
			case 1:
				// A failure message switches to the error state with retry and skip.
				updateUI(true);
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry:
			// Retry starts a new download and resets the UI to progress mode.
			beginDownHistory();
			updateUI(false);
			break;
		case R.id.btn_next_retry:
			// Skip: for isFriendDay this screen just closes; any other source continues as if the
			// download had finished.
			if (isFromFirend == isFriendDay) {
				finish();
			} else {
				downOver();
			}
			
			break;
		default:
			break;
		}
	}

	/** 下载完成 */
	private void downOver() {
		switch (isFromFirend) {
		case NoFriend:
			Intent in = new Intent(this, MainActivity.class);
			startActivity(in);
			break;
		case isFriendDay:
			Intent intent = new Intent(this, AloneReportActivity.class);
			intent.putExtra("WhoseReport", MainActivity.AloneReport_Day);
			// Forwards the day time from the incoming intent, 0 if absent.
			intent.putExtra("AloneReportDayTime", getIntent().getIntExtra("AloneReportDayTime",0));
			startActivity(intent);
			break;
		default:
			break;
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed for the whole life of the screen; other keys get the default handling.
		case KeyEvent.KEYCODE_BACK:
			// 下载过程中不能返回
			return true;

		default:
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
