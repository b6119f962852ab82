/*
 * Runs account registration in two modes, phone and email, switched by the two tab labels.
 * updateToPhoneUi and updateToEmailUi decide which widgets show, and the create button later uses
 * the visibility of the code layout to pick its path. The phone path hands code fetching,
 * verification and every HTTP callback to a PhonePasswordUtil built in initUI. The email path
 * checks the fields in a fixed order, then CreateAccountTask posts them, fills the shared
 * GlobalInfo.userInfo, saves account and password in the "login" preferences and opens
 * UserInfoActivity. A TimeTask thread feeds a seconds countdown through handler to relabel the
 * code button.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BaseBean;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.PhonePasswordUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeFormatTask;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.UpLoadTimeZone;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends BaseActivity {

	/**
	 * The what value of the countdown messages that TimeTask sends and handler matches.
	 */
	private final static int MSG_TIME = 0;
	/**
	 * Start of the countdown in seconds; TimeTask sends every value from 30 down to 0, so 31
	 * messages about one second apart.
	 */
	private static final int TIME = 30;
	/**注册phone*/
	private static final int REGISTER_PHONE = 2;
	/**注册email */
	private static final int REGISTER_EMAIL = 1;
	private int REGISTERWAY = REGISTER_PHONE;
	private Button bt_close;
	private EditText etEmail, etPwd, etConfirmPwd, etCheckCode;
	private View layoutCheckCode;
	private Button btnCheckCode, btnCreate;
	private CheckBox cbAgree;
	private TextView tvAgree;
	private SharedPreferences loginPref;
	private PhonePasswordUtil phonePasswordUtil;
	TextView phone_way_regist_tv,emial_way_regist_tv;
	private View line_way_regist;
	private EditText et_phonenumber;
	private EditText et_phonenumber_tip;
	TextView tv_set_password;
	String phoneNumber = null;
	public static final String EXTRA_PHONE_VERIFICATION_CODE = "phone_verification_code";
	public static final String EXTRA_PHONE_NUMBER = "phone_number";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findView must run first, since initListener and initUI dereference the fields it fills.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createaccount);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		bt_close = (Button) findViewById(R.id.bt_close);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		etEmail = (EditText) findViewById(R.id.et_Email);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etConfirmPwd = (EditText) findViewById(R.id.et_confirmpwd);
		layoutCheckCode = findViewById(R.id.layout_checkcode);
		etCheckCode = (EditText) findViewById(R.id.et_checkcode);
		btnCheckCode = (Button) findViewById(R.id.btn_checkcode);
		cbAgree = (CheckBox) findViewById(R.id.cb_agree);
		tvAgree = (TextView) findViewById(R.id.tv_agree);
		btnCreate = (Button) findViewById(R.id.btn_create);
		line_way_regist = findViewById(R.id.line_way_regist);
		phone_way_regist_tv = (TextView) findViewById(R.id.phone_way_regist_tv);
		emial_way_regist_tv = (TextView) findViewById(R.id.emial_way_regist_tv);
		tv_set_password = (TextView) findViewById(R.id.tv_set_password);
		et_phonenumber_tip = (EditText) findViewById(R.id.et_phonenumber_tip);
		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
	}

	@Override
	public void initListener() {
		bt_close.setOnClickListener(this);
		btnCheckCode.setOnClickListener(this);
		btnCreate.setOnClickListener(this);
		phone_way_regist_tv.setOnClickListener(this);
		emial_way_regist_tv.setOnClickListener(this);

	}

	@Override
	public void initUI() {
		// CreateAccountTask writes the account and password into this preferences file after a
		// successful registration.
		loginPref = getSharedPreferences("login", MODE_PRIVATE);
		String clauseStr = getString(R.string.agree_clause);
		// The tag text must occur in the clause string, because all three spans start at its index
		// and run to the end of the string; e.g. a tag found at index 10 of a 30-character clause
		// styles characters 10 to 29.
		int index = clauseStr.indexOf(getString(R.string.agree_clause_tag));
		SpannableString s = new SpannableString(clauseStr);
		s.setSpan(new UnderlineSpan(), index, clauseStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new Clickable(), index, clauseStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.white_50)), index, clauseStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvAgree.setText(s);
		// Without LinkMovementMethod the TextView would not pass taps to the Clickable span.
		tvAgree.setMovementMethod(LinkMovementMethod.getInstance());
		// The screen opens in phone mode, so the code layout is visible from the start.
		updateToPhoneUi();
		// The helper is bound to the code button, the code field and the phone field, and works in
		// step-one phone registration mode.
		phonePasswordUtil = new PhonePasswordUtil(this, btnCheckCode,
				etCheckCode, et_phonenumber, PhonePasswordUtil.FUNCTION_PHONE_REGISTER_STEP_ONE);

	}



	@Override
	public void onSleepClick(View v) {
		// Views are matched by identity against the fields set in findView; clicks on any other
		// view do nothing here.
		if (v == bt_close) {
			exit();
		} else if (v == phone_way_regist_tv) {
			updateToPhoneUi();
		} else if (v == emial_way_regist_tv) {
			updateToEmailUi();
		} else if (v == btnCheckCode) {
			hideSoftKeyboard();
			phonePasswordUtil.getCode();
		}else if (v == btnCreate) {
			// The code layout is visible only in phone mode (updateToPhoneUi shows it,
			// updateToEmailUi hides it), so its visibility picks the path; in phone mode the
			// agreement flag is passed to the helper instead of being checked here.
			if (layoutCheckCode.getVisibility()==View.VISIBLE) {
				phonePasswordUtil.verifyVerficationCode(cbAgree.isChecked());
			}else{
				// Email path: each check runs in turn on trimmed input and returns at the first
				// failure with its tip, so only one problem is shown per tap; for example a
				// password of "abc12" passes the empty check and stops at the six-character
				// minimum.
				String email = etEmail.getText().toString().trim();
				String pwd = etPwd.getText().toString().trim();
				String confirmPwd = etConfirmPwd.getText().toString().trim();
				HashMap<String, String> args = new HashMap<String, String>();
				if (TextUtils.isEmpty(email)) {
					DialogUtil.showTips(mContext, R.string.email_empty);
					return;
				}
				if (!StringUtil.validateEmail(email)) {
					DialogUtil.showTips(mContext, R.string.email_address_error);
					return;
				}
				if (TextUtils.isEmpty(pwd)) {
					DialogUtil.showTips(mContext, R.string.pwd_empty);
					return;
				}

				if(pwd.length() < 6){
					DialogUtil.showTips(mContext, R.string.pwd_less_6);
					return;
				}

				if(!StringUtil.checkPwd(pwd)){
					DialogUtil.showTips(mContext, R.string.pwd_err);
					return;
				}

				if (TextUtils.isEmpty(confirmPwd)) {
					DialogUtil.showTips(mContext, R.string.confirm_pwd_empty);
					return;
				}

				// Both values were trimmed, so trailing spaces in either field don't cause a
				// mismatch.
				if (!pwd.equals(confirmPwd)) {
					DialogUtil.showTips(mContext, R.string.two_pwd_diff);
					return;
				}

				if (!cbAgree.isChecked()) {
					DialogUtil.showTips(mContext, R.string.not_agree_license);
					return;
				}

				args.put("username", email);
				// Type "1" is the same value as REGISTER_EMAIL; both password fields are sent.
				args.put("type", "1");
				args.put("password", pwd);
				args.put("password2", confirmPwd);
				// The task shows its own loading dialog and reports success or failure itself.
				new CreateAccountTask(mContext, args).execute();
			}
		}
	}

	/**
	 * 更新到邮箱注册界面
	 */
	private void updateToEmailUi() {
		// Email mode highlights the email tab, hides the code layout and the phone fields, and
		// shows the three email-path fields; the hidden code layout is what sends the create
		// button down the email path.
		emial_way_regist_tv.setTextColor(getResources().getColor(R.color.white));
		phone_way_regist_tv.setTextColor(getResources().getColor(R.color.white_30));
		layoutCheckCode.setVisibility(View.GONE);
		et_phonenumber_tip.setVisibility(View.GONE);
		et_phonenumber.setVisibility(View.GONE);
		etEmail.setVisibility(View.VISIBLE);
		etPwd.setVisibility(View.VISIBLE);
		etConfirmPwd.setVisibility(View.VISIBLE);

	}


	/**
	 * 更新到电话注册界面
	 */
	private void updateToPhoneUi() {
		// Sets the same eight properties as updateToEmailUi with the opposite values, so switching
		// back and forth leaves one consistent set visible.
		phone_way_regist_tv.setTextColor(getResources().getColor(R.color.white));
		emial_way_regist_tv.setTextColor(getResources().getColor(R.color.white_30));
		layoutCheckCode.setVisibility(View.VISIBLE);
		et_phonenumber_tip.setVisibility(View.VISIBLE);
		et_phonenumber.setVisibility(View.VISIBLE);
		etEmail.setVisibility(View.GONE);
		etPwd.setVisibility(View.GONE);
		etConfirmPwd.setVisibility(View.GONE);
	}


	@Override
	protected void onHttpCallback(int tag, BaseBean result) {
		// Every HTTP result reaching this activity goes to the phone helper, whatever the tag.
		phonePasswordUtil.onHttpCallback(tag,result);
	}

	/**
	 * Counts down on its own thread: it sends the current seconds, sleeps one second, then
	 * decrements, and ends after the message for 0; it touches no views itself, because handler
	 * does that.
	 */
	class TimeTask extends Thread {
		int time = TIME;

		@Override
		public void run() {
			while (time >= 0) {
				// arg1 carries the seconds left; arg2 is unused.
				Message msg = handler.obtainMessage(MSG_TIME, time, 0);
				handler.sendMessage(msg);
				SystemClock.sleep(1000);
				time--;
			}
		}

	}

	/**
	 * Tap handler for the clause link: it looks up the same range as initUI, lays a transparent
	 * background span over it and sets the text again before opening the license screen.
	 */
	class Clickable extends ClickableSpan implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String clauseStr = getString(R.string.agree_clause);
			int index = clauseStr.indexOf(getString(R.string.agree_clause_tag));
			SpannableString s = (SpannableString) tvAgree.getText();
			s.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), index,
					clauseStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvAgree.setText(s);
			startActivity(UserLicenseAgreementActivity.class);
		}

	}

	/**
	 * Requests a code for the username in params[0] with type "2"; the result is true only when
	 * the reply parses and its status is 0, while a null reply, a URL or IO error, or bad JSON
	 * gives false.
	 */
	class GetCheckCodeTask extends BaseTask<String, Integer, Boolean> {

		public GetCheckCodeTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {

		}

		@Override
		protected Boolean doInBackground(String... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("username", params[0]);
			args.put("type", "2");
			String res;
			try {
				res = HttpUtil.sendPost(WebUrlConfig.URL_ACTIVATE, args);
				LogUtil.log(TAG + " activate res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						return true;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the button stays disabled until handler receives the countdown's 0
			// message and re-enables it.
			if (result) {
				// 获取验证码成功后
				btnCheckCode.setEnabled(false);
				new TimeTask().start();
			} else {
				DialogUtil.showTips(mContext, R.string.get_checkcode_fail);
			}
		}

	}

	/**
	 * Email registration: onPreExe shows a loading dialog, doInBackground posts args and fills
	 * GlobalInfo.userInfo, and onPostExecute dismisses the dialog and then either moves on or
	 * shows an error.
	 */
	class CreateAccountTask extends BaseTask<Void, Void, Boolean> {

		LoadingDialog loadingDialog;
		String errMsg;
		HashMap<String, String> args;

		CreateAccountTask(Context context, HashMap<String, String> args) {
			super(context);
			this.args = args;
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String res;
			try {
				// Cookies held by HttpUtil are cleared before the registration post.
				HttpUtil.clearCookie();
				res = HttpUtil.sendPost(WebUrlConfig.URL_REGIST, args);
				LogUtil.log(TAG + " regist username:" + args.get("username") + ",res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					// Status 0 means success; the fields of "data" are copied into the shared
					// GlobalInfo.userInfo, with optInt giving 0 and optString an empty string for
					// any missing key.
					if (json.optInt("status") == 0) {
						json = json.optJSONObject("data");
						GlobalInfo.userInfo.userId = json.optInt("userId");
						GlobalInfo.userInfo.email = json.optString("email");
						GlobalInfo.userInfo.nickname = json.optString("nickname");
						GlobalInfo.userInfo.gender = json.optInt("gender");
						GlobalInfo.userInfo.height = json.optInt("height");
						GlobalInfo.userInfo.weight = json.optInt("weight");
						GlobalInfo.userInfo.birthday = json.optString("birthday");
						GlobalInfo.userInfo.mobile = json.optString("mobile");
						GlobalInfo.userInfo.picUrl = json.optString("avatar");
						// The password comes from the confirm field, which onSleepClick has
						// already checked to be equal to the password field.
						GlobalInfo.userInfo.setPassword(etConfirmPwd.getText()
								.toString().trim());
						return true;
					}
					// Any other status keeps the server's msg text for onPostExecute to show.
					errMsg = json.optString("msg");
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached for a null reply, a non-zero status or a caught exception; only the non-zero
			// status sets errMsg.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is dismissed on both outcomes.
			loadingDialog.dismiss();
			if (result) {
				// After success it uploads the time zone, starts a TimeFormatTask with 24 or 12
				// depending on TimeUtill.HourIs24, and stores the email and password in "login".
				UpLoadTimeZone  upLoadTime = new UpLoadTimeZone();
				upLoadTime.uploadTimeZone();

				int hourFormat = TimeUtill.HourIs24() ? 24 : 12;
				TimeFormatTask timeFormatTask  = new TimeFormatTask(hourFormat);
				timeFormatTask.start();

				SharedPreferences.Editor editor = loginPref.edit();
				editor.putString("account", GlobalInfo.userInfo.email);
				editor.putString("password", GlobalInfo.userInfo.getPassword());
				// commit writes synchronously, so the values are saved before the success tip
				// appears.
				editor.commit();

				// The next screen opens only when the tip is dismissed: UserInfoActivity gets
				// "from" = "createAccount" and the email, this activity exits, and every screen
				// except UserInfoActivity is popped.
				DialogUtil.showTips(mContext, R.string.create_account_success,
						1500, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								Intent intent = new Intent(mContext,
										UserInfoActivity.class);
								intent.putExtra("from", "createAccount");
								intent.putExtra("account",
										GlobalInfo.userInfo.email);
								startActivity4I(intent);
								exit();
								SleepApplication.getScreenManager()
										.popAllActivityExceptOne(
												UserInfoActivity.class);
							}
						});
			} else {
				// With no server message, including after a network or JSON failure, the generic
				// failure string is shown.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.create_account_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}

	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// the window token of the screen, also when no view holds the focus
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Bound to the thread that created the activity, so it can change btnCheckCode from TimeTask's
	 * messages; any what other than MSG_TIME is ignored.
	 */
	private Handler  handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_TIME:
					int time = msg.arg1;
					// At 0 the button is re-enabled with its fetch label; otherwise it shows the
					// seconds left, e.g. 12 becomes "-12s".
					if (time == 0) {
						btnCheckCode.setEnabled(true);
						btnCheckCode.setText(R.string.fetch);
					} else {
						btnCheckCode.setText("-" + time + "s");
					}
					break;
			}
		}
	};
}
