/*
 * Drives the top part of the sleep screen for a light-and-music device reached through the
 * LightAndRODeviceServer taken from the screen manager. Server callbacks (online state, pushed
 * frames, collect state, notify data) are turned into messages on noxHandler, which updates the
 * light and music toggles, the connection label, exception banners and the update screen. User
 * toggles go the other way: onCheckChange sends light or music commands, and a failed command
 * posts a message that puts the button back. Every change made by code sets the tag "ron" first so
 * the listener skips it. Callbacks are registered in the constructor and removed in onDestroyView.
 */
package com.pelrerex.pro.fragment.sleep;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.LightSelectModelActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SocketUpdateActivity;
import com.pelrerex.pro.ui.help.RamRecallUtil;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogCreatUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;

public class Sleep_Top_Nox extends Sleep_Top {

	/**
	 * Set true once getUpdateInfo succeeds, so the update check in QuaryDeviceWorkModel runs only
	 * until then; onDestroyView resets it.
	 */
	boolean DeviceHadUpdate;

	/**
	 * Tagged "1" only while setConnState sees the Connecting state; the other handled states set
	 * its tag to null.
	 */
	private View canClickStartSleep;

	/**
	 * Each of these bytes is a distinct "what" code for noxHandler; R.id.getup is also used as a
	 * code.
	 */
	private final byte ShowEvronment = 0;
	private final byte SetConnState = 1;
	final byte QuaryWorkModel = 2;
	private final byte Result_Toggle_light = 3;
	private final byte Result_Toggle_music = 4;
	private final byte ToastWhat = 5;
	final byte NoxNum = 7;
	private final byte bleDevice = 8;

	/** 音乐 **/
	private final byte updateMusicStatus = 12;

	protected final byte ONLINESTATE = 6;

	final byte UpdateCode = 9;
	/**
	 * Set true by firstGetEnviron and set back to false on a connection error or when the Nox goes
	 * offline, so firstGetEnviron's banner removal runs once per connection.
	 */
	boolean beginGetEnvrion;
	private boolean isChecked;
	private final byte Collecting = 10;
	private final byte SleepHelperChange = 11;

	final byte DeviceOnline = 1;
	final byte DeviceNotOnline = 0;

