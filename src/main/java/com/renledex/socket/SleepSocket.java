/*
 * Keeps one TCP connection to a server open, with a writer thread sending queued frames and a
 * reader thread receiving them. putMsg2Server splits a message into frames with PackageUtils,
 * stores its reply callback in CacheCommUtils under the first frame's sequence number, and queues
 * the frames. When nothing is queued for heartPcg.TIMEOUT seconds, the writer queues a heartbeat
 * instead. The reader cuts the byte stream at a four-byte end marker, checks a CRC32 trailer and
 * joins multi-frame messages, then hands each complete one to its stored callback and, for type 1
 * frames, to the heartbeat handler or PackageUtils.parse. createSocket starts both threads, and
 * closeConnLong stops them, closes the socket and notifies listeners.
 */
package com.renledex.socket;

import android.annotation.TargetApi;
import android.text.TextUtils;

import com.renledex.socket.bean.FrameBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class SleepSocket {
	private static final String TAG = SleepSocket.class.getSimpleName();
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private boolean shouldRead, shouldWrite;
	private boolean socketConned;
	private BlockingQueue<FrameBean> sendMsgQueue;// 发送消息队列

	private PackageUtils pcgUtils;
	private CacheCommUtils cachUtils;// 发送缓存工具
	private SocketHeartPackage heartPcg;// 心跳包

	/**
	 * Reason codes for closeConnLong; in the code here they are only written to the log.
	 */
	public final byte SocketBreak = 1;
	public final byte AppBreakSocket = 2;
	public final byte HeartNoResponse = 3;

	private Thread readThread, writeThread;
	private OnSocketBreakListener onSocketBreak;

	public boolean getConned() {
		return socketConned;
	}

	public void addOtherCB(SocketCallBack cb) {
		pcgUtils.addOtherCB(cb);
	}

	public void removeOtherCb(SocketCallBack cb) {
		pcgUtils.removeOtherCb(cb);
	}

	public void setOnParseData(PackageUtils.OnParseData onParseData) {
		pcgUtils.setOnParseData(onParseData);
	}

	public SocketCallBack getUpdateDeviceCb() {
		return pcgUtils.getUpdateDeviceCb();
	}

	public void addPostOnlineCB(SocketCallBack cb) {
		pcgUtils.addPostDeviceStateOnline(cb);
	}

	public void removePostOnlineCB(SocketCallBack cb) {
		pcgUtils.removePostDeviceStateOnline(cb);
	}

	public void setUpdateDeviceInfo(SocketCallBack updateDeviceCb) {
		pcgUtils.setUpdateDeviceCb(updateDeviceCb);
	}

	protected void sendPackage2Server(FrameBean fb) {
		sendMsgQueue.offer(fb);
	}

	public void setOnNotifyDataLis(PackageUtils.OnNotifyDataListener onNotifyDataLis) {
		pcgUtils.setOnNotifyDataLis(onNotifyDataLis);
	}

	public void setRawDataCB(SocketCallBack rawDataCb) {
		pcgUtils.setRawDataCb(rawDataCb);
	}

	/**
	 * 发送数据到服务器
	 *
	 * @param msg
	 *          数据
	 * @param msgType
	 *          消息类型
	 * @return
	 */
	public short putMsg2Server(byte[] msg, short msgType, short noticeType, byte postMethod, SocketCallBack cb) {
		return putMsg2Server(msg, msgType, noticeType, postMethod, (short) 0, cb);
	}

	/**
	 * 发送数据到服务器
	 *
	 * @param msg
	 *          数据
	 * @param msgType
	 *          消息类型
	 * @param noticeType
	 *          post返回类型
	 * @param postMethod
	 *          post方式
	 * @param cb
	 *          callback
	 *
	 */
	public short putMsg2Server(byte[] msg, short msgType, short noticeType, byte postMethod, short deviceType, SocketCallBack cb) {
		// Stays -1 when createPackage returns no frames, and in that case no callback is stored
		// either.
		short re = -1;
		List<FrameBean> fbs = PackageUtils.createPackage(msg, msgType, deviceType, postMethod);
		if (fbs.size() > 0) {
			re = fbs.get(0).getFrameXuhao();
			// The reply callback is keyed by the first frame's sequence number, which the reader
			// matches against the completed message's number. It is stored before the frames are
			// queued, since the reply can arrive before this thread runs on.
			cachUtils.putCache(fbs.get(0).getFrameXuhao(), msgType, noticeType, cb);
		}
		for (int i = 0; i < fbs.size(); i++) {
			sendPackage2Server(fbs.get(i));
		}
		return re;
	}

	/**
	 * 发送数据到服务器
	 *
	 * @param msg
	 *          数据
	 * @param msgType
	 *          消息类型
	 * @param noticeType
	 *          post返回类型
	 * @param postMethod
	 *          post方式
	 *
	 */
	public short putMsg2Server(byte[] msg, short msgType, short noticeType, byte postMethod) {
		return putMsg2Server(msg, msgType, noticeType, postMethod, null);
	}

	/**
	 * cachUtils is built before pcgUtils because PackageUtils takes it; heartPcg keeps this
	 * instance so it can queue its heartbeats.
	 */
	@TargetApi(9)
	public SleepSocket() {
		// Unbounded, so offer never drops the frames of a message.
		sendMsgQueue = new LinkedBlockingDeque<FrameBean>();
		cachUtils = new CacheCommUtils();
		heartPcg = new SocketHeartPackage(this);
		pcgUtils = new PackageUtils(0, cachUtils);
	}

	/**
	 * 关闭长连接
	 */
	public void closeConnLong(byte state) {
		closeConnLong(state, true);
	}

	/**
	 * needCallback is false only when createSocket clears an old connection, so a reconnect does
	 * not reach onSocketBreak; the update-device callback, when set, still gets a frame with
	 * message type -1 either way. Both threads are stopped before the socket closes, so the
	 * reader's failing read sees it is no longer readThread and does not close a second time.
	 */
	private void closeConnLong(byte state, boolean needCallback) {
		LogUtil.log(TAG + " closeConnLong--------state:" + state + ",needCallback:" + needCallback + ",socket:" + socket);
		closeReadRun();
		closeWriteRun();
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		cachUtils.finishCache();
		PackageUtils.clearGallery();
		socketConned = false;
		if (onSocketBreak != null && needCallback) {
			onSocketBreak.onSocketBreak();
		}
		if (getUpdateDeviceCb() != null) {
			FrameBean frm = new FrameBean();
			frm.setMsgType((short) -1);
			getUpdateDeviceCb().callBack(frm);
		}
	}

	private void closeReadRun() {
		shouldRead = false;
		if (readThread != null && readThread.isAlive()) {
			readThread.interrupt();
		}
		// An old reader that ends after this no longer counts as the current one.
		readThread = null;
	}

	/**
	 * writeThread is kept. The interrupt wakes its poll or sleep, the exception is caught in
	 * writeRun, and the loop then ends because shouldWrite is false.
	 */
	private void closeWriteRun() {
		shouldWrite = false;
		if (writeThread != null && writeThread.isAlive()) {
			writeThread.interrupt();
		}
	}

	/**
	 * 开辟一个长连接socket 并开始接收数据
	 * throws IOException
	 * 错误信息
	 *
	 */
	public void createSocket(String webIP, int webPort) throws IOException {
		// An empty or null address returns at once and leaves any current connection untouched.
		if (TextUtils.isEmpty(webIP)) {
			return;
		}
		closeConnLong(AppBreakSocket, false);
		LogUtil.log(TAG + " createSocket ip:" + webIP + ",port:" + webPort);
		socket = new Socket();
		SocketAddress remoteAddr = new InetSocketAddress(webIP, webPort);
		// Waits up to 6000 ms. A failure throws out of this method with socketConned already false
		// and no threads started.
		socket.connect(remoteAddr, 6000);

		input = socket.getInputStream();
		output = socket.getOutputStream();
		shouldRead = true;
		shouldWrite = true;
		// Paired with the finishCache call made by closeConnLong at the top of this method.
		cachUtils.startWork();
		writeThread = new Thread(writeRun);
		writeThread.start();
		// The reader compares itself with readThread, so the field is set before start. Frames
		// queued while disconnected are sent once the writer runs, since closing does not empty
		// sendMsgQueue.
		readThread = new Thread(readRun);
		readThread.start();
		socketConned = true;
	}

	public void setOnLoginLis(PackageUtils.onLongConnLoginLis loginLis) {
		pcgUtils.setOnLongConnLoginLis(loginLis);
	}

	public void setOnRealTimeLis(PackageUtils.OnGetRealTimeListener onGetRealLis) {
		pcgUtils.setOnGetRealLis(onGetRealLis);
	}

	public void setOnGetNoxLoadStatusListener(PackageUtils.OnGetNoxLoadStatusListener onGetNoxLoadStatusListener) {
		pcgUtils.setOnGetNoxLoadStatusListener(onGetNoxLoadStatusListener);
	}

	public void setOnServerGetDataLis(PackageUtils.OnServerGetDataListener onGetData) {
		pcgUtils.setOnServerGetDataListener(onGetData);
	}

	public void setOnPhoneStateLis(PackageUtils.OnPhoneStateListener onPhoneAckLis) {
		pcgUtils.setOnPhoneAckLis(onPhoneAckLis);
	}

	public void setOnSeeRealTimeLis(PackageUtils.OnSeeRealTimeListener onSeeLis) {
		pcgUtils.SetSeeRealTimeACKLis(onSeeLis);
	}

	public void setCollectLis(PackageUtils.OnCollectACKListener onCollectACKLis) {
		pcgUtils.setOnCollectAckLis(onCollectACKLis);
	}

	public void setOnSocketBreakLis(OnSocketBreakListener onSocketBreak) {
		this.onSocketBreak = onSocketBreak;
	}

	public interface OnSocketBreakListener {
		void onSocketBreak();
	}

	@Override
	public String toString() {
		if (socket == null) {
			return "socket is null";
		} else {
			return socket.toString();
		}
	}

	/**
	 * Sends queued frames in order and turns each idle TIMEOUT period into a heartbeat. The lock
	 * is on the class, so writer threads of different SleepSocket instances take turns, each
	 * holding it through its wait. Any exception, a failed write included, is printed and the loop
	 * goes on; only a false shouldWrite ends it.
	 */
	private Runnable writeRun = new Runnable() {
		@Override
		public void run() {
			while (shouldWrite) {
				try {
					synchronized (SleepSocket.class) {
						FrameBean sendFram = sendMsgQueue.poll(heartPcg.TIMEOUT, TimeUnit.SECONDS);// 这个是阻塞的
						if (sendFram == null) {
							// 超时无数据时发送心跳包
							if (shouldWrite) {
								// The heartbeat goes onto sendMsgQueue through putMsg2Server, so
								// it is written on a later pass, after the one-second sleep.
								heartPcg.sendHeartPackage();
								Thread.sleep(1000);
							} else {
								break;
							}
						} else {
							if (shouldWrite) {
								byte[] bb = FrameBean.FrameBean2Byte(sendFram);
								if (output != null) {
									output.write(bb);
								}
							} else {
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Every frame ends with these four bytes, and the reader cuts the stream where they appear.
	 */
	private static final byte[] mEndValues = "$_@-".getBytes();

	/**
	 * Doubles capacity and copies the bytes written so far, leaving the position after them; for
	 * example, a full 1024-byte buffer becomes 2048 bytes with position 1024.
	 */
	private static ByteBuffer growBuffer(ByteBuffer old) {
		ByteBuffer grown = ByteBuffer.allocate(old.capacity() * 2);
		old.flip();
		grown.put(old);
		return grown;
	}

	/**
	 * Reads the stream captured at start and runs only while this thread is still readThread, so a
	 * reader left from an earlier connection exits at its next loop check.
	 */
	private Runnable readRun = new Runnable() {
		@Override
		public void run() {
			int leng;
			FrameBean lastFrame = null;
			byte[] bytes;
			// Holds the bytes of the frame being received, kept across reads.
			ByteBuffer bb = ByteBuffer.allocate(1024);
			InputStream in = input;
			while (shouldRead && readThread == Thread.currentThread()) {
				if (in == null)
					continue;
				try {
					bytes = new byte[1024];
					leng = in.read(bytes);
					byte[] data = null;
					if (leng > 0) {
						data = new byte[leng];
						System.arraycopy(bytes, 0, data, 0, data.length);
					}
					if (leng != -1) {
						// The current frame's bytes stay in bb until its end marker arrives.
						for (int i = 0; i < leng; ++i) {
							byte b = bytes[i];
							if (!bb.hasRemaining()) {
								bb = growBuffer(bb);
							}
							bb.put(b);
							// Only the marker's last byte starts the full check, which then
							// compares the three bytes before it, going backwards.
							if (b != mEndValues[(mEndValues.length - 1)])
								continue;
							// 检查是否为帧结束标志
							boolean find = bb.position() >= mEndValues.length;
							if (find) {
								// With position p, bytes p-2, p-3 and p-4 must equal the marker's
								// third, second and first bytes.
								for (int k = 1; k < mEndValues.length; k++) {
									if (bb.get(bb.position() - 1 - k) != mEndValues[(mEndValues.length - 1 - k)]) {
										find = false;
										break;
									}

								}
							}

							if (find) {
								byte[] body = new byte[bb.position()];
								System.arraycopy(bb.array(), 0, body, 0, body.length);
								CRC32 crc32 = new CRC32();
								// A frame ends in a 4-byte CRC32 followed by the 4-byte marker.
								// With 8 bytes or fewer there is no body, so the buffer is cleared
								// and the bytes are dropped.
								if (!(body.length > 8)) {
									bb.clear();
									continue;
								}
								// For a 20-byte frame, the CRC covers bytes 0 to 11 and is
								// compared with the value stored at bytes 12 to 15.
								crc32.update(body, 0, body.length - 8);
								long check = ByteUtils.byte2Int(body, body.length - 8);// 取出
								long realValue = crc32.getValue();
								// The stored value is masked to 32 unsigned bits to match
								// getValue. A mismatch drops the frame without any callback.
								if (realValue == (check & 0xFFFFFFFFL)) {

									FrameBean fb = PackageUtils.byte2Package(body);
									// A frame numbered 0, or one arriving with nothing pending,
									// starts a message. A later frame is appended while the
									// pending message still lacks frames, and otherwise replaces
									// it. Sequence numbers are not compared.
									if (lastFrame == null || fb.getFrameNum() == 0) {
										lastFrame = fb;
									} else if (lastFrame != null && lastFrame.getFrameNum() < lastFrame.getFrameCount() - 1) {
										byte[] conByte = new byte[lastFrame.getMsgContent().length + fb.getMsgContent().length];
										System.arraycopy(lastFrame.getMsgContent(), 0, conByte, 0, lastFrame.getMsgContent().length);
										System.arraycopy(fb.getMsgContent(), 0, conByte, lastFrame.getMsgContent().length, fb.getMsgContent().length);
										lastFrame.setFrameNum(fb.getFrameNum());
										lastFrame.setMsgContent(conByte);
									} else {
										lastFrame = fb;
									}

									// Complete when the last joined frame number is the count
									// minus one, e.g. frames 0, 1 and 2 of a count of 3; a single
									// frame has number 0 and count 1.
									if (lastFrame.getFrameNum() + 1 == lastFrame.getFrameCount()) {

										// notify others
										// 1.cache
										if (cachUtils.cacheIsExit(lastFrame.getFrameXuhao())) {
											CacheCommUtils.CacheBean cb = cachUtils.getCache(lastFrame.getFrameXuhao());
											// null when the sweeper timed the entry out first
											if (cb != null && cb.getCb() != null) {
												cb.getCb().callBack(lastFrame);
											}

										}
										// 2.other
										if (lastFrame.getType() == 1) {
											if (lastFrame.getMsgType() == 0) {
												heartPcg.heartPackageACK(lastFrame);
											} else {// 这里是处理服务器返回的消息
												pcgUtils.parse(lastFrame);
											}
										}
									}
								}
								// Cleared after every marker, whether the CRC matched or not, so
								// the next frame starts at position 0.
								bb.clear();
							}

						}
					} else {
						LogUtil.log(TAG + " readRun len:" + leng + ",data:" + Arrays.toString(data));
						// End of stream counts as a break and notifies onSocketBreak.
						closeConnLong(SocketBreak);
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					LogUtil.log(TAG + " readRun err-----:" + e.getMessage());
					// closeConnLong clears readThread before closing the socket, so a read that
					// fails because of that close ends the loop here without a second close.
					if (shouldRead && readThread == Thread.currentThread()) {
						closeConnLong(SocketBreak);
					}
					break;
				}
			}

		}
	};
}
