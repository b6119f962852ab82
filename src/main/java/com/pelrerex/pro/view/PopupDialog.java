package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A menu at the bottom of the screen from a layout; a tap on the view with itemIds[i] reports
 * position i.
 */
public class PopupDialog extends Dialog {

	public interface OnItemClickListener {
		void onItemClick(PopupDialog dialog, int position);
	}

	private OnItemClickListener listener;

	public PopupDialog(Context context, int layoutRes, int[] itemIds) {
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutRes);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < itemIds.length; i++) {
			final int position = i;
			findViewById(itemIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(PopupDialog.this, position);
					}
				}
			});
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
}
