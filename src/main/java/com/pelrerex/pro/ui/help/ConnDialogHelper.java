package com.pelrerex.pro.ui.help;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.steward.R;
import com.renledex.socket.LogUtil;

/**
 * The dialog shown when the user gets up while the Nox is not linked: reconnect (btn_retry), or
 * stop and make the report from the phone's data alone (btn_createReport). Both buttons go to the
 * given click listener. connCb follows the Nox link: connected closes the dialog, connecting shows
 * a progress wheel.
 */
public class ConnDialogHelper {

	private static final String TAG = ConnDialogHelper.class.getSimpleName();

	private final Dialog dialog;
	private final View progress;
	private final TextView msg;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean canGetUp;

	public final SleepCallBack connCb = new SleepCallBack() {
		@Override
		public void sleepCallBack(final int state, Object obj) {
			LogUtil.log(TAG + " bConnState:" + state);
			handler.post(new Runnable() {
				@Override
				public void run() {
					showState((byte) state);
				}
			});
		}
	};

	public ConnDialogHelper(MainActivity activity, View.OnClickListener listener, byte bConnState) {
		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_conn_nox, null);
		progress = v.findViewById(R.id.pb_conn);
		msg = (TextView) v.findViewById(R.id.tv_conn_msg);
		v.findViewById(R.id.btn_retry).setOnClickListener(listener);
		v.findViewById(R.id.btn_createReport).setOnClickListener(listener);
		dialog = new Dialog(activity, R.style.myDialog);
		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(false);
		showState(bConnState);
		dialog.show();
	}

	private void showState(byte state) {
		if (state == DeviceServer.ConnState_Success) {
			cancalDialog();
			return;
		}
		progress.setVisibility(state == DeviceServer.Connecting ? View.VISIBLE : View.GONE);
		msg.setText(state == DeviceServer.Connecting ? R.string.connecting : R.string.Except_NoxNoConnContent);
	}

	/**
	 * Set once the user chose to get up without the Nox.
	 */
	public void setCanGetUp(boolean canGetUp) {
		this.canGetUp = canGetUp;
	}

	public boolean isCanGetUp() {
		return canGetUp;
	}

	public void cancalDialog() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public boolean dialogIsShowing() {
		return dialog.isShowing();
	}
}
