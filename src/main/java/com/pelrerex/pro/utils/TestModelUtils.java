/*
 * Lets a user override the app's server endpoints at runtime: a web host, a socket address, a
 * socket port and an HTML5 address, all kept in a private preferences file named "TestModel".
 * initIp copies whatever is stored into the static fields of WebUrlConfig and SleepConfig, and
 * falls back to the packaged environment only when nothing is stored. createDialog shows one
 * editor per value, filled from the current config. Focusing an editor shows a list of preset
 * choices; saving writes the non-empty fields and restarts the app at SplashActivity. The focus
 * listener sets et_current, lv_current_url_detail and urlArrayList, and the item-click listener
 * and UrlAdapter read them.
 */
package com.pelrerex.pro.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SplashActivity;
import com.pelrerex.steward.R;

import java.util.ArrayList;

public class TestModelUtils {

	private static String TAG = TestModelUtils.class.getSimpleName();

	private final String WebUrl = "WebUrl";
	private final String SocketIP = "SocketIP";
	private final String SocketPoint = "SocketPoint";

	private final String HTML5_WEB = "HTML5_WEB";

	private SharedPreferences sp;

	EditText et_current;

	ListView lv_current_url_detail;

	ListView lv_url_detail1;
	ListView lv_url_detail2;
	ListView lv_url_detail3;

	ListView lv_url_detail4;

	EditText html5_web;

	Activity activity;

	UrlAdapter urlAdapter;

	/**
	 * Preferences come from the application object returned by getScreenManager, not from the
	 * activity; the activity is kept for the restart and for building adapter rows.
	 */
	public TestModelUtils(Activity activity) {
		this.activity = activity;
		sp = SleepApplication.getScreenManager().getSharedPreferences("TestModel", Context.MODE_PRIVATE);
	}

	/**
	 * 初始化IP
	 */
	public void initIp() {
		// Each stored value is applied on its own, with an empty string or -1 meaning unset; if
		// only SocketIP is stored, only SOCKETADRESS changes.
		String web_url = sp.getString(WebUrl, "");
		if (!TextUtils.isEmpty(web_url)) {
			WebUrlConfig.SERVER_HOST = web_url;
			WebUrlConfig.initWebUrl();
			WebUrlConfig.URL_TraceLog_Test = web_url + "/log-service/z1/log-op.do";
			WebUrlConfig.Upload_Err_log = web_url + "/log-service/z1/log-error.do";
		}
		String socket_ip = sp.getString(SocketIP, "");
		if (!TextUtils.isEmpty(socket_ip)) {
			SleepConfig.SOCKETADRESS = socket_ip;
		}
		// A port stored as -1 cannot be told apart from no port.
		int socket_point = sp.getInt(SocketPoint, -1);
		if (socket_point != -1) {
			SleepConfig.SOCKETPORT = socket_point;
		}
		String html5_web = sp.getString(HTML5_WEB, "");
		if (!TextUtils.isEmpty(html5_web)) {
			WebUrlConfig.HTML5_Web = html5_web;
			WebUrlConfig.initHtml5();
		}
		// The environment default applies only when all four values are unset; with any one
		// stored, the others keep their current static values.
		if (TextUtils.isEmpty(web_url) && TextUtils.isEmpty(socket_ip) && socket_point == -1
				&& TextUtils.isEmpty(html5_web)) {
			WebUrlConfig.initEnvironment(SleepConfig.PACKAGE_ENVIRONMENT);
		}
	}

	/**
	 * 保存到sp
	 */
	public void saveIP(String webUrl, String socketUrl, String port, String html5_web) {
		// Empty arguments are skipped rather than removed, so clearing a field keeps its old
		// stored value. A non-numeric port makes parseInt throw before commit, so nothing from
		// this call is written.
		SharedPreferences.Editor editor = sp.edit();
		if (!TextUtils.isEmpty(webUrl)) {
			editor.putString(WebUrl, webUrl);
		}
		if (!TextUtils.isEmpty(socketUrl)) {
			editor.putString(SocketIP, socketUrl);
		}
		if (!TextUtils.isEmpty(port)) {
			int p = Integer.parseInt(port);
			editor.putInt(SocketPoint, p);
		}
		if (!TextUtils.isEmpty(html5_web)) {
			editor.putString(HTML5_WEB, html5_web);
		}
		// commit writes synchronously, so the preferences reload that follows in the save handler
		// sees the new values.
		editor.commit();
	}

	/**
	 * Kept as fields because the click and focus listeners read them after createDialog returns.
	 */
	EditText webURL;
	EditText socket_url;
	EditText socket_port;

	/**
	 * 创建隐藏菜单
	 */
	public void createDialog(Context context) {

		final Dialog buidler = new Dialog(context, R.style.myDialog);
		View v = LayoutInflater.from(context).inflate(R.layout.layout_test_model, null);

		webURL = (EditText) (v.findViewById(R.id.et_webUrl));
		webURL.setText(WebUrlConfig.SERVER_HOST);// 显示web配置的ip

		socket_url = (EditText) (v.findViewById(R.id.et_socket_url));
		socket_url.setText(SleepConfig.SOCKETADRESS);// 显示socket的ip

		socket_port = (EditText) (v.findViewById(R.id.et_socket_port));
		// The int port is turned into text by string concatenation.
		socket_port.setText(SleepConfig.SOCKETPORT + "");// 显示socket端口

		html5_web = (EditText) (v.findViewById(R.id.et_html5_web));
		html5_web.setText(WebUrlConfig.HTML5_Web + "");// HTML5链接:

		// All four editors share one listener, which routes by view id.
		webURL.setOnFocusChangeListener(onFocusChangeListenerImpl);
		socket_url.setOnFocusChangeListener(onFocusChangeListenerImpl);
		socket_port.setOnFocusChangeListener(onFocusChangeListenerImpl);
		html5_web.setOnFocusChangeListener(onFocusChangeListenerImpl);

		Button ok = (Button) (v.findViewById(R.id.btn_save));
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					saveIP(webURL.getText().toString().trim(), socket_url.getText().toString().trim(),
							socket_port.getText().toString().trim(), html5_web.getText().toString().trim());
				} catch (NumberFormatException e) {
					return;
				}
				buidler.cancel();

