package com.pelrerex.pro.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrerex.steward.R;

/**
 * The night report: an upper part (the summary) and a lower part (the details), one shown at a
 * time. A tap on the handle below switches them and tells the show listener whether the upper
 * part is the one showing.
 */
public class ViewReprot extends LinearLayout {

	public interface OnShowListener {
		void onShow(boolean isUpShowOver);
	}

	private final FrameLayout up;
	private final FrameLayout down;
	private final TextView handle;
	private boolean upShowing = true;
	private OnShowListener onShowListener;

	public ViewReprot(Context context) {
		this(context, null);
	}

	public ViewReprot(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		up = new FrameLayout(context);
		up.setId(R.id.view_report_up);
		down = new FrameLayout(context);
		down.setId(R.id.view_report_down);
		down.setVisibility(View.GONE);
		handle = new TextView(context);
		handle.setGravity(Gravity.CENTER);
		// dark on a light grey strip: the report's page is white
		handle.setTextColor(Color.rgb(0x21, 0x21, 0x21));
		handle.setBackgroundColor(Color.argb(0x33, 0x21, 0x21, 0x21));
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		handle.setPadding(0, pad, 0, pad);
		handle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show(!upShowing);
			}
		});
		addView(up, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(handle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(down, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		show(true);
	}

	public void setOnShowListener(OnShowListener l) {
		onShowListener = l;
	}

	/** Puts the fragment into the upper part (isUp) or the lower part. */
	public void replaceFragment(FragmentManager fm, Fragment fragment, boolean isUp) {
		fm.beginTransaction().replace(isUp ? R.id.view_report_up : R.id.view_report_down, fragment).commit();
	}

	public void myRequestFocus() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	/** Type 1 hides the handle and goes back to the upper part (nothing to switch to); 0 shows it. */
	public void hideHandle(int type) {
		if (type == 1) {
			handle.setVisibility(View.GONE);
			show(true);
		} else {
			handle.setVisibility(View.VISIBLE);
		}
	}

	private void show(boolean showUp) {
		boolean changed = showUp != upShowing;
		upShowing = showUp;
		up.setVisibility(showUp ? View.VISIBLE : View.GONE);
		down.setVisibility(showUp ? View.GONE : View.VISIBLE);
		handle.setText(showUp ? "\u25BC" : "\u25B2");
		if (changed && onShowListener != null) {
			onShowListener.onShow(upShowing);
		}
	}
}
