/*
 * Builds and sends the app's HTTP traffic. setConnectionParam stamps a connection with the session
 * cookie and client headers taken from GlobalInfo: user id, app and device versions, platform,
 * time zone and network type. Plain form posts go to NetUtils. Files move through a hand-built
 * multipart upload and a streamed download. Connections come from getConnection, get 3-second
 * connect and read timeouts, and are disconnected after the response is handled. SESSION_ID is
 * shared mutable state that clearCookie empties along with the session NetUtils keeps.
 */
package com.pelrerex.pro.utils;

import android.os.Build;
import android.text.TextUtils;

import com.pelrerex.pro.ui.SleepApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;

/**
 * Network utility
 */
public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();
	/**
	 * Sent verbatim as the Cookie header while it is non-empty; an empty string means no cookie is
	 * sent.
	 */
	public static String SESSION_ID = "";
	public static final int CONNECT_TIMEOUT = 3000;
	public static final int READ_TIMEOUT = 3000;

	/**
	 * Only adds request headers and sends nothing. Optional headers are skipped when their source
	 * is zero or missing: user id 0, app version 0, no bound device, or a device version not above
	 * zero.
	 */
	public static void setConnectionParam(HttpURLConnection conn) {
		if(conn != null) {
			if(!TextUtils.isEmpty(SESSION_ID)) {
				conn.setRequestProperty("Cookie", SESSION_ID);
			}
			String language = "zh-cn";
			conn.setRequestProperty("Accept-Language", language);
			if(GlobalInfo.userInfo.userId != 0) {
				conn.setRequestProperty("S-userId", String.valueOf(GlobalInfo.userInfo.userId));
			}
			if(GlobalInfo.appVerInfo.curVerCode != 0) {
				conn.setRequestProperty("S-appVer", String.valueOf((int)GlobalInfo.appVerInfo.curVerCode));
			}
			if(GlobalInfo.userInfo.bleDevice != null) {
				int deviceVerCode = 0;
				// Only device types 1 and 3 map to a version here; any other bound type leaves
				// deviceVerCode at 0, so S-deviceVer is left out.
				if(GlobalInfo.userInfo.bleDevice.deviceType == 1) { // Reston
					deviceVerCode = (int)GlobalInfo.restonVerInfo.curVerCode;
				}else if(GlobalInfo.userInfo.bleDevice.deviceType == 3) { // Pillow
					deviceVerCode = (int)GlobalInfo.pillowVerInfo.curVerCode;
				}
				if(deviceVerCode > 0) {
					conn.setRequestProperty("S-deviceVer", String.valueOf(deviceVerCode));
				}
			}
			conn.setRequestProperty("S-plat", "android");
			conn.setRequestProperty("S-osVer", Build.VERSION.RELEASE);
			// The time zone value times 3600, truncated to int: 8 gives 28800 and 5.5 gives 19800.
			conn.setRequestProperty("S-timezone", String.valueOf((int)(3600 * TimeUtill.GetTimeZone())));
			conn.setRequestProperty("S-model", Build.MODEL);
			
			// Any connection other than Wi-Fi is reported as "g".
			String netWork = "g";
			if(NetWorkUtil.isWifiConnected(SleepApplication.getScreenManager()))
			{
				netWork = "wifi";	
			}
			
			conn.setRequestProperty("S-netWork", netWork);
		}
	}

	public static String sendPost(String url, Map<String, String> params) throws MalformedURLException, IOException {
		return NetUtils.post(url, params, true);
	}

	/**
	 * Returns the response body on HTTP 200 and null for any other code, or when url is empty
	 * because getConnection then yields no connection. The body holds one text part per params
	 * entry, then the file part header, the file bytes, a CRLF and the closing boundary, in that
	 * order.
	 */
	@SuppressWarnings("unused")
	public static String uploadFile(String url, File fileUpload, Map<String, String> params) throws ClientProtocolException, IOException {
		String response = null;
		
		// A fresh random UUID per upload keeps the boundary from matching text inside the values
		// or the file.
		String BOUNDARY = UUID.randomUUID().toString();  //边界标识   随机生成
		String PREFIX = "--" , LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data";   //内容类型
		
		HttpURLConnection conn = getConnection(url);
		if(conn != null) {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoInput(true);//允许输入流
			conn.setDoOutput(true);//允许输出流
			conn.setUseCaches(false);  //不允许使用缓存
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
			
			// The headers here come from NetUtils.setConnectionParam, not from this class's own
			// method.
			NetUtils.setConnectionParam(conn);
			
			StringBuilder sb = new StringBuilder();

			if(params == null || params.isEmpty()) {

			} else {
				//首先组拼文本类型的参数
				for (Map.Entry<String, String> entry : params.entrySet()) {
					sb.append(PREFIX);
					sb.append(BOUNDARY);
					sb.append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
					sb.append("Content-Type: text/plain; charset=UTF-8" + LINE_END);
					sb.append(LINE_END);
					sb.append(entry.getValue());
					sb.append(LINE_END);
				}
			}
			
			// Only names ending in "png", in any case, get image/png; every other file is labelled
			// image/jpg.
			String picType = "image/jpg";
			if(fileUpload.getName().toLowerCase().endsWith("png")) {
				picType = "image/png";
			}
			
			StringBuffer sb1 = new StringBuffer();
			sb1.append(PREFIX);
			sb1.append(BOUNDARY);
			sb1.append(LINE_END);
			/**
			 * 这里重点注意：
			 * name里面的值为服务器端需要key   只有这个key 才可以得到对应的文件
			 * filename是文件的名字，包含后缀名的   比如:abc.png
			 */
			sb1.append("Content-Disposition: form-data; name=\"file\"; filename=\""+ fileUpload.getName() + "\"" + LINE_END);
			sb1.append("Content-Type: "+ picType + "; charset=UTF-8" + LINE_END);
			sb1.append(LINE_END);
			
			// The closing delimiter is "--", the boundary, "--" and a CRLF.
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();//数据结束标志
			
			InputStream is = new FileInputStream(fileUpload);
			DataOutputStream dos = null;
			try {
			int fileSize = is.available();//获取文件的长度
			// Content-Length must equal the bytes written later: text parts, file header, file
			// size, end marker, plus 2 for the CRLF written after the file data.
			int length = sb.toString().getBytes().length + sb1.toString().getBytes().length + fileSize + end_data.length + LINE_END.length();
			conn.setRequestProperty("Content-Length", length + "");
			dos = new DataOutputStream(conn.getOutputStream());
			
			//写数据是有顺序的。
			dos.write(sb.toString().getBytes());//　首先是普通参数
			dos.write(sb1.toString().getBytes());//　其次是文件参数、以及文件里面的头部
			byte [] buf = new byte [10240];
	           int len = 0;
	           // Streams the file in 10 KB chunks, so the whole file is never held in memory.
	           while ( (len=is.read(buf))!=-1 ){
	               dos.write(buf, 0, len);
	           }
			is.close();
			
			dos.write(LINE_END.getBytes());
            dos.write(end_data);
            dos.flush();
            dos.close();
            
            // Reading the response code completes the request; any code other than 200 leaves
            // response null.
            int code = conn.getResponseCode();
			if(code == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream();
				response = readStream(inStream);
			}
			} finally {
				// The finally block closes both streams and disconnects even when writing or
				// reading throws.
				is.close();
				if(dos != null) {
					try {
						dos.close();
					} catch (IOException e) {
					}
				}
				conn.disconnect();
			}

		}
		
		return response;
	}
	
	/**
	 * On HTTP 200 writes the body into dstDir, under fileName or, when that is null, under the
	 * name taken from the URL. Any other code reports -1 and writes no file. progress must be
	 * non-null.
	 */
	public static void downloadFile(String urlPath, String fileName, String dstDir, IProgress progress) throws MalformedURLException, IOException {
		HttpURLConnection conn = getConnection(urlPath);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		int code = conn.getResponseCode();
		if(code == HttpURLConnection.HTTP_OK) {
			File file = FileUtil.createFile(dstDir, fileName == null ? StringUtil.getFileNameFromUrl(urlPath) : fileName);
			FileOutputStream fos = new FileOutputStream(file);	
			InputStream is = null;
			try {
			is = conn.getInputStream();
			int filesize = conn.getContentLength();
			byte[] buffer = new byte[ 10240 ];
	        int len = 0;
	        int total = 0;
	        int prog = -1;
	        while ((len = is.read( buffer )) != -1) {
	        	fos.write(buffer, 0, len);
	        	total += len;
	        	// The percentage of Content-Length received so far. With 20480 bytes expected, the
	        	// first 10240-byte read gives 50. It is reported only when it rises, so each value
	        	// is sent at most once.
	        	int pro = (int) (total / (float)filesize * 100);
	        	if(pro > prog) {
	        		prog = pro;
	        		progress.onProgress(pro);
	        	}
	        }
	        fos.flush();
			} finally {
				if(is != null) {
					is.close();
				}
				fos.close();
			}
	        
		} else {
			progress.onProgress(-1);
		}
		conn.disconnect();
	}
	
	/**
	 * Returns null for a null or empty path; otherwise it opens the connection object without
	 * connecting.
	 */
	public static HttpURLConnection getConnection(String urlPath) throws MalformedURLException, IOException {
		HttpURLConnection conn = null;
		if(!TextUtils.isEmpty(urlPath)) {
			URL url = new URL(urlPath);
	        conn = (HttpURLConnection)url.openConnection();
		}
		return conn;
	}

	/**
	 * Collects every byte, decodes them with the platform default charset and closes the stream;
	 * null input gives an empty string.
	 */
	private static String readStream(InputStream inStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		if(inStream != null) {
	        byte[] buffer = new byte[10240];
	        int len = 0;
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        while( (len = inStream.read(buffer)) != -1) { 
	             bos.write(buffer, 0, len);
	        }
	        sb.append(new String(bos.toByteArray()));
	        inStream.close();
		}
        return sb.toString();
	}
	
	public static void clearCookie() {
		SESSION_ID = "";
		// sendPost goes through NetUtils, which holds the session it sends
		NetUtils.clearCookie();
	}
	
	/**
	 * Receives percentages from downloadFile, or -1 when the server does not answer 200.
	 */
	public interface IProgress {
		void onProgress(int progress);
	}
}
