/*
 * Runs the sleep screen's top panel for a Wi-Fi bed or pillow: it takes the shared device server
 * from the screen manager, initialises it with the device type and registers its own
 * online/offline socket callback. Link state is shown by adding or removing a no-link icon on the
 * main activity. The socket and server callbacks post BedOnLine or UpdateBed messages to a
 * Handler, which does the UI work. When collection is not running, it fetches update info and may
 * open SocketUpdateActivity. onDestroyView puts back the server's own online callback and stops
 * real-time viewing if collection is on.
 */
package com.pelrerex.pro.fragment.sleep;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SleepTipsHelper;
import com.pelrerex.pro.ui.SocketUpdateActivity;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

public class Sleep_Top_WifiBed extends Sleep_Top {

	/**
	 * Message codes for the handler below; a BedOnLine message carries arg1 0 for online and 1 for
	 * offline.
	 */
	private final byte BedOnLine = 1;
	private final byte UpdateBed = 2;
	/** 判断设备是否在采集数据 */
	private final byte BedCollecting = 3;

	public Sleep_Top_WifiBed(View v, MainActivity main, short DeviceType,
			SleepAnimUtill anim, SleepCallBack top_fragment_cb) {
		super(v, main, DeviceType, anim, top_fragment_cb);
		// The cast requires the screen manager's current server to be a WifiBedServerImpi, or a
		// ClassCastException is thrown here.
		deviceServer = (WifiBedServerImpi) SleepApplication.getScreenManager()
				.getDeviceServer();
		deviceServer.initDeviceServer(DeviceType);
		initView(v);
		setCBS();
	}

	private void setCBS() {
		// Paired with onDestroyView, which removes this callback and re-registers the server's own
		// onLineCb.
		deviceServer.addDeviceOnLine(onLineCB);
	}

	private WifiBedServerImpi deviceServer;

	@Override
	public void hadRealTimeData() {
		super.hadRealTimeData();
		if (ActivityUtil.isActivityAlive(main)) {
			// DeviceType 4 uses the reston icon and every other type the pillow icon; the same
			// choice is made wherever the icon is added, so add and remove refer to the same
			// drawable.
			if (DeviceType == 4) {
				main.removeException(R.drawable.bg_reston_no_link);
			} else {
				main.removeException(R.drawable.btn_pillow_nolink);
			}
		}
	}

