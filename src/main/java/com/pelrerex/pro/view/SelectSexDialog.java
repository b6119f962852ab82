package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.steward.R;

/**
 * Picks the sex: 1 male, 2 female. A pick closes the dialog and is reported.
 */
public class SelectSexDialog extends Dialog {

	public interface OnSelectedListener {
		void onSelected(int sex);
	}

	public SelectSexDialog(Context context, int gender, final OnSelectedListener listener) {
		super(context, android.R.style.Theme_Holo_Light_Dialog);
		setTitle(R.string.select_sex);
		ListView list = new ListView(context);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_single_choice, new String[] {
						SleepUtil.getSexValue(context, 1), SleepUtil.getSexValue(context, 2) }));
		if (gender == 1 || gender == 2) {
			list.setItemChecked(gender - 1, true);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				listener.onSelected(position + 1);
			}
		});
		setContentView(list);
	}
}
