package com.pelrerex.pro.utils;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.SleepDataRemarkDao;

import java.util.HashMap;

/**
 * Stores the time format locally and posts it as "timeType" only when it differs from the stored
 * value.
 */
public class TimeFormatTask extends Thread{
	
	private String TAG = TimeFormatTask.class.getSimpleName();

	private int timeFormat;
	
	public TimeFormatTask(int timeFormat) {
		this.timeFormat = timeFormat;
	}
	
	@Override
	public void run() {
		super.run();
		SleepDataRemarkDao dao = new SleepDataRemarkDao();
		int time_format = dao.getTimeFormt();
		// The local value is changed before the upload and is restored if the post fails (no
		// answer), so a later run with the same format sends it again.
		if(time_format != timeFormat){
			//需要修改
			dao.setTimeFormat(timeFormat);

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("timeType", String.valueOf(timeFormat));
				String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_USER_EXT_INFO, params);
				LogUtil.log(TAG+" timeFormat task res:"+res);
				// sendPost catches its own errors and answers null
				if(res == null){
					dao.setTimeFormat(time_format);
				}
			} catch (Exception e) {
				e.printStackTrace();
				dao.setTimeFormat(time_format);
			}
		}
	}

}
