package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.steward.R;

/**
 * Picks a birthday, given and returned as "yyyy-MM-dd" (empty or null starts at 1990-01-01).
 * OK closes it.
 */
public class SelectBirthdayDialog extends Dialog {

	private DatePicker picker;
	private View.OnClickListener okListener;

	public SelectBirthdayDialog(Context context, String birthday) {
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_select_birthday);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.select_birthday);
		picker = (DatePicker) findViewById(R.id.dp_birthday);
		picker.setMaxDate(System.currentTimeMillis());
		int year = 1990, month = 1, day = 1;
		if (birthday != null && birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
			String[] p = birthday.split("-");
			year = Integer.parseInt(p[0]);
			month = Integer.parseInt(p[1]);
			day = Integer.parseInt(p[2]);
		}
		picker.updateDate(year, month - 1, day);
		findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (okListener != null) {
					okListener.onClick(v);
				}
			}
		});
	}

	public String getDate() {
		return picker.getYear() + "-" + StringUtil.DF_2.format(picker.getMonth() + 1) + "-"
				+ StringUtil.DF_2.format(picker.getDayOfMonth());
	}

	public void setOKListener(View.OnClickListener listener) {
		okListener = listener;
	}
}
