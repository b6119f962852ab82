/*
 * Caches advertisement images on external storage. loadImageWithoutThread, or LoadImage on a
 * background thread, walks GlobalInfo.advertisementList, downloads each imageUrl and decodes it.
 * It then saves the image as a JPEG in ALBUM_PATH, named by the last segment of the URL.
 * getBitmapFromSd and deleteLocalAdsImage derive the same name through getFilename, so all three
 * must agree on it to find a cached file.
 */
package com.pelrerex.pro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.pelrerex.pro.bean.AdvertisementBean;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoadUtil {
	private static final String TAG = ImageLoadUtil.class.getSimpleName();
	/**
	 * The folder on external storage that holds cached ad images; file names inside it are the
	 * last URL segment.
	 */
	private static final String ALBUM_PATH= Environment.getExternalStorageDirectory() + "/medica/advertisement/";

	/**
	 * Reads to the end and closes both streams, including the caller's input stream.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Returns the whole body for a 200 response and null for any other code; only the connect
	 * timeout of 5 seconds is set.
	 */
	public byte[] getImage(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000); // 超时响应时间为5秒
		conn.setRequestMethod("GET"); // 使用GET方法获取
		if (conn.getResponseCode() == 200) {
			return readStream(conn.getInputStream());
		}
		return null;
	}

	/**
	 * Returns the open response stream on 200; the caller must read and close it.
	 */
	public InputStream getImageStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000); // 超时响应时间为5秒
		conn.setRequestMethod("GET"); // 使用GET方法获取
		if (conn.getResponseCode() == 200) {
			return conn.getInputStream();
		}
		return null;
	}

	/**
	 * Replaces any existing file of that name and always writes JPEG at quality 80, whatever
	 * extension fileName has.
	 */
	public void saveFile(Bitmap bm, String fileName) {
		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(ALBUM_PATH + fileName);
		if (myCaptureFile.exists()) {
			myCaptureFile.delete();
		}
		try {
			myCaptureFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null)
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Each call starts a new thread running loadImageWithoutThread; exceptions are printed, not
	 * passed back.
	 */
	public void LoadImage(){
		new Thread(connectNet).start();
	}
	
	private Runnable connectNet = new Runnable(){

		@Override
		public void run() {
			try {
				loadImageWithoutThread();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	public void loadImageWithoutThread(){
		try {
			// One try wraps the whole loop, so the first failing image stops the rest, and a null
			// advertisementList also ends in the catch.
			for(int i=0;i<GlobalInfo.advertisementList.size();i++){
				AdvertisementBean advertisementBean = GlobalInfo.advertisementList.get(i);
				String fileUrl = advertisementBean.imageUrl;
				byte[] data = getImage(fileUrl);
				if (data != null) {
					Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (mBitmap != null) {
						saveFile(mBitmap, getFilename(fileUrl));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Deletes the cached file for each entry in advertisementList; the list must be non-null.
	 */
	public void deleteLocalAdsImage(){
		for(int i=0;i<GlobalInfo.advertisementList.size();i++){
			AdvertisementBean advertisementBean = GlobalInfo.advertisementList.get(i);
			String fileUrl = advertisementBean.imageUrl;
			String fileName=getFilename(fileUrl);
			File myFile = new File(ALBUM_PATH + fileName);
			myFile.delete();
		}
	}
	
	/**
	 * 读取本地图片
	 */
	public static Bitmap getBitmapFromSd(String imageUrl){
		// Stays null when no cached file exists or decoding fails.
		Bitmap bitmap=null;
		try {
			String fileName=ALBUM_PATH+getFilename(imageUrl);
			File myCaptureFile = new File(fileName);
			if (myCaptureFile.exists()) {
				bitmap = BitmapFactory.decodeFile(fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * A URL ending in "/ads/banner.png" gives "banner.png"; a URL with no slash is returned whole.
	 */
	private static String getFilename(String imageUrl){
		return imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
	}
}
