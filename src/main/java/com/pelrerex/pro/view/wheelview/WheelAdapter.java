package com.pelrerex.pro.view.wheelview;

/**
 * The items of a wheel.
 */
public interface WheelAdapter {
	int getItemsCount();

	String getItem(int index);

	/** The longest item's length, in characters. */
	int getMaximumLength();
}
