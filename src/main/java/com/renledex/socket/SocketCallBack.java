package com.renledex.socket;

import com.renledex.socket.bean.FrameBean;

/**
 * The reply of a frame sent to the device cloud; null when no reply came in time.
 */
public interface SocketCallBack {
	void callBack(FrameBean bean);
}
