package com.pelrerex.pro.utils;

import java.util.Map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrerex.pro.server.impl.SleepAdviceVo;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.steward.R;

/**
 * Short tips, toasts, and the exception, explanation and advice dialogs.
 */
public class DialogUtil {

	private static final int TIPS_TIME = 1500;

	public static void showTips(Context context, int msgRes) {
		showTips(context, context.getString(msgRes), TIPS_TIME, null);
	}

	public static void showTips(Context context, String msg) {
		showTips(context, msg, TIPS_TIME, null);
	}

	public static void showTips(Context context, int msgRes, int time,
			DialogInterface.OnDismissListener listener) {
		showTips(context, context.getString(msgRes), time, listener);
	}

	/**
	 * Shows msg for time ms, then calls listener. Without a live activity to show it on, the
	 * tip is a toast and the listener is called at once.
	 */
	public static void showTips(Context context, String msg, int time,
			DialogInterface.OnDismissListener listener) {
		if (!(context instanceof Activity) || !ActivityUtil.isActivityAlive((Activity) context)) {
			showToast(context, msg);
			if (listener != null) {
				listener.onDismiss(null);
			}
			return;
		}
		final Activity activity = (Activity) context;
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_util_tips);
		((TextView) dialog.findViewById(R.id.tv_tips_text)).setText(msg);
		dialog.setOnDismissListener(listener);
		dialog.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing() && !activity.isDestroyed()) {
					dialog.dismiss();
				}
			}
		}, time);
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** A device or network exception: title and what to do. view is the one tapped. */
	public static void showException(Context context, int titleRes, int contentRes, View view) {
		showException(context, context.getString(titleRes), context.getString(contentRes), view);
	}

	public static void showException(Context context, String title, String content, View view) {
		showTitled(context, title, content);
	}

	/** What a value on the screen means. view is the one tapped. */
	public static void showExplinDialog(int introRes, int titleRes, Context context, View view) {
		showTitled(context, context.getString(titleRes), context.getString(introRes));
	}

	public static void showExplinDialog(String intro, String title, Context context, View view) {
		showTitled(context, title, intro);
	}

	/** An advice: its title and text, with each key of values replaced by its value. */
	public static void createCommDialog(Context context, SleepAdviceVo advice,
			Map<String, String> values) {
		String content = advice.getContent() == null ? "" : advice.getContent();
		if (values != null) {
			for (Map.Entry<String, String> e : values.entrySet()) {
				content = content.replace(e.getKey(), e.getValue());
			}
		}
		showTitled(context, advice.getTitle(), content);
	}

	private static void showTitled(Context context, String title, String content) {
		TipsDialog dialog = new TipsDialog(context);
		dialog.setInfo(title, content);
		dialog.show();
	}
}
