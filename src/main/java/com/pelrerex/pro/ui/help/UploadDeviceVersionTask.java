/*
 * Posts the given device-version parameters to the upload URL on a background thread and reports
 * whether the server accepted them.
 */
package com.pelrerex.pro.ui.help;

import android.os.AsyncTask;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.HttpUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDeviceVersionTask extends AsyncTask<Void, Void, Boolean> {

	private String TAG = UploadDeviceVersionTask.class.getSimpleName();
	private HashMap<String, String> args;

	public UploadDeviceVersionTask(HashMap<String, String> args) {
		this.args = args;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean state = false;
		try {
			String res = HttpUtil.sendPost(WebUrlConfig.URL_UPLOAD_VERSION, args);
			LogUtil.log(TAG + " args:" + args + ",res:" + res);
			// Returns true only for a non-null reply whose JSON status reads 0, which optInt also
			// returns when status is missing; network and parse errors are printed and yield
			// false.
			if (res != null) {
				JSONObject json = new JSONObject(res);
				int status = json.optInt("status");
				if (status == 0) {
					state = true;
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return state;
	}

}
