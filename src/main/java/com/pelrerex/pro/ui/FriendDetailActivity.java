/*
 * Shows a friend's profile, received as the serialized "user" extra, and lets the user follow or
 * unfollow that friend. The follow button is labelled from the user's relationShip value.
 * Following posts straight away from an AttentionTask. Unfollowing first asks for confirmation in
 * a YesNoDialog, then runs a CancelAttentionTask that posts the friend's id, removes the friend
 * from GlobalInfo.friends and rewrites the "friends" entry in the "login" preferences. Both tasks
 * show a non-cancelable loading dialog while they run. On success each sets RESULT_OK and closes
 * the screen once its tip dialog is acknowledged or dismissed.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友详情Activity
 *
 */
public class FriendDetailActivity extends BaseActivity{
	private ImageView ivPhoto;
	private TextView tvName;
	private TextView tvDevice;
	private Button btnAttention;
	/**
	 * Filled from the intent in initUI and then read by both tasks, including from their
	 * background threads.
	 */
	private UserInfo user;
	/**
	 * Kept as a field so onBtnYesClick can dismiss the same dialog it confirmed.
	 */
	private YesNoDialog warnDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_frienddetail);
		// findView must run before initListener and initUI, because both use the view fields it
		// assigns.
		findView();
		initListener();
		initUI();
	}
	
	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvDevice = (TextView) findViewById(R.id.tv_device);
		btnAttention = (Button) findViewById(R.id.btn_attention);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnAttention.setOnClickListener(this);
	}


	@Override
	protected void initUI() {
		user = (UserInfo) getIntent().getSerializableExtra("user");
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.friend_detail);
		
		if(!TextUtils.isEmpty(user.picUrl)){
			ImageLoader.getInstance().displayImage(user.picUrl, ivPhoto,
					SleepApplication.getScreenManager().getImageOption());
		}
		tvName.setText(user.nickname);
		// Device types not listed in the switch leave this text empty. Types 1 and 4 give the same
		// label, and 5 to 8 pick different titles around the bed product name; for example, type 6
		// uses title_simpleWifiDevice.
		String deviceInfo = "";
		if(user.bleDevice != null){
			switch (user.bleDevice.deviceType) {
			case 3:
				deviceInfo = StringUtil.getNameString(R.string.name_only, StringUtil.Product_name_pillow);
				break;
			case 1:
				deviceInfo = StringUtil.getNameString(R.string.name_only, StringUtil.Product_name_reston);
				break;
			case 4:
				deviceInfo = StringUtil.getNameString(R.string.name_only, StringUtil.Product_name_reston);
				break;
			case 5:
				deviceInfo = StringUtil.getNameString(R.string.title_simpleBleDevice, StringUtil.Product_name_bed);
				break;
			case 6:
				deviceInfo = StringUtil.getNameString(R.string.title_simpleWifiDevice, StringUtil.Product_name_bed);
				break;
			case 7:
				deviceInfo = StringUtil.getNameString(R.string.title_doubleBleDevice, StringUtil.Product_name_bed);
				break;
			case 8:
				deviceInfo = StringUtil.getNameString(R.string.title_doubleWifiDevice, StringUtil.Product_name_bed);
				break;
			}
		}else{
			deviceInfo = getString(R.string.no_device);
		}
		tvDevice.setText(deviceInfo);
		// A relationShip of 4 gives the cancel label; any other value gives the follow label.
		if(user.relationShip != 4){
			btnAttention.setText(R.string.attention);
		}else{
			btnAttention.setText(R.string.cancel_attention);
		}
	}


	@Override
	public void onSleepClick(View v) {
		if(v == ivLeft){
			exit();
		}else if(v == btnAttention){
			// This is the same test initUI used for the label, so following starts at once while
			// unfollowing waits for the confirmation dialog.
			if(user.relationShip != 4){
				new AttentionTask(mContext).execute();
			}else{
				String msg = getString(R.string.cancel_attention_tips, user.nickname);
				warnDialog = new YesNoDialog(mContext);
				warnDialog.setInfo(R.string.tips, msg);
				warnDialog.setBtnLabel(R.string.ok, R.string.cancel);
				warnDialog.setOnYesBtnClickListener(onBtnYesClick);
				warnDialog.show();
			}
		}
	}
	
	/**
	 * Closes the confirmation dialog before starting the unfollow request, so only the loading
	 * dialog stays on screen.
	 */
	private View.OnClickListener onBtnYesClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			warnDialog.dismiss();
			new CancelAttentionTask(mContext).execute();
		}
	};

	/**
	 * Follows the user; onPreExe shows the blocking loading dialog, doInBackground does the
	 * network call, and onPostExecute reports the outcome on the UI thread.
	 */
	class AttentionTask extends BaseTask<Void, Void, Boolean>{
		LoadingDialog loadingDialog;
		String errMsg;
		
		AttentionTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			try{
				HashMap<String, String> args = new HashMap<String, String>();
				// The followed user is identified to the server by email, sent under the key
				// "username".
				args.put("username", user.email);				
				String res = HttpUtil.sendPost(WebUrlConfig.URL_ATTENTION_USER, args);
				if(res != null){
					JSONObject json = new JSONObject(res);
					// Status 0 counts as success; any other status keeps the server's "msg" in
					// errMsg. A null response or a caught exception returns false with errMsg
					// still empty, so onPostExecute falls back to the generic failure text.
					if(json.optInt("status") == 0){						
						return true;
					}else{
						errMsg = json.optString("msg");
					}
				}
			}catch(MalformedURLException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			if(result){
				// Disabling back and the button leaves the tip's OK button as the only way out, so
				// the request cannot be sent twice.
				ivLeft.setClickable(false);
				btnAttention.setEnabled(false);
				String msg = getString(R.string.attention_success_tips, user.nickname);
				// The female wording is used only when the locale is not simplified Chinese and
				// gender equals 2.
				if(!SleepUtil.isSimpleChinese(mContext) && (2 == user.gender)){
					msg = getString(R.string.attention_success_tips_femal, user.nickname);
				}
				TipsDialog tips = new TipsDialog(mContext);
				tips.setCancelable(false);
				tips.setInfo(0, msg);
				tips.setOKListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						setResult(RESULT_OK);
						exit();
					}
					
				});
				tips.show();
			}else{
				if(TextUtils.isEmpty(errMsg)){
					errMsg = getString(R.string.attention_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}
	
	class CancelAttentionTask extends BaseTask<Void, Void, Boolean>{
		LoadingDialog loadingDialog;
		String errMsg;
		
		CancelAttentionTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				HashMap<String, String> args = new HashMap<String, String>();
				// Unlike following, unfollowing identifies the friend by numeric userId.
				args.put("friendUserId", String.valueOf(user.userId));				
				String res = HttpUtil.sendPost(WebUrlConfig.URL_CANCEL_ATTENTION, args);
				LogUtil.log(TAG+" cancel attention uid:"+user.userId+",res:"+res);
				if(res != null){
					JSONObject json = new JSONObject(res);
					if(json.optInt("status") == 0){
						// The local friend list and its saved copy change only after the server
						// reports status 0, which keeps GlobalInfo.friends and the stored
						// "friends" string in step. The synchronous commit runs on the background
						// thread.
						SleepUtil.delFriend(user.userId);
						String jfriends = SleepUtil.getUsersJsonArrayString(GlobalInfo.friends);
						SharedPreferences loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
						loginPref.edit().putString("friends", jfriends).commit();
						return true;
					}else{
						errMsg = json.optString("msg");
					}
				}
			}catch(MalformedURLException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			if(result){
				ivLeft.setClickable(false);
				// The screen sets RESULT_OK and exits from the tip's dismiss listener, so it
				// closes however the tip goes away.
				DialogUtil.showTips(mContext, R.string.cancel_attention_success, 1000, new DialogInterface.OnDismissListener() {				
					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(RESULT_OK);
						exit();
					}
				});
			}else{
				if(TextUtils.isEmpty(errMsg)){
					errMsg = getString(R.string.cancel_attention_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}
}
