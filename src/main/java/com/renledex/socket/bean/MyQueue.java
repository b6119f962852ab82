/*
 * Fixed-size circular byte buffer for incoming socket data. Bytes are written one at a time, and
 * TryToMatchEnd compares the buffered bytes from the read position against the "$_@-" marker,
 * discarding one byte on each mismatch.
 */
package com.renledex.socket.bean;

/**
 * 缓冲区
 * 采用队列的实现
 */
public class MyQueue {
	private byte[] data;

	private byte[] endValues;

	private int size;
	private int begin;
	private int end;

	public MyQueue(int size) {
		this.size = size;
		data = new byte[size];
		endValues = "$_@-".getBytes();

	}

	private int getSize() {
		return data == null ? 0 : data.length;
	}

	private boolean isEmpty() {
		return begin == end;
	}

	public boolean isFull() {
		return (end + 1) % getSize() == begin;
	}

	public void clear() {
		end = 0;
		begin = 0;
	}

	/**
	 * 读取，队列为空时返回0xFFFF
	 */
	public int read() {
		if (!isEmpty()) {
			byte value = data[begin];
			begin = (begin + 1) % getSize();
			return value & 0xFF;
		} else {
			// 0xFFFF lies outside the 0..255 range of real bytes, so callers can tell an empty
			// queue apart from data.
			return 0xFFFF;
		}
	}

	private byte get(int i) {
		return data[(begin + i) % getSize()];
	}
	/**
	 * 写入
	 */
	public boolean write(byte value) {
		boolean r = false;
		if(isFull()){
			r=false;
		}else{
			end++;
			data[end % getSize()] = value;
			r=true;
		}
		
		return r;
	}


	public boolean TryToMatchEnd() {
		if (!isFull()) {
			return false;
		}
		// Each mismatch consumes one byte, so repeated calls slide the comparison window forward
		// one byte at a time.
		for (int i = 0; i < size; i++) {
			if (get(i) != endValues[i]) {
				read();
				return false;
			}
		}

		return true;
	}
	
}
