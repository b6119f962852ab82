/*
 * Shows a web page inside the activity and lets the page's script open the app's own screens.
 * onCreate loads the URL passed in the intent. When none is given, it builds a friends-ranking URL
 * or an add-friend URL from the session and user globals. Page script calls Js2Android, which
 * opens a report or history screen for a friend, or the friend search whose result is handed back
 * to this activity's caller. The WebViewClient switches between the loading and error views
 * through the shared loadErr flag. Exits go through finishActivity, so the current member ID
 * returns to the signed-in user.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.ui.help.CreateLoadView;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.NetUtils;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;

public class WebViewUI extends Activity implements View.OnClickListener {

	/**
	 * Intent extra keys: LoadURL holds the page to open, and WebViewTitle holds the title text,
	 * which is shown only when a URL is given.
	 */
	public static final String LoadURL = "LoadURL";
	public static final String WebViewTitle = "WebViewTitle";
	public static final byte GORank = 1;
	public static final byte GoAttendFriend = 2;
	private ImageView ivBack;
	private WebView webView;
	private TextView title;
	String url = "";

	private CreateLoadView loadView;
	private View content;
	private Js2Android js;
	/**
	 * Set by onReceivedError and cleared by onPageStarted; while it is true, onPageFinished leaves
	 * the error view showing.
	 */
	private boolean loadErr = false;
	/**
	 * Caller tag from the "from" extra; "createAccount" and "myDevice" turn the back icon into a
	 * close icon and make the back button return to MainActivity.
	 */
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		ivBack = (ImageView) findViewById(R.id.iv_left_webview);
		content = findViewById(R.id.ll_content);

		ivBack.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webView);
		loadView = new CreateLoadView(content, this);
		loadView.setText(getString(R.string.webview_load),
				getString(R.string.webview_loaderr));
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(false);

		js = new Js2Android();

		// Page script calls the Js2Android methods through the global object named "pelrerex", so
		// renaming it breaks those calls.
		webView.addJavascriptInterface(js, "pelrerex");
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(webViewClient);

		title = (TextView) findViewById(R.id.tv_title);
		from=getIntent().getStringExtra("from");
		if("createAccount".equals(from) || "myDevice".equals(from)){//从创建账户 和 我的设备 过来
			ivBack.setBackgroundResource(R.drawable.transparent);
			ivBack.setImageResource(R.drawable.iv_close_bg);
		}
		url = getIntent().getStringExtra(LoadURL);
		// Without a URL extra, the friend list picks the page: with no friends the add-friend page
		// loads, otherwise the ranking page.
		if (TextUtils.isEmpty(url)) {
			if (GlobalInfo.friends == null || GlobalInfo.friends.size() == 0) {
				url = WebUrlConfig.AttendFriend+"&lang="+GlobalInfo.language;
			}else{
			// Keeps only the text before the first semicolon of the session value, so "a=b;
			// path=/" gives "a=b".
			String sid = NetUtils.SESSION_ID.split(";")[0];
			// The timezone value is multiplied by 3600 before it is appended, and the float
			// product becomes text, so 8 is sent as "28800.0".
			url = WebUrlConfig.RANK_FRIEND 
					+ "?" 
					+ sid + "&timezone="
					+ TimeUtill.GetTimeZone() * 60.0f * 60.0f + "&userId="
					+ GlobalInfo.userInfo.userId + "&plat=android&lang="+GlobalInfo.language;
			}
		} else {
			title.setText(getIntent().getStringExtra(WebViewTitle));
		}
		webView.loadUrl(url);
	}

	public class Js2Android {

		@JavascriptInterface
		public void rankInfo(String memberId, String startTime) {
			// Both arguments arrive as decimal strings, and non-numeric text makes parseInt throw
			// NumberFormatException; a start time of 0 does nothing.
			int MemID = Integer.parseInt(memberId);
			int StartTM = Integer.parseInt(startTime);
			if (StartTM != 0) {
				// DownedTime is the stored sleep-data time for this member; a later start time,
				// such as 1000 against 900, opens the download history first, otherwise the day
				// report opens directly.
				int  DownedTime = new SleepDataRemarkDao().getSleepData(MemID);
				// Marks the friend as the member being viewed; finishActivity sets it back to the
				// user.
				SleepApplication.getScreenManager().setCurrentUserMemberID(MemID);
				if(StartTM>DownedTime){
					Intent in = new Intent(SleepApplication.getScreenManager(),
							DownHistoryActivity.class);
					in.putExtra(DownHistoryActivity.LabelGoWhere, DownHistoryActivity.isFriendDay);
					in.putExtra("AloneReportDayTime",StartTM);
					startActivity(in);
				}else{		
					Intent in = new Intent(WebViewUI.this, AloneReportActivity.class);
					in.putExtra("WhoseReport", MainActivity.AloneReport_Day);//传参数
					in.putExtra("AloneReportDayTime",StartTM );
					WebViewUI.this.startActivity(in);
				}
			}
		}

		@JavascriptInterface
		public void attentionFriend() {
			SleepApplication.getScreenManager().setCurrentUserMemberID(GlobalInfo.userInfo.userId);
			Intent in = new Intent(WebViewUI.this, SearchFriendActivity.class);
			// Request code 1; onActivityResult does not check it and passes any result to this
			// activity's caller before closing.
			startActivityForResult(in, 1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left_webview:
			if ("createAccount".equals(from)) {
				Intent intent = new Intent(WebViewUI.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //它可以关掉所要到的界面中间的activity
				startActivity(intent);
			}else if ("myDevice".equals(from)) {
				Intent intent = new Intent(WebViewUI.this, MainActivity.class);
				intent.putExtra("tabIndex", MainActivity.TAB_MYDEVICE);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //它可以关掉所要到的界面中间的activity
				startActivity(intent);
			}
			// Runs for every caller, so tapping back closes the web screen after any MainActivity
			// start.
			finishActivity();
			break;
		case R.id.btn_refresh:
			// Reloading fires onPageStarted again, which brings back the loading view and clears
			// loadErr.
			webView.reload();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Finishing here resets the member ID, and the super call then handles the key as
			// well.
			finishActivity();

			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode, data);
		finishActivity();
	}
	/**
	 * Shared exit for the back icon, the back key and returned results; it sets the member ID back
	 * to the user's own after rankInfo or attentionFriend changed it.
	 */
	private void finishActivity(){
		finish();
		SleepApplication.getScreenManager().setCurrentUserMemberID(GlobalInfo.userInfo.userId);
	}
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			loadView.anim_creatLoad(true, null);
			loadErr = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// onReceivedError can run before onPageFinished for the same load, and checking
			// loadErr keeps the error view from being hidden as if the load had finished.
			if (!loadErr) {
				loadView.anim_creatLoad(false, null);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);
			loadView.view_creatLoad(false);
			loadErr = true;

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops the load of any page whose certificate check fails, so that page is
			// not shown.
			handler.cancel();
		}

	};
}
