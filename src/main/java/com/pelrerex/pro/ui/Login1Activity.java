package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelrerex.steward.R;

/**
 * First screen without a saved login: log in (Login2Activity) or create an account
 * (CreateAccountActivity). The caller's "from" is passed on.
 */
public class Login1Activity extends BaseActivity {
	private Button btnLogin;
	private Button btnCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login1);
		findView();
		initListener();
	}

	@Override
	protected void findView() {
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnCreate = (Button) findViewById(R.id.btn_create);
	}

	@Override
	protected void initListener() {
		btnLogin.setOnClickListener(this);
		btnCreate.setOnClickListener(this);
	}

	@Override
	protected void onSleepClick(View v) {
		Intent intent;
		if (v == btnLogin) {
			intent = new Intent(this, Login2Activity.class);
		} else if (v == btnCreate) {
			intent = new Intent(this, CreateAccountActivity.class);
		} else {
			return;
		}
		intent.putExtra(EXTRA_FROM, getIntent().getStringExtra(EXTRA_FROM));
		startActivity4I(intent);
	}
}
