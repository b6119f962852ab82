/*
 * Runs the phone-number password screens: setting a password as the second step of phone
 * registration, and the two steps of recovering a password by phone. initUI picks the mode from
 * the from extra. The function field then decides which views are visible and what the create
 * button does. Each mode builds a matching PhonePasswordUtil, and this activity passes it button
 * clicks and HTTP callbacks.
 */
package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerex.pro.bean.BaseBean;
import com.pelrerex.pro.utils.PhonePasswordUtil;
import com.pelrerex.steward.R;

public class PhonePasswordActivity extends BaseActivity {
	private String from = null;
	public final static int FUNCTION_PHONE_PASSWORD_FIND_FIRST = 1;// 根据手机找回密码第一步
	public final static int FUNCTION_PHONE_PASSWORD_FIND_SECOND = 2;// 根据手机找回密码第二步
	public final static int FUNCTION_PHONE_REGISTER_SECOND = 3;// 手机注册第二步
	/**
	 * Current step, one of the FUNCTION_ constants. It stays 0, matching none of them, until a
	 * mode is chosen.
	 */
	private int function;
	private EditText et_phonenumber_tip, etCheckCode, et_pwd, et_phonenumber;
	private Button bt_close, btnCheckCode, btnCreate;
	private PhonePasswordUtil phonePasswordUtil;
	private View rl_phone_search_pwd, layoutCheckCode, line_way_regist;
	private TextView tv_set_password;
	private String phoneNumber = null;// 保存手机号填写页面填写的手机号
	private String verificationCode = null;// 保存手机输入验证码页面填写的验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_password);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		line_way_regist = findViewById(R.id.line_way_regist);
		layoutCheckCode = findViewById(R.id.layout_checkcode);
		rl_phone_search_pwd = findViewById(R.id.rl_phone_search_pwd);
		tv_set_password = (TextView) findViewById(R.id.tv_set_password);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		etCheckCode = (EditText) findViewById(R.id.et_checkcode);
		et_phonenumber_tip = (EditText) findViewById(R.id.et_phonenumber_tip);
		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
		btnCheckCode = (Button) findViewById(R.id.btn_checkcode);
		btnCreate = (Button) findViewById(R.id.btn_create);
		bt_close = (Button) findViewById(R.id.bt_close);
	}

	@Override
	public void initListener() {
		bt_close.setOnClickListener(this);
		btnCheckCode.setOnClickListener(this);
		btnCreate.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		line_way_regist.setVisibility(View.GONE);
		tv_set_password.setVisibility(View.VISIBLE);
		from = getIntent().getStringExtra("from");

		Log.e(TAG, "initUI============== from:" + from);
		// createAccount opens straight into password setting. Login2Activity starts at the
		// find-password step that asks for the number and a verification code.
		if("createAccount".equals(from)){
			updateToSetPasswordUI(FUNCTION_PHONE_REGISTER_SECOND);
			getIntent().getStringExtra("phone_number");
			getIntent().getStringExtra("phone_verification_code");
		}else if("Login2Activity".equals(from)){
			updateToSearchPasswordUI();
			function=FUNCTION_PHONE_PASSWORD_FIND_FIRST;
			phonePasswordUtil= new PhonePasswordUtil(PhonePasswordActivity.this, btnCheckCode, etCheckCode, et_phonenumber, 4);
		}
	}

	/**
	 * Shows the number-and-code block and hides the password field. It leaves the function field
	 * unchanged, so callers must set it.
	 */
	public void updateToSearchPasswordUI() {
		rl_phone_search_pwd.setVisibility(View.VISIBLE);
		et_pwd.setVisibility(View.GONE);
		tv_set_password.setText(R.string.forget_psw_phone);
	}

	/**
	 * Stores the step, switches the visible block to the password field and replaces
	 * phonePasswordUtil with one built for that step. The registration step takes its number and
	 * code from the intent extras. The second find step takes them from the fields set by setData,
	 * so setData must run first.
	 */
	public void updateToSetPasswordUI(int function) {
		PhonePasswordActivity.this.function = function;
		rl_phone_search_pwd.setVisibility(View.GONE);
		et_pwd.setVisibility(View.VISIBLE);
		tv_set_password.setText(R.string.password_setting);
		Log.e(TAG, "updateToSetPasswordUI================== function:" + function, new Throwable());
		if (function == FUNCTION_PHONE_REGISTER_SECOND) {
			String phoneNumber = getIntent().getStringExtra("phone_number");
			String phoneVerificationCode = getIntent().getStringExtra("phone_verification_code");
			phonePasswordUtil=new PhonePasswordUtil(PhonePasswordActivity.this, et_pwd, phoneNumber, phoneVerificationCode);
		} else if (function == FUNCTION_PHONE_PASSWORD_FIND_SECOND) {
			phonePasswordUtil=new PhonePasswordUtil(PhonePasswordActivity.this, et_pwd, phoneNumber, verificationCode);
		}
	}

	/**
	 * Keeps the number and code from the first find-password step for the second step.
	 */
	public void setData(String phoneNumber, String verificationCode) {
		this.phoneNumber = phoneNumber;
		this.verificationCode = verificationCode;
	}

	@Override
	protected void onSleepClick(View v) {
		switch (v.getId()) {
		case R.id.btn_checkcode:
			phonePasswordUtil.getVerificationForFindPassword();
			break;
		// The same button submits whichever step is current: registration, the first find step or
		// the second.
		case R.id.btn_create:
			if (function == FUNCTION_PHONE_REGISTER_SECOND) {
				phonePasswordUtil.doRegister();
			} else if (function == FUNCTION_PHONE_PASSWORD_FIND_FIRST) {
				phonePasswordUtil.findPhonePasswordFirstClick();
			}else if(function == FUNCTION_PHONE_PASSWORD_FIND_SECOND){
				phonePasswordUtil.findPhonePasswordSecondClick();
			}
			break;
		case R.id.bt_close:
			exit();
			break;
		}
	}

	@Override
	protected void onHttpCallback(int requestCode, BaseBean baseBean) {
		// Every HTTP result is passed to the util built for the current step.
		phonePasswordUtil.onHttpCallback(requestCode, baseBean);
	}
}
