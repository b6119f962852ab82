package com.pelrerex.pro.utils;

/**
 * What MainActivity asks of the fragment shown in it (back key and header).
 */
public interface FragCallBack {

	boolean canGoBack();

	void goBack();

	void changeMainHeader(boolean show);
}
