/*
 * Produces heartbeat traffic for one SleepSocket. sendHeartPackage queues an empty message of type
 * 0 whose reply callback closes the connection with HeartNoResponse on a null frame.
 * heartPackageACK answers a received heartbeat with a frame that reuses its sequence number.
 * TIMEOUT is the idle time, in seconds, before the writer sends a heartbeat.
 */
package com.renledex.socket;

import com.renledex.socket.bean.FrameBean;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketHeartPackage {
	private BlockingQueue<String> heartQueue;
	private SleepSocket socket;
	public final int TIMEOUT = 10;

	public SocketHeartPackage(SleepSocket socket) {
		this.socket = socket;
		// Holds at most five entries; once it is full, hadGetData's offer returns false rather
		// than blocking.
		heartQueue = new LinkedBlockingQueue<String>(5);
	}

	public void hadGetData() {
		heartQueue.offer("ron");
	}

	public void sendHeartPackage() {
		socket.putMsg2Server(new byte[0], (short) 0, (short) 0, (byte) 1, new SocketCallBack() {
			@Override
			public void callBack(FrameBean fb) {
				if (fb == null) {
					LogUtil.log("sendHeartPackage callback null---------socket:" + socket);
					socket.closeConnLong(socket.HeartNoResponse);
				}
			}
		});
	}

	public void heartPackageACK(FrameBean fb) {
		List<FrameBean> frames = PackageUtils.createPackage(ByteUtils.short2byte((short) 0), (short) 0, (short) 0,
				(byte) 0, fb.getFrameXuhao());
		for (int i = 0; i < frames.size(); i++) {
			socket.sendPackage2Server(frames.get(i));
		}
	}
}
