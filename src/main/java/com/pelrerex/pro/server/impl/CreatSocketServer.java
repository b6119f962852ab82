/*
 * Opens a SleepSocket to a given host and port, then asks the server where a device should
 * connect. getSleepSocketAddres sends a query frame holding a phone-type byte and the device code.
 * It parses the reply as a two-byte result code and, when that code is 0, four address bytes and a
 * two-byte port, which it stores in SleepConfig.Long_SOCKETADRESS and Long_SOCKETPORT before
 * reporting the code. The query uses the socket the constructor created, so the constructor must
 * have succeeded first.
 */
package com.pelrerex.pro.server.impl;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.SleepSocket;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.SleepCallBack;

import java.io.IOException;

public class CreatSocketServer { 
	/**
	 * Command code passed to putMsg2Server for the address query.
	 */
	private short QuerySocketAdd = 0x0404;// 查询Socket地址和端口
	private SleepSocket socket;


	/**
	 * 开启Socket
	 *
	 * @param WebIP
	 *            socket地址
	 * @param WebPort
	 *            socket端口
	 * @throws IOException
	 */
	public CreatSocketServer(String WebIP, int WebPort) throws IOException {
		socket = new SleepSocket();
		socket.createSocket(WebIP, WebPort);
	}
	
	
	//获取设备连接地址
	public void getSleepSocketAddres(byte _PhoneType, String DeviceCode, final SleepCallBack cb) {
		// Fixed 15-byte payload: byte 0 is the phone type and the device code starts at byte 1. A
		// code longer than 14 bytes makes arraycopy throw, and a shorter one leaves the remaining
		// bytes zero.
		byte[] content = new byte[15];

		content[0] = _PhoneType;
		// getBytes uses the platform default charset, so non-ASCII codes can take more bytes than
		// characters.
		System.arraycopy(DeviceCode.getBytes(), 0, content, 1, DeviceCode.getBytes().length);
		socket.putMsg2Server(content, QuerySocketAdd, (short) 0, (byte) 2, new SocketCallBack() {
			@Override
			public void callBack(FrameBean backBean) { 
				// No reply frame is treated as failure and reported to the caller as code 256.
				if (backBean == null) {
					if (cb != null) {
						cb.sleepCallBack(256, "");
					}
				} else {
					int offest = 0;
					short code = ByteUtils.byte2short(backBean.getMsgContent(), offest);
					offest += 2;
					if(code==0){
						StringBuffer sb = new StringBuffer();
						// Each byte is masked with 0xFF when appended, so a raw byte of -64 prints
						// as 192 rather than a negative number.
						byte a = backBean.getMsgContent()[offest++];
						byte b = backBean.getMsgContent()[offest++];
						byte c = backBean.getMsgContent()[offest++];
						byte d = backBean.getMsgContent()[offest++];
						sb.append(a & 0xFF); 
						sb.append(".");
						sb.append(b & 0xFF); 
						sb.append(".");
						sb.append(c & 0xFF);
						sb.append(".");
						sb.append(d & 0xFF);
						SleepConfig.Long_SOCKETADRESS = sb.toString();
						// Masking turns the signed short into an unsigned port, for example 0xFFFF
						// (read as -1) becomes 65535.
						int Port = ByteUtils.byte2short(backBean.getMsgContent(), offest) & 0xFFFF;
						SleepConfig.Long_SOCKETPORT = Port;
					} 
					// The server's code reaches the caller even when it is non-zero, but the
					// config fields change only on 0.
					if (cb != null) {
						cb.sleepCallBack(code, "");
					}
				}
			}
		});
	}

 

}
