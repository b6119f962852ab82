package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelrerex.steward.R;

/**
 * A question with a yes (tv_ok) and a no (tv_close) button. A button without a listener
 * closes the dialog; a listener closes it itself when it wants to.
 */
public class YesNoDialog extends Dialog {

	protected TextView tvTitle;
	protected TextView tvContent;
	protected TextView tvYes;
	protected TextView tvNo;
	private View.OnClickListener yesListener;
	private View.OnClickListener noListener;

	public YesNoDialog(Context context) {
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_yes_no);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvContent = (TextView) findViewById(R.id.tv_content);
		tvYes = (TextView) findViewById(R.id.tv_ok);
		tvNo = (TextView) findViewById(R.id.tv_close);
		tvTitle.setVisibility(View.GONE);
		setBtnLabel(R.string.ok, R.string.cancel);
		tvYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (yesListener != null) {
					yesListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
		tvNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (noListener != null) {
					noListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
	}

	/** Title 0 shows no title. */
	public void setInfo(int titleRes, int msgRes) {
		setInfo(titleRes, getContext().getString(msgRes));
	}

	public void setInfo(int titleRes, String msg) {
		setInfo(titleRes == 0 ? null : getContext().getString(titleRes), msg);
	}

	public void setInfo(String title, String msg) {
		tvTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
		tvTitle.setText(title);
		tvContent.setText(msg);
	}

	public void setBtnLabel(int yesRes, int noRes) {
		tvYes.setText(yesRes);
		tvNo.setText(noRes);
	}

	public void setOnYesBtnClickListener(View.OnClickListener listener) {
		yesListener = listener;
	}

	public void setOnNoBtnClickListener(View.OnClickListener listener) {
		noListener = listener;
	}
}
