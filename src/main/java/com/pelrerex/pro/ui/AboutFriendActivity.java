/*
 * Lets the user rename a followed friend or stop following them. The friend is found in GlobalInfo
 * by the "userId" intent extra, and the screen shows their nickname and current display name.
 * Leaving, by the back icon or the back key, always goes through saveRemarkName, which posts the
 * new remark name in SaveRemarkNameTask and closes only after the request ends. The
 * cancel-attention button shows a confirmation dialog, and Yes runs CancelAttentionTask, which
 * removes the friend from GlobalInfo.friends and writes the list to the "login" preferences. One
 * yes/no dialog and its two listeners are shared by both flows, and the flag field tells them
 * which flow is active. The caller learns the outcome from the result codes BACK and
 * CANCELAttention.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutFriendActivity extends BaseActivity {
	/**
	 * Result codes for the caller: BACK after the remark is saved or the user gives up retrying,
	 * CANCELAttention after the friend is removed.
	 */
	public static final int BACK = 1001;
	public static final int CANCELAttention = 1002;

	private TextView tvNickname;
	private EditText etRemarkName;
	private Button btnCancelAttention;

	private YesNoDialog warnDialog;
	private LoadingDialog loadingDialog;
	/**
	 * Which flow owns the shared dialog: 1 is the cancel-attention confirmation, 2 is the retry
	 * after a failed save; set it before showWarnDialog, since both button listeners switch on it.
	 */
	int flag;
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_aboutfriend);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvNickname = (TextView) findViewById(R.id.tv_nickname);
		etRemarkName = (EditText) findViewById(R.id.et_remarkname);
		btnCancelAttention = (Button) findViewById(R.id.btn_cancel_attention);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnCancelAttention.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		// Defaults to 0 if the extra is absent; the looked-up friend is dereferenced without a
		// check, so the caller must pass an id present in GlobalInfo.
		userId = getIntent().getIntExtra("userId", 0);
		UserInfo user = GlobalInfo.getFriend(userId);

		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);

		tvTitle.setText(getString(R.string.abount_friend, user.getDisplayName()));
		tvNickname.setText(user.nickname);
		etRemarkName.setText(user.getDisplayName());
		// Puts the cursor after the existing text so typing appends to it.
		etRemarkName.setSelection(etRemarkName.length());
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			// Does not exit here; the save task closes the screen when the request finishes.
			saveRemarkName();
		} else if (v == btnCancelAttention) {
			UserInfo user = GlobalInfo.getFriend(userId);
			String msg = getString(R.string.cancel_attention_tips, user.nickname);
			flag = 1;
			showWarnDialog(msg, R.string.ok, R.string.cancel);
		}
	}

	private void showWarnDialog(String msg, int yesId, int noId) {
		// A new dialog is built on each call and stored in warnDialog, which the button listeners
		// dismiss.
		warnDialog = new YesNoDialog(mContext);
		warnDialog.setInfo(0, msg);
		warnDialog.setBtnLabel(yesId, noId);
		warnDialog.setOnYesBtnClickListener(onBtnYesClick);
		warnDialog.setOnNoBtnClickListener(onBtnNoClick);
		warnDialog.show();
	}


	private View.OnClickListener onBtnYesClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dismissed before acting, so a retry that fails again can open a fresh dialog.
			warnDialog.dismiss();
			switch (flag) {
			case 2:
				saveRemarkName();
				break;
			case 1:
				new CancelAttentionTask(mContext).execute();
				break;
			}
		}
	};

	private View.OnClickListener onBtnNoClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			warnDialog.dismiss();
			switch (flag) {
			case 2:
				// Declining the retry re-enables the back icon, which saveRemarkName disabled, and
				// leaves with BACK without saving; at flag 1 No only closes the dialog.
				ivLeft.setEnabled(true);
				setResult(BACK);
				exit();
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This local flag shadows the field and only carries the return value; the dialog state is
		// untouched.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key is consumed and leads to a save, so it never closes the screen
			// directly.
			saveRemarkName();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void saveRemarkName() {
		String remarkName = etRemarkName.getText().toString().trim();
		// The text is trimmed first, so "  " becomes "" and the user stays on the screen with a
		// tip and focus on the field.
		if (TextUtils.isEmpty(remarkName)) {
			DialogUtil.showTips(mContext, R.string.tips_remark_name_empty);
			etRemarkName.requestFocus();
			return;
		}
		// Disabled while the request runs to block a second save, then re-enabled in onPostExecute
		// or by No in the retry dialog.
		ivLeft.setEnabled(false);
		new SaveRemarkNameTask(mContext, remarkName).execute();
	}

	private void showWaitDialog() {
		loadingDialog = new LoadingDialog(mContext);
		loadingDialog.setMessage(R.string.waiting);
		// Cannot be dismissed by the user, so the wait stays up until the task's onPostExecute
		// dismisses it.
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
	}

	// 取消关注
	class CancelAttentionTask extends BaseTask<Void, Void, Boolean> {
		String errMsg;
		/**
		 * This task keeps its own wait dialog, separate from the activity field that
		 * showWaitDialog sets.
		 */
		LoadingDialog loadingDialog;

		CancelAttentionTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("friendUserId", String.valueOf(userId));
				String res = HttpUtil.sendPost(WebUrlConfig.URL_CANCEL_ATTENTION, args);
				LogUtil.log(TAG + " cancel attention uid:" + userId + ",res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					// Status 0 means success; optInt also yields 0 when the reply has no status
					// key.
					if (status == 0) {
						// The friend is removed in memory, and the updated list is written to the
						// "login" preferences as JSON under "friends" so it persists; commit
						// blocks, which is acceptable on this background thread.
						SleepUtil.delFriend(userId);
						String jfriends = SleepUtil.getUsersJsonArrayString(GlobalInfo.friends);
						SharedPreferences loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
						loginPref.edit().putString("friends", jfriends).commit();
						return true;
					} else {
						// The server's message is kept for onPostExecute to show in place of the
						// generic failure text.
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
			// A null reply, a non-zero status and any caught exception all end here as failure.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			if (result) {
				// The result code is set and the screen closed only when the success tip is
				// dismissed.
				DialogUtil.showTips(mContext, R.string.cancel_attention_success, 1500, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(CANCELAttention);
						exit();
					}
				});

			} else {
				if (TextUtils.isEmpty(errMsg))
					errMsg = getString(R.string.cancel_attention_fail);
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

	// 保存备注名称
	class SaveRemarkNameTask extends BaseTask<Void, Void, Boolean> {
		String errMsg;
		String remarkname;

		SaveRemarkNameTask(Context context,String remarkname) {
			super(context, 1);
			this.remarkname = remarkname;
		}

		@Override
		public void onCancel() {
			// Offers a retry with flag 2: Yes calls saveRemarkName again, No leaves with BACK.
			super.onCancel();
			String msg = getString(R.string.save_friend_data_fail);
			flag = 2;
			showWarnDialog(msg, R.string.retry, R.string.cancel);
		}

		@Override
		protected void onPreExe() {
			// Sets the activity's loadingDialog, which onPostExecute dismisses after a null check.
			showWaitDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("friendUserId", String.valueOf(userId));
				args.put("remarkName", remarkname);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_REMARKNAME, args);
				LogUtil.log(TAG + " setRemarkName uid:" + userId + ",res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					if (status == 0) {
						UserInfo friend = GlobalInfo.getFriend(userId);
						// Only the in-memory friend is updated; unlike cancel attention, nothing
						// is written to preferences here.
						friend.remarkname = remarkname;
						return true;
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
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ivLeft.setEnabled(true);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			if (result) {
				// On success the caller gets BACK and the screen closes at once.
				setResult(BACK);
				exit();
			} else {
				if (TextUtils.isEmpty(errMsg))
					errMsg = getString(R.string.remark_name_save_fail);
				// A failed save also closes the screen once the tip is dismissed, so the edited
				// name is not kept.
				DialogUtil.showTips(mContext, errMsg, 1000, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						exit();
					}
				});
			}
		}
	}
}
