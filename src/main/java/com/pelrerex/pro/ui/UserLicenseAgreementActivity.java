/*
 * Displays the user license agreement as a web page inside a WebView under the back-arrow title
 * bar. The address is the HTML5 base from WebUrlConfig joined with a path from string resources,
 * and a custom WebViewClient is attached before loading. Its SSL handler cancels any load whose
 * certificate check fails. An image-list adapter is also declared, building full-width,
 * side-padded image rows.
 */
package com.pelrerex.pro.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.steward.R;

public class UserLicenseAgreementActivity extends BaseActivity {

	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userlicenseagreement);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		webview = (WebView) findViewById(R.id.webview);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.user_license_agreement);
		
		// Lets the activity background show through the WebView instead of its default fill.
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setWebViewClient(webViewClient);
		
		// Plain concatenation: the resource path must carry any separator the base lacks, since
		// none is added here.
		String urlData = WebUrlConfig.HTML5_Web + getString(R.string.url_user_license);
		LogUtil.log("initUI-----url:" + urlData);
		webview.loadUrl(urlData);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		}
	}
	
	/**
	 * Setting any client keeps link clicks inside this WebView; the page and error callbacks here
	 * only defer to the superclass.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView webview, String url, Bitmap bitmap) {
			super.onPageStarted(webview, url, bitmap);
		}

		@Override
		public void onPageFinished(WebView webview, String url) {
			super.onPageFinished(webview, url);
		}

		@Override
		public void onReceivedError(WebView webview, int errCode, String desp, String failingUrl) {
			super.onReceivedError(webview, errCode, desp, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError err) {
			// refuse pages whose certificate fails validation
			handler.cancel();
		}
	};
	
	/**
	 * Rows are images whose resource ids come from infos; with infos empty, getCount returns 0 and
	 * no row is built.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		int[] infos = new int[]{};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// Converts 10 dp to pixels for the current screen density, used as left and right
				// padding.
				int padding = DensityUtil.dip2px(UserLicenseAgreementActivity.this, 10);
				convertView =  new ImageView(UserLicenseAgreementActivity.this);
				// Full width, with height taken from the image.
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				((ImageView)convertView).setScaleType(ImageView.ScaleType.FIT_XY);
				convertView.setPadding(padding, 0, padding, 0);
			}
			((ImageView)convertView).setImageResource(infos[position]);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return infos.length;
		}
	};

}
