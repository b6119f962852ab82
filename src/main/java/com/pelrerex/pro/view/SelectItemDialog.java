package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelrerex.steward.R;

/**
 * Picks one value on a wheel: a height (type 0, cm) or weight (type 1, kg), or one of the
 * given labelled values. OK closes it; getData() is the value picked.
 */
public class SelectItemDialog extends Dialog {

	private NumberPicker picker;
	private int[] values;
	private View.OnClickListener okListener;

	/** type 0 height, 1 weight; cur 0 starts at a usual value for the gender (1 male). */
	public SelectItemDialog(Context context, int type, int gender, int cur) {
		this(context);
		boolean male = gender != 2;
		int min = type == 0 ? 100 : 20;
		int max = type == 0 ? 250 : 200;
		if (cur < min || cur > max) {
			cur = type == 0 ? (male ? 170 : 160) : (male ? 65 : 50);
		}
		((TextView) findViewById(R.id.tv_title)).setText(type == 0 ? R.string.select_height
				: R.string.select_weight);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(cur);
	}

	/** One of values, shown with the labels items; starts at cur (or the first). */
	public SelectItemDialog(Context context, int titleRes, String[] items, int[] values, int cur) {
		this(context);
		this.values = values;
		((TextView) findViewById(R.id.tv_title)).setText(titleRes);
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(items);
		for (int i = 0; i < values.length; i++) {
			if (values[i] == cur) {
				picker.setValue(i);
			}
		}
	}

	private SelectItemDialog(Context context) {
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_select_item);
		picker = (NumberPicker) findViewById(R.id.np_item);
		picker.setWrapSelectorWheel(false);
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

	public int getData() {
		return values == null ? picker.getValue() : values[picker.getValue()];
	}

	public void setOKListener(View.OnClickListener listener) {
		okListener = listener;
	}
}
