package com.pelrerex.pro.ui.help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.steward.R;

/**
 * The "creating report"/"loading" cover put over a screen's content. It shows a progress wheel
 * with the loading text, or the error text with a refresh button (btn_refresh, handled by the
 * screen's click listener).
 */
public class CreateLoadView {

	private View view;
	private View progress;
	private TextView text;
	private View btnRefresh;
	private String loadText;
	private String errText;

	public CreateLoadView(View parent, View.OnClickListener listener) {
		view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_create_load, null);
		progress = view.findViewById(R.id.pb_create_load);
		text = (TextView) view.findViewById(R.id.tv_create_load);
		btnRefresh = view.findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(listener);
		loadText = parent.getContext().getString(R.string.core_create_load);
		errText = parent.getContext().getString(R.string.core_create_load_err);
		view.setVisibility(View.GONE);
		if (parent instanceof ViewGroup) {
			// In a LinearLayout the cover goes first and fills it; in other layouts it lies on top. A
			// ScrollView takes one child only, so the cover goes into that child.
			ViewGroup group = (ViewGroup) parent;
			if (group instanceof ScrollView && group.getChildAt(0) instanceof ViewGroup) {
				group = (ViewGroup) group.getChildAt(0);
			}
			group.addView(view, group instanceof LinearLayout ? 0 : group.getChildCount(),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void setText(String loadText, String errText) {
		this.loadText = loadText;
		this.errText = errText;
	}

	/**
	 * Shows the cover loading (true) or hides it (false). A fragment no longer shown is left as it
	 * is.
	 */
	public void anim_creatLoad(boolean start, SleepFragment fragment) {
		if (fragment != null && !fragment.isAdded()) {
			return;
		}
		if (start) {
			view_creatLoad(true);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the cover: loading (true), or the error with its refresh button (false).
	 */
	public void view_creatLoad(boolean loading) {
		progress.setVisibility(loading ? View.VISIBLE : View.GONE);
		btnRefresh.setVisibility(loading ? View.GONE : View.VISIBLE);
		text.setText(loading ? loadText : errText);
		view.setVisibility(View.VISIBLE);
	}

	public boolean creatLoadIsShow() {
		return view.getVisibility() == View.VISIBLE;
	}
}
