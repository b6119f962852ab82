package com.pelrerex.pro.utils;

import java.util.HashSet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;

/**
 * Builds the two-button dialog (buttons R.id.tv_close and R.id.tv_ok, both reported to one
 * listener) and the one-button dialog of a screen.
 */
public class DialogCreatUtil {

	// tags of the two-button dialogs showing, so one tag is not shown twice
	private static final HashSet<String> showingTags = new HashSet<String>();

	private YesNoDialog twoBtnDialog;
	private TipsDialog singleBtnDialog;

	/** titleRes 0 shows no title; closeRes labels tv_close, okRes tv_ok. */
	public void showDialogWith2Btn(int titleRes, int msgRes, int closeRes, int okRes,
			final String tag, View.OnClickListener listener, Context context) {
		if (tag != null && tag.length() > 0 && showingTags.contains(tag)) {
			return;
		}
		twoBtnDialog = new YesNoDialog(context);
		twoBtnDialog.setInfo(titleRes, msgRes);
		twoBtnDialog.setBtnLabel(okRes, closeRes);
		twoBtnDialog.setOnYesBtnClickListener(listener);
		twoBtnDialog.setOnNoBtnClickListener(listener);
		if (tag != null && tag.length() > 0) {
			showingTags.add(tag);
			twoBtnDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showingTags.remove(tag);
				}
			});
		}
		twoBtnDialog.show();
	}

	public void cancel2BtnDialog() {
		if (twoBtnDialog != null) {
			twoBtnDialog.dismiss();
		}
	}

	public void showSingleBtnDialog(String title, String msg, Context context) {
		showSingleBtnDialog(title, msg, context, false);
	}

	/** With finish, OK also closes the activity the dialog is on. */
	public void showSingleBtnDialog(String title, String msg, final Context context,
			boolean finish) {
		singleBtnDialog = new TipsDialog(context);
		singleBtnDialog.setInfo(title, msg);
		if (finish && context instanceof Activity) {
			singleBtnDialog.setOKListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Activity) context).finish();
				}
			});
		}
		singleBtnDialog.show();
	}

	/** Whether this util's one-button dialog is showing. */
	public boolean haveSomeDialogShow() {
		return singleBtnDialog != null && singleBtnDialog.isShowing();
	}
}
