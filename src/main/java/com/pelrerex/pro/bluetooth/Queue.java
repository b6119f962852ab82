package com.pelrerex.pro.bluetooth;

/**
 * Ring buffer of bytes. As in the classic form, one slot stays free, so Queue(n) holds n - 1
 * bytes when full. get(i) counts from the oldest byte.
 */
public class Queue {
	private byte[] data;
	private int front = 0;
	private int rear = 0;

	public Queue(int capacity) {
		data = new byte[capacity];
	}

	public boolean full() {
		return (rear + 1) % data.length == front;
	}

	public int size() {
		return (rear - front + data.length) % data.length;
	}

	// When full, the oldest byte is dropped.
	public void write(byte b) {
		if (full()) {
			read();
		}
		data[rear] = b;
		rear = (rear + 1) % data.length;
	}

	public byte read() {
		if (size() == 0) {
			return 0;
		}
		byte b = data[front];
		front = (front + 1) % data.length;
		return b;
	}

	public byte get(int index) {
		return data[(front + index) % data.length];
	}

	public void clear() {
		front = 0;
		rear = 0;
	}
}
