/*
 * Base AsyncTask that checks the network before the task starts. If there is no connection, it
 * shows a tip when showErr is true, cancels the task and calls the onCancel hook. Otherwise it
 * runs the subclass's onPreExe. onPreExecute is final, so subclasses cannot skip this check.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.pelrerex.steward.R;

/**
 * 异步任务基类，继承AsyncTask，添加对网络的检查支持
 * 
 */
public abstract class BaseTask<Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> {
	public static final int DIALOG_SHOW_TIME = 2000;

	private Context context;
	
	private boolean showErr = true;
	
	int flag;

	protected abstract void onPreExe();

	public BaseTask(Context context) {
		this.context = context;
	}
	
	public BaseTask(Context context, int flag) {
		this.context = context;
		this.flag = flag;
	}

	public BaseTask(Context context, boolean showErr) {
		this.context = context;
		this.showErr = showErr;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		if (!NetWorkUtil.isNetworkConnected(context)) {
			if(showErr) {
				DialogUtil.showTips(context, R.string.not_connect_internet, DIALOG_SHOW_TIME,
						null);
			}
			// Cancelling before the work starts means AsyncTask reports onCancelled rather than
			// onPostExecute.
			this.cancel(true);
			onCancel();
			return;
		}
		onPreExe();
	}

	public void onCancel() {

	}
}
