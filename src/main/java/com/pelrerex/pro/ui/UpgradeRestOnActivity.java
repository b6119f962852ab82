/*
 * Shows a simulated firmware upgrade for the product named by StringUtil.Product_name_reston, on
 * the same layout as the other upgrade screen. A worker thread steps progress from 1 to 100 with
 * random pauses and posts each step to a Handler on the UI thread, which redraws the circular bar
 * and the time estimate. A coin flip at step 68 may end the run and switch the screen to a retry
 * state. The shared result flag gates the retry tap, and the destroyed flag halts both the worker
 * and the Handler once the screen closes.
 */
package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.CircleProgressBar;
import com.pelrerex.steward.R;

import java.util.Random;

public class UpgradeRestOnActivity extends BaseActivity {

	private ImageView ivProgressIcon;

	private TextView tvProgressTips;

	private View layoutTips;

	private View layoutBtns;

	private TextView tvSleepTips;

	private CircleProgressBar circleProgressBar;

	private Button btnDone;

	private int costTime = 10;

	/**
	 * Set by a retry tap and by the worker thread, read on the UI thread. It is true from each
	 * run's start until the step-68 draw may clear it.
	 */
	private boolean result;

	private volatile boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shares the layout with the other upgrade screen; from its button row, this screen looks
		// up only btn_done.
		setContentView(R.layout.activity_upgradeluna);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		ivProgressIcon = (ImageView) findViewById(R.id.iv_progress_icon);
		circleProgressBar = (CircleProgressBar) findViewById(R.id.circle_progressbar);
		tvProgressTips = (TextView) findViewById(R.id.tv_progress_tips);
		layoutTips = findViewById(R.id.layout_tips);
		layoutBtns = findViewById(R.id.layout_btns);
		tvSleepTips = (TextView) findViewById(R.id.tv_sleep_tip);
		btnDone = (Button) findViewById(R.id.btn_done);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnDone.setOnClickListener(this);

	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		// The title is formatted with the product name through StringUtil rather than read as a
		// plain resource.
		tvTitle.setText(StringUtil.getNameString(R.string.upgrade_reston, StringUtil.Product_name_reston));
		tvProgressTips.setText(getString(R.string.upgrade_firmware_progress_tips, costTime));

		// Delays the first run by 100 ms through this Handler, so clearing its queue in onDestroy
		// also drops the start if the screen closes first.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new UpgradeTask().start();
			}
		}, 100L);

	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnDone) {
			// Retries only after a failed run. The tap sets result true at once, so a quick second
			// tap starts no second run.
			if (!result) {
				result = true;
				ivProgressIcon.setImageResource(R.drawable.icon_color);
				new UpgradeTask().start();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Raised before the queue is cleared so the loop in UpgradeTask ends and late messages are
		// dropped.
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (destroyed) {
				return;
			}
			switch (msg.what) {
			case 0:
				int progress = msg.arg1;
				circleProgressBar.setProgress(progress);
				if (result) {
					// Step 75, for instance, shows 10 × 0.25 = 2.5, truncated to 2 seconds.
					if (progress % 3 == 0) {
						int time = (int) (costTime * (1f - progress / 100f));
						tvProgressTips.setText(getString(R.string.upgrade_firmware_progress_tips, time));
					}
					// Success state: the tips area returns and the button row hides, so no retry
					// is offered after a finished run.
					if (progress == 100) {
						tvProgressTips.setText(StringUtil.getNameString(R.string.bind_reston_success, StringUtil.Product_name_reston));
						layoutTips.setVisibility(View.VISIBLE);
						layoutBtns.setVisibility(View.GONE);
					}
				} else {
					// Reached when a message is read after the draw cleared result; the single
					// button becomes retry and the icon turns red.
					tvProgressTips.setText(R.string.upgrade_reston_fail);
					layoutTips.setVisibility(View.GONE);
					layoutBtns.setVisibility(View.VISIBLE);
					btnDone.setText(R.string.retry);
					ivProgressIcon.setImageResource(R.drawable.icon_red);
				}
				break;
			}
		}
	};

	/**
	 * Runs one upgrade on its own thread; it touches no views and reaches the screen only through
	 * handler messages with what 0 and the step in arg1.
	 */
	private class UpgradeTask extends Thread {

		public void run() {
			result = true;
			int progress = 0;
			// Ends after step 100, just after step 68 when the draw fails, or when the screen is
			// destroyed.
			while (result && progress < 100 && !destroyed) {
				progress++;
				if (progress == 68) {
					result = new Random().nextBoolean();
				}
				Message message = handler.obtainMessage();
				message.what = 0;
				message.arg1 = progress;
				handler.sendMessage(message);
				SystemClock.sleep(new Random().nextInt(80));
			}
		}
	}

}
