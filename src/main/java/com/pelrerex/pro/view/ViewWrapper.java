package com.pelrerex.pro.view;

import android.view.View;

/**
 * Gives a view a "height" property for ObjectAnimator.
 */
public class ViewWrapper {
	private final View view;

	public ViewWrapper(View view) {
		this.view = view;
	}

	public int getHeight() {
		return view.getLayoutParams().height;
	}

	public void setHeight(int height) {
		view.getLayoutParams().height = height;
		view.requestLayout();
	}
}
