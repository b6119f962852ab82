/*
 * Drives a firmware upgrade of one or more devices over the socket link, one device at a time, and
 * switches between a ready panel, a progress panel and a result panel. The upgrade button starts
 * the device at updateDeviceIndex through the server. Progress frames arrive in updatingCB, are
 * parsed and sent as CodeUpdating messages to handler, which moves to the next device or ends in
 * success or error. After success the screen waits for a reboot: a Nox reboot dialog, or a
 * 20-second timer that deviceConnCB cuts short when the connection comes back. resultCode,
 * updateDeviceIndex and currentLabel are shared between the callbacks and handler.
 */
package com.pelrerex.pro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.guide.NoxRebootDialog;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.steward.R;

public class SocketUpdateActivity extends BaseActivity {

	private static final String TAG = SocketUpdateActivity.class.getSimpleName();
	public static final String SOCKETUPDATEINFO = "LongSocketUpdateInfo";

	private View updateInfo, updateing, updateResult;
	private Button updateInfo_upgrede, result_ok;
	private ProgressBar updating_progress;
	private TextView updating_msg, result_msg, tv_title;
	private ImageView back;
	/**
	 * Device state parsed from the latest progress frame. It stays -1 until a frame arrives, and
	 * the connection callback asks for a version only when it has been set and matches the bound
	 * device type.
	 */
	private short deviceState = -1;

