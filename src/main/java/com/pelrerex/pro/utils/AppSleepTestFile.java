/*
 * Records raw float samples to a binary ".act" file in the PelrerexTest folder on external
 * storage. The calls must come in order: beginSleep creates the file, named from the current
 * timestamp and the user's nickname; begin opens an appending stream; sleeping writes each float
 * as four bytes; endSleep flushes and closes. Samples passed before begin or after endSleep are
 * dropped, because the stream is null then.
 */
package com.pelrerex.pro.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * app端采集的原始数据测试文件
 *
 */
public class AppSleepTestFile {
	
	private File file;
	private FileOutputStream fos;

	public void beginSleep(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String sName = "Android_"+formatter.format(new Date())+"_"+GlobalInfo.userInfo.nickname + ".act";
		file = FileUtil.createFile(Environment.getExternalStorageDirectory() + "/PelrerexTest/", sName);
	}

	public void begin(){
		try {
			// Append mode means calling begin again on the same file adds to it rather than
			// truncating it.
			fos = new FileOutputStream(file, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void sleeping(float ...values){
		if(fos!=null){
			try {
				for(int i=0;i<values.length;i++){
					fos.write(float2byteArray(values[i]));
					fos.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void endSleep(){
		if(fos!=null){
			try {
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fos = null;
		}
	}

	/**
	 * putFloat writes big-endian bytes, and reversing them gives little-endian. For example, 1.0f
	 * is 3F 80 00 00, which is written as 00 00 80 3F.
	 */
	private byte[] float2byteArray(float value){
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.BIG_ENDIAN); // by default
		buf.putFloat(value);
		// float -> byte[4]
		byte[] buffer = buf.array();
		return dataValueRollback(buffer);
	}

	/**
	 * Returns a new array with the byte order reversed. The input array is left unchanged.
	 */
	private static byte[] dataValueRollback(byte[] buffer){
		int len = buffer.length;
		// buffer -> arrayList
		ArrayList<Byte> al = new ArrayList<Byte>(len);
		for (int i = len-1; i >=0; i--)
		{
			al.add(buffer[i]);
		}
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
		{
			// arrayList -> buffer
			result[i] = al.get(i);
		}
		return result;
	}
}
