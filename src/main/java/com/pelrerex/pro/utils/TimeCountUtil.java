package com.pelrerex.pro.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.Button;

import com.pelrerex.steward.R;

/**
 * 用来处理剩余时间的定时器
 */
public class TimeCountUtil {

	/**
	 * 毫秒 ， 总共多少时间
	 */
	private final long mMillisInFuture;

	/**
	 * 倒计时的间隔
	 */
	private final long mCountdownInterval;

	/**
	 * End time on the elapsedRealtime clock, so wall-clock changes do not shift the countdown.
	 */
	private long mStopTimeInFuture;

	/**
	 * boolean representing if the timer was cancelled
	 */
	private boolean mCancelled = false;
	private Activity mActivity;
	private Button mBtn;

	private static final int MSG = 1;

	public TimeCountUtil(long millisInFuture, final long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	public TimeCountUtil(Activity mActivity, int countDownTimeOut, int countDownInterval,
			Button mGetVerificationCodeButton, boolean mIsOver) {
		this((long) countDownTimeOut, (long) countDownInterval);
		this.mActivity = mActivity;
		this.mBtn = mGetVerificationCodeButton;
		this.mIsOver = mIsOver;
	}

	/**
	 * Cancel the countdown.
	 */
	public final synchronized void cancel() {
		// mCancelled makes a message already being handled return without a tick. The button is
		// not reset, so it keeps the text of the last tick.
		mCancelled = true;
		mIsOver = true;
		mHandler.removeMessages(MSG);
	}

	/**
	 * Start the countdown.
	 */
	public synchronized final TimeCountUtil start() {
		mCancelled = false;
		mIsOver = false;
		// A zero or negative duration finishes at once without any tick.
		if (mMillisInFuture <= 0) {
			onFinish();
		} else {
			mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
			// Sent without delay, so the first tick shows immediately.
			mHandler.sendMessage(mHandler.obtainMessage(MSG));
		}
		return this;
	}

	/**
	 * Callback fired on regular interval.
	 *
	 * @param millisUntilFinished
	 *            The amount of time until finished.
	 */
	public void onTick(long millisUntilFinished) {
		mBtn.setEnabled(false);
		// Seconds are truncated: 59 900 ms left shows "-59s".
		mBtn.setText("-" + millisUntilFinished / 1000 + "s");
		Spannable span = new SpannableString(mBtn.getText().toString());
		mBtn.setText(span);

	}

	/**
	 * Callback fired when the time is up.
	 */
	public void onFinish() {
		mBtn.setText(mActivity.getString(R.string.register_get_code));
		mIsOver = true;
		mBtn.setEnabled(true);
	}

	/**
	 * The no-argument Handler binds to the looper of the constructing thread. Create this object
	 * on the UI thread, since the callbacks change the button.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			synchronized (TimeCountUtil.this) {
				if (mCancelled) {
					return;
				}

				final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

				if (millisLeft <= 0) {
					onFinish();
				} else if (millisLeft < mCountdownInterval) {
					// no tick, just delay until done
					sendMessageDelayed(obtainMessage(MSG), millisLeft);
				} else {
					long lastTickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);

					// take into account user's onTick taking time to execute
					long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

					// special case: user's onTick took more than interval to
					// complete, skip to next interval
					while (delay < 0)
						delay += mCountdownInterval;

					// Example: a 1000 ms interval with onTick taking 1300 ms gives a delay of
					// -300, raised to 700.
					sendMessageDelayed(obtainMessage(MSG), delay);
				}
			}
		}
	};
	/**
	 * True until start(), and again after cancel() or onFinish(). The four-argument constructor
	 * leaves it true.
	 */
	private boolean mIsOver = true;

	public TimeCountUtil(Activity mActivity, long millisInFuture, long countdownInterval, Button btn) {
		this(millisInFuture, countdownInterval);
		this.mActivity = mActivity;
		this.mBtn = btn;
	}

	public boolean getIsOver() {
		return mIsOver;
	}

}
