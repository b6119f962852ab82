/*
 * Lets the user look up another account by email or phone number and open its detail screen when
 * it is found. Input from the search icon or the keyboard's search action goes through search(),
 * which checks it and starts SearchTask. The task posts the account to the server off the main
 * thread and turns the reply into a UserInfo with its devices. On success it starts
 * FriendDetailActivity for a result; when that screen returns RESULT_OK, onActivityResult passes
 * RESULT_OK on to this screen's caller and closes it.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Nox;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.CheckInvalidUtils;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加关注
 *
 */
public class SearchFriendActivity extends BaseActivity {
	
	TextView attention_friend_tips;
	private EditText etAccount;
	private ImageView ivSearch;
	
	/**
	 * Request code for the detail screen; onActivityResult reacts only to this code, so this
	 * screen closes only after that screen returns RESULT_OK.
	 */
	private final int REQCODE_ATTENTION = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attentionfriend);
	
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		attention_friend_tips=(TextView)findViewById(R.id.attention_friend_tips);
		ivLeft = (ImageView)findViewById(R.id.iv_left);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		etAccount = (EditText)findViewById(R.id.et_account);
		ivSearch = (ImageView)findViewById(R.id.iv_search);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		etAccount.addTextChangedListener(textWatcher);
		etAccount.setOnEditorActionListener(editorActionListener);
		ivSearch.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		attention_friend_tips.setText(StringUtil.getNameString(R.string.attention_friend_tips,StringUtil.Company_name));
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		int padding = getResources().getDimensionPixelSize(R.dimen.dp8);
		ivLeft.setPadding(padding, 0, 0, 0);
		
		tvTitle.setText(R.string.search_friends_title);
		// Starts disabled because the field is empty; textWatcher turns it on once any character
		// is typed.
		ivSearch.setEnabled(false);
	}

	@Override
	public void onSleepClick(View v) {
		if(ivLeft == v) {
			exit();
		} else if(ivSearch == v) {
			String account = etAccount.getText().toString().trim();
			search(account);
			
		}
	}
	
	/**
	 * Shared by the icon and the keyboard search action. It shows a tip and sends no request for
	 * an empty value, for one that is neither a valid email nor a phone number, and for the
	 * signed-in user's own email. That last check uses the text before any area code is added.
	 */
	private void search(String account) {
		if(TextUtils.isEmpty(account)) {
			DialogUtil.showTips(mContext, R.string.insert_friend_account);
		} else {
			if(!(StringUtil.validateEmail(account)||CheckInvalidUtils.checkPhoneNumber(account))){
				DialogUtil.showTips(mContext, R.string.account_type_erro);
				return;
			}
			
			if(account.equals(GlobalInfo.userInfo.email)){
				DialogUtil.showTips(mContext, R.string.search_friend_err);
				return;
			}
			//补上手机区号
			if(CheckInvalidUtils.checkPhoneNumber(account) && !account.contains("+86 ")) {
				account = "+86 " + account;
			}
			new SearchTask(mContext, account).execute();
		}
	}
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean ret = false;
			if(actionId == EditorInfo.IME_ACTION_SEARCH) {
				String account = etAccount.getText().toString().trim();
				search(account);
				ret = true;
			}
			
			return ret;
		}
	};
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			// Uses the untrimmed length, so spaces alone enable the icon; search() then trims them
			// away and shows the empty-account tip.
			if(str.length() > 0) {
				ivSearch.setEnabled(true);
			} else {
				ivSearch.setEnabled(false);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == REQCODE_ATTENTION) {
			setResult(RESULT_OK);
			exit();
		}
	}

/**
 * Declared inside the activity, so it uses the activity's startActivity4Result, getString and
 * REQCODE_ATTENTION. The loading dialog shown in onPreExe is dismissed in onPostExecute whatever
 * the result.
 */
class SearchTask extends BaseTask<Void, Void, UserInfo> {
	
	String account;
	/**
	 * Set only when the server answers with a non-zero status; it stays null on network, URL or
	 * JSON failures, which onPostExecute then reports with the generic failure text.
	 */
	String errMsg;
	LoadingDialog loadingDialog;
	
	SearchTask(Context context, String account) {
		super(context);
		this.account = account;
	}

	@Override
	protected void onPreExe() {
		loadingDialog = new LoadingDialog(mContext);
		loadingDialog.setMessage(R.string.waiting);
		loadingDialog.show();
	}

	@Override
	protected UserInfo doInBackground(Void... params) {
		UserInfo user = null;
		try {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("username", account);
			
			String res = HttpUtil.sendPost(WebUrlConfig.URL_SEARCH_USER, args);
			Log.d("SB", "返回的数据信息=="+res);
			if(res != null) {
				JSONObject json = new JSONObject(res);
				int status = json.optInt("status");
				if(status == 0) {
					json = json.optJSONObject("data");
					int relationShip = json.optInt("relationship");
					JSONObject userJson = json.optJSONObject("userInfo");
					user = JsonParser.parseUserInfo(userJson);
					// The account as searched, including any "+86 " prefix, is stored in the
					// user's email field.
					user.email = account;
					user.relationShip = relationShip;
					
					JSONArray devicesJson = json.optJSONArray("devices");
					int len = 0;
					if(devicesJson != null) {
						len = devicesJson.length();
					}
					// Each entry fills one slot on the user: type 2 becomes the Nox and any other
					// type becomes the BleDevice, so when several entries share a kind, the last
					// one wins.
					for(int i=0;i<len;i++) {
						JSONObject deviceJson = devicesJson.optJSONObject(i);
						short deviceType = (short)deviceJson.optInt("deviceType");
						if(deviceType == 2) {
							Nox nox = new Nox();
							nox.deviceId = deviceJson.optString("deviceId");
							// The same "deviceVersion" value is kept twice, parsed as a float and
							// as the raw string; for example, "1.5" gives 1.5f and "1.5".
							nox.versionCode = (float)deviceJson.optDouble("deviceVersion");
							nox.versionName = deviceJson.optString("deviceVersion");
							user.nox = nox;
						} else {
							BleDevice bleDevice = new BleDevice();
							bleDevice.deviceId = deviceJson.optString("deviceId");
							bleDevice.deviceType = deviceType;
							bleDevice.versionCode = (float)deviceJson.optDouble("deviceVersion");
							bleDevice.versionName = deviceJson.optString("deviceVersion");
							user.bleDevice = bleDevice;
						}
					}
					
				} else {
					errMsg = json.optString("msg");
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null on every failure path: no response, a non-zero status, or a caught exception.
		return user;
	}
	
	@Override
	protected void onPostExecute(UserInfo result) {
		super.onPostExecute(result);
		loadingDialog.dismiss();
		if(result != null) {
			Intent intent = new Intent(mContext, FriendDetailActivity.class);
			intent.putExtra("user", result);
			startActivity4Result(intent, REQCODE_ATTENTION);
		} else {
			// optString gives an empty string when "msg" is missing, so that case also falls back
			// to the generic text.
			if(TextUtils.isEmpty(errMsg)) {
				errMsg = getString(R.string.search_fail);
			}
			DialogUtil.showTips(mContext, errMsg);
		}
	}
	
}

}
