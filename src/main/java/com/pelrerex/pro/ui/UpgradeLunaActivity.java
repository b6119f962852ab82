/*
 * Shows a simulated firmware upgrade as a circular progress bar. A worker thread counts from 1 to
 * 100, pausing a random 0 to 79 ms per step, and posts each step to a Handler on the UI thread. At
 * step 68 a coin flip decides whether the run fails. The Handler redraws the bar and the
 * remaining-time text, then switches the screen to a success or a retry state. The shared result
 * flag links the thread, the Handler and the retry button, and destroyed stops both the thread and
 * the Handler once the screen goes away.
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

public class UpgradeLunaActivity extends BaseActivity {

	private ImageView ivProgressIcon;

	private TextView tvProgressTips;

	private View layoutTips;

	private View layoutBtns;

	private TextView tvSleepTips;

	private CircleProgressBar circleProgressBar;

	private Button btnDone;
	
	private Button btnDont;

	/**
	 * Full estimate in seconds; the remaining time shown is this value scaled by the unfinished
	 * share of progress.
	 */
	private int costTime = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		btnDont=(Button) findViewById(R.id.btn_dont);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnDone.setOnClickListener(this);
		btnDont.setOnClickListener(this);

	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.upgrade_luna);
		tvProgressTips.setText(getString(R.string.upgrade_firmware_progress_tips, costTime));

		// Starts the first run 100 ms after setup through this same Handler, so
		// removeCallbacksAndMessages in onDestroy also cancels the start if the screen closes
		// first.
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
			// Retries only when result is false. The tap sets it true at once, so taps during a
			// run, or a quick second tap, start no second thread.
			if (!result) {
				result = true;
				ivProgressIcon.setImageResource(R.drawable.icon_color);
				new UpgradeTask().start();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Set before the queue is cleared so the worker loop stops and any message it sends
		// afterwards is ignored by handleMessage.
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Created with the activity, so it runs on the UI thread; all view changes happen here while
	 * the worker only sends messages.
	 */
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
					// Refreshes the estimate only on every third step; step 75, for instance,
					// gives 10 × 0.25 = 2.5, truncated to 2 seconds.
					if (progress % 3 == 0) {
						int time = (int) (costTime * (1f - progress / 100f));
						tvProgressTips.setText(getString(R.string.upgrade_firmware_progress_tips, time));
					}
					// Success state: hides the tips, shows both buttons and relabels them. With
					// result still true, a later tap on btnDone starts no new run.
					if (progress == 100) {
						tvProgressTips.setText(StringUtil.getNameString(R.string.upgrade_luna_success, StringUtil.Product_name_reston));
						layoutTips.setVisibility(View.GONE);
						layoutBtns.setVisibility(View.VISIBLE);
						btnDont.setVisibility(View.VISIBLE);
						btnDone.setText(StringUtil.getNameString(R.string.bind_reston, StringUtil.Product_name_reston));
						btnDont.setText(R.string.dont);
					}
				} else {
					// Failure state, reached once the step-68 draw has cleared result; btnDone
					// becomes the retry button and the icon turns red.
					tvProgressTips.setText(R.string.upgrade_luna_fail);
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
	 * Set by a retry tap and by the worker thread, read on the UI thread. It is true from the
	 * start of each run until the step-68 draw may clear it.
	 */
	private boolean result;

	private volatile boolean destroyed;

	/**
	 * Drives one run; each message has what 0, the only case handleMessage acts on, and the step
	 * in arg1.
	 */
	private class UpgradeTask extends Thread {

		public void run() {
			result = true;
			int progress = 0;
			// Stops after step 100, right after step 68 when the draw fails, or when the screen is
			// destroyed. A failed run's last message therefore carries 68.
			while (result && progress < 100 && !destroyed) {
				progress++;
				if (progress == 68) {
					result = new Random().nextBoolean();
				}
				Message message = handler.obtainMessage();
				message.what = 0;
				message.arg1 = progress;
				handler.sendMessage(message);
				// The random pause gives each run an uneven pace, about four seconds on average
				// for 100 steps.
				SystemClock.sleep(new Random().nextInt(80));
			}
		}
	}

}