				// 获取配置
				SleepApplication.getScreenManager().readSharedPreferences();

				// With a null activity the values are saved and reloaded but nothing is restarted.
				if (activity != null) {
					SleepApplication.getScreenManager().finishAllExceptOne(null);
					Intent intent = new Intent(activity, SplashActivity.class);
					activity.startActivity(intent);
				}
			}
		});

		lv_url_detail1 = (ListView) (v.findViewById(R.id.lv_url_detail1));
		lv_url_detail2 = (ListView) (v.findViewById(R.id.lv_url_detail2));
		lv_url_detail3 = (ListView) (v.findViewById(R.id.lv_url_detail3));

		lv_url_detail4 = (ListView) (v.findViewById(R.id.lv_url_detail4));

		// Gives a default list before any editor gains focus; one adapter is built here and shared
		// by all four lists.
		lv_current_url_detail = lv_url_detail1;
		urlAdapter = new UrlAdapter();

		buidler.setContentView(v);
		buidler.show();
	}

	View.OnFocusChangeListener onFocusChangeListenerImpl = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Each focus gain rebuilds the choices from the focused editor's current text, then
			// attaches the shared adapter to that editor's list.
			if (hasFocus) {
				switch (v.getId()) {
				case R.id.et_webUrl:
					et_current = webURL;
					lv_current_url_detail = lv_url_detail1;
					break;

				case R.id.et_socket_url:
					et_current = socket_url;
					lv_current_url_detail = lv_url_detail2;
					break;

				case R.id.et_socket_port:
					et_current = socket_port;
					lv_current_url_detail = lv_url_detail3;
					break;

				case R.id.et_html5_web:
					et_current = html5_web;
					lv_current_url_detail = lv_url_detail4;
					break;
				}
				lv_current_url_detail.setVisibility(View.VISIBLE);
				lv_current_url_detail.setAdapter(urlAdapter);
				lv_current_url_detail.setOnItemClickListener(onItemClickListenerImpl);
				initList(et_current.getText().toString());
				urlAdapter.notifyDataSetChanged();

			} else {

				// Losing focus hides only that editor's own list.
				switch (v.getId()) {
				case R.id.et_webUrl:
					lv_url_detail1.setVisibility(View.GONE);
					break;

				case R.id.et_socket_url:
					lv_url_detail2.setVisibility(View.GONE);
					break;

				case R.id.et_socket_port:
					lv_url_detail3.setVisibility(View.GONE);
					break;

				case R.id.et_html5_web:
					lv_url_detail4.setVisibility(View.GONE);
					break;
				}
			}
		}
	};

	AdapterView.OnItemClickListener onItemClickListenerImpl = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes urlArrayList as it was last rebuilt for the current editor.
			et_current.setText(urlArrayList.get(position));
			lv_current_url_detail.setVisibility(View.GONE);

		}
	};

	/**
	 * Backing list for UrlAdapter; index 0 always holds the editor's current text.
	 */
	ArrayList<String> urlArrayList = new ArrayList<String>();

	private void initList(String urlString) {
		urlArrayList.clear();
		// The current text goes first so it stays row 0; the removal loop below starts at 1 for
		// this reason.
		urlArrayList.add(urlString);
		if (et_current != null) {
			switch (et_current.getId()) {
			// url
			case R.id.et_webUrl:
				urlArrayList.add("http://app.host.example");
				urlArrayList.add("http://api.host.example");
				urlArrayList.add("http://api-test.host.example");
				urlArrayList.add("https://203.0.113.10:9583");
				urlArrayList.add("http://203.0.113.10:9080");

				break;

			// socketurl
			case R.id.et_socket_url:
				urlArrayList.add("203.0.113.10");
				urlArrayList.add("socket.host.example");
				urlArrayList.add("203.0.113.20");
				break;
			// socketport
			case R.id.et_socket_port:

				urlArrayList.add("8202");
				urlArrayList.add("9010");

				break;

			// webHTML5

			case R.id.et_html5_web:
				urlArrayList.add("http://h5.host.example");

				urlArrayList.add("http://api-test.host.example");

				urlArrayList.add("http://203.0.113.10:89");
				break;

			}

			// drop preset entries equal to the current value
			for (int i = 1; i < urlArrayList.size(); i++) {
				if (urlString.equals(urlArrayList.get(i))) {
					urlArrayList.remove(i);
				}
			}
		}

	}

	/**
	 * Each row is a new blue TextView of size 23 sp; convertView is not reused.
	 */
	class UrlAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return urlArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the string, and the item-click listener reads
			// urlArrayList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView textView = new TextView(activity);
			textView.setTextColor(Color.BLUE);
			textView.setTextSize(23);
			textView.setText(urlArrayList.get(position));

			return textView;
		}

	}
}
