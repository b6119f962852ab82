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
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.StringUtil;

import org.json.JSONObject;

import java.util.HashMap;

import com.pelrerex.steward.R;

/**
 * Changes the login password (URL_RESET_PWD with the old and the new one); the new one is saved
 * to the "login" preferences for the next automatic login.
 */
public class ChangePwdActivity extends BaseActivity {
	private EditText etOldPwd;
	private EditText etNewPwd;
	private EditText etConfirmPwd;
	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etOldPwd = (EditText) findViewById(R.id.et_old_pwd);
		etNewPwd = (EditText) findViewById(R.id.et_new_pwd);
		etConfirmPwd = (EditText) findViewById(R.id.et_confirm_pwd);
		btnOk = (Button) findViewById(R.id.btn_ok);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnOk.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		tvTitle.setText(R.string.scr_change_pwd);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnOk) {
			String oldPwd = etOldPwd.getText().toString();
			String newPwd = etNewPwd.getText().toString();
			if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
				DialogUtil.showTips(mContext, R.string.pwd_empty);
			} else if (TextUtils.isEmpty(etConfirmPwd.getText().toString())) {
				DialogUtil.showTips(mContext, R.string.confirm_pwd_empty);
			} else if (!newPwd.equals(etConfirmPwd.getText().toString())) {
				DialogUtil.showTips(mContext, R.string.two_pwd_diff);
			} else if (newPwd.length() < 6) {
				DialogUtil.showTips(mContext, R.string.pwd_less_6);
			} else if (!StringUtil.checkPwd(newPwd)) {
				DialogUtil.showTips(mContext, R.string.pwd_err);
			} else {
				new ChangePwdTask(mContext, oldPwd, newPwd).execute();
			}
		}
	}

	class ChangePwdTask extends BaseTask<Void, Void, Boolean> {
		private String oldPwd;
		private String newPwd;
		private String errMsg;

		ChangePwdTask(Context context, String oldPwd, String newPwd) {
			super(context);
			this.oldPwd = oldPwd;
			this.newPwd = newPwd;
		}

		@Override
		protected void onPreExe() {
			showLoading(R.string.waiting);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("oldPassword", oldPwd);
			args.put("newPassword", newPwd);
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_RESET_PWD, args);
				LogUtil.log(TAG + " change pwd res:" + res);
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
				GlobalInfo.userInfo.setPassword(newPwd);
				getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("password", newPwd).commit();
				DialogUtil.showTips(mContext, R.string.change_pwd_success, 1500, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						exit();
					}
				});
			} else {
				DialogUtil.showTips(mContext, TextUtils.isEmpty(errMsg) ? getString(R.string.change_pwd_fail) : errMsg);
			}
		}
	}
}
