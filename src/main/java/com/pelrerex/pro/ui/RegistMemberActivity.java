package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.YesNoDialog;

import org.json.JSONObject;

import java.util.HashMap;

import com.pelrerex.steward.R;

/**
 * A family member's page (extra "user"): shows the member and removes it from the account
 * (URL_DELETE_MEMBER), from GlobalInfo.members and from the stored member list.
 */
public class RegistMemberActivity extends BaseActivity {
	private UserInfo user;
	private ImageView ivPhoto;
	private TextView tvName;
	private TextView tvInfo;
	private Button btnDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_member);
		user = (UserInfo) getIntent().getSerializableExtra("user");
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
		tvInfo = (TextView) findViewById(R.id.tv_info);
		btnDelete = (Button) findViewById(R.id.btn_delete);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		tvTitle.setText(R.string.scr_family_member);
		if (user == null) {
			btnDelete.setEnabled(false);
			return;
		}
		tvName.setText(user.getDisplayName());
		tvInfo.setText(getString(user.gender == 2 ? R.string.scr_female : R.string.scr_male) + "  "
				+ (TextUtils.isEmpty(user.birthday) ? "" : user.birthday));
		ImageLoader.getInstance().displayImage(user.picUrl, ivPhoto, SleepApplication.getScreenManager().getImageOption());
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnDelete) {
			final YesNoDialog dialog = new YesNoDialog(mContext);
			dialog.setInfo(R.string.scr_delete_member, getString(R.string.scr_delete_member_tips, user.getDisplayName()));
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					new DeleteMemberTask(mContext).execute();
				}
			});
			dialog.show();
		}
	}

	class DeleteMemberTask extends BaseTask<Void, Void, Boolean> {
		private String errMsg;

		DeleteMemberTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			showLoading(R.string.waiting);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("memberId", String.valueOf(user.userId));
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_DELETE_MEMBER, args);
				LogUtil.log(TAG + " delete member uid:" + user.userId + ",res:" + res);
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
				for (int i = GlobalInfo.members.size() - 1; i >= 0; i--) {
					if (GlobalInfo.members.get(i).userId == user.userId) {
						GlobalInfo.members.remove(i);
					}
				}
				getSharedPreferences("login", Context.MODE_PRIVATE).edit()
						.putString("members", SleepUtil.getUsersJsonArrayString(GlobalInfo.members)).commit();
				// The reports shown go back to the account's own user.
				if (SleepApplication.getScreenManager().getCurrentUserMemberID() == user.userId) {
					SleepApplication.getScreenManager().setCurrentUserMemberID(GlobalInfo.userInfo.userId);
				}
				DialogUtil.showTips(mContext, R.string.scr_delete_member_success, 1500, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(RESULT_OK);
						exit();
					}
				});
			} else {
				DialogUtil.showTips(mContext, TextUtils.isEmpty(errMsg) ? getString(R.string.scr_delete_member_fail) : errMsg);
			}
		}
	}
}
