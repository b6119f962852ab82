/*
 * Connects the app to a Wi-Fi sleep-monitoring device over two routes. A long-lived server socket
 * (SleepSocket) carries login, collection control, real-time and raw data, status, battery and
 * firmware requests. A BLE link (BleHelper_Ron) is used to provision Wi-Fi credentials and the
 * server address, and to query the device's type, MAC and Wi-Fi state. Socket requests pack a byte
 * payload for putMsg2Server, and their reply callbacks parse FrameBean content and report through
 * SleepCallBack, mostly as 0 for success and 256 for failure. ConnAndLogin chains connDevice,
 * loginDevice and getCollectState on a worker thread while updating the shared connection state.
 * The BLE helpers block and retry, so they must run off the UI thread after initBle.
 */
package com.pelrerex.pro.server.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.SleepSocket;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.DeviceOnLineBean;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.BleHelper_Ron;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.WifiCloseActivity;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connection state, TAG, realHandler, translateResultCode, notifyAck and getDeviceId are not
 * declared here and come from DeviceServer.
 */
public class WifiBedServerImpi extends DeviceServer {

	/**
	 * Message type codes shared by socket and BLE paths; MSG_DEVICE_INFO is also the BLE command
	 * for queryDeviceType and getDeviceMDID.
	 */
	public final static short MSG_DEVICE_INFO = 0x0202;
	public final static short MSG_COLLECT_STATUS = 0x0402;
	public final static short MSG_BATTERY_INFO = 0x0405;

	/**
	 * Intent extra keys filled by onLineCb before it broadcasts an online-state change.
	 */
	public static final String LineCb_AddOrRemove = "LineCb_AddOrRemove";
	public static final String LineCB_Res = "LineCB_Res";

	/**
	 * BLE command codes handed to PackageUtils.createPackage and matched against replies in
	 * sendMsg2BLE; QueryWifi2BLE is instead sent over the server socket by queryWifiConfigByNet.
	 */
	private final short ConfigWifi2BLE = (short) 0x03A0;
	private final short QueryWifi2BLE = (short) 0x03A1;
	private final short SetSocketArgs = (short) 0x03A2;
	private final short QueryDeviceWifi = (short) 0x04A0;
	private final short QueryDeviceMac = (short) 0x03A7;
	private final short DeviceWifiCloseTimeSet = (short) 0x03A8;
	private final short DeviceWifiCloseTimeGet = (short) 0x03A9;

	/**
	 * Per-bed identity written into most socket requests; deviceID is a 14-byte zero-padded buffer
	 * once set, and deviceState holds the device type code sent alongside it.
	 */
	private byte bedNum;
	private byte[] deviceID;
	private short deviceState;

	private SleepSocket socket;
	private BleHelper_Ron bleHelper;

	/**
	 * Supplies 11 as the real-time record size to the socket's package parser; getRealTimeListener
	 * later receives those records.
	 */
	private PackageUtils.OnParseData onParseData = new PackageUtils.OnParseData() {
		
		@Override
		public int realtTimeBytes() {
			return 11;
		}
	};
	
	/**
	 * Maps the device type to the frame source code: 6 gives 0x02, 8 gives 0x03, 4 gives 0x01, and
	 * any other type leaves 0x00. The code is set through the static FrameBean.setFromCode rather
	 * than on this socket.
	 */
	public WifiBedServerImpi(short deviceType) {
		socket = new SleepSocket();
		socket.setOnParseData(onParseData);
		byte fromCode = 0x00;
		switch (deviceType) {
		case 6:
			fromCode = 0x02;
			break;
		case 8:
			fromCode = 0x03;
			break;
		case 4:
			fromCode = 0x01;
			break;
		}
		FrameBean.setFromCode(fromCode);
	}
	
	/**
	 * Does nothing until initBle has created the helper.
	 */
	public void closeBle() {
		if (bleHelper != null) {
			bleHelper.disconnect();
		}
	}

	public BleHelper_Ron getBleHelper() {
		return bleHelper;
	}

	/**
	 * Without a bound bleDevice none of the three fields change, so later request builders that
	 * write deviceID fail on a null buffer; isLeft doubles as the bed number.
	 */
	public void initDeviceServer(short deviceType) {
		if (GlobalInfo.userInfo.bleDevice != null) {
			setDeviceID(GlobalInfo.userInfo.bleDevice.deviceId);
			setDeviceState(deviceType);
			setBedNum(GlobalInfo.userInfo.bleDevice.isLeft);
		}
	}

	public void setDeviceState(short deviceState) {
		this.deviceState = deviceState;
	}

	/**
	 * Pads the id into a fixed 14-byte buffer, so "AB12" occupies the first four bytes and the
	 * remaining ten stay zero. An id over 14 bytes makes arraycopy throw
	 * IndexOutOfBoundsException, and a null id throws NullPointerException.
	 */
	public void setDeviceID(String deviceID) {
		this.deviceID = new byte[14];
		System.arraycopy(deviceID.getBytes(), 0, this.deviceID, 0, deviceID.getBytes().length);
	}

	public void setBedNum(byte bedNum) {
		this.bedNum = bedNum;
	}

	@Override
	public void setRawDataCb(final SleepCallBack rawDataCB) {
		socket.setRawDataCB(new SocketCallBack() {

			@SuppressWarnings("unused")
			@Override
			public void callBack(FrameBean data) {
				if (rawDataCB != null) {
					byte[] msgContent = data.getMsgContent();
					int index = 0;
					String deviceId_g = new String(msgContent, index, 14);
					index += 14;
					short deviceState_g = ByteUtils.byte2short(msgContent, index);
					index += 2;
					byte bedNum_g = msgContent[index++];
					int serverTime = ByteUtils.byte2Int(msgContent, index);
					index += 4;
					short month = ByteUtils.byte2short(msgContent, index);
					index += 2;

					short datalen = ByteUtils.byte2short(msgContent, index);
					index += 2;
					// Rejects negative counts and counts that would read past the end; for example
					// a 31-byte content leaves 6 bytes after the header, so at most 3 samples are
					// accepted.
					if (datalen < 0 || datalen > (msgContent.length - index) / 2) {
						return;
					}
					int[] arr = new int[datalen];
					// Frames whose state field is 2 are dropped silently after validation, so the
					// callback is not invoked for them.
					if (deviceState_g == 2) {
						return;
					}
					for (int i = 0; i < arr.length; i++) {
						arr[i] = ByteUtils.byte2short(msgContent, index);
						index += 2;
					}
					rawDataCB.sleepCallBack(0, arr);
				}
			}
		});

	}

	@Override
	public boolean deviceHasUpdate(short deviceType) {
		return false;
	}

	@Override
	public void ConnAndLogin(final String serverAdress, final int port, final String deviceId, final SleepCallBack cb) {
		final byte connS = getConnState();
		LogUtil.log(TAG+" ConnAndLogin connS:"+connS+",address:"+serverAdress+",port:"+port+",deviceId:"+deviceId+",cb:"+(cb==null));
		if (connS == Connecting || connS == ConnState_Success) {
			setConnState(connS);
			setbConnState(connS);
			if (connS == ConnState_Success) {
				if (cb != null) {
					cb.sleepCallBack(0, "");
				}
			}
		} else {
			// Marking Connecting before the thread starts makes concurrent callers take the first
			// branch instead of opening a second socket; t1 lets every outcome be delayed to at
			// least 5 s after this point.
			final long t1 = System.currentTimeMillis();
			setConnState(Connecting);
			setbConnState(Connecting);
			new Thread() {

				public void run() {
					super.run();
					boolean b = connDevice(serverAdress, port, deviceId);
					LogUtil.log(TAG+" ConnAndLogin connDevice b:"+b);
					if (b) {
						loginDevice(new SleepCallBack() {

							@Override
							public void sleepCallBack(final int result, Object obj) {
								LogUtil.log(TAG+" ConnAndLogin loginDevice res:"+result+",obj:"+obj+",connS:"+getConnState());
								if(result == 0) {
									// With a bound device, login success is not reported until the
									// collection state has been fetched; without one, success is
									// reported straight after login.
									if(GlobalInfo.userInfo.bleDevice!=null) {
										getCollectState(new SleepCallBack() {
											
											@Override
											public void sleepCallBack(int res, Object ob) {
												LogUtil.log(TAG+" ConnAndLogin getCollectState res:"+res+",obj:"+ob);
												loginWaitIfNeed(t1);
												if(res == 0) {
													// The Byte cast relies on getCollectState passing
													// the collect-state byte as its object on result 0.
													setCollectState((Byte) ob, false);
													setConnState(ConnState_Success);
													setbConnState(ConnState_Success);
													if(cb!=null) {
														cb.sleepCallBack(0, ob);
													}
												}else {
													// A failed state query tears down the socket so the
													// next ConnAndLogin starts from scratch.
													closeServer();
													setConnState(ConnState_Err);
													setbConnState(ConnState_Err);
													if (cb != null) {
														cb.sleepCallBack(256, ob);
													}
												}
											}
										});
									}else {
										loginWaitIfNeed(t1);
										setConnState(ConnState_Success);
										setbConnState(ConnState_Success);
										if(cb!=null) {
											cb.sleepCallBack(0, "");
										}
									}
								} else {
									loginWaitIfNeed(t1);
									closeServer();
									setConnState(ConnState_Err);
									setbConnState(ConnState_Err);
									if (cb != null) {
										cb.sleepCallBack(256, obj);
									}
								}
							}
						}, GlobalInfo.userInfo.getPassword());
					} else {
						loginWaitIfNeed(t1);
						setConnState(ConnState_Err);
						setbConnState(ConnState_Err);
						if (cb != null) {
							// connDevice returned false, which covers both a failed address lookup
							// and a failed socket creation; both are reported as translated code
							// 6000.
							cb.sleepCallBack(256, translateResultCode((short) 6000));
						}
					}
				}
				
			}.start();

		}
	}
	
