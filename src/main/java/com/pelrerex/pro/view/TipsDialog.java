package com.pelrerex.pro.view;

import android.content.Context;
import android.view.View;

/**
 * A message with one OK button, which closes it and then calls the OK listener.
 */
public class TipsDialog extends YesNoDialog {

	private View.OnClickListener okListener;

	public TipsDialog(Context context) {
		super(context);
		tvNo.setVisibility(View.GONE);
		setOnYesBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (okListener != null) {
					okListener.onClick(v);
				}
			}
		});
	}

	public void setOKListener(View.OnClickListener listener) {
		okListener = listener;
	}
}