	@Override
	public void hadGetDeviceCollet(byte collect, int result) {
		super.hadGetDeviceCollet(collect, result);
		if (ActivityUtil.isActivityAlive(main)) {

			// Result 8 is shown as a lost link; otherwise, when collect is not 1, the update check
			// below runs.
			if (result == 8) {
				if (DeviceType == 4) {
					main.addException(R.drawable.bg_reston_no_link);
				} else {
					main.addException(R.drawable.btn_pillow_nolink);
				}
			} else {
				if (collect != 1) {
					// In server state 8 the collect state is queried a second time, and update
					// info is fetched only if that query succeeds and reports a value other than
					// 1.
					if (deviceServer.getDeviceState() == 8) {
						deviceServer
								.getCollectStateAnother(new SleepCallBack() {
									@Override
									public void sleepCallBack(int result,
											Object obj) {
										LogUtil.log(TAG
												+ " hadGetDeviceCollet getCollectStateAnother res:"
												+ result + ",obj:" + obj);
										if (result == 0) {
											if ((Byte) obj != 1) {
												deviceServer
														.getUpdateInfo(new SleepCallBack() {
															@Override
															public void sleepCallBack(
																	int result,
																	Object obj) {
																LogUtil.log(TAG
																		+ " hadGetDeviceCollet getUpdateInfo res:"
																		+ result
																		+ ",obj:"
																		+ obj);
																if (result == 0) {
																	// The update info is posted to the handler rather
																	// than handled inside the server callback.
																	handler.obtainMessage(
																			UpdateBed,
																			obj)
																			.sendToTarget();
																}
															}
														});
											}
										}
									}
								});
					} else {
						// 不在采集状态时直接获取升级信息
						deviceServer.getUpdateInfo(new SleepCallBack() {
							@Override
							public void sleepCallBack(int result, Object obj) {
								if (result == 0) {
									handler.obtainMessage(UpdateBed, obj)
											.sendToTarget();
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * True means the device came online: query the work mode and clear the no-link icon; false
	 * notifies the fragment with code 1 and true and shows the icon.
	 */
	private void BedOnLineState(boolean state) {
		if (ActivityUtil.isActivityAlive(main)) {
			if (state) {
				QuaryDeviceWorkModel(false);
				if (DeviceType == 4) {
					main.removeException(R.drawable.bg_reston_no_link);
				} else {
					main.removeException(R.drawable.btn_pillow_nolink);
				}
			} else {
				if (top_fragment_cb != null) {
					top_fragment_cb.sleepCallBack(1, true);
				}
				if (DeviceType == 4) {
					main.addException(R.drawable.bg_reston_no_link);
				} else {
					main.addException(R.drawable.btn_pillow_nolink);
				}
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BedOnLine:
				// arg1 0 maps to online, any other value to offline.
				BedOnLineState(msg.arg1 == 0 ? true : false);
				break;
			case UpdateBed:
				LongSocketUpdateInfo info = (LongSocketUpdateInfo) msg.obj;
				if (info != null && info.getList() != null) {
					for (int i = 0; i < info.getList().size(); i++) {
						// Entries whose device state is not 2 take the user's BLE device id, when
						// a BLE device is bound.
						if (info.getList().get(i).getDeviceState() != 2 && GlobalInfo.userInfo.bleDevice != null) {
							info.getList()
									.get(i)
									.setDeviceId(
											GlobalInfo.userInfo.bleDevice.deviceId);
						}
					}
				}
				update(info);
				break;
			case BedCollecting:
				if (top_fragment_cb != null) {
					// 如果设备在采集,返回现在在采集
					top_fragment_cb.sleepCallBack(1,
							false);
				}
				break;
			}
		}
	};

	private void update(LongSocketUpdateInfo obj) {
		// App stays true only when getAppNeedUpdate returns 1; the update screen opens only if the
		// app needs no update and the list is non-empty, e.g. appNeedUpdate 0 with one entry opens
		// it, while appNeedUpdate 1 never does.
		boolean App = true;// 0否//1是
		if (obj.getAppNeedUpdate() != 1) {
			App = false;
		}
		if (!App && obj.getList().size() > 0) {
			if (ActivityUtil.isActivityAlive(main)) {
				// Skips the launch when SocketUpdateActivity is already the current activity, so
				// repeated messages do not stack copies.
				if (SleepApplication.getScreenManager().currentActivity()
						.getClass() != SocketUpdateActivity.class) {
					Intent intent = new Intent(main,
							SocketUpdateActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("LongSocketUpdateInfo",
							obj);
					intent.putExtras(bundle);
					main.startActivity(intent);
				}
			}
		}
	}

	/**
	 * Static form of the same check for callers outside this panel; it also marks the launch with
	 * isFromBind true and the caller's from string, returns false for null info and true only when
	 * it started the activity.
	 */
	public static boolean update(LongSocketUpdateInfo obj, Context main,
			String from) {
		boolean App = true;// 0否//1是
		boolean isActive = false;
		if (obj == null)
			return false;
		if (obj.getAppNeedUpdate() != 1) {
			App = false;
		}
		if (!App && obj.getList().size() > 0) {
			if (SleepApplication.getScreenManager().currentActivity().getClass() != SocketUpdateActivity.class) {
				Intent intent = new Intent(main, SocketUpdateActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("LongSocketUpdateInfo", obj);
				bundle.putBoolean("isFromBind", true);
				bundle.putString("from", from);
				intent.putExtras(bundle);
				main.startActivity(intent);
				isActive = true;
			}
		}

		return isActive;
	}

	private void initView(View v) {
		toggleBtn.setVisibility(View.INVISIBLE);
		setPlayMusicVisiable(false);
		showEvronment(false);
		tv_tip.setText(SleepTipsHelper.getRandomSleepTip());
	}

	@Override
	public void judgeException(int result) {

	}

	@Override
	public void beginGetRealData(boolean isReal) {

	}

	// 获取开关灯、播放停止音乐、音量大小
	@Override
	public void QuaryDeviceWorkModel(boolean isClick) {

	}

	@Override
	public void sleepHelperChange(boolean isLightOpen, boolean isPlayMusic) {

	}

	@Override
	public void beginSleep(boolean isStartSleep) {
		// Kept so the tip follows sleep state: getTips while sleeping, a random tip otherwise.
		isSleepLocal = isStartSleep;
		if (isStartSleep) {
			tv_tip.setText(getTips());
		} else {
			tv_tip.setText(SleepTipsHelper.getRandomSleepTip());
		}

	}

	boolean isSleepLocal;

	@Override
	public void onDestroyView() {
		LogUtil.log(TAG + " onDestroyView server:" + deviceServer);
		if (deviceServer != null) {
			deviceServer.removeDeviceOnLine(onLineCB);
			// Restores the server's own online callback so online events are still handled after
			// this panel is gone.
			deviceServer.addDeviceOnLine(deviceServer.onLineCb);
			// Collect state 1 means real-time viewing may be running, so it is switched off for
			// this device type.
			if (deviceServer.getCollectState() == 1) {
				deviceServer.lookRealData(false, DeviceType, null);
			}
		}
		main = null;
	}

	@Override
	public void onClickSleepSuccess() {

	}

	private final SocketCallBack onLineCB = new SocketCallBack() {

		@Override
		public void callBack(FrameBean frameBean) {
			if (frameBean != null) {
				int offset = 0;
				// Frame layout: 14 bytes of device id read as a string in the default charset, a
				// 2-byte device type at offset 14, and the line state byte at offset 16, where 1
				// means online.
				String devId = new String(frameBean.getMsgContent(), offset, 14);
				offset += 14;
				short devType = ByteUtils.byte2short(
						frameBean.getMsgContent(), offset);
				offset += 2;
				byte lineState = frameBean.getMsgContent()[offset];
				LogUtil.log(TAG + " onLineCb deviceId:" + devId
						+ ",deviceType:" + devType + ",lineState:" + lineState);
				if (lineState == 1) {// 上线
					// Online path: the collect state is queried first, and whatever its result,
					// both connection states are set to success and BedOnLine is posted with arg1
					// 0.
					deviceServer
							.getCollectState(new SleepCallBack() {
								@Override
								public void sleepCallBack(int result, Object obj) {
									deviceServer.setConnState(DeviceServer.ConnState_Success);
									deviceServer.setbConnState(DeviceServer.ConnState_Success);
									handler.obtainMessage(BedOnLine, 0, 0)
											.sendToTarget();
								}
							});
				} else {
					deviceServer.setConnState(DeviceServer.ConnState_Err);
					deviceServer.setbConnState(DeviceServer.ConnState_Err);
					// Offline path also clears the server's real-time data before the handler
					// shows the no-link icon.
					deviceServer.putRealTime(null);
					handler.obtainMessage(BedOnLine, 1, 0)
							.sendToTarget();
				}
			}
		}
	};

	@Override
	public String getStringAddress() {
		return null;
	}

	@Override
	public int getPort() {
		return 0;
	}

}