	/**
	 * Pads the elapsed time up to 5000 ms: a reply after 1200 ms sleeps a further 3800 ms, and
	 * anything at or beyond 5000 ms returns at once. It blocks whichever thread delivers the
	 * result.
	 */
	private static void loginWaitIfNeed(long t1) {
		long t2 = System.currentTimeMillis();
		if((t2-t1)<5000L) {
			SystemClock.sleep(5000L-(t2-t1));
		}
	}

	@Override
	public void loginDevice(final SleepCallBack cb, String pwd) {
		LogUtil.log(TAG+" loginDevice cb:"+(cb==null)+",socket:"+socket);
		try {
			Thread.sleep(2000L);
			if(pwd==null) {
				pwd="";
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// isSocketNotLive has already reported 256 to cb when it returns true.
		if (isSocketNotLive(cb)) {
			return;
		}

		byte[] pwdData = pwd.getBytes();
		byte[] memberId = ByteUtils.int2byte(SleepApplication.getScreenManager().getCurrentUserMemberID());
		byte[] msgContent = new byte[pwd.getBytes().length + 5];
		msgContent[0] = 0x00;
		System.arraycopy(memberId, 0, msgContent, 1, 4);
		System.arraycopy(pwdData, 0, msgContent, 5, pwdData.length);

		socket.putMsg2Server(msgContent, (short) 512, (short) 0, (byte) 2, new SocketCallBack() {

			@Override
			public void callBack(final FrameBean bean) {
				LogUtil.log(TAG+" loginDevice bean:"+bean);
				// A null frame means no reply arrived, so failure is reported with 255 and the
				// long connection is closed.
				if (bean == null) {
					if (cb != null) {
						cb.sleepCallBack(256, (byte) 255);
					}
					socket.closeConnLong((byte) 2);
				} else {
					// The gallery value from the login reply is stored in the static
					// PackageUtils.gallery, where it is shared with later packaging.
					PackageUtils.gallery = bean.getGallery();
					int resultCode = ByteUtils.byte2short(bean.getMsgContent(), 0);
					switch (resultCode) {
					case 0x0000:
						BaseClock autoStart = null;
						if(GlobalInfo.userInfo.bleDevice!=null) {
							autoStart = GlobalInfo.userInfo.bleDevice.autoStart;
						}
						
						// With an enabled auto-start clock, the login result waits for the
						// setAutoMonite acknowledgement, and any nonzero ack becomes 256. If
						// getDeviceId returns null there, setAutoMonite returns without calling
						// back, so cb is never invoked.
						if (autoStart !=null && autoStart.enable == 1) {
							final BaseClock auto = autoStart;
							setAutoMonite(auto, new SleepCallBack() {

								@Override
								public void sleepCallBack(final int result, Object obj) {
									LogUtil.log(TAG+" setAutoMonite res:"+result+",obj:"+obj+",auto:"+auto);
									if (cb != null) {
										cb.sleepCallBack(result != 0 ? 256 : result, "");
									}
								}
							}, GlobalInfo.userInfo.bleDevice.deviceType);
						}else {
							if (cb != null) {
								cb.sleepCallBack(resultCode, "");
							}
						}
						
						break;
					default:
						if (cb != null) {
							cb.sleepCallBack(256, "");
						}
						break;
					}

				}
			}
		});
	}

	@Override
	public void lookRealData(boolean beginSee, short deviceState, final SleepCallBack cb) {
		if (isSocketNotLive(cb)) {
			return;
		}

		ByteBuffer b = ByteBuffer.allocate(19);
		final short notifyType = beginSee ? (short) 7 : (short) 8;
		b.put(ByteUtils.short2byte(notifyType));
		b.put(deviceID);
		b.put(ByteUtils.short2byte(deviceState));
		b.put(bedNum);
		socket.putMsg2Server(b.array(), (short) 256, notifyType, (byte) 1, notifyAck(cb));
	}

	/**
	 * realtimeActionResult keeps the last reply code of realtimeAction, and xulihao keeps the
	 * value putMsg2Server returned for its latest request.
	 */
	short realtimeActionResult = -1;
	short xulihao = 0;

	@Override
	public void realtimeAction(final boolean beginColl, final SleepCallBack cb) {
		if (beginColl) {
			setBeginCollectTime(0);
		}

		new Thread() {
			@Override
			public void run() {
				if (isSocketNotLive(cb)) {
					return;
				}
				int userId = SleepApplication.getScreenManager().getCurrentUserMemberID();
				int time = TimeUtill.getCurrentTimeInt();
				// Payload is 2-byte type (9 start, 10 stop) plus 14-byte id, 2-byte state, bed,
				// 4-byte member id and 4-byte current time, which totals 27 bytes.
				ByteBuffer b = ByteBuffer.allocate(27);
				final short notifyType = beginColl ? (short) 9 : (short) 10;
				b.put(ByteUtils.short2byte(notifyType));
				b.put(deviceID);
				b.put(ByteUtils.short2byte(deviceState));
				b.put(bedNum);
				b.put(ByteUtils.int2byte(userId));
				b.put(ByteUtils.int2byte(time));

				LogUtil.log(TAG + " realtimeAction notifyType:" + notifyType + "," + "deviceId:" + deviceID + ",deviceType:" + deviceState + ",bedNum:" + bedNum + ",userId:" + userId + ",time:" + time + ",date:" + TimeUtill.formatDate(time) + ",socket:" + socket);
				xulihao = socket.putMsg2Server(b.array(), (short) 256, notifyType, (byte) 1, new SocketCallBack() {

					@Override
					public void callBack(FrameBean bean) {
						// Reset on each reply so a missing reply reports -1 rather than the
						// previous code.
						realtimeActionResult = -1;
						if (bean != null) {
							realtimeActionResult = ByteUtils.byte2short(bean.getMsgContent(), 0);
						}

						if (cb != null) {
							cb.sleepCallBack(realtimeActionResult, translateResultCode(realtimeActionResult));
						}

						// After a successful start, the collection state is refreshed without a
						// callback and without UI notification.
						if (realtimeActionResult == 0 && beginColl) {
							getCollectState(null, bedNum, false);
						}

					}
				});

			}
		}.start();

	}

	@Override
	public void getCollectState(final SleepCallBack callBack) {
		getCollectState(callBack, bedNum);
	}
	
	/**
	 * Asks about the other side of the bed: bedNum 0 becomes 1 and 1 becomes 0.
	 */
	public void getCollectStateAnother(final SleepCallBack callBack) {
		getCollectState(callBack, (byte)(1-bedNum));
	}

	@Override
	public void getCollectState(final SleepCallBack callBack, byte bedNum) {
		getCollectState(callBack, bedNum, true);
	}
	
	/**
	 * Sends a 17-byte request of id, state and bed number as MSG_COLLECT_STATUS. With a null
	 * callback isSocketNotLive skips its check, so the request is attempted even on a dead socket.
	 */
	public void getCollectState(final SleepCallBack callBack, final byte Num, final boolean need2UI) {
		LogUtil.log(TAG+" getCollectState Num:"+Num+",need2UI:"+need2UI+",deviceID:"+deviceID);
		if (isSocketNotLive(callBack)) {
			return;
		}
		if (deviceID == null) {
			if (callBack != null) {
				callBack.sleepCallBack(256, "");
			}
			return;
		}
		ByteBuffer b = ByteBuffer.allocate(17);
		b.put(deviceID);
		b.put(ByteUtils.short2byte(deviceState));
		b.put(Num);
		
		SocketCallBack socketCallBack = new SocketCallBack() {
					short result = -1;
					short dType = -1;
					byte collectState = -1;
					int collectTime = -1;
					byte bednum_get = -1;
					@Override
					public void callBack(FrameBean data) {
						// A successful reply is read as 2-byte result, 14-byte id, 2-byte type,
						// bed byte, collect-state byte and 4-byte collect time; the fields above
						// are per request and start at -1 for logging.
						if (data != null) {
							ByteBuffer buffer = ByteBuffer.wrap(data.getMsgContent());
							result = buffer.getShort();
							if (result == 0) {
								// Any successful reply sets the static
								// SleepFragment.restart_getRealTimeBean to 2, whichever bed was
								// asked.
								SleepFragment.restart_getRealTimeBean = 2;
								byte[] deviceId = new byte[14];
								buffer.get(deviceId);
								dType = buffer.getShort();
								bednum_get = buffer.get();
								collectState = buffer.get();
								collectTime = buffer.getInt(); 
								// The stored state and begin time change only when the reply's bed
								// equals this instance's bed, not the requested Num. Replies about
								// the other bed are only passed to the callback.
								if(bednum_get==bedNum){
									setCollectState(collectState,need2UI);
									if (callBack != null) {
										callBack.sleepCallBack(0, collectState);
									}
									setBeginCollectTime(collectTime);
								}else {
									if(callBack!=null) {
										callBack.sleepCallBack(0, collectState);
									}
								}
							} else {
								// An error clears the stored state to -1 only when the request was
								// for this instance's own bed.
								if(Num==bedNum) {
									setCollectState((byte) -1, true);
								}
								if (callBack != null) {
									callBack.sleepCallBack(256, translateResultCode(result));
								}
							}
						} else {
							if (callBack != null) {
								callBack.sleepCallBack(256, "");
							}
						}
						LogUtil.log(TAG + " getCollectState dType:" + dType + ",num:" + Num + ",bednum_get:" + bednum_get + ",bedNum:" + bedNum + ",collectState:" + collectState + ",collectTime:" + collectTime);
					}
		};
		socket.putMsg2Server(b.array(), MSG_COLLECT_STATUS, (short) 0, (byte) 2, socketCallBack);

	}

	@Override
	public void getDeviceVersion(String deviceId, final short deviceType_g, final SleepCallBack callBack) {
		int index = 0;
		byte[] msgContent = new byte[16];
		byte[] b = ByteUtils.Str2Byte(deviceId);
		System.arraycopy(b, 0, msgContent, index, b.length);
		index += 14;
		System.arraycopy(ByteUtils.short2byte(deviceType_g), 0, msgContent, index, 2);
		socket.putMsg2Server(msgContent, MSG_DEVICE_INFO, MSG_DEVICE_INFO, (byte) 2, new SocketCallBack() {

			@Override
			public void callBack(FrameBean bean) {
				// Liveness is checked only when the reply arrives, so a dead socket still gets the
				// request queued.
				if (isSocketNotLive(callBack)) {
					return;
				}
				short result = -1;
				Short version = null;
				// Only replies of exactly 28 bytes are parsed; any other reply reports -1 with a
				// null version.
				if (bean != null && bean.getMsgContent().length == 28) {
					int index = 0;
					result = ByteUtils.byte2short(bean.getMsgContent(), index);
					index += 2;
					if (result == 0) {
						String deviceId_g = new String(bean.getMsgContent(), index, 14);
						index += 14;
						short deviceType_g = ByteUtils.byte2short(bean.getMsgContent(), index);
						index += 2;
						version = ByteUtils.byte2short(bean.getMsgContent(), index);
						// Versions are integer hundredths, so 123 becomes curVerName "1.23"
						// (String.format uses the default locale). The current device's own fields
						// are updated only when its type matches.
						if (version > 0) {
							GlobalInfo.getVersionInfo(deviceType_g).curVerCode = version;
							String verName = String.format("%.2f", (float) version / 100f);
							GlobalInfo.getVersionInfo(deviceType_g).curVerName = verName;
							if (GlobalInfo.userInfo.bleDevice.deviceType == deviceType_g) {
								GlobalInfo.userInfo.bleDevice.versionCode = version;
								GlobalInfo.userInfo.bleDevice.versionName = verName;
							}
						}
						// Re-read so the callback also receives zero or negative versions that
						// were not stored.
						version = ByteUtils.byte2short(bean.getMsgContent(), index);

					}

				}
				LogUtil.log(TAG+" getDeviceVersion res:"+result+",obj:"+version);
				if (callBack != null) {
					callBack.sleepCallBack(result, version);
				}
			}
		});

	}

	@Override
	public boolean connDevice(final String serverAdress, final int port, final String deviceId) {
		connectResult = false;
		final boolean[] lookupDone = new boolean[1];
		try {
			CreatSocketServer creae = new CreatSocketServer(serverAdress, port);
			creae.getSleepSocketAddres((byte) 1, deviceId, new SleepCallBack() {

				@Override
				public void sleepCallBack(int result, Object obj) {
					LogUtil.log(TAG+" connDevice getSleepSocketAddres res:"+result+",obj:"+obj);
					if (result == 0) {
						try {
							createSocket2(SleepConfig.Long_SOCKETADRESS, SleepConfig.Long_SOCKETPORT);
							connectResult = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// TAG serves as the monitor. The lookupDone flag, checked in a loop, keeps a
					// callback that fires before wait() from being lost, and it also makes
					// connectResult written before this block visible to the waiting thread.
					synchronized(TAG) {
						lookupDone[0] = true;
						TAG.notify();
					}
				}
			});
			synchronized(TAG) {
				try {
					while (!lookupDone[0]) {
						TAG.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			// If CreatSocketServer throws, the method returns false without waiting.
			e.printStackTrace();
		}
		
		return connectResult;
	}

	/**
	 * Listeners are attached right after each socket creation so breaks and unsolicited frames on
	 * the new connection are seen.
	 */
	private void createSocket2(String webIP, int webPort) throws IOException {
		socket.createSocket(webIP, webPort);
		socket.setOnSocketBreakLis(onSocketBreak);
		socket.addOtherCB(otherCB);
	}

	/**
	 * On a break the state becomes error, and every registered handler receives message 3 with a
	 * null object.
	 */
	private SleepSocket.OnSocketBreakListener onSocketBreak = new SleepSocket.OnSocketBreakListener() {

		@Override
		public void onSocketBreak() {
			LogUtil.log(TAG + " onSocketBreak----------");
			setConnState(ConnState_Err);
			setbConnState(ConnState_Err);

			for (int i = 0; i < realHandler.size(); i++) {
				Handler handler = realHandler.get(i);
				if (handler == null) {
					// Removing a null entry and stepping i back keeps the next handler from being
					// skipped: with [h1, null, h2], h2 slides to index 1 and is still reached.
					realHandler.remove(i);
					i--;
				} else {
					handler.obtainMessage(3, null).sendToTarget();

				}
			}

		}
	};

	/**
	 * Handles frames that arrive without a pending request; only collection-status pushes are
	 * acted on.
	 */
	private SocketCallBack otherCB = new SocketCallBack() {

		@Override
		public void callBack(FrameBean bean) {
			if (bean != null) {
				switch (bean.getMsgType()) {
				case MSG_COLLECT_STATUS:
					// Offset 17 follows the 14-byte id, 2-byte type and bed byte, as in the
					// request-reply layout minus its 2-byte result code.
					byte collectState = bean.getMsgContent()[17];
					setCollectState(collectState,true);
					SleepCallBack cb = getConnStateCB();
					if (cb != null) {
						cb.sleepCallBack(ConnState_Success, "");
					}
					break;
				}
			}

		}
	};

	/**
	 * Written by the lookup callback thread and returned by connDevice after its wait.
	 */
	private boolean connectResult = false;

	@Override
	public void setRealTimesHandler(Handler handler) {
		if (!realHandler.contains(handler)) {
			realHandler.add(handler);
			socket.setOnRealTimeLis(getRealTimeListener);
			socket.setOnServerGetDataLis(onGetDataLis);
		}

	}

	/**
	 * Set when data arrives while at least one live handler is registered, and cleared after
	 * downHistory downloads.
	 */
	boolean beginGetData = false;
	private PackageUtils.OnServerGetDataListener onGetDataLis = new PackageUtils.OnServerGetDataListener() {

		@Override
		public void onGetData(int a) {
			if (realHandler == null) {
				return;
			}
			for (int i = 0; i < realHandler.size(); i++) {
				Handler handler = realHandler.get(i);
				if (handler == null) {
					realHandler.remove(i);
					i--;
				} else {
					beginGetData = true;
				}
			}
		}
	};

	private PackageUtils.OnGetRealTimeListener getRealTimeListener = new PackageUtils.OnGetRealTimeListener() {

		@Override
		public void onRealTime(byte[] b, String deviceId, short deviceState_g) {
			RealTimeBean bean = byte2RealTimeBean(b);
			if (deviceState_g == 2 || bean.getDeviceState() == 2) {
				bean.setStatus((byte) -1);
			}
			bean.setDeviceState(deviceState_g);
			byte collState = getCollectState();
			// Receiving real-time data marks collection as running (1, no UI) unless the stored
			// state is 66.
			if (collState != 66) {
				setCollectState((byte) 1, false);
			}

			if (realHandler != null) {
				for (int i = 0; i < realHandler.size(); i++) {
					Handler handler = realHandler.get(i);
					if (handler == null) {
						realHandler.remove(i);
						i--;
					} else {
						handler.obtainMessage(3, bean).sendToTarget();

					}
				}
			}
		}
	};

	/**
	 * Reads big-endian: a 4-byte server time, then heart rate, breath rate and status bytes, then
	 * a 2-byte status value, 9 bytes in total. A shorter array throws BufferUnderflowException.
	 */
	private RealTimeBean byte2RealTimeBean(byte[] byteRealTime) {
		ByteBuffer buffer = ByteBuffer.wrap(byteRealTime);
		// server time, not used
		buffer.getInt();
		byte heartRate = buffer.get();
		byte breathRate = buffer.get();
		byte state = buffer.get();
		int statusValue = buffer.getShort();

		RealTimeBean bean = new RealTimeBean();
		bean.setBreathRate(breathRate);
		bean.setHeartRate(heartRate);
		bean.setStatus(state);
		bean.setStatusValue(statusValue);
		return bean;
	}

	/**
	 * Not supported here: returns false and never calls cb.
	 */
	@Override
	public boolean setLightIntenSity(byte light, byte Light_brightness, SleepCallBack cb) {
		return false;
	}

	@Override
	public boolean setVoice(byte music_index, byte music_voice, SleepCallBack cb) {

		return false;
	}

	/**
	 * This method and the alarm, light, sleep-helper and raw-handler overrides below have empty
	 * bodies, so any callback passed to them is never called.
	 */
	@Override
	public void playMusic(byte music_index, short music_playmode, byte music_time, SleepCallBack cb) {

	}

	@Override
	public void stopPlayMusic(byte music_index, short music_playmode, SleepCallBack cb) {

	}

	@Override
	public void adjustLightOver(byte music_index, SleepCallBack cb) {

	}

	@Override
	public void notifyAlarmClock(long open_id, SleepCallBack cb) {

	}

	@Override
	public void notifyAlarmClockOver(long open_id, SleepCallBack cb) {

	}

	@Override
	public void addAlarmClockConfig(long id, byte open_off, byte tip, byte prewake, byte open_hour, byte open_minute, byte openWeek, byte openRing, byte ringTime, byte open_Led_Brightness, byte open_Led_light, byte open_Led_mode, short open_Led_coloe, SleepCallBack cb) {

	}

	@Override
	public void removeAlartClock(long id, SleepCallBack cb) {

	}

	@Override
	public void addSleepHelperConfig(byte open_off, byte ring_off, short ring_id, byte ring_voice, byte led_brightness, byte led_off, byte time, SleepCallBack cb, byte r, byte g, byte b, byte w) {

	}

	@Override
	public void downHistory(final int startTime, final int endTime, final SleepCallBack callBack) {
		new Thread() {

			public void run() {
				super.run();
				LogUtil.log(TAG+" downHistory startTime:"+startTime+",sDate:"+TimeUtill.formatDate(startTime)+",endTime:"+endTime+",eDate:"+TimeUtill.formatDate(endTime)+",cb:"+(callBack==null)+",begintime:"+getBeginCollectTime()+",(endtime - begintime):"+(endTime-getBeginCollectTime()));
				boolean hasData = false;
				
				if ((endTime - getBeginCollectTime()) > 600) {
					hasData = true;
				}
				if (!hasData) {
					if (callBack != null) {
						callBack.sleepCallBack(0, 0);
					}
				} else {
					// The download waits 5 s and then reports the count from
					// HistoryDataServer.downHistoryCount.
					SystemClock.sleep(5000);
					HistoryDataServer server = new HistoryDataServer();
					int count = server.downHistoryCount(null);
					if (callBack != null) {
						callBack.sleepCallBack(0, count);
					}
					beginGetData = false;
				}

			}
		}.start();
	}

	@Override
	public void setRawDataHandler(Handler rawHandler) {

	}

	@Override
	public void actionSleepHelper(byte action, byte visibility, byte acoustics, SleepCallBack cb) {

	}

	@Override
	public void setUpdatingCB(SocketCallBack cb) {
		super.setUpdatingCB(cb);
		socket.setUpdateDeviceInfo(cb);
	}

	/**
	 * Any callback other than the built-in onLineCb replaces it; passing onLineCb itself just adds
	 * it again.
	 */
	public void addDeviceOnLine(SocketCallBack cb) {
		if (cb != onLineCb) {
			socket.removePostOnlineCB(onLineCb);
		}
		socket.addPostOnlineCB(cb);
	}

	public void getUpdateInfo(final SleepCallBack cb) {
		if (isSocketNotLive(cb)) {
			return;
		}

		int index = 0;
		// Payload is 0x01, the 4-byte app version code and 0x03, six bytes sent as message 516.
		byte[] msgContent = new byte[6];
		msgContent[index++] = 0x01;
		byte[] verCode = ByteUtils.int2byte(SleepUtil.getVerCode(SleepApplication.getScreenManager()));
		System.arraycopy(verCode, 0, msgContent, index, verCode.length);
		index += verCode.length;
		msgContent[index++] = 0x0003;

		socket.putMsg2Server(msgContent, (short) 516, (short) 0, (byte) 2, new SocketCallBack() {

			@Override
			public void callBack(FrameBean bean) {
				short result = -1;
				int index1 = 0;
				if (bean != null) {
					result = ByteUtils.byte2short(bean.getMsgContent(), index1);
					index1 += 2;
				}
				LongSocketUpdateInfo updateInfo = new LongSocketUpdateInfo();
				// The reply is a 2-byte result, a 1-byte app-update flag, then (2-byte type,
				// 2-byte version) pairs to the end; an 11-byte reply yields two pairs. result is 0
				// only when a reply arrived, so bean is non-null here.
				if (result == 0) {
					// result, appState,
					// (devicetype,version),...

					updateInfo.setAppNeedUpdate(bean.getMsgContent()[index1++]);

					short devicetype = -1;
					short verson = -1;
					while (index1 < bean.getMsgContent().length) {
						devicetype = ByteUtils.byte2short(bean.getMsgContent(), index1);
						index1 += 2;
						verson = ByteUtils.byte2short(bean.getMsgContent(), index1);
						index1 += 2;
						updateInfo.addDevices(new LongSocketUpdateInfo.DeviceAndVersion(devicetype, verson));

					}
				}
				LogUtil.log(TAG+" getUpdateInfo res:"+result+",updateInfo:"+updateInfo);
				if (cb != null) {
					cb.sleepCallBack(result, updateInfo);
				}
			}
		});

	}

	@Override
	public void updateFireware(LongSocketUpdateInfo.DeviceAndVersion dev, final SleepCallBack cb) {
		if (isSocketNotLive(cb)) {
			return;
		}

		int index = 0;
		byte[] data = new byte[21];
		System.arraycopy(ByteUtils.short2byte((short) 0x20), 0, data, index, 2);
		index += 2;
		byte[] deviceInfo = ByteUtils.Str2Byte(dev.getDeviceId());
		System.arraycopy(deviceInfo, 0, data, index, deviceInfo.length);
		index += deviceInfo.length;
		System.arraycopy(ByteUtils.short2byte(dev.getDeviceState()), 0, data, index, 2);
		index += 2;
		data[index++] = 3;
		System.arraycopy(ByteUtils.short2byte(dev.getUpdateVerson()), 0, data, index, 2);
		index += 2;

		socket.putMsg2Server(data, (short) 256, (short) 0x20, (byte) 1, notifyAck(cb));

	}

	public void removeDeviceOnLine(SocketCallBack cb) {
		socket.removePostOnlineCB(cb);
	}

	@Override
	public void actionSeeRawData(boolean seeOrStop, short deviceState_g, SleepCallBack cb) {
		if (isSocketNotLive(cb)) {
			return;
		}
		int index = 0;
		byte[] msgContent = new byte[19];
		short msgType = seeOrStop ? (short) 0x0F : (short) 0x10;
		System.arraycopy(ByteUtils.short2byte(msgType), 0, msgContent, index, 2);
		index += 2;
		byte[] deviceId = ByteUtils.Str2Byte(GlobalInfo.userInfo.bleDevice.deviceId);
		System.arraycopy(deviceId, 0, msgContent, index, deviceId.length);
		index += 14;
		System.arraycopy(ByteUtils.short2byte(deviceState_g), 0, msgContent, index, 2);
		index += 2;
		msgContent[index] = bedNum;

		socket.putMsg2Server(msgContent, (short) 256, msgType, (byte) 1, notifyAck(cb));
	}

	/**
	 * Sub-code 0x42 followed by id and state exactly fills the 18 bytes when the id converts to 14
	 * bytes.
	 */
	public void attendDeviceNetWork(String deviceId, short deviceState_g, final SleepCallBack cb) {
		if (isSocketNotLive(cb)) {
			return;
		}

		int index = 0;
		byte[] msgContent = new byte[18];
		byte msgType = 0x42;
		byte[] device = ByteUtils.Str2Byte(deviceId);
		System.arraycopy(ByteUtils.short2byte(msgType), 0, msgContent, index, 2);
		index += 2;
		System.arraycopy(device, 0, msgContent, index, device.length);
		index += device.length;
		System.arraycopy(ByteUtils.short2byte(deviceState_g), 0, msgContent, index, 2);
		index += 2;

		socket.putMsg2Server(msgContent, (short) 256, msgType, (byte) 1, notifyAck(cb));
	}

	/**
	 * Code reported by isSocketNotLive when the socket is gone.
	 */
	public final static short SocketBreakPleaseRetry = 0x00FE;
	private static final int TIMEOUT = 5000;

	@Override
	public void queryDeviceLine(String deviceId, short deviceState_g, final SleepCallBack cb) {
		if (isSocketNotLive(cb)) {
			return;
		}

		int index = 0;
		byte[] msgContent = new byte[16];
		byte[] device = ByteUtils.Str2Byte(deviceId);
		System.arraycopy(device, 0, msgContent, index, device.length);
		index += device.length;
		System.arraycopy(ByteUtils.short2byte(deviceState_g), 0, msgContent, index, 2);

		socket.putMsg2Server(msgContent, (short) 0x0401, (short) 0, (byte) 2, new SocketCallBack() {

			@Override
			public void callBack(FrameBean bean) {
				short result = -1;
				int index1 = 0;
				if (bean != null) {
					result = ByteUtils.byte2short(bean.getMsgContent(), index1);
					index1 += 2;
				}
				DeviceOnLineBean b = new DeviceOnLineBean();
				if (result == 0) {
					String deviceId1 = new String(bean.getMsgContent(), index1, 14);
					index1 += 14;
					b.setDeviceId(deviceId1);
					short deviceType1 = ByteUtils.byte2short(bean.getMsgContent(), index1);
					index1 += 2;
					b.setDeviceState(deviceType1);
					byte online = bean.getMsgContent()[index1];
					b.setOnline(online);

				}
				cb.sleepCallBack(result, b);
			}
		});
	}

	// 设置自动监测
	@Override
	public void setAutoMonite(final BaseClock sleepRemind, final SleepCallBack cb, short deviceType_g) {
		if (isSocketNotLive(cb)) {
			return;
		}

		int index = 0;
		byte[] msgContent = new byte[21];
		byte[] deviceInfo = getDeviceId(deviceType_g);
		if (deviceInfo == null) {
			return;
		}
		System.arraycopy(deviceInfo, 0, msgContent, index, deviceInfo.length);
		index += deviceInfo.length;

		System.arraycopy(ByteUtils.short2byte(deviceType_g), 0, msgContent, index, 2);
		index += 2;

		msgContent[index++] = bedNum;
		msgContent[index++] = sleepRemind.enable;
		msgContent[index++] = sleepRemind.hour;
		msgContent[index++] = sleepRemind.minute;
		msgContent[index++] = sleepRemind.getWeekRepeat();

		socket.putMsg2Server(msgContent, (short) 802, (short) 0, (byte) 2, notifyAck(cb));

	}

	/**
	 * Handles pushed online-state frames laid out as 14-byte id, 2-byte type and a line-state
	 * byte. Line state 1 sets connected with extra 0, and any other value sets error with extra 1.
	 */
	public SocketCallBack onLineCb = new SocketCallBack() {

		@Override
		public void callBack(FrameBean bean) {
			if (bean != null) {
				int index = 0;
				String deviceId = new String(bean.getMsgContent(), index, 14);
				index += 14;
				short deviceType = ByteUtils.byte2short(bean.getMsgContent(), index);
				index += 2;
				byte lineState = bean.getMsgContent()[index];
				LogUtil.log(TAG + " onLineCb deviceId:" + deviceId + ",deviceType:" + deviceType + ",lineState:" + lineState);
				Intent intent = new Intent("RemoveOrAddExceptionAction");
				if (lineState == 1) {
					intent.putExtra(LineCb_AddOrRemove, (byte) 0);
					setConnState(ConnState_Success);
					setbConnState(ConnState_Success);
				} else {
					intent.putExtra(LineCb_AddOrRemove, (byte) 1);
					setConnState(ConnState_Err);
					setbConnState(ConnState_Err);
				}

				// Type 4 gets its own offline drawable; every other type gets the pillow one.
				if (deviceType == 4) {
					intent.putExtra(LineCB_Res, R.drawable.bg_reston_no_link);
				} else {
					intent.putExtra(LineCB_Res, R.drawable.btn_pillow_nolink);
				}

				SleepApplication.getScreenManager().sendBroadcast(intent);
			}
		}
	};

	/**
	 * Created once with the first Activity passed in. Every BLE method below dereferences
	 * bleHelper without a null check, so this must run first.
	 */
	public void initBle(Activity context) {
		if(bleHelper==null) {
			bleHelper = BleHelper_Ron.getInstance(context, (byte) 1);
		}
	}
	
	public void configWifi(Activity context, final String SSID, byte len1, final String PassWord, byte droplength, byte[] ipList, byte[] device_electric, byte[] configuration_mode, byte[] dns1, byte[] dns2, final BleDevice device, final Handler handler, final boolean isOnlyChangePwd) {
		
		// Fixed slots in the 120-byte buffer are SSID at 0 (33 bytes), len1 at 33, password at 34
		// (65 bytes) and droplength at 99. The remaining arrays are packed from 100 and must total
		// at most 20 bytes. An oversized SSID or password spills into the next slot.
		int index = 0;
		final byte[] data = new byte[120];
		System.arraycopy(SSID.getBytes(), 0, data, index, SSID.getBytes().length);
		index += 33;
		data[index++] = len1;
		System.arraycopy(PassWord.getBytes(), 0, data, index, PassWord.getBytes().length);
		index += 65;
		data[index++] = droplength;

		System.arraycopy(ipList, 0, data, index, ipList.length);
		index += ipList.length;

		System.arraycopy(device_electric, 0, data, index, device_electric.length);
		index += device_electric.length;

		System.arraycopy(configuration_mode, 0, data, index, configuration_mode.length);
		index += configuration_mode.length;

		System.arraycopy(dns1, 0, data, index, dns1.length);
		index += dns1.length;

		System.arraycopy(dns2, 0, data, index, dns2.length);

		// With BLE state 2, provisioning runs directly on a new thread. Otherwise the device is
		// reached by its known MAC, or by a 5 s scan matched on name.
		if (bleHelper.getBleState() == BleHelper_Ron.STATE_CONNECTED) {
			new Thread() {

				@Override
				public void run() {
					super.run();
					// The configWifi result code is delivered as the handler message's what value.
					short a = configWifi(data, isOnlyChangePwd, handler);
					handler.sendEmptyMessage(a);
				}
			}.start();
		} else {
			if (TextUtils.isEmpty(device.btMacAddress)) {
				// Scans for 5 s; each result whose name equals the target's copies its MAC and
				// type onto device before starting provisioning.
				bleHelper.scanBleDevice(5000, new BleHelper.BleScanListener() {

					@Override
					public void onScanStart() {
					}

					@Override
					public void onBleScanFinish() {
					}

					@Override
					public void onBleScan(short dType, BleDevice d) {
						if (device.deviceName.equals(d.deviceName)) {
							LogUtil.log(TAG + " onBleScan name:" + device.deviceName + ",dType:" + dType);
							device.btMacAddress = d.btMacAddress;
							device.deviceType = dType;
							configWifi2Ble2(device, data, isOnlyChangePwd, handler);
						}
					}
				});
			} else {
				configWifi2Ble2(device, data, isOnlyChangePwd, handler);
			}
		}



	}

	/**
	 * Only the connected state acts: after a 1 s settle it provisions and, on 0, reads the Wi-Fi
	 * MAC into device (null if that query fails). Other states are ignored, so a failed connect
	 * never reaches the handler.
	 */
	public void configWifi2Ble2(final BleDevice device, final byte[] data, final boolean isOnlyChangePwd, final Handler handler) {
		bleHelper.connectDevice(device.btMacAddress, new BleHelper.BleStateChangedListener() {
			@Override
			public void onStateChanged(int connectState) {
				LogUtil.log(TAG + " configWifi2Ble2 onStateChanged:" + connectState + ",isOnlyChangePwd:" + isOnlyChangePwd);

				switch (connectState) {
				case BleHelper_Ron.STATE_CONNECTED:
					new Thread() {

						@Override
						public void run() {
							super.run();
							SystemClock.sleep(1000);
							short a = configWifi(data, isOnlyChangePwd, handler);
							LogUtil.log(TAG + " configWifi2Ble2 a:" + a);
							if (a == 0) {
								String mac = queryDeviceMac();
								device.wifiMacAddress = mac;
							} else {
								// A full setup failure is collapsed to 35, while a password-only
								// change keeps the raw code from configWifi.
								if (!isOnlyChangePwd) {
									a = 35;
								}
							}
							handler.sendEmptyMessage(a);
						}
					}.start();

					break;

				default:

					break;
				}
			}
		});
	}

	/**
	 * Makes blocking HTTP calls and must run off the UI thread. It returns null only after the
	 * device list is stored, an error string when binding status is neither 0 nor 2015, and ""
	 * when the first reply is null or any later step throws.
	 */
	public String bindDevice(BleDevice device) {
		String errorString = "";
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("deviceType", String.valueOf(device.deviceType));
			map.put("deviceId", device.deviceId);
			map.put("deviceName", device.deviceName);
			map.put("leftRight", String.valueOf(device.isLeft));
			map.put("macAddr", device.wifiMacAddress);
			String result = HttpUtil.sendPost(WebUrlConfig.URL_BIND_DEVICE, map);
			LogUtil.log(TAG + " bindDevice args:"+map+",res:" + result);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				int status = json.optInt("status");
				if (status == 0 || status == 2015) {
					json = json.optJSONObject("data");
					if (json != null) {
						JSONArray jsonArray = json.optJSONArray("deviceVersions");
						JSONObject jsonObject;
						float forcedVer;
						// Fills the version record for types 6, 8 and 4; other types are ignored.
						// updateType is set to force only when forcedVer equals the new version
						// and is never cleared here.
						for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);
							if (jsonObject != null) {
								int devType = jsonObject.optInt("devType");
								switch (devType) {
								case 6:
									GlobalInfo.wifiBedSingleDeviceVerInfo.crcBin=jsonObject.optLong("crcBin");
									GlobalInfo.wifiBedSingleDeviceVerInfo.crcDes=jsonObject.optLong("crcDes");
									GlobalInfo.wifiBedSingleDeviceVerInfo.newVerCode = (float) jsonObject.optDouble("devVer");
									GlobalInfo.wifiBedSingleDeviceVerInfo.newVerName = jsonObject.optString("devVer");
									GlobalInfo.wifiBedSingleDeviceVerInfo.updateInfo = jsonObject.optString("descr");
									GlobalInfo.wifiBedSingleDeviceVerInfo.fileUrl = jsonObject.optString("url");
									forcedVer = (float) jsonObject.optDouble("forcedVer");
									if (forcedVer == GlobalInfo.wifiBedSingleDeviceVerInfo.newVerCode) {
										GlobalInfo.wifiBedSingleDeviceVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
									}
									break;
								case 8:
									GlobalInfo.wifiBedDoubleDeviceVerInfo.crcBin=jsonObject.optLong("crcBin");
									GlobalInfo.wifiBedDoubleDeviceVerInfo.crcDes=jsonObject.optLong("crcDes");
									GlobalInfo.wifiBedDoubleDeviceVerInfo.newVerCode = (float) jsonObject.optDouble("devVer");
									GlobalInfo.wifiBedDoubleDeviceVerInfo.newVerName = jsonObject.optString("devVer");
									GlobalInfo.wifiBedDoubleDeviceVerInfo.updateInfo = jsonObject.optString("descr");
									GlobalInfo.wifiBedDoubleDeviceVerInfo.fileUrl = jsonObject.optString("url");
									forcedVer = (float) jsonObject.optDouble("forcedVer");
									if (forcedVer == GlobalInfo.wifiBedDoubleDeviceVerInfo.newVerCode) {
										GlobalInfo.wifiBedDoubleDeviceVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
									}
									break;
								case 4:
									GlobalInfo.wifiRestonDeviceVerInfo.crcBin=jsonObject.optLong("crcBin");
									GlobalInfo.wifiRestonDeviceVerInfo.crcDes=jsonObject.optLong("crcDes");
									GlobalInfo.wifiRestonDeviceVerInfo.newVerCode = (float) jsonObject.optDouble("devVer");
									GlobalInfo.wifiRestonDeviceVerInfo.newVerName = jsonObject.optString("devVer");
									GlobalInfo.wifiRestonDeviceVerInfo.updateInfo = jsonObject.optString("descr");
									GlobalInfo.wifiRestonDeviceVerInfo.fileUrl = jsonObject.optString("url");
									forcedVer = (float) jsonObject.optDouble("forcedVer");
									if (forcedVer == GlobalInfo.wifiRestonDeviceVerInfo.newVerCode) {
										GlobalInfo.wifiRestonDeviceVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
									}
									break;
								}
							}
						}
					}
					
					// Cleared first so a failed fetch leaves no stale close time.
					GlobalInfo.userInfo.wifiCloseTime = null;
					map.clear();
					map.put("deviceType", String.valueOf(device.deviceType));
					result = HttpUtil.sendPost(WebUrlConfig.WIFI_close_time_get, map);
					if (result != null) {
						json = new JSONObject(result);
						if (json.optInt("status") == 0) {
							json = json.optJSONObject("data");
							// A reply with status 0 but no data or wificlose object throws
							// NullPointerException, caught below. The method then returns ""
							// without fetching the device list.
							JSONObject wifiClose = json.optJSONObject("wificlose");
							NoxClockSleep noxClockSleep = new NoxClockSleep();
							noxClockSleep.isClockSleep = wifiClose.optInt("flag") == 1;
							noxClockSleep.startHour = (byte)wifiClose.optInt("startHour");
							noxClockSleep.startMinute = (byte)wifiClose.optInt("startMinute");
							noxClockSleep.endHour = (byte)wifiClose.optInt("endHour");
							noxClockSleep.endMinute = (byte)wifiClose.optInt("endMinute");
							GlobalInfo.userInfo.wifiCloseTime = noxClockSleep;
							WifiCloseActivity.saveWifiCloseTime2SharedPreferences(noxClockSleep);
						}
					}
					
					// The list is saved under "deviceInfo" in the "login" preferences,
					// synchronously via commit, before JsonParser rebuilds the in-memory devices
					// from it.
					result = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
					LogUtil.log(TAG + " queryBindDevices deviceRes:" + result);
					if (result != null) {
						json = new JSONObject(result);
						if (json.optInt("status") == 0) {
							JSONArray jsonArr = json.optJSONArray("data");
							String deviceInfo = "";
							if (jsonArr != null) {
								deviceInfo = jsonArr.toString();
							}
							SharedPreferences shared = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
							shared.edit().putString("deviceInfo", deviceInfo).commit();
							JsonParser.parseDeviceInfo(deviceInfo);
							errorString = null;
						}
					}
				} else {
					errorString = SleepApplication.getScreenManager().getResources().getString(R.string.internet_or_server_error);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return errorString;
	}

	/**
	 * Written by the query thread and read by getDeviceType after its wait.
	 */
	private short dType = -1;
	/**
	 * When already connected it queries directly. Otherwise it connects, and the result is -1
	 * after a disconnect or a 25 s timeout. No flag is checked, so a notify sent before wait()
	 * starts is missed and the call waits the full 25 s, though dType is still read afterwards.
	 */
	public short getDeviceType(BleDevice device) {
		// Each call locks on its own new monitor object, so a notify from one method cannot wake
		// a waiter in another.
		final Object synObj = new Object();
		short result;
		LogUtil.log(TAG+" getDeviceType connS:"+bleHelper.getBleState());
		if (bleHelper.getBleState() == BleHelper_Ron.STATE_CONNECTED) {
			result = queryDeviceType();
		} else {
			dType = -1;
			bleHelper.connectDevice(device.btMacAddress, new BleHelper.BleStateChangedListener() {

				@Override
				public void onStateChanged(int connectState) {
					switch (connectState) {
					case BleHelper_Ron.STATE_CONNECTED:
						new Thread() {

							@Override
							public void run() {
								super.run();
								dType = queryDeviceType();
								synchronized (synObj) {
									synObj.notify();
								}
							}
						}.start();

						break;

					case BleHelper_Ron.STATE_DISCONNECTED:

						synchronized (synObj) {
							synObj.notify();
						}
						break;
					}
				}
			});
			synchronized (synObj) {
				try {
					synObj.wait(25000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = dType;
		}
		return result;
	}

	private byte QueryDeviceWifi_Result = -1;

	/**
	 * When connected it sets the server address once and then queries. Otherwise it connects and
	 * retries up to 5 rounds of address-set plus query, stopping at the first value other than -1,
	 * and waits at most 25 s. A disconnect sends no notify, so that path then waits the full 25 s.
	 */
	public byte QueryDeviceWifi(BleDevice device) {
		final Object synObj = new Object();
		byte result = -1;
		LogUtil.log(TAG+" QueryDeviceWifi connS:"+bleHelper.getBleState());
		if (bleHelper.getBleState() == BleHelper_Ron.STATE_CONNECTED) {
			boolean setNetArgsRes = setNetArgs(WebUrlConfig.getSocketAddress(), (short) WebUrlConfig.getSocketPort());
			if (setNetArgsRes) {
				result = QueryDeviceWifi();
			}
		} else {
			QueryDeviceWifi_Result = -1;
			bleHelper.connectDevice(device.btMacAddress, new BleHelper.BleStateChangedListener() {

				@Override
				public void onStateChanged(int connectState) {
					switch (connectState) {
					case BleHelper_Ron.STATE_CONNECTED:
						new Thread() {

							@Override
							public void run() {
								super.run();
								for (int i = 0; i < 5; i++) {
									boolean setNetArgsRes = setNetArgs(WebUrlConfig.getSocketAddress(), (short) WebUrlConfig.getSocketPort());
									LogUtil.log(TAG + " QueryDeviceWifi i:"+i+",setNetArgsRes:"+setNetArgsRes);
									if (setNetArgsRes) {
										QueryDeviceWifi_Result = QueryDeviceWifi();
									} else {
										QueryDeviceWifi_Result = -1;
									}

									if (QueryDeviceWifi_Result != -1) {
										break;
									}
								}

								synchronized (synObj) {
									synObj.notify();
								}
							}
						}.start();

						break;

					default:
						break;
					}
				}
			});
			synchronized (synObj) {
				try {
					synObj.wait(25000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = QueryDeviceWifi_Result;
		}
		return result;
	}

	/**
	 * Up to 3 attempts 100 ms apart; on result 0 it returns byte 2 of the reply, otherwise -1.
	 */
	private byte QueryDeviceWifi() {
		byte[] data = new byte[0];
		byte res = -1;
		List<FrameBean> bean = PackageUtils.createPackage(data, QueryDeviceWifi, (short) 0, (byte) 2);
		FrameBean result = null;
		for(int i=0; i<3; i++) {
			result = bleHelper.sendMsg2BLE(bean, bean.get(0).getFrameXuhao(), QueryDeviceWifi);
			if (result != null) {
				short result1 = ByteUtils.byte2short(result.getMsgContent(), 0);
				if (result1 == 0) {
					res = result.getMsgContent()[2];
					break;
				}
			}
			SystemClock.sleep(100);
		}
		LogUtil.log(TAG+" QueryDeviceWifi res:"+result);
		return res;
    }
	
	/**
	 * Reads the MAC from offset 2 of a successful reply; null after 3 failed attempts.
	 */
	public String queryDeviceMac() {
		String mac = null;
		List<FrameBean> bean = PackageUtils.createPackage(new byte[0], QueryDeviceMac, (short) 0, (byte) 2);
		for(int i=0; i<3; i++) {
			FrameBean result = bleHelper.sendMsg2BLE(bean, bean.get(0).getFrameXuhao(), QueryDeviceMac);
			if (result != null) {
				short result1 = ByteUtils.byte2short(result.getMsgContent(), 0);
				if (result1 == 0) {
					mac = SleepUtil.getMac(result.getMsgContent(), 2);
					break;
				}
			}
			SystemClock.sleep(100);
		}
		return mac;
	}
	
	/**
	 * When connected, one failed address-set ends the call with no callback. Otherwise it connects
	 * and waits at most 10 s while a thread makes up to 5 attempts. sleepCallBack can get several
	 * failure calls (code 1) before a success, and closeBle runs again after the loop even after
	 * success.
	 */
	public void setWifiSleepTime(String btMac, final NoxClockSleep wifiCloseTime, final SleepCallBack sleepCallBack) {
		final Object synObj = new Object();
		if (bleHelper.getBleState() == BleHelper_Ron.STATE_CONNECTED) {
			boolean setNetArgsRes = setNetArgs(WebUrlConfig.getSocketAddress(), (short) WebUrlConfig.getSocketPort());
			if (setNetArgsRes) {
				for (int i = 0; i < 5; i++) {
					if(setWifiSleepTime1(wifiCloseTime, sleepCallBack)) {
						closeBle();
						break;
					}
				}
				closeBle();
			}
		} else {
			bleHelper.connectDevice(btMac, new BleHelper.BleStateChangedListener() {

				@Override
				public void onStateChanged(int connectState) {
					switch (connectState) {
					case BleHelper_Ron.STATE_CONNECTED:
						new Thread() {

							@Override
							public void run() {
								for (int i = 0; i < 5; i++) {
									boolean setNetArgsRes = setNetArgs(WebUrlConfig.getSocketAddress(), (short) WebUrlConfig.getSocketPort());
									if (setNetArgsRes) {
										if(setWifiSleepTime1(wifiCloseTime, sleepCallBack)) {
											closeBle();
											break;
										}
									}
								}
								closeBle();
								
								synchronized (synObj) {
									synObj.notify();
								}
							}
						}.start();

						break;
					
					}
				}
			});
			synchronized (synObj) {
				try {
					synObj.wait(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null close time sends nothing, invokes no callback and returns false.
	 */
	public boolean setWifiSleepTime1(NoxClockSleep wifiCloseTime, SleepCallBack sleepCallBack) {
		boolean res = false;
		if (wifiCloseTime != null) {
			short lengthTime = SleepUtil.getSleepTimeLength(wifiCloseTime);
			boolean setWifiSleepTime2Res = setWifiSleepTime2((byte)(wifiCloseTime.isClockSleep?1:0), wifiCloseTime.startHour, wifiCloseTime.startMinute, lengthTime);
			if (setWifiSleepTime2Res) {
				res = true;
				if (sleepCallBack != null) {
					sleepCallBack.sleepCallBack(0, "");
				}
			} else {
				if (sleepCallBack != null) {
					sleepCallBack.sleepCallBack(1, "");
				}
			}
		}
		return res;
	}

	/**
	 * Payload is the flag, start hour, start minute and 2-byte length; it tries up to 3 times, 100
	 * ms apart.
	 */
	public boolean setWifiSleepTime2(byte isClockSleep, byte startHour, byte startMinute, short lengthTime) {
		boolean res = false;
		byte[] data = new byte[5];
		data[0] = isClockSleep;
		data[1] = startHour;
		data[2] = startMinute;
		System.arraycopy(ByteUtils.short2byte(lengthTime), 0, data, 3, 2);
		List<FrameBean> bean = PackageUtils.createPackage(data, DeviceWifiCloseTimeSet, (short) 0, (byte) 2);
		for(int i=0; i<3; i++) {
			FrameBean result = bleHelper.sendMsg2BLE(bean, bean.get(0).getFrameXuhao(), DeviceWifiCloseTimeSet);
			if (result != null) {
				short result1 = ByteUtils.byte2short(result.getMsgContent(), 0);
				if (result1 == 0) {
					res = true;
					break;
				}
			}
			SystemClock.sleep(100);
		}
		return res;
	}

	/**
	 * Up to 5 attempts 100 ms apart. It gives up with -1 as soon as BLE is no longer connected.
	 */
	private short queryDeviceType() {
		short result;
		byte[] data = new byte[0];
		List<FrameBean> bean = PackageUtils.createPackage(data, MSG_DEVICE_INFO, (short) 0, (byte) 2);
		for (int i = 0; i < 5; i++) {
			if (bleHelper.getBleState() != BleHelper_Ron.STATE_CONNECTED) {
				result = -1;
				break;
			}
			FrameBean res = null;
			if (bean.size() > 0) {
				res = bleHelper.sendMsg2BLE(bean, bean.get(0).getFrameXuhao(), MSG_DEVICE_INFO);
			}
			LogUtil.log(TAG + " queryDeviceType i:" + i + ",res:" + res);
			if (res != null) {
				short result1 = ByteUtils.byte2short(res.getMsgContent(), 0);
				if (result1 == 0) {
					// device type follows the 2-byte result and the 14-byte device id
					result = ByteUtils.byte2short(res.getMsgContent(), 16);
					return result;
				}
			}
			SystemClock.sleep(100);
		}
		result = -1;
		return result;
	}

	@Override
	public void getDeviceBattery(final SleepCallBack cb, short deviceType_g) {
		boolean isNotLive = isSocketNotLive(new SleepCallBack() {
			@Override
			public void sleepCallBack(int result, Object obj) {
			}
		});
		LogUtil.log(TAG+" getDeviceBattery isNotLive:"+isNotLive);
		if (isNotLive) {
			if (cb != null) {
				cb.sleepCallBack(256, 0);
			}
			return;
		}
		byte[] msgContent = new byte[0];
		socket.putMsg2Server(msgContent, MSG_BATTERY_INFO, (short) 0, (byte) 2, new SocketCallBack() {

			@Override
			public void callBack(FrameBean bean) {
				LogUtil.log(TAG+" getDeviceBattery bean:"+bean);
				if (bean != null) {
					short result = ByteUtils.byte2short(bean.getMsgContent(), 0);
					byte init = -1;
					// On result 0 the level is byte 4. A level byte of -1 (0xFF) is reported as
					// failure, the same as an error reply.
					if (result == 0) {
						init = bean.getMsgContent()[4];
					}

					if (cb != null) {
						cb.sleepCallBack(init == -1 ? 256 : 0, init);
					}

				} else {
					if (cb != null) {
						cb.sleepCallBack(256, 0);
					}
				}

			}
		});

	}

	/**
	 * Unless only the password changes, it first checks up to 3 times (about 15 s when failing)
	 * whether the device already reports 0x02 and returns 0 if so. Otherwise it sends the config
	 * and, once acknowledged, polls up to 6 times 5 s apart, giving 0 or 6000; a failed send gives
	 * 6000.
	 */
	private short configWifi(final byte[] data, boolean isOnlyChangeWifi, Handler handler) {
		int result;
		if (isOnlyChangeWifi) {
			result = 1;
		} else {
			result = queryWifiConfig(3,handler);
		}
		LogUtil.log(TAG + " configWifi isOnlyChangeWifi:" + isOnlyChangeWifi+",result:"+result);

		short a;
		if (result == 0) {
			a = 0;
		} else {
			boolean sendIsSuccess = configWifiSendMsg2Ble(data);
			LogUtil.log(TAG + " configWifi sendIsSuccess:" + sendIsSuccess);
			if (sendIsSuccess) {
				a = queryWifiConfig(6,handler);
			} else {
				a = 6000;
			}
		}
		return a;
	}

	/**
	 * Returns false at once if packaging produced no frames; otherwise up to 3 sends, 100 ms
	 * apart, until one is acknowledged with 0.
	 */
	private boolean configWifiSendMsg2Ble(byte[] data) {
		List<FrameBean> bean = PackageUtils.createPackage(data, ConfigWifi2BLE, (short) 0, (byte) 2);
		if (bean.size() > 0) {
			for(int i=0; i<3; i++) {
				FrameBean result = bleHelper.sendMsg2BLE(bean, bean.get(0).getFrameXuhao(), ConfigWifi2BLE);
				if (result != null) {
					short res = ByteUtils.byte2short(result.getMsgContent(), 0);
					if (res == 0) {
						return true;
					}
				}
				SystemClock.sleep(100);
			}
		}
		return false;
	}

	private boolean setNetArgs(String ip, short socketPort) {
		LogUtil.log(TAG+" setNetArgs ip:"+ip+",port:"+socketPort);
		byte[] data = new byte[34];
		byte[] socket_add_bytes = ip.getBytes();
		System.arraycopy(socket_add_bytes, 0, data, 0, socket_add_bytes.length);
		System.arraycopy(ByteUtils.short2byte(socketPort), 0, data, 32, 2);

		List<FrameBean> bean = PackageUtils.createPackage(data, SetSocketArgs, (short) 0, (byte) 2);
		for(int i=0; i<3; i++) {
			FrameBean result = null;
			if (bean.size() > 0) {
				result = bleHelper.sendMsg2BLE(bean, bean.get(0).getFrameXuhao(), SetSocketArgs);
			}
			if (result != null) {
				short res = ByteUtils.byte2short(result.getMsgContent(), 0);
				if (res == 0) {
					return true;
				}
			}
			SystemClock.sleep(100);
		}
		return false;
	}

	/**
	 * Success requires result 0 and byte 2 equal to 0x02. Every failed attempt, including the
	 * last, sleeps 5 s, so 3 failed tries cost about 15 s.
	 */
	private short queryWifiConfig(int retryCount,Handler handler) {
		short result = 6000;
		byte[] b = new byte[1];
		List<FrameBean> bean = PackageUtils.createPackage(b, QueryDeviceWifi, (short) 0, (byte) 2);
		for(int i=0; i<retryCount; i++) {
			FrameBean res = null;
			if (bean.size() > 0) {
				res = bleHelper.sendMsg2BLE(bean, bean.get(0).getFrameXuhao(), QueryDeviceWifi);
			}

			LogUtil.log(TAG + " queryWifiConfig" + " i:" + i + ",result:" + res);
			if (res != null) {
				short result1 = ByteUtils.byte2short(res.getMsgContent(), 0);
				if (result1 == 0) {
					if (res.getMsgContent()[2] == 0x02) {
						result = 0;
						break;
					}
				}
			}
			
			SystemClock.sleep(1000*5);
		}

		return result;
	}

	/**
	 * Only checks when cb is non-null; with a null callback it always returns false. On a dead
	 * socket it reports 256 with the translated SocketBreakPleaseRetry code itself.
	 */
	public boolean isSocketNotLive(SleepCallBack cb) {
		boolean res = false;
		if (cb!=null) {
			if(socket==null || !socket.getConned()) {
				cb.sleepCallBack(256, translateResultCode(SocketBreakPleaseRetry));
				res = true;
			}
		}
		return res;
	}

	@Override
	public void closeServer() {
		super.closeServer();
		if (socket != null) {
			socket.closeConnLong((byte) 2);
		}
	}

	@Override
	public void queryWifiConfigByNet(final SleepCallBack cb) {
		if (isSocketNotLive(cb)) {
			return;
		}

		byte[] data = new byte[0];
		socket.putMsg2Server(data, QueryWifi2BLE, (short) 0, (byte) 2, new SocketCallBack() {

			@Override
			public void callBack(FrameBean data1) {
				LogUtil.log(TAG+" queryWifiConfigByNet bean:"+data1);
				if (data1 != null && data1.getMsgContent().length > 1) {
					int index = 0;
					short result = ByteUtils.byte2short(data1.getMsgContent(), index);
					index += 2;
					if (result == 0) {
						String wifiName = new String(data1.getMsgContent(), index, Math.min(33, data1.getMsgContent().length - index));
						cb.sleepCallBack(0, wifiName);
					}
				}
			}
		});
		
	}

	@Override
	public String getDeviceMDID() {
		String mdId = "";
		if(bleHelper.getBleState() == BleHelper_Ron.STATE_CONNECTED) {
			List<FrameBean> bean = PackageUtils.createPackage(new byte[1], MSG_DEVICE_INFO, (short) 0, (byte) 2);
			int index = 0;
			FrameBean res = null;
			for(int i=0; i<3; i++) {
				res = bleHelper.sendMsg2BLE(bean, bean.get(0).getFrameXuhao(), MSG_DEVICE_INFO);
				if (res != null) {
					index = 2;
					int length = res.getMsgContent().length;
					int result = ByteUtils.byte2short(res.getMsgContent(), 0);
					if (result == 0) {
						mdId = new String(res.getMsgContent(), index, 13);
						index+=14;
						short tenSecond = ByteUtils.byte2short(res.getMsgContent(), index);
						index+=2;
						break;
					}
				}
				SystemClock.sleep(100);
			}
		}
		return mdId;
	}
}
