/*
 * Records app and device events as comma-separated lines in log files on external storage, and
 * uploads those files later. LogAction appends one line per event, and ThreadRemarkAction runs it
 * on a new thread. UpTranceLog starts a thread that scans LOG_DIR for ".log" files, reads the
 * start of each and posts it. A file is deleted once the server answers 200. Events are identified
 * by the short action constants, and their outcomes by Success, Err or NoConn.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SleepApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class TraceLog {
	
	public static final short SCAN_BLE_SUCCESS = 1;
	public static final short SCAN_BLE_TIMEOUT_ADDRESS = 2;
	public static final short SCAN_BLE_TIMEOUT_NOADDRESS = 3;
	public static final short START_SCAN_BLE = 0;
	public static final short CONNECT_BLE_SUCCESS = 4;
	public static final short CONNECT_BLE_FAIL = 5;
	public static final short LOGIN_BLE_SUCCESS = 6;
	public static final short LOGIN_BLE_FAIL = 7;
	public static final short BLE_DISCONNECT = 8;
	public static final short BeginSleepHelper = 2001;
	public static final short EndSleepHelper = 2002;
	public static final short AlarmBeginRing = 2003;
	public static final short SomeMemeryDistory = 2004;
	public static final short MainActivityDistory = 2005;
	public static final short DaySmallSleepFragmetBreak = 2006;
	public static final short GetUpSuccess = 2007;
	public static final short DownHistoryBegin = 2008;
	public static final short DownHistoryEnd = 2009;
	/**
	 * Resolved once, when the class is first loaded.
	 */
	public static final String LOG_DIR = Environment.getExternalStorageDirectory()+"/medica/TraceLog/";
	
	
	/**
	 * Unlike the codes above, these are not final.
	 */
	public static short ExitApp = 999;
	public static short ConnBleSuccess = 1000;
	public static short OpenApp = 1001;
	public static short NetIsOpen = 1002;
	public static short FindBLE = 1003;
	public static short Turn2RealTime = 1004;
	public static short RLState = 1005;
	public static short AutoBleConn = 1006;
	public static short StartSleep = 1007;
	public static short ConnBle = 1008;
	public static short ReConnBle = 1009;
	public static short LoginDevice = 1011;
	public static short GetRLState = 1012;
	public static short BeginRealTime = 1014;
	public static short Go2Back = 1016;
	public static short BackBreakBle = 1017;
	public static short StopSleep = 1024;
	public static short StopSleepSuccess = 1025;
	public static short RangState = 1026;
	public static short FindNum = 1027;
	public static short SummQuery = 1028;
	public static short StartTime = 1029;
	public static short HistorySize = 1030;
	public static short AynState = 1031;
	public static short AnalyData = 1032;
	public static short Save2Sqlite = 1034;
	public static short upData2Web = 1036;
	public static short AynByAynBtn = 1037;
	public static short UpdateApp = 1042;
	public static short UpdataDev = 1043;
	public static short RetryAyn = 1044;
	public static short DetailDown = 1045;
	
	public static short Success = 1;
	public static short Err = 0;
	public static short NoConn = 2;
	
	/**
	 * Static synchronized, so it locks the class and concurrent writers cannot interleave lines in
	 * one file. The file is named from SIMPLE_DATE_FORMAT of the current date, so events with the
	 * same formatted date share a file. Without an SD card the event is dropped.
	 */
	public synchronized static void LogAction(short action, int actionState){
		Date date = new Date();
		String fileName = StringUtil.SIMPLE_DATE_FORMAT.format(date)+".log";
		if(ExternalStorageUtil.isSDCardAvailable()){
			File dir = new File(LOG_DIR);
			if(!dir.exists()){
				dir.mkdirs();
			}
			String filePath = LOG_DIR+fileName;
			File file = new File(filePath);
			try {
				// Missing ids stay empty so field positions hold; user 42 with no device, action
				// 1001, state 1 gives "42,,<appVer>,,1001,1,<time>,2".
				String memberId = "";
				String deviceId = "";
				String restonVer = "";
				if(GlobalInfo.userInfo != null){
					memberId = GlobalInfo.userInfo.userId+"";
					if(GlobalInfo.userInfo.bleDevice != null){
						deviceId = GlobalInfo.userInfo.bleDevice.deviceId;
						restonVer = GlobalInfo.userInfo.bleDevice.versionName;
					}
				}
				StringBuffer sb = new StringBuffer(memberId);
				sb.append(",");
				sb.append(deviceId);
				sb.append(",");
				sb.append(GlobalInfo.appVerInfo.curVerCode);
				sb.append(",");
				sb.append(restonVer);
				sb.append(",");
				sb.append(action+"");
				sb.append(",");
				sb.append(actionState);
				sb.append(",");
				sb.append(StringUtil.DATE_FORMAT.format(date));
				sb.append(",");
				sb.append("2");
				// Opened in append mode; the finally closes the writer even if the append fails,
				// and an IOException is printed and the event lost.
				FileWriter writer = new FileWriter(file,true);
				try {
					writer.append(sb.toString());
					writer.append("\n");
					writer.flush();
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fire-and-forget, with a new thread per call; the order in which threads write is not fixed,
	 * though each write is serialized by LogAction.
	 */
	public static void ThreadRemarkAction(final short action ,final int actionState){
		new Thread(){
			public void run() {
				LogAction(action, actionState);
			};
		}.start();
	}
	
	/**
	 * Each call starts another scan thread.
	 */
	public void UpTranceLog(){
		new Thread(run).start();
	}
	
	private Runnable run = new Runnable() {
		
		@Override
		public void run() {
			findActionLog();
		}
	};
	
	private FilenameFilter filter = new FilenameFilter() {
		
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".log");
		}
	};
	
	private void findActionLog(){
		File file = new File(LOG_DIR);
		if(file.isDirectory()){
			File[] logFiles = file.listFiles(filter);
			if(logFiles != null){
				// Files are handled one at a time; an exception on one is printed and the loop
				// moves to the next.
				for (int i = 0; i < logFiles.length; i++) {
					File f = logFiles[i];
					try {
						FileReader reader = new FileReader(f);
						BufferedReader br = new BufferedReader(reader);
						StringBuffer sb = new StringBuffer();
						String readStr = null;
						try {
							while ((readStr = br.readLine())!= null) {
								sb.append(readStr);
								sb.append("\n");
								// Reading stops after the line that pushes the buffer past 512
								// characters; only that first part is sent, and a successful
								// upload deletes the whole file.
								if(sb.length() > 512){
									break;
								}
							}
						} finally {
							br.close();
							reader.close();
						}
						// A failed upload keeps the file, so a later scan tries it again.
						boolean isUp = upAction2Server(sb.toString());
						if(isUp){
							f.delete();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private boolean upAction2Server(String content){
		
		String url = WebUrlConfig.URL_TraceLog_Test;
		// The default URL is the one set by initIp; when HOST_INTERNET is non-empty and equals
		// SERVER_HOST, a fixed log host is used instead.
		if(!TextUtils.isEmpty(WebUrlConfig.HOST_INTERNET) && WebUrlConfig.HOST_INTERNET.equals(WebUrlConfig.SERVER_HOST)){
			url = "http://logs.host.example/log-service/z1/log-op.do";
		}
		
		HttpPost post = new HttpPost(url);
		 
		post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		setCookie(post);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The whole text is sent as one form field, "op", URL-encoded as UTF-8.
		params.add(new BasicNameValuePair("op", content));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
			post.setEntity(entity);
			
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// 10-second connect and read timeouts.
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10*1000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,10*1000);
				
				HttpResponse response = httpClient.execute(post);
				if(response != null){
					int code = response.getStatusLine().getStatusCode();
					// Only status 200 counts; any other status or any exception ends in false.
					if(code == HttpStatus.SC_OK){
						return true;
					}
				}
			} finally {
				// A new client is made on each call and shut down here whatever happens.
				httpClient.getConnectionManager().shutdown();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void setCookie(HttpPost post){
		//m_d:手机设备ID(用Base64编码转化).
		//m_v:手机型号(用Base64编码转化).
		//f_i:登录账号
		//m_p:手机平台
		String phoneType = android.os.Build.MODEL;
		String osType="android";
		// An empty string is used when no account is stored.
		String account = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE).getString("account","");
		TelephonyManager telephonyManager = (TelephonyManager) SleepApplication.getScreenManager().getSystemService( Context.TELEPHONY_SERVICE);
		String device_id = telephonyManager.getDeviceId();
		if(device_id == null){
			// Fixed fallback used when getDeviceId returns null.
			device_id = "111111";
		}
		device_id = Base64Coder.encodeString(device_id);
		account = Base64Coder.encodeString(account);
		osType = Base64Coder.encodeString(osType);
		// Pairs are joined with ";" and no spaces, and the model is encoded inline.
		String coockie = "m_d="+device_id+";m_v="+Base64Coder.encodeString(phoneType)+";f_i="+account+";m_p="+osType;
		post.setHeader("Cookie", coockie);
	}
}
