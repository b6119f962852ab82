/*
 * Minimal BaseFragment that only inflates the fragment_sleep layout; its callbacks do nothing,
 * getAction returns null and FragmentIndex returns 0.
 */
package com.pelrerex.pro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrerex.steward.R;

public class TestFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without the container, so the layout's root params are not resolved against it.
		return inflater.inflate(R.layout.fragment_sleep, null);
	}

	@Override
	protected void updateUI(Object obj) {
	}

	@Override
	protected void clickLeftBtn() {
	}

	@Override
	protected void clickRightBtn() {
	}

	@Override
	public String getAction() {
		return null;
	}

	@Override
	protected void destroyData() {
	}

	@Override
	public byte FragmentIndex() {
		return 0;
	}

}
