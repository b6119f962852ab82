/*
 * Account settings screen that shows the login account stored under "account" in the "login"
 * preferences. If StringUtil.checkPhoneNumber accepts it, the "+86 " prefix is stripped and only
 * the phone row and its divider stay visible. Otherwise only the email row is shown, with the
 * account text or a "not bound" label when it is empty. Clicks go through onSleepClick: back
 * closes the screen and the change-password row opens ChangePwdActivity.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.steward.R;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 账号管理
 */
public class AccountManageActivity extends BaseActivity{

	//邮箱父布局
	private View vEmailParent;
	//手机父布局
	private View vPhoneParent;
	//更改密码父布局
	private View vChangePwd;
	//邮箱对应的线
	private View view_Line_email;
	//手机对应的线
	private View view_Line_phone;
	//更改密码对应的线
	private View view_Line_changepwd;
	//用户邮箱显示控件
	private TextView tvEmail;
	//用户手机显示控件
	private TextView tvPhone;
	private LoadingDialog loadingDialog;
	private String uid;
	//登录界面的数据
	private SharedPreferences loginPref;
	private UMSocialService mController;
	private String openid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded before initUI, which reads the stored account from it.
		loginPref = getSharedPreferences("login",
				Context.MODE_PRIVATE);
		igoneRom(true);
		setContentView(R.layout.activity_accountmanage);
		findView();
		initListener();
		initUI();
	}
	
	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);// 返回
		tvTitle = (TextView) findViewById(R.id.tv_title);// title
		tvEmail = (TextView) findViewById(R.id.tv_email);//邮箱
		tvPhone = (TextView) findViewById(R.id.tv_phone);//手机
		vEmailParent = findViewById(R.id.email_parent);
		vPhoneParent = findViewById(R.id.phone_parent);
		vChangePwd = findViewById(R.id.changepwd);
		view_Line_email = findViewById(R.id.view_Line_email);
		view_Line_phone = findViewById(R.id.view_Line_phone);
		view_Line_changepwd = findViewById(R.id.view_Line_changepwd);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		vEmailParent.setOnClickListener(this);
		vPhoneParent.setOnClickListener(this);
		vChangePwd.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.account_manage);
		
		//如果本地保存的邮箱是手机号
		String account = loginPref.getString("account", "");
		if(StringUtil.checkPhoneNumber(account)){
			// "+86 " is 4 characters, so substring(4) removes it from the front: "+86 1234"
			// becomes "1234".
			if (account.contains("+86 ")) {
				account=account.substring(4);
			}
			tvPhone.setText(account);
			vPhoneParent.setVisibility(View.VISIBLE);
			vEmailParent.setVisibility(View.GONE);
			// Only one account row is shown, and the divider of the hidden row is hidden with it.
			view_Line_email.setVisibility(View.GONE);
		}else{
			if (!TextUtils.isEmpty(account)) {
				tvEmail.setText(account);
			}else {
				// An empty or missing account shows the not-bound label instead of blank text.
				tvEmail.setText(R.string.not_bind);
			}
			vPhoneParent.setVisibility(View.GONE);
			view_Line_phone.setVisibility(View.GONE);
			vEmailParent.setVisibility(View.VISIBLE);
		}
		
	}
	
	private SlipButton.OnCheckChangedListener onCheckChangedListener = new SlipButton.OnCheckChangedListener() {

		@Override
		public void onCheckChanged(SlipButton slipButton,boolean checkState) {

		}
	};
	
	@Override
	public void onSleepClick(View v) {
		// The base handler runs first, then this screen's own rows are handled.
		super.onSleepClick(v);
		if (v == ivLeft) {
			exit();
		} else if(v == vEmailParent){

		}else if(v == vPhoneParent){

		}else if (v == vChangePwd) {
			startActivity(ChangePwdActivity.class);
		}
	}
	
	
}
