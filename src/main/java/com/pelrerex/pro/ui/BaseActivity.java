/*
 * Base screen for other activities. onCreate registers the activity with the screen manager and
 * fetches the DeviceServer. Between onResume and onPause it listens for local
 * "brocast_data_callback" broadcasts and passes each one to onHttpCallback. Clicks go through the
 * final onClick into onSleepClick, and the back key calls exit(). Helpers start activities with a
 * slide animation and show a single loading dialog that is built once and reused.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BaseBean;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.ui.help.RamRecallUtil;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.steward.R;

public class BaseActivity extends Activity implements View.OnClickListener{
	/**
	 * Comes from the runtime class, so a subclass logs and fills "from" extras with its own simple
	 * name.
	 */
	public final String TAG = getClass().getSimpleName();
	public static final String EXTRA_FROM = "from";
	protected TextView tvTitle;
	protected ImageView ivLeft, ivRight;
	protected DeviceServer server;
	protected Context mContext;

	private LoadingDialog mLoadingDialog;
	DialogInterface.OnDismissListener  dismissListenerImpl;

	public DialogInterface.OnDismissListener getDismissListenerImpl() {
		return dismissListenerImpl;
	}

	public void setDismissListenerImpl(
			DialogInterface.OnDismissListener dismissListenerImpl) {
		this.dismissListenerImpl = dismissListenerImpl;
	}
	/**
	 * initDeviceServer reads this flag. Set it before calling super.onCreate so the check also
	 * applies at creation; otherwise it first applies in onResume.
	 */
	private boolean igoneRom=false;
	
	public void igoneRom(boolean igoneRom) {
		this.igoneRom = igoneRom;
	}
	
	public void go2SplashAcitivty(boolean needFinishCurrentActivty) {
		TraceLog.ThreadRemarkAction(
				(short) 2004, TimeUtill.getCurrentTimeInt());
		RamRecallUtil.go2SplashActivity(BaseActivity.this);
		if (needFinishCurrentActivty) {
			finish();
		}
	}

	public void initDeviceServer() {
		server = SleepApplication.getScreenManager().getDeviceServer();
		// A missing server opens the splash screen only when the flag is set. This activity is not
		// finished, and server stays null.
		if (server == null && igoneRom) {// 拿不到
			RamRecallUtil.go2SplashActivity(BaseActivity.this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before any content view is added, so subclasses set their content only
		// after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SleepApplication.getScreenManager().pushActivity(this);
		mContext = this;
		initDeviceServer();
		LogUtil.log(TAG + " onCreate----------");
	}

	protected void findView() {
	};

	protected void initUI() {
	};

	protected void initListener() {
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log(TAG + " onDestroy----------");
	}

	@Override
	public final void onClick(View v) {
		// The view is disabled only for the synchronous onSleepClick call; if that call throws,
		// the view stays non-clickable.
		v.setClickable(false);
		onSleepClick(v);
		v.setClickable(true);
	}

	protected void onSleepClick(View v) {
	}

	protected void startActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity4I(intent);
	}

	public void startActivity4I(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	protected void startActivity4Result(Class<?> cls, int requestCode) {
		Intent intent = new Intent(this, cls);
		startActivity4Result(intent, requestCode);
	}

	protected void startActivity4Result(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	public void startActivity4From(Intent intent) {
		String from = intent.getStringExtra(EXTRA_FROM);
		// A missing or empty "from" extra becomes this activity's TAG, while an existing value is
		// kept. Unlike startActivity4I, no transition animation is applied.
		if (TextUtils.isEmpty(from)) {
			from = TAG;
		}
		intent.putExtra(EXTRA_FROM, from);
		startActivity(intent);

	}

	protected void exit() {
		SleepApplication.getScreenManager().popActivity();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is always consumed and returns true, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onResume() {
		initDeviceServer();
		// Paired with the unregister in onPause, so only a resumed activity gets callbacks;
		// broadcasts sent while it is paused never reach it.
		IntentFilter filter = new IntentFilter(
				"brocast_data_callback");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onPause();
	}

	protected void onHttpCallback(int code, BaseBean model) {

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("brocast_data_callback".equals(intent
					.getAction())) {
				// A missing code reads as 0 and a missing model as null, so overrides of
				// onHttpCallback must handle both.
				int code = intent.getIntExtra("extra_code", 0);
				BaseBean model = (BaseBean) intent
						.getSerializableExtra("extra_model");
				onHttpCallback(code, model);
			}
		}
	};

	public boolean isLoadingDialogShow() {
		return mLoadingDialog != null && mLoadingDialog.isShowing();
	}

	public void hideLoading() {
		if (ActivityUtil.isActivityAlive(this)) {
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}
	}

	public void showLoading() {
		showLoading("");
	}

	public void showLoading(int resId) {
		showLoading(getString(resId));
	}

	public void showLoading(String tips) {

		if (ActivityUtil.isActivityAlive(this)) {
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(this);
				mLoadingDialog.setCancelable(false);
				mLoadingDialog.setCanceledOnTouchOutside(false);			
			}
			// A null listener leaves any listener set earlier on the dialog.
			if (dismissListenerImpl != null)
				mLoadingDialog.setOnDismissListener(dismissListenerImpl);
			// A dialog that is already showing is dismissed first, which fires the dismiss
			// listener, and is then shown again with the new message.
			hideLoading();
			mLoadingDialog.setMessage(tips);
			mLoadingDialog.show();
		}
	}
}
