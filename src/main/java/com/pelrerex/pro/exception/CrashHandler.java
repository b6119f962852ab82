package com.pelrerex.pro.exception;

import android.content.Context;
import android.os.Build;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.HttpUtil;
import com.renledex.socket.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Records an uncaught error in a file of the app; checkAndSendErrLog sends the kept files to the
 * error log service on the next start and deletes each one the service accepted.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = CrashHandler.class.getSimpleName();
	private static final String DIR = "crash";

	private final Context context;
	private final Thread.UncaughtExceptionHandler defaultHandler;
	private boolean enable;

	public CrashHandler(Context context) {
		this.context = context.getApplicationContext();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * While disabled, errors go straight to the system's handler without a record.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (enable) {
			saveErrLog(ex);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveErrLog(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("time:" + LogUtil.DATE_FORMAT.format(new java.util.Date()));
		pw.println("model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
		ex.printStackTrace(pw);
		pw.flush();
		try {
			File dir = new File(context.getFilesDir(), DIR);
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, "err_" + System.currentTimeMillis() + ".log"));
			out.write(sw.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the recorded errors in a background thread.
	 */
	public static void checkAndSendErrLog(Context context) {
		final File dir = new File(context.getFilesDir(), DIR);
		final File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		new Thread() {
			public void run() {
				for (File file : files) {
					try {
						FileInputStream in = new FileInputStream(file);
						byte[] data = new byte[(int) file.length()];
						int len = 0;
						while (len < data.length) {
							int n = in.read(data, len, data.length - len);
							if (n < 0) {
								break;
							}
							len += n;
						}
						in.close();
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("op", new String(data, 0, len, "UTF-8"));
						String res = HttpUtil.sendPost(WebUrlConfig.Upload_Err_log, params);
						LogUtil.log(TAG + " send " + file.getName() + " res:" + res);
						if (res != null) {
							file.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
