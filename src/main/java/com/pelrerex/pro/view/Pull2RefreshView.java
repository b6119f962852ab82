package com.pelrerex.pro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The week report's pull-down holder; the report declares one but calls nothing on it.
 */
public class Pull2RefreshView extends LinearLayout {

	public Pull2RefreshView(Context context) {
		super(context);
	}

	public Pull2RefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