	// 升级流程状态码
	public static final byte CodeReadyUpdate = 1;
	public static final byte CodeUpdating = 2;
	public static final byte CodeUpdateResult_Err = 3;
	public static final byte CodeUpdateResult_Success = 4;
	public static final byte CodeUpdateResult_Restart = 5;
	private String currentLabel;
	/**
	 * Position in the upgrade list of the device now being upgraded. It only moves forward, one
	 * step per finished device.
	 */
	private byte updateDeviceIndex = 0;
	/**
	 * Last code passed to initUpdate. A dropped connection counts as a failure only while this is
	 * CodeUpdating.
	 */
	byte resultCode;
	public static final String NoxRebootDialogExit = "NoxRebootDialogExit";
	private LongSocketUpdateInfo bean;
	boolean isFromBind;
	/**
	 * Receives callback results as messages and does all screen updates on the thread that created
	 * the activity. For CodeUpdating, arg1 is the percent, arg2 is 1 for a finished device and 2
	 * for a failure, and obj is the device label.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CodeUpdating:

				setProgressText(msg.arg1, msg.obj == null ? "" : msg.obj.toString());
				// A finish counts only when the frame's label matches the label recorded when this
				// device's upgrade was accepted. Example with three devices: indexes 0 and 1 move
				// on to the next device, and index 2 ends in success.
				if (msg.arg2 == 1 && msg.obj != null && currentLabel != null
						&& currentLabel.equals(msg.obj.toString())) {
					if (updateDeviceIndex == bean.getList().size() - 1) {
						initUpdate(CodeUpdateResult_Success);
					} else {
						updateDeviceIndex++;
						updateFireware();
					}
				} else if (msg.arg2 == 2) {
					initUpdate(CodeUpdateResult_Err);
				}
				break;
			case CodeUpdateResult_Success:
				// Sent with a one-second delay by initUpdate. currentLabel still holds the label
				// of the last upgraded device.
				if (currentLabel.equals(getString(R.string.Label_Nox))) {
					NoxRebootDialog dialog2 = new NoxRebootDialog(SocketUpdateActivity.this);
					dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							back();
						}
					});
					dialog2.show();

				} else {
					result_msg.setText(R.string.device_restarting);
					// If the device reconnects first, deviceConnCB replaces this delayed message
					// with an immediate one.
					handler.sendEmptyMessageDelayed(CodeUpdateResult_Restart, 20*1000);
				}
				break;
			case CodeUpdateResult_Restart:
				result_msg.setText(R.string.device_restart_success);
				result_ok.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	private SleepCallBack deviceConnCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			LogUtil.log(TAG + "   状态回调：" + result + "   obj:" + obj);
			// 65: 设备已连接; 67/68: 连接断开
			if (result == DeviceServer.ConnState_Success) {

				// Drops the pending 20-second restart message so the restart-success text and OK
				// button appear once, right away.
				handler.removeMessages(CodeUpdateResult_Restart);
				handler.sendEmptyMessage(CodeUpdateResult_Restart);

				if (deviceState != -1 && GlobalInfo.userInfo.bleDevice.deviceType == deviceState)
					server.getDeviceVersion(GlobalInfo.userInfo.bleDevice.deviceId, deviceState, null);

			} else if (result == DeviceServer.ConnState_OFF || result == DeviceServer.ConnState_Err) {

				// Posted to the handler so resultCode is read, and the error panel shown, on the
				// UI thread in order with queued progress messages.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (resultCode == CodeUpdating) {
							initUpdate(CodeUpdateResult_Err);
						}
					}
				});
			}
		}
	};

	private SocketCallBack updatingCB = new SocketCallBack() {

		@Override
		public void callBack(FrameBean bean) {

			LogUtil.log(TAG + "   升级回调：" + bean);
			// A message type of -1 is reported as a failure with progress 0.
			if (bean.getMsgType() == -1) {
				handler.obtainMessage(CodeUpdating, 0, 2).sendToTarget();
			} else {
				// Frame content layout: 2-byte type, 14-byte address text, 2-byte device state,
				// 1-byte update type and 1-byte progress, 20 bytes read in total.
				int fromIndex = 0;
				byte[] data = bean.getMsgContent();
				int macType = ByteUtils.byte2short(data, fromIndex);
				fromIndex += 2;

				String macAddress = new String(data, fromIndex, 14);
				fromIndex += 14;

				deviceState = ByteUtils.byte2short(data, fromIndex);
				fromIndex += 2;

				byte updateType = data[fromIndex++];
				byte progress = data[fromIndex++];
				// Reaching 100 percent marks the device as finished whatever update type the frame
				// carried.
				if (progress == 100) {
					updateType = 1;
				}

				String deviceLabel = getDeviceLabel(deviceState);

				handler.obtainMessage(CodeUpdating, progress, updateType, deviceLabel).sendToTarget();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.acitivty_socket_update);
		// The extras bundle and the serialized upgrade info are used without a null check, so the
		// caller must supply them.
		bean = (LongSocketUpdateInfo) getIntent().getExtras().getSerializable(SOCKETUPDATEINFO);
		bean.rankList();
		LogUtil.log(TAG + "  接收到的升级信息：" + bean);
		isFromBind = getIntent().getExtras().getBoolean("isFromBind");
		findView();
		initUI();
	}

	@Override
	protected void findView() {
		super.findView();
		updateInfo = findViewById(R.id.layout_updateinfo);
		updateing = findViewById(R.id.layout_updateprogress);
		updateResult = findViewById(R.id.ll_result);

		back = (ImageView) findViewById(R.id.iv_back);
		back.setVisibility(View.GONE);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.SocketUpdate_title, ""));

		updateInfo_upgrede = (Button) findViewById(R.id.btn_upgrede);
		updateInfo_upgrede.setOnClickListener(this);
		updating_msg = (TextView) findViewById(R.id.tv_msg);
		updating_progress = (ProgressBar) findViewById(R.id.progress);
		result_msg = (TextView) findViewById(R.id.tv_updateResult);
		result_ok = (Button) findViewById(R.id.btn_result_ok);
		result_ok.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		super.initUI();
		initUpdate(CodeReadyUpdate);
		// Callbacks are registered after the ready panel is shown. back() later unregisters the
		// updating callback.
		server.setUpdatingCB(updatingCB);
		server.setConnStateCB(deviceConnCB);
	}

	private void setProgressText(int progress, String label) {
		String pro = getString(R.string.upgrade_dev_tips, progress);
		// The text between the first and last space of the formatted tip is coloured, and the
		// label is placed in front of it.
		int sIdx = pro.indexOf(" ");
		int eIdx = pro.lastIndexOf(" ");
		SpannableString span = new SpannableString(pro);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.userinfo_field)), sIdx + 1, eIdx,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		updating_msg.setText(TextUtils.concat(label, span));
		updating_progress.setProgress(progress);
	}

	private void initUpdate(byte code) {
		resultCode = code;
		switch (code) {
		case CodeReadyUpdate:
			updateInfo.setVisibility(View.VISIBLE);
			updateing.setVisibility(View.GONE);
			updateResult.setVisibility(View.GONE);
			break;
		case CodeUpdating:
			// Title counter: with three devices, index 0 shows "(1/3)", index 1 shows "(2/3)", and
			// the last device shows no counter.
			if (updateDeviceIndex + 1 == bean.getList().size()) {
				tv_title.setText(getString(R.string.SocketUpdate_title, ""));
			} else {
				tv_title.setText(
						getString(R.string.SocketUpdate_title, "(" + (updateDeviceIndex + 1) + "/" + bean.getList().size() + ")"));
			}
			updateInfo.setVisibility(View.GONE);
			updateing.setVisibility(View.VISIBLE);
			updateResult.setVisibility(View.GONE);
			break;
		case CodeUpdateResult_Err:
			updateInfo.setVisibility(View.GONE);
			updateing.setVisibility(View.GONE);
			updateResult.setVisibility(View.VISIBLE);
			tv_title.setText(getString(R.string.dev_upgrade_fail));
			result_msg.setText(R.string.SocketUpdate_ErrContent);
			break;
		case CodeUpdateResult_Success:
			updateInfo.setVisibility(View.GONE);
			updateing.setVisibility(View.GONE);
			updateResult.setVisibility(View.VISIBLE);
			tv_title.setText(getString(R.string.SocketUpdate_title,""));
			result_msg.setText(R.string.dev_upgrade_success);
			// The OK button stays hidden until the restart message shows the restart-success text.
			result_ok.setVisibility(View.INVISIBLE);
			handler.sendEmptyMessageDelayed(CodeUpdateResult_Success, 1000);
			break;
		default:
			break;
		}
	}


	public void back() {
		// Returns early when the activity is no longer alive, so a late dialog dismissal does
		// nothing.
		if(!ActivityUtil.isActivityAlive(this)){
			return;
		}
		if (server != null) {
			server.setUpdatingCB(null);
		}
		String from = getIntent().getStringExtra("from");
		LogUtil.log(TAG + " back from:" + from + "--------------");
		// isFromBind takes precedence over the "from" extra. With neither a bind nor a known
		// source, the activity just exits.
		if (isFromBind) {
			Intent intent = new Intent(mContext, AutoStartActivity.class);
			intent.putExtras(getIntent().getExtras());
			startActivity4I(intent);
		} else if ("createAccount".equals(from) || "myDevice".equals(from)) {
			Intent intent = new Intent(mContext, SetSleepHelperModelActivity.class);
			intent.putExtra("from", from);
			startActivity4I(intent);
		}

		exit();
	}

	@Override
	protected void onSleepClick(View v) {
		super.onSleepClick(v);
		switch (v.getId()) {
		case R.id.btn_upgrede:
			updateFireware();
			break;
		case R.id.btn_result_ok:
			back();
			break;
		default:
			break;
		}
	}

	private void updateFireware() {
		resultCode = 0;
		initUpdate(CodeUpdating);
		// A non-zero result posts the same failure message that a -1 frame would. On zero,
		// currentLabel is set from the device's state so later frames can be matched to it.
		server.updateFireware(bean.getList().get(updateDeviceIndex), new SleepCallBack() {

			@Override
			public void sleepCallBack(int result, Object obj) {
				LogUtil.log(TAG + " 升级  result:" + result + "   obj:" + obj);
				if (result != 0) {
					handler.obtainMessage(CodeUpdating, 0, 2, "").sendToTarget();
				} else {
					currentLabel = getDeviceLabel(bean.getList().get(updateDeviceIndex).getDeviceState());
				}
			}
		});
	}

	/**
	 * Maps the device state code to a display label. Codes other than 1, 2, 4, 6 and 8 give an
	 * empty string.
	 */
	private String getDeviceLabel(short deviceState) {
		String deviceLabel = "";
		switch (deviceState) {
		case 1:
			deviceLabel = StringUtil.getNameString(R.string.Label_RestOn, StringUtil.Product_name_reston);
			break;
		case 2:
			deviceLabel = getString(R.string.Label_Nox);
			break;
		case 4:
			deviceLabel = StringUtil.getNameString(R.string.title_reston_wifi, StringUtil.Product_name_reston);
			break;
		case 6:
			deviceLabel = StringUtil.getNameString(R.string.title_simpleWifiDevice, StringUtil.Product_name_bed);
			break;
		case 8:
			deviceLabel = StringUtil.getNameString(R.string.title_doubleWifiDevice, StringUtil.Product_name_bed);
			break;
		default:
			deviceLabel = "";
			break;
		}
		return deviceLabel;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed so the flow can only be left through the OK button and back().
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
