/*
 * Provides Android connectivity checks and blocking HTTP GET and POST calls to the app's server,
 * plus helpers for settings screens, URL encoding, MD5 and Base64. A request through post or get
 * first clears a stale cookie and may log in again. It then opens a connection, adds signing
 * headers for listed URLs and the common S- headers, and sends. On HTTP 200 it captures the
 * sid/remember cookie into the static SESSION_ID and SID, reads the body and stamps the
 * interaction time in shared preferences. executPost runs post on a cached thread pool and reports
 * back through a local broadcast carrying the caller's code and a Gson-parsed BaseBean.
 */
package com.pelrerex.pro.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BaseBean;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NetUtils {

	private static final String TAG = NetUtils.class.getSimpleName();

	/**
	 * Local broadcast action sent by handleResult; receivers read the request code under
	 * BROCAST_EXTRA_CODE and the parsed model, when there is one, under BROCAST_EXTRA_MODEL.
	 */
	public static final String BROCAST_DATA_CALLBACK = "brocast_data_callback";

	public static final String BROCAST_EXTRA_CODE = "extra_code";
	public static final String BROCAST_EXTRA_MODEL = "extra_model";

	/**
	 * Cookie header value sent with requests, in the form "sid=...;remember=...". It is filled
	 * from Set-Cookie on a 200 response while empty, and cleared by clearCookie, by
	 * checkCookieTimeout and when a response lacks either part.
	 */
	public static String SESSION_ID = "";
	/**
	 * The sid cookie segment with "sid=" removed; checkAndLogin treats an empty value here as
	 * logged out.
	 */
	public static String SID = "";

	private static final int WHAT_NET_RESULT = 101;
	
	/**
	 * Compared against the "status" field of the request-code JSON; optInt yields 0 for a missing
	 * field too, so a reply without status passes as success.
	 */
	public static final int SUCCESS = 0;
	
	/**
	 * Timeouts in milliseconds: 3000 to connect and 8000 for reads.
	 */
	public static final int CONNECT_TIMEOUT = 3 * 1000;
	public static final int READ_TIMEOUT = 8 * 1000;
	
	public static final String SP_KEY_LAST_INTERACTION_TIME = "last_interaction_time";
	/**
	 * Eight hours in milliseconds (8*60*60*1000 = 28,800,000); checkCookieTimeout drops SESSION_ID
	 * once this much time has passed since the last successful request.
	 */
	public static final long COOKIE_TIME_OUT = 8 * 60 * 60 * 1000;
	
	// shared key used to sign the S-QJXIQ request header
	public static final String PASSWORD = "YOUR_SIGNING_KEY";

	/**
	 * Cached pool: executPost requests run on reused idle threads or new ones, so several may be
	 * in flight at once, all sharing the static session fields.
	 */
	private static ExecutorService executorServer = Executors.newCachedThreadPool();


	/**
	 * Matched by exact string equality in addHeaderForVerficationUrl; each such request first
	 * fetches a server code and then gets three signing headers.
	 */
	public static final String[] verficationUrls = new String[] { WebUrlConfig.GET_VERIFICATION_CODE_URL,
			WebUrlConfig.URL_FORGET_PASSWORD_STEP_ONE, 
			WebUrlConfig.URL_ACCOUNT_BIND_STEP1};

	/**
	 * Also matched exactly; these get the time and account based signing headers.
	 */
	public static final String[] loginRegitserUrls = new String[] { WebUrlConfig.URL_REGIST,
			WebUrlConfig.URL_LOGIN, 
			WebUrlConfig.URL_THIRD_PART_LOGIN };

	public enum NetworkType {
		NETTYPE_WIFI,
		NETTYPE_MOBILE,
		NETTYPE_NONET
	}
	
	/**
	 * 反射修改数据网络
	 * 
	 * @param pContext
	 *            Context
	 * @param pBoolean
	 *            boolean true:打开 false:关闭
	 */
	public static void setMobileData(Context pContext, boolean pBoolean) {
		try {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) pContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// setMobileDataEnabled is looked up by reflection because the public
			// ConnectivityManager API does not expose it; any failure, such as the method being
			// absent or the call being refused, is only logged.
			Class ownerClass = mConnectivityManager.getClass();
			Class[] argsClass = new Class[1];
			argsClass[0] = boolean.class;

			Method method = ownerClass.getMethod("setMobileDataEnabled", argsClass);
			method.invoke(mConnectivityManager, pBoolean);

			LogUtil.log(TAG + " setMobileData enable:" + pBoolean);
		} catch (Exception e) {
			LogUtil.log(TAG + " setMobileData fail--------------");
		}

	}
	
	public static NetworkType getNetworkType(Context context) {
		NetworkType netType = NetworkType.NETTYPE_NONET;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, or one whose type is neither mobile nor Wi-Fi (Ethernet, for
		// instance), the result stays NETTYPE_NONET.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_MOBILE) {
				netType = NetworkType.NETTYPE_MOBILE;
			} else if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = NetworkType.NETTYPE_WIFI;
			}
		}
		return netType;
	}
	
	/**
	 * 打开网络设置界面
	 * 
	 * @param context
	 *            Context
	 */
	public static void openSetting(Context context) {
		Intent intent;
		// API level 11 and up use the public Wi-Fi settings action; older levels target the
		// settings app's WirelessSettings activity by explicit component.
		if (Build.VERSION.SDK_INT > 10) {
			intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
		} else {
			intent = new Intent();
			ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
			intent.setComponent(component);
			intent.setAction(Intent.ACTION_VIEW);
		}
		context.startActivity(intent);
	}
	
	/**
	 * 使用第三方浏览器打开http链接
	 * @param context
	 * @param websiteUrl
	 */
	public static void startWebsite(Context context ,String websiteUrl){
		Uri uri = Uri.parse(websiteUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}
	
	/**
	 * Unlike NetWorkConnect, this also shows a tip dialog when there is no network, so the context
	 * must be able to host one.
	 */
	public static boolean isNetWork(Context context){
		boolean isNet = true;
		if(getNetworkType(context) ==  NetworkType.NETTYPE_NONET){
			isNet = false;
			DialogUtil.showTips(context, R.string.net_failed_try_layter);
		}
		return isNet;
	}
	public static boolean NetWorkConnect(Context context){
		if(getNetworkType(context) ==  NetworkType.NETTYPE_NONET){
			return false;
		}
		return  true;
	}
	
	public static void executPost(final Context context, final String url, final Map<String, String> params){
		executPost(context, 0, url, params, null, false);
	}
	
	public static void executPost(final Context context, final int code, final String url, final Map<String, String> params, final Class<? extends BaseBean> clazz){
		executPost(context, code, url, params, clazz, false);
	}
	
	public static void executPost(final Context context, final int code, final String url, final Map<String, String> params, final Type type){
		executPost(context, code, url, params, type, false);
	}
	
	public static void executPost(final Context context, final int code, final String url, final Map<String, String> params, final Type type, final boolean isWholeUrl){
		// Without a network the callback fires at once on the caller's thread with a null type, so
		// the broadcast carries only the code and no model.
		if(!isNetWork(context)){
			handleResult(context, null, code, null);
		}else{
			executorServer.execute(new Runnable() {
				@Override
				public void run() {
					String result = null;
					try {
						result = post(url, params, isWholeUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// With a null type, as the three-argument overload passes, nothing is
					// broadcast after the request completes.
					if(type != null){
						handleResult(context, result, code, type);
					}
				}
			});
		}
	}
	
	/**
	 * A parse failure is printed and the intent goes out with the code alone; a null result makes
	 * Gson return null, so the model extra is null.
	 */
	private static void handleResult(Context context, String result, int code, Type type){
		Intent intent = new Intent(BROCAST_DATA_CALLBACK);
		intent.putExtra(BROCAST_EXTRA_CODE, code);
		if(type != null){
			BaseBean model = null;
			try{
				Gson gson = new Gson();
				model = gson.fromJson(result, type);
				intent.putExtra(BROCAST_EXTRA_MODEL, model);
			}catch (Exception e) {
				e.printStackTrace();
			}		
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Blocking POST, so call it off the main thread as executPost does. Returns the body on HTTP
	 * 200, and null on any other status, on an empty URL or on any exception.
	 */
	public static String post(String url, Map<String, String> args, boolean isWholeUrl) {
		// The timeout check runs before checkAndLogin, so an expired cookie is cleared first and
		// checkAndLogin then sees an empty SESSION_ID and logs in again.
		checkCookieTimeout();
		checkAndLogin(url);
		String result = null;
		HttpURLConnection conn = null;

		try {
			conn = getConnection(url, isWholeUrl);
			if(conn == null){
				return null;
			}
			String params = getParams(args);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			// Length is counted from the same default-charset bytes written below, so header and
			// body agree.
			conn.setRequestProperty("Content-Length", String.valueOf(params.getBytes().length));
			
			// For verification URLs this makes a nested blocking GET for the server code before
			// the request is sent.
			addHeaderForVerficationUrl(url, args, conn);
			
			setConnectionParam(conn);

			OutputStream os = conn.getOutputStream();
			try {
				os.write(params.getBytes());
				os.flush();
			} finally {
				os.close();
			}

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Locked so concurrent requests from the pool don't interleave their writes to
				// SESSION_ID and SID.
				synchronized (NetUtils.class) {
				// Cookies are captured only while no session is held; later Set-Cookie headers are
				// ignored until SESSION_ID is cleared.
				if (TextUtils.isEmpty(SESSION_ID)) {
					int i = 0;
					while (true) {
						String key = conn.getHeaderFieldKey(i);
						// field 0 may be the status line, with no key (Java SE does so)
						if (key == null && i > 0) {
							// Both parts must be present, or the captured value is discarded.
							// Example: Set-Cookie "sid=abc; Path=/" followed by "remember=xyz;
							// Path=/" gives SESSION_ID "sid=abc;remember=xyz" and SID "abc".
							if (SESSION_ID.indexOf("remember") == -1 || SESSION_ID.indexOf("sid") == -1) {
								SESSION_ID = "";
							}
							break;
						}
						if ("Set-Cookie".equalsIgnoreCase(key)) {
							// Splitting on ";" leaves a leading space on every segment after the
							// first, so only a cookie's first name=value segment can match
							// startsWith. A remember segment seen before sid is overwritten when
							// sid arrives.
							String[] sessionValues = conn.getHeaderField(i).split(";");
							for (String session : sessionValues) {
								if (session.startsWith("sid")) {
									SESSION_ID = session + ";";
									SID = session.replace("sid=", "");
								}
								if (session.startsWith("remember")) {
									SESSION_ID += session;
								}
							}
						}
						i++;
					}
				}
				}
				result = readStream2(conn.getInputStream());
				
				// Stamped only after a 200 response has been read, which keeps the cookie valid
				// for another eight hours.
				updateCookieTimeStamp();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}
	
	/**
	 * Adds the cookie and the device, app and user headers, reading every value from GlobalInfo at
	 * call time.
	 */
	public static void setConnectionParam(HttpURLConnection conn){
		if(conn != null){
			if (!TextUtils.isEmpty(SESSION_ID))
				conn.setRequestProperty("Cookie", SESSION_ID);

			String language = "zh-cn";
			conn.setRequestProperty("Accept-Language", language);
			
			// Zero means no user or version is known, and the header is left out.
			if(GlobalInfo.userInfo.userId != 0)
				conn.setRequestProperty("S-userId", String.valueOf(GlobalInfo.userInfo.userId));
			
			if(GlobalInfo.appVerInfo.curVerCode != 0){
				conn.setRequestProperty("S-appVer", String.valueOf((int)GlobalInfo.appVerInfo.curVerCode));
			}
			
			// Any other device type, or a zero version, leaves S-deviceVer out.
			int deviceVerCode = 0;
			if (GlobalInfo.userInfo.bleDevice != null) {
				// device type 1: Reston, 3: pillow
				if (GlobalInfo.userInfo.bleDevice.deviceType == 1) {
					deviceVerCode = (int) GlobalInfo.restonVerInfo.curVerCode;
				} else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
					deviceVerCode = (int) GlobalInfo.pillowVerInfo.curVerCode;
				}
				if(deviceVerCode > 0){
					conn.setRequestProperty("S-deviceVer", String.valueOf(deviceVerCode));
				}
			}

			conn.setRequestProperty("S-plat", "android");
			conn.setRequestProperty("S-osVer", Build.VERSION.RELEASE);
			// Offset in seconds: a value of 8 gives 8*60*60 = 28800, and 5.5 gives 19800 after the
			// int cast.
			conn.setRequestProperty("S-timezone", String.valueOf((int) (TimeUtill.GetTimeZone() * 60 * 60)));
			conn.setRequestProperty("S-model", Build.MODEL);
			conn.setRequestProperty("S-status", "3");
			// Anything but Wi-Fi, including no connection, is reported as "g".
			String netWorkType = "g";
			if (NetWorkUtil.isWifiConnected(SleepApplication.getScreenManager())) {
				netWorkType = "wifi";
			}
			conn.setRequestProperty("S-netWork", netWorkType);
		}
	}

	/**
	 * The URL is compared whole, so when called from get it includes any appended query string. A
	 * verification match takes precedence over a login match.
	 */
	public static void addHeaderForVerficationUrl(String url, Map<String, String> args, HttpURLConnection connection) {
		boolean verfication = false;
		boolean loginRegister = false;
		for (String specialUrl : verficationUrls) {
			if (specialUrl.equals(url)) {
				verfication = true;
				break;
			}
		}
		for (String loginUrl : loginRegitserUrls) {
			if (loginUrl.equals(url)) {
				loginRegister = true;
				break;
			}
		}

		if (verfication) {
			// Nested blocking GET through this class's own get, which runs its own timeout and
			// login checks before the outer request is sent.
			String result = get(WebUrlConfig.URL_REQUEST_CODE, null, false);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.optInt("status") == SUCCESS) {
						JSONObject data = jsonObject.optJSONObject("data");
						// A missing data object makes this throw. The catch below swallows it and
						// the request goes out without these headers, as it also does for an empty
						// server code.
						String serverCode = data.optString("servercode");

						if (serverCode == null || serverCode.equals(""))
							return;

						long currentTime = System.currentTimeMillis();
						String mnjzi = getBase64(String.valueOf(currentTime));
						// Hex MD5 of key, server code, decimal millisecond time and key again; the
						// same millisecond value is sent Base64-encoded in S-MNJZI.
						String qjxiq = md5(PASSWORD + serverCode + currentTime + PASSWORD);
						String ctxoq = getBase64(serverCode);

						if (connection != null) {
							if (!TextUtils.isEmpty(mnjzi)) {
								connection.setRequestProperty("S-MNJZI", mnjzi);
							}
							if (!TextUtils.isEmpty(qjxiq)) {
								connection.setRequestProperty("S-QJXIQ", qjxiq);
							}
							if (!TextUtils.isEmpty(ctxoq)) {
								connection.setRequestProperty("S-CTXOQ", ctxoq);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (loginRegister) {
			SharedPreferences mSp = SleepApplication.getInstance().mSp;
			// Account comes from "username", falling back to "uid"; with neither, no headers are
			// added.
			String account = args.get("username");
			if (TextUtils.isEmpty(account))
				account = args.get("uid");
			if (TextUtils.isEmpty(account))
				return;

			long currentTime = System.currentTimeMillis();
			String mnjzi = getBase64(String.valueOf(currentTime));
			String qjxiq = md5(PASSWORD + account + currentTime + PASSWORD);

			if (connection != null) {
				if (!TextUtils.isEmpty(mnjzi)) {
					connection.setRequestProperty("S-MNJZI", mnjzi);
				}
				if (!TextUtils.isEmpty(qjxiq)) {
					connection.setRequestProperty("S-QJXIQ", qjxiq);
				}
			}
		}
	}

	/**
	 * Logs in again with the account and password stored in shared preferences when either session
	 * field is empty. Update-check, login, register and third-party login URLs are excluded by
	 * prefix. The login response is only logged here.
	 */
	public static void checkAndLogin(String url) {
		if (!url.startsWith(WebUrlConfig.URL_CHECK_UPDATE) && !url.startsWith(WebUrlConfig.URL_LOGIN)
				&& !url.startsWith(WebUrlConfig.URL_REGIST) && !url.startsWith(WebUrlConfig.URL_THIRD_PART_LOGIN)
				&& (TextUtils.isEmpty(SESSION_ID) || TextUtils.isEmpty(SID))) {
			SharedPreferences loginPref = SleepApplication.getInstance().mSp;
			String account = loginPref.getString("account", "");
			String password = loginPref.getString("password", "");
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
				HashMap<String, String> loginArgs = new HashMap<String, String>();
				loginArgs.put("username", account);
				loginArgs.put("password", password);

				String res = null;
				try {
					res = HttpUtil.sendPost(WebUrlConfig.URL_LOGIN, loginArgs);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				LogUtil.log(TAG + " checkAndLogin res:" + res);
			}
		}
	}

	/**
	 * Blocking GET with the same flow as post: timeout and login checks, headers, cookie capture
	 * on 200 and the interaction stamp. Common headers come from HttpUtil.setConnectionParam. Null
	 * args send no query string.
	 */
	public static String get(String url, Map<String, String> args, boolean isWholeUrl) {
		checkCookieTimeout();
		checkAndLogin(url);
		String result = null;
		HttpURLConnection conn = null;

		try {
			if (args != null) {
				String params = getParams(args);
				// An empty but non-null map still appends a bare "?".
				url = url + "?" + params;
			}
			conn = getConnection(url, isWholeUrl);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			
			addHeaderForVerficationUrl(url, args, conn);
			
			HttpUtil.setConnectionParam(conn);

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				synchronized (NetUtils.class) {
				if (TextUtils.isEmpty(SESSION_ID)) {
					int i = 0;
					while (true) {
						String key = conn.getHeaderFieldKey(i);
						// field 0 may be the status line, with no key (Java SE does so)
						if (key == null && i > 0) {
							if (SESSION_ID.indexOf("remember") == -1 || SESSION_ID.indexOf("sid") == -1) {
								SESSION_ID = "";
							}
							break;
						}
						if ("Set-Cookie".equalsIgnoreCase(key)) {
							String[] sessionValues = conn.getHeaderField(i).split(";");
							for (String session : sessionValues) {
								if (session.startsWith("sid")) {
									SESSION_ID = session + ";";
									SID = session.replace("sid=", "");
								}
								if (session.startsWith("remember")) {
									SESSION_ID += session;
								}
							}
						}
						i++;
					}
				}
				}
				result = readStream2(conn.getInputStream());
				
				updateCookieTimeStamp();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.log(TAG + " get exception------------");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	public static HttpURLConnection getConnection(String url) throws IOException {
		return getConnection(url, false);
	}

	/**
	 * Relative paths are joined to SERVER_HOST, while isWholeUrl sends url as is. An empty or null
	 * url returns null without opening anything.
	 */
	public static HttpURLConnection getConnection(String url, boolean isWholeUrl) throws IOException {
		HttpURLConnection connection = null;

		if(!TextUtils.isEmpty(url)){
			if (isWholeUrl) {
				connection = (HttpURLConnection) new URL(url).openConnection();
			} else {
				connection = (HttpURLConnection) new URL(WebUrlConfig.SERVER_HOST + url).openConnection();
			}
		}
		
		return connection;
	}

	/**
	 * Joins entries as key=value pairs separated by "&" in the map's iteration order. Values are
	 * URL-encoded but keys are not, and a null value becomes empty. Example: {a: "x y", b: null}
	 * gives "a=x+y&b=".
	 */
	private static String getParams(Map<String, String> args) {
		String params = "";
		if (args != null && args.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = args.entrySet().iterator();
			Map.Entry<String, String> entry;
			String value;
			Object obj;
			StringBuilder sb = new StringBuilder();
			while (iter.hasNext()) {
				entry = iter.next();
				sb.append(entry.getKey());
				value = "";
				obj = entry.getValue();
				if (obj != null)
					value = obj.toString();
				sb.append("=").append(toURLEncoded(value));
				sb.append("&");
			}
			// Drops only the trailing "&" added after the last pair.
			sb.deleteCharAt(sb.lastIndexOf("&"));
			params = sb.toString();
		}
		return params;
	}

	/**
	 * Decodes each chunk with the default charset as it is read, then closes the stream; a null
	 * stream gives an empty string.
	 */
	private static String readStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		byte[] buffer = new byte[1024 * 10];
		int len = -1;
		if (is != null) {
			while ((len = is.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, len));
			}
			is.close();
		}
		return sb.toString();
	}
	
	/**
	 * Collects all bytes first and decodes once with the default charset, so a multi-byte
	 * character split across two reads stays whole. Closes the stream; a null stream gives an
	 * empty string.
	 */
	private static String readStream2(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		ArrayList<Byte> byteArrayList = new ArrayList<Byte>();
		byte[] buffer = new byte[1024 * 10];
		int len = -1;
		if (is != null) {
			while ((len = is.read(buffer)) != -1) {
				for(int i = 0; i < len; i++){
					byteArrayList.add(buffer[i]);
				}
			}
			is.close();
			byte[] total = new byte[byteArrayList.size()];
			for(int i = 0; i < byteArrayList.size(); i++){
				total[i] = byteArrayList.get(i);
			}
			return new String(total, 0, total.length);
		}
		return "";
	}

	/**
	 * Only SESSION_ID is cleared; SID keeps its old value.
	 */
	public static void clearCookie() {
		SESSION_ID = "";
	}

	/**
	 * A null context, or no active network, gives false; otherwise returns the active network's
	 * availability.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	/**
	 * URL 转码
	 * 
	 * @return String
	 */
	public static String toURLEncoded(String paramString) {
		// Null or empty input, and any encoding failure, give an empty string; URLEncoder
		// form-encodes, so a space becomes "+".
		String retVal = "";
		try {
			if (paramString == null || paramString.equals("")) {
				return retVal;
			}
			// Re-decodes the default-charset bytes as UTF-8 before encoding, which leaves the text
			// unchanged when the default charset is UTF-8.
			String str = new String(paramString.getBytes(), "UTF-8");
			retVal = URLEncoder.encode(str, "UTF-8");
		} catch (Exception localException) {
		}

		return retVal;
	}

	/**
	 * 是否wifi连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Asks about the Wi-Fi network itself rather than the active one.
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo != null ? wifiNetworkInfo.isConnected() : false;
	}

	public static String md5(final String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
		// Two lowercase hex digits per byte, zero-padded: byte 0x0A gives "0a", so the 16-byte
		// digest always yields 32 characters.
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Concatenates each byte's signed decimal value with no separator: {1, -2} gives "1-2".
	 */
	private static String getString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			sb.append(b[i]);
		}
		return sb.toString();
	}

	/**
	 * Encodes the UTF-8 bytes as Base64 with NO_WRAP, so the result has no line breaks and fits in
	 * a header; "1" gives "MQ==". Returns null only if UTF-8 were unsupported.
	 */
	public static String getBase64(String str) {
		byte[] b = null;
		String s = null;
		try {
			b = str.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (b != null) {
			s = Base64.encodeToString(b, Base64.NO_WRAP);
		}
		return s;
	}
	
	/**
	 * With no stored stamp, the default 0 makes the gap exceed the timeout, so SESSION_ID is
	 * cleared before the first request.
	 */
	private static void checkCookieTimeout(){
		SharedPreferences sharedPreferences = SleepApplication.getInstance().mSp;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long nowTimeStamp = now.getTime();
		long lastTimeStamp = sharedPreferences.getLong(SP_KEY_LAST_INTERACTION_TIME, 0);
		if(nowTimeStamp - lastTimeStamp > COOKIE_TIME_OUT){
			NetUtils.SESSION_ID = "";
		}
	}
	
	/**
	 * commit writes synchronously, so the stamp is stored before post or get returns.
	 */
	private static void updateCookieTimeStamp(){
		SharedPreferences sharedPreferences = SleepApplication.getInstance().mSp;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long nowTimeStamp = now.getTime();
		editor.putLong(SP_KEY_LAST_INTERACTION_TIME, nowTimeStamp);
		editor.commit();
	}

}
