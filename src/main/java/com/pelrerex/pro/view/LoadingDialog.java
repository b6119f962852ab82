package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.pelrerex.steward.R;

/**
 * A spinner with a message while work runs.
 */
public class LoadingDialog extends Dialog {

	private TextView tvMsg;

	public LoadingDialog(Context context) {
		super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		tvMsg = (TextView) findViewById(R.id.tv_loading_msg);
	}

	public void setMessage(int msgRes) {
		tvMsg.setText(msgRes);
	}

	public void setMessage(String msg) {
		tvMsg.setText(msg);
	}
}