	protected Handler noxHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			// Runs the normal dispatch first. The get-up message with arg1 1 goes to the splash
			// screen even when the activity is gone; any other message is dropped if the activity
			// is no longer alive; onDestroyView sets main to null, so messages still queued after
			// that are dropped.
			super.dispatchMessage(msg);
			if (msg.what == R.id.getup && msg.arg1 == 1) {
				RamRecallUtil.go2SplashActivity();
				return;
			}
			if (!ActivityUtil.isActivityAlive(main)) {
				return;
			}
			switch (msg.what) {
			case ShowEvronment:
				showEvronment(true);
				break;
			case SetConnState:
				setConnState();
				break;
			case QuaryWorkModel:
				// arg1 carries onlySleepHelper as 1 or 0.
				initDeviceModel((DeviceWorkModel) msg.obj, msg.arg1 == 1 ? true : false);
				break;
			case Result_Toggle_light: {
				boolean check = (msg.arg1 > 0 ? true : false);
				// The "ron" tag makes onCheckChange ignore this change, so putting the button back
				// sends no new command.
				toggleBtn.setTag("ron");
				toggleBtn.setChecked(check);
				toggleBtn.setTag(null);
				// arg2 is the failing result code from lightCB: code 6 shows the Nox-not-connected
				// dialog, and any other code shows the text in obj as a tip.
				if (msg.arg2 == 6) {
					DialogUtil.showException(main, R.string.Except_NoxNoConn, R.string.Except_NoxNoConnContent,
							toggleBtn);
				} else {
					DialogUtil.showTips(main, msg.obj.toString());
				}
			}
				break;
			case Result_Toggle_music: {
				boolean check = (msg.arg1 > 0 ? true : false);
				cbMusic.setTag("ron");
				cbMusic.setChecked(check);
				cbMusic.setTag(null);
				DialogUtil.showTips(main, msg.obj.toString());
			}
				break;
			case ToastWhat:
				// arg1 is the result code passed by judgeException: 7 adds the no-link banner and
				// 8 adds the connect exception. judgeException always sends arg2 0, which selects
				// a tip; a non-zero arg2 shows a one-button dialog unless one is already showing.
				switch (msg.arg1) {
				case 7:
					main.addException(R.drawable.bg_luna_nolink);
					break;
				case 8:
					main.addConnectException();
					break;
				}

				if (msg.arg2 == 0) {
					DialogUtil.showTips(main, msg.obj.toString());
				} else {
					if (util.haveSomeDialogShow()) {
						return;
					}
					util.showSingleBtnDialog("", msg.obj.toString(), main);
				}
				break;
			case ONLINESTATE:
				// arg1 7 means the Nox (device state 2) and 8 means any other device; arg2 1 means
				// online and 0 means offline, as posted by onLineCB.
				switch (msg.arg1) {
				case 7:
					if (msg.arg2 == 0) {
						NoxOnLineState(false);
					} else {
						NoxOnLineState(true);
					}
					break;
				case 8:
					if (msg.arg2 == 0) {
						ROOnLineState(false);
					} else {
						ROOnLineState(true);
					}
					break;
				}

				break;
			case UpdateCode:
				update((LongSocketUpdateInfo) msg.obj);
				break;
			case Collecting:
				// obj is the Boolean true posted by the collect-state callback, so initStart gets
				// false here.
				boolean isCollect = (Boolean) msg.obj;
				LogUtil.log(TAG + " noxHandler query collS:" + isCollect);
				sleepFragment.initStart(!isCollect);
				break;
			case SleepHelperChange:
				// The device reported the sleep helper as off (frame 1029, state 0), so both
				// toggles are cleared without sending commands.
				toggleBtn.setTag("ron");
				toggleBtn.setChecked(false);
				toggleBtn.setTag(null);

				cbMusic.setTag("ron");
				cbMusic.setChecked(false);
				cbMusic.setTag(null);
				break;
			case updateMusicStatus:
				// arg1 is musicState and arg2 is musicIndex from initDeviceModel; an empty music
				// name hides the music row.
				boolean playing = msg.arg1 == 1 ? true : false;
				String str = SleepUtil.getMusicName(GlobalInfo.sleepMusics, msg.arg2);
				tvMusic.setText(str);
				toggleBtn.setBackgroundResource(R.drawable.selector_light);
				if (TextUtils.isEmpty(str)) {
					musicLayout.setVisibility(View.INVISIBLE);
				} else {
					musicLayout.setVisibility(View.VISIBLE);
				}
				cbMusic.setTag("ron");
				if (playing) {
					cbMusic.setChecked(true);
				} else {
					cbMusic.setChecked(false);
				}
				cbMusic.setTag(null);
				break;
			case R.id.getup:
				if (msg.arg1 == 1) {
					RamRecallUtil.go2SplashActivity();
				} else {
					// Forwards the get-up event with obj, which is null or "OnlyNoxServer"
					// depending on the branch in otherCB.
					top_fragment_cb.sleepCallBack(msg.what, msg.obj);
				}
				break;
			default:
				break;
			}
		};
	};

	/** 调试灯 **/
	private SleepCallBack lightCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			switch (result) {
			case 0:
				break;
			default:
				// Any non-zero result means the command failed: arg1 is the reverse of the
				// button's current state, so the handler puts the button back, and arg2 carries the
				// result code.
				noxHandler
						.obtainMessage(Result_Toggle_light, (toggleBtn.isChecked() ? 0 : 1), result, obj)
						.sendToTarget();
				break;
			}
		}
	};

	/** 调试 音乐 **/
	private SleepCallBack musicCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			switch (result) {
			case 0:
				break;
			default:
				// Works like lightCB; the music case in the handler reads only arg1 and obj.
				noxHandler
						.obtainMessage(Result_Toggle_music, (cbMusic.isChecked() ? 0 : 1), result, obj)
						.sendToTarget();
				break;
			}
		}
	};
	/**
	 * Shared dialog helper; its haveSomeDialogShow check keeps the handler from stacking a second
	 * one-button dialog.
	 */
	DialogCreatUtil util = new DialogCreatUtil();
	private CompoundButton.OnCheckedChangeListener onCheckChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean check) {
			// Code that changes the button sets the tag "ron", so this change is skipped; the tag
			// is cleared here, and the callers clear it again after setChecked.
			if (buttonView.getTag() != null && buttonView.getTag().toString().equals("ron")) {
				buttonView.setTag(null);
				return;
			}
			// Network is up but the server reports the Nox offline, so the command is not sent and
			// the button goes back to its old state.
			if (NetWorkUtil.isNetworkConnected(main) && server != null
					&& server instanceof LightAndRODeviceServer
					&& !server.isNoxOnline()) {
				DialogUtil.showException(main, R.string.Except_NoxNoConn, R.string.Except_NoxNoConnContent,
						buttonView);
				buttonView.setChecked(!check);
				return;
			}
			// With no network, this blocks the change only when the user has a Nox; otherwise it
			// goes on and sends the command.
			if (!NetWorkUtil.isNetworkConnected(main) && GlobalInfo.userInfo.nox != null) {
				DialogUtil.showException(main, R.string.exception_no_network_title,
						R.string.exception_no_network_content, buttonView);
				buttonView.setChecked(!check);
				return;
			}
			// A single field serves both light and music.
			isChecked = check;
			// While collecting (collect state 1) the light goes through actionSleepHelper with
			// light byte 1 or 0 and music byte -1; otherwise the plain open or close light calls
			// are used.
			if (buttonView == toggleBtn) {
				if (check) {
					if (server != null) {
						if (server.getCollectState() == 1) {
							LogUtil.log(TAG + " toggleBtn1 onCheckedChanged check:" + check);
							server.actionSleepHelper((byte) 0, (byte) 1, (byte) -1,
									lightCB);
						} else {
							server.openNoxLight(lightCB);
						}
					}
				} else {
					if (server != null) {
						if (server.getCollectState() == 1) {
							LogUtil.log(TAG + " toggleBtn2 onCheckedChanged check:" + check);
							server.actionSleepHelper((byte) 0, (byte) 0, (byte) -1,
									lightCB);
						} else {
							server.closeNoxLight(lightCB);
						}
					}
				}
			} else if (buttonView == cbMusic) {
				// Music always uses actionSleepHelper, whatever the collect state: light byte -1
				// and music byte 1 for on or 0 for off.
				if (server != null) {
					LogUtil.log(TAG + " toggleBtn3 onCheckedChanged check:" + check);
					server.actionSleepHelper((byte) 0, (byte) -1,
							!check ? (byte) 0 : (byte) 1, musicCB);
				}
			}
		}
	};

	public Sleep_Top_Nox(View view, short DeviceType, MainActivity main, SleepAnimUtill sleepAnimUtll,
			SleepCallBack cb) {
		super(view, main, DeviceType, sleepAnimUtll, cb);
		// The cast throws ClassCastException if the screen manager holds another server type; a
		// null server passes and leaves the fragment in the unconnected state.
		server = (LightAndRODeviceServer) SleepApplication.getScreenManager().getDeviceServer();
		// init runs before the callbacks are registered, and its setConnState call handles a null
		// server.
		init(view);
		if (null != server) {
			server.addDeviceOnLine(onLineCB);
			server.setOtherCB(otherCB, true);
			setCB();
		}
	}

	private LightAndRODeviceServer server;

	/**
	 * Reverses the registrations made in the constructor and setCB, so the server holds no
	 * callbacks into this fragment after onDestroyView.
	 */
	private void removeCB() {
		if (server != null) {
			server.removeOtherCb(otherCB);
			server.removeDeviceOnLine(onLineCB);
			server.setNotifyLis(null);
			server.setCollectStateCb(null);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Only while collecting: puts the cached work model back on the toggles without querying
		// the device.
		if (server != null && server.getCollectState() == 1) {
			if (GlobalInfo.workModel != null) {
				initDeviceModel(GlobalInfo.workModel, false);
			}
		}
	}

	/**
	 * Collect-state result 1 starts real-time data for the current device state and posts
	 * Collecting true; any other result is ignored.
	 */
	public void setCB() {
		if (server != null) {
			server.setCollectStateCb(new SleepCallBack() {

				@Override
				public void sleepCallBack(int result, Object obj) {
					switch (result) {
					case 1:
						server.lookRealData(true, server.getDeviceState(), new SleepCallBack() {

							@Override
							public void sleepCallBack(int result, Object obj) {

							}
						});
						noxHandler.obtainMessage(Collecting, true).sendToTarget();
						break;
					default:
						break;
					}
				}
			});
			server.setNotifyLis(onNotifyDataListener);
		}
	}

	public void init(View view) {
		toggleBtn.setOnCheckedChangeListener(onCheckChange);
		// A long press opens the light mode screen and returns true, so the press does not count
		// as a click as well.
		toggleBtn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Intent in = new Intent(main, LightSelectModelActivity.class);
				main.startActivity(in);
				return true;
			}
		});
		// Must be looked up before setConnState, which sets its tag.
		canClickStartSleep = view.findViewById(R.id.img_can_click_startsleep);

		setConnState();
		llTip = view.findViewById(R.id.ll_tip);
		llEnvrion = view.findViewById(R.id.ll_envrion);
		tv_tip = (TextView) view.findViewById(R.id.tv_sleep_tip);
		cbMusic.setOnCheckedChangeListener(onCheckChange);
		showEvronment(true);
		musicLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setConnState() {
		// There are four cases: no server or a connection error shows the unconnected label and
		// disables the light toggle (an error also clears both toggles, hides music and resets
		// beginGetEnvrion); success hides the message and queries the work model; Connecting
		// starts the connecting animation. Any other state changes nothing.
		if (server == null) {
			canClickStartSleep.setTag(null);
			showMsgStart.setVisibility(View.VISIBLE);
			ivSleepLabel.setImageResource(R.drawable.btn_unconnect_text);
			toggleBtn.setEnabled(false);
			return;
		}
		if (server.getConnState() == DeviceServer.ConnState_Err) {
			canClickStartSleep.setTag(null);
			showMsgStart.setVisibility(View.VISIBLE);
			ivSleepLabel.setImageResource(R.drawable.btn_unconnect_text);
			toggleBtn.setEnabled(false);

			toggleBtn.setTag("ron");
			toggleBtn.setChecked(false);
			toggleBtn.setTag(null);

			cbMusic.setTag("ron");
			cbMusic.setChecked(false);
			cbMusic.setTag(null);

			musicLayout.setVisibility(View.INVISIBLE);
			beginGetEnvrion = false;
		} else if (server.getConnState() == DeviceServer.ConnState_Success) {
			canClickStartSleep.setTag(null);
			showMsgStart.setVisibility(View.INVISIBLE);
			// The text is set while the view is hidden, so it is ready when another path shows it.
			showMsgStart.setText(R.string.deviceNoConn);
			toggleBtn.setEnabled(true);
			QuaryDeviceWorkModel(false);
		} else if (server.getConnState() == DeviceServer.Connecting) {
			canClickStartSleep.setTag("1");
			sleepAnimUtill.beginAnim_conning(ivSleepLabel, main);
			toggleBtn.setEnabled(false);
		}
	}

	@Override
	public void onClickSleepSuccess() {
		// isNeedShowTip is used once: the first call after it is set hides the environment view
		// and clears the flag. Either way, a ShowEvronment message after 60000 ms (one minute)
		// shows the environment view again.
		tv_tip.setText(getExitTip());
		if (server.isNeedShowTip()) {
			showEvronment(false);
			server.setNeedShowTip(false);
		} else {
			showEvronment(true);
		}
		noxHandler.sendEmptyMessageDelayed(ShowEvronment, 60000);
	}

	private boolean hasGetData = false;

	/**
	 * hasGetData goes back to false whenever collecting stops; while collecting it is set once, or
	 * again if the music row is not visible.
	 */
	@Override
	public void beginGetRealData(boolean beginGetRealData) {
		if (main != null) {
			main.removeException(R.drawable.bg_luna_nolink);
		}
		if (server.getCollectState() != 1) {
			hasGetData = false;
		} else if (!hasGetData || musicLayout.getVisibility() != View.VISIBLE) {
			hasGetData = true;
			LogUtil.log(TAG + " beginGetRealData---------beginGetRealData:" + beginGetRealData);
		}
	}

	@Override
	public void beginSleep(boolean isSleep) {
		// Starting sleep only resets hasGetData; stopping while connected requests real-time data
		// of type 2 and resets the environment and music views.
		if (isSleep) {
			hasGetData = false;
		} else if (SleepApplication.getScreenManager().getDeviceServer().getConnState() == DeviceServer.ConnState_Success) {
			server.lookRealData(true, (short) 2, new SleepCallBack() {

				@Override
				public void sleepCallBack(int result, Object obj) {
					LogUtil.log(TAG + " beginSleep lookRealData res:" + result + ",obj:" + obj);
				}
			});
			showEvronment(true);
			musicLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A lightState of 0 turns the light toggle off and any other value turns it on. Model 0 sets
	 * music from musicState, where 1 means on. Any other model enables the light toggle and clears
	 * the no-link banner, then refreshes the collect state; updateMusicStatus is posted only if
	 * that succeeds and the state is still 1.
	 */
	public void initDeviceModel(final DeviceWorkModel model, boolean onlySleepHelper) {
		toggleBtn.setTag("ron");
		if (model.lightState == 0) {
			toggleBtn.setChecked(false);
		} else {
			toggleBtn.setChecked(true);
		}
		toggleBtn.setTag(null);

		if (model.model == 0) {
			cbMusic.setTag("ron");
			if (model.musicState == 1) {
				cbMusic.setChecked(true);
			} else {
				cbMusic.setChecked(false);
			}
			cbMusic.setTag(null);
		} else {
			toggleBtn.setEnabled(true);
			main.removeException(R.drawable.bg_luna_nolink);
			server.getCollectState(new SleepCallBack() {

				@Override
				public void sleepCallBack(int result, Object obj) {
					if (result == 0) {
						if (server.getCollectState() == 1)
							noxHandler.obtainMessage(updateMusicStatus, model.musicState, model.musicIndex)
							.sendToTarget();
					}
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		// Real-time data is stopped only if collecting was on; the update flag is reset so the
		// next view checks for updates again.
		if (null != server) {
			removeCB();
			if (server.getCollectState() == 1)
				server.lookRealData(false, DeviceType, null);
			DeviceHadUpdate = false;
		}
		main = null;
	}

	@Override
	public String getStringAddress() {
		return SleepConfig.SOCKETADRESS;
	}

	@Override
	public int getPort() {
		return SleepConfig.SOCKETPORT;
	}

	/**
	 * Adds the battery exception only while the activity is alive.
	 */
	private void parseLowPower(FrameBean frame) {
		if (!ActivityUtil.isActivityAlive(main)) {
			return;
		}
		main.addBleBatteryException();
	}

	private PackageUtils.OnNotifyDataListener onNotifyDataListener = new PackageUtils.OnNotifyDataListener() {

		@Override
		public void onNotify(FrameBean frame) {
			// The first two bytes of the content give the notify type; only type 11 (low power) is
			// handled, and other types are ignored.
			short msgContentType = ByteUtils.byte2short(frame.getMsgContent(), 0);
			switch (msgContentType) {
			case 11: {
				parseLowPower(frame);
			}
				break;
			}
		}
	};

	@Override
	public void onStop() {

	}

	SocketCallBack onLineCB = new SocketCallBack() {

		@Override
		public void callBack(FrameBean frame) {
			if (frame != null) {
				// Reads the device state as a short at offset 14 and the line state byte at offset
				// 16. For example, device state 2 with line state 0 sets the collect state to -1
				// (unless the server is an OnlyNoxServer), resets beginGetEnvrion and posts
				// ONLINESTATE with 7 and 0, which leads to NoxOnLineState(false).
				int s = 14;
				short deviceState = ByteUtils.byte2short(frame.getMsgContent(), s);
				s += 2;
				byte lineState = frame.getMsgContent()[s];
				LogUtil.log(TAG + " onLineCB deviceState:" + deviceState + ",lineState = " + lineState);
				if (lineState == 1) {
					if (deviceState == 2)// 露娜上线
						noxHandler.obtainMessage(ONLINESTATE, 7, 1).sendToTarget();
					else {
						noxHandler.obtainMessage(ONLINESTATE, 8, 1).sendToTarget();
					}
				} else {
					if (deviceState == 2)// 露娜离线
					{
						if (!(server instanceof OnlyNoxServer)) {
							server.setCollectState((byte) -1, false);
						}
						beginGetEnvrion=false;
						noxHandler.obtainMessage(ONLINESTATE, 7, 0).sendToTarget();
					} else {
						noxHandler.obtainMessage(ONLINESTATE, 8, 0).sendToTarget();
					}
					// Real-time data is cleared for any device that goes offline.
					server.putRealTime(null);
				}
			}
		}
	};

	/**
	 * Snapshot of the device's work mode: the byte fields come from the device frame, and
	 * musicIndex comes from the local sleep config. toString leaves out lightValue and
	 * musicVolume.
	 */
	public static class DeviceWorkModel {
		public byte model;
		public byte startSleep;
		public byte helperLeftTime;
		public byte lightState;
		public byte lightValue;
		public byte musicState;
		public byte musicVolume;

		public short musicIndex;

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("model:" + model);
			sb.append(",startSleep: " + startSleep);
			sb.append(",helperLeftTime:" + helperLeftTime);
			sb.append(",lightState:" + lightState);
			sb.append(",musicState:" + musicState);
			sb.append(",musicIndex:" + musicIndex);
			return sb.toString();
		}
	}

	private void update(LongSocketUpdateInfo info) {
		// Nothing is shown when the app itself needs an update (flag 1). Otherwise the update
		// screen opens only if the list is non-empty, the activity is alive, and the update screen
		// is not already on top.
		if (info.getAppNeedUpdate() == 1)
			return;
		if (info.getList().size() > 0 && ActivityUtil.isActivityAlive(main)) {
			if (SleepApplication.getScreenManager().currentActivity().getClass() != SocketUpdateActivity.class) {
				Intent intent = new Intent(main, SocketUpdateActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("LongSocketUpdateInfo", info);
				intent.putExtras(bundle);
				main.startActivity(intent);
			}
		}
	}

	public SocketCallBack otherCB = new SocketCallBack() {

		@Override
		public void callBack(FrameBean frame) {
			// Handles three pushed frame types: 1029 (sleep helper state), 1031 (work model) and
			// 1033 (sleep state); any other type is ignored.
			short msgID = frame.getMsgType();
			byte[] content = frame.getMsgContent();
			switch (msgID) {
			case 1029: {
				int i = 0;
				byte state = content[i++];
				if (state == 0) {
					noxHandler.sendEmptyMessage(SleepHelperChange);
				} else {
					// A non-zero helper state triggers a fresh work-model query with
					// onlySleepHelper set to true.
					QuaryDeviceWorkModel(true);
				}
				break;
			}
			case 1031: {
				// The length check covers indexes 1 to 6; the pushed model is posted with arg1 1.
				if (content.length >= 7) {
					// fields start at byte 1; the model is always reported as 0 here
					int i = 1;
					DeviceWorkModel workModel = new DeviceWorkModel();
					workModel.model = 0;
					workModel.startSleep = content[i++];
					workModel.helperLeftTime = content[i++];
					workModel.lightState = content[i++];
					workModel.lightValue = content[i++];
					workModel.musicState = content[i++];
					workModel.musicVolume = content[i++];

					workModel.musicIndex = GlobalInfo.sleepConfig.musicId;
					noxHandler.obtainMessage(QuaryWorkModel, 1, 1, workModel).sendToTarget();
				}
				break;
			}
			case 1033: {
				byte state = content[0];
				// State 0 starts the get-up path. A server that is not an OnlyNoxServer posts a
				// bare get-up message. An OnlyNoxServer with a live activity posts one tagged
				// "OnlyNoxServer". With no live activity, it stops real-time data, downloads
				// history for the current time plus one, and posts get-up with arg1 1, which opens
				// the splash screen.
				if (state == 0) {
					if (server != null && !(server instanceof OnlyNoxServer)) {
						noxHandler.sendEmptyMessage(R.id.getup);
					} else if (ActivityUtil.isActivityAlive(main)) {
						noxHandler.obtainMessage(R.id.getup, "OnlyNoxServer").sendToTarget();
					} else if (server != null) {
						server.realtimeAction(false, new SleepCallBack() {

							@Override
							public void sleepCallBack(int result, Object obj) {
								server.downHistory(TimeUtill.getCurrentTimeInt(),
										TimeUtill.getCurrentTimeInt() + 1, null);
								noxHandler.obtainMessage(R.id.getup, 1, 0).sendToTarget();
							}
						});
					}
				}
				break;
			}
			}
		}
	};

	@Override
	public void QuaryDeviceWorkModel(final boolean onlySleepHelper) {
		LogUtil.log(("QuaryDeviceWorkModel server:" + server + ",onlySleepHelper:" + onlySleepHelper));
		// Result 0 parses the reply, marks the Nox online and caches the model in
		// GlobalInfo.workModel. Result -1 is ignored, and any other result goes to judgeException.
		if (null != server)
			server.quaryDeviceWorkModel(new SleepCallBack() {

				@Override
				public void sleepCallBack(int result, Object obj) {
					LogUtil.log(("QuaryDeviceWorkModel res:" + result + ",obj:" + obj));
					switch (result) {
					case 0: {
						server.setNoxOnline(true);
						FrameBean frame = (FrameBean) obj;
						byte[] content = frame.getMsgContent();
						// The work-model fields are read from indexes 2 through 8 of the content.
						int i = 2;
						DeviceWorkModel workModel = new DeviceWorkModel();
						workModel.model = content[i++];
						workModel.startSleep = content[i++];
						workModel.helperLeftTime = content[i++];
						workModel.lightState = content[i++];
						workModel.lightValue = content[i++];
						workModel.musicState = content[i++];
						workModel.musicVolume = content[i++];

						workModel.musicIndex = GlobalInfo.sleepConfig.musicId;

						// A startSleep of -1 is stored as 0, so the real-time request and the
						// update check below treat it as not sleeping.
						if (workModel.startSleep == -1) {
							workModel.startSleep = 0;
						}
						GlobalInfo.workModel = workModel;
						LogUtil.log("quaryDeviceWorkModel workModel:" + workModel+",DeviceHadUpdate:"+DeviceHadUpdate);
						if (workModel.startSleep == 0 ){
							server.lookRealData(true, (short) 2, null);
						}
						if (onlySleepHelper) {
							noxHandler.obtainMessage(QuaryWorkModel, 1, 1, workModel).sendToTarget();
						} else {
							noxHandler.obtainMessage(QuaryWorkModel, 0, 0, workModel).sendToTarget();
						}
						// The update check runs only when not sleeping and only until one check
						// has succeeded.
						if (workModel.startSleep==0&&!DeviceHadUpdate) {
							server.getUpdateInfo(new SleepCallBack() {

								@Override
								public void sleepCallBack(int result, Object obj) {
									LogUtil.log(TAG + " QuaryDeviceWorkModel getUpdate res:" + result + ",lunaV:"
											+ GlobalInfo.noxVerInfo);
									switch (result) {
									case 0:
										DeviceHadUpdate = true;
										noxHandler.obtainMessage(UpdateCode, obj).sendToTarget();
										break;
									}
								}
							});
						}
					}
						break;
					case -1:
						return;
					default:
						judgeException(result);
						break;
					}
				}
			});
	}

	@Override
	public void judgeException(int result) {
		// For example, result 101 shows "server no response" in place and posts nothing. Result 6
		// adds the no-link banner and, having no break, falls through to the default case. The
		// default case translates the code and posts it as a tip, e.g. 7 posts ToastWhat with arg1
		// 7, which adds the banner in the handler.
		switch (result) {
		case 101:
			showMsgStart.setVisibility(View.VISIBLE);
			showMsgStart.setText(R.string.server_no_response);
			break;
		case 6:
			if (ActivityUtil.isActivityAlive(main)) {
				main.addException(R.drawable.bg_luna_nolink);
			}
		default:
			String str = server.translateResultCode((short) result);
			noxHandler.obtainMessage(ToastWhat, result, 0, str).sendToTarget();
			break;
		}
	}

	private void NoxOnLineState(boolean isOnLine) {
		// Going online tells top_fragment_cb (1, false), queries the work model, clears the banner
		// and moves the server state through Connecting to ConnState_Success, in that order. Going
		// offline tells it (1, true), clears the light toggle without sending a command, drops
		// real-time data and adds the banner.
		if (isOnLine) {

			if (top_fragment_cb != null) {
				top_fragment_cb.sleepCallBack(1, false);
			}

			LogUtil.log(TAG + " NoxOnLineState online---------");
			QuaryDeviceWorkModel(false);
			main.removeException(R.drawable.bg_luna_nolink);
			server.setConnState(DeviceServer.Connecting);
			server.setConnState(DeviceServer.ConnState_Success);

		} else {

			if (top_fragment_cb != null) {
				top_fragment_cb.sleepCallBack(1, true);
			}

			toggleBtn.setTag("ron");
			toggleBtn.setChecked(false);
			toggleBtn.setTag(null);

			server.putRealTime(null);

			main.addException(R.drawable.bg_luna_nolink);
		}
	}

	/**
	 * Going online only removes the connect exception. Going offline resets the collect state to
	 * -1, clears real-time data, requests type-2 real-time data and adds the connect exception.
	 */
	private void ROOnLineState(boolean isOnLine) {
		LogUtil.log(TAG + " reston online---------" + isOnLine);
		if (isOnLine) {
			main.removeConnectException();
		} else {

			if (top_fragment_cb != null) {
				top_fragment_cb.sleepCallBack(1, true);
			}

			server.setCollectState((byte) -1, false);
			server.putRealTime(null);
			server.lookRealData(true, (short) 2, null);
			main.addConnectException();
		}
	}

	/**
	 * Sets both toggles from the device state; the "ron" tags keep these changes from being sent
	 * back as commands.
	 */
	@Override
	public void sleepHelperChange(boolean lightState, boolean musicState) {
		toggleBtn.setTag("ron");
		toggleBtn.setChecked(lightState);
		toggleBtn.setTag(null);

		cbMusic.setTag("ron");
		cbMusic.setChecked(musicState);
		cbMusic.setTag(null);
	}

	@Override
	public void firstGetEnviron() {
		// Runs once until beginGetEnvrion is reset by a connection error or the Nox going offline.
		if (!beginGetEnvrion) {
			LogUtil.log(TAG + " firstGetEnviron---------");
			if (ActivityUtil.isActivityAlive(main)) {
				main.removeException(R.drawable.bg_luna_nolink);
			}
			beginGetEnvrion = true;
		}
	};

	public String getExitTip() {
		return getTips();
	}

	@Override
	public void onPause() {
		// Stops both real-time data types, 2 and 1, before the parent's pause runs.
		if (null != server) {
			server.lookRealData(false, (short) 2, null);
			server.lookRealData(false, (short) 1, null);
		}
		super.onPause();
	}
}
