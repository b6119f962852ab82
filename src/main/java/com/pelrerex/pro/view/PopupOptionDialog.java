package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A list of options; picking one closes the dialog and reports its position.
 */
public class PopupOptionDialog extends Dialog {

	public interface OnItemClickListener {
		void onItemClick(PopupOptionDialog dialog, int position);
	}

	private ListView listView;
	private OnItemClickListener listener;

	public PopupOptionDialog(Context context) {
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		listView = new ListView(context);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (listener != null) {
					listener.onItemClick(PopupOptionDialog.this, position);
				}
			}
		});
		setContentView(listView);
	}

	public void setMenuItems(String[] items) {
		listView.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, items));
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
}
