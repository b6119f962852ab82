package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.HttpUtil;

import org.json.JSONObject;

import java.util.HashMap;

import com.pelrerex.steward.R;

/**
 * Sends the user's feedback text and contact to the server (URL_FEEDBACK).
 */
public class FeedBackActivity extends BaseActivity {
	private EditText etContent;
	private EditText etContact;
	private Button btnSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etContent = (EditText) findViewById(R.id.et_content);
		etContact = (EditText) findViewById(R.id.et_contact);
		btnSend = (Button) findViewById(R.id.btn_send);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		tvTitle.setText(R.string.scr_feedback);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnSend) {
			String content = etContent.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				DialogUtil.showTips(mContext, R.string.scr_feedback_empty);
				return;
			}
			new FeedBackTask(mContext, content, etContact.getText().toString().trim()).execute();
		}
	}

	class FeedBackTask extends BaseTask<Void, Void, Boolean> {
		private String content;
		private String contact;
		private String errMsg;

		FeedBackTask(Context context, String content, String contact) {
			super(context);
			this.content = content;
			this.contact = contact;
		}

		@Override
		protected void onPreExe() {
			showLoading(R.string.waiting);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("content", content);
			args.put("contact", contact);
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_FEEDBACK, args);
				LogUtil.log(TAG + " feedback res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status", -1) == 0) {
						return true;
					}
					errMsg = json.optString("msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			hideLoading();
			if (result) {
				DialogUtil.showTips(mContext, R.string.scr_feedback_success, 1500, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						exit();
					}
				});
			} else {
				DialogUtil.showTips(mContext, TextUtils.isEmpty(errMsg) ? getString(R.string.scr_feedback_fail) : errMsg);
			}
		}
	}
}
