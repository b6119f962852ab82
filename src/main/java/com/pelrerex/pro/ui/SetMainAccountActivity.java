/*
 * Lets the user pick one family member as the main account, send that choice to the server, and
 * then log in over the device socket. initUI fills MemberAdapter from the "members" extra, and row
 * taps and checkboxes share the selectPos field. Tapping OK runs SetMainAccountTask, which posts
 * the choice and stores the returned user, friends and members in GlobalInfo and the "login"
 * preferences. On success it starts LoginHelper.connAndLogin, and socketHandler later calls
 * goWhere to pick the next screen. onActivityResult also reaches connAndLogin or goWhere after the
 * Bluetooth-enable request.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置主账户界面
 */
public class SetMainAccountActivity extends BaseActivity {
	private ListView listView;
	private MemberAdapter adapter;
	private Button btnOK;
	/**
	 * Index of the one chosen row, or -1 for none. Starting at 0 preselects the first member, and
	 * the task treats any value outside 0..count-1 as no selection.
	 */
	private int selectPos = 0;
	/**
	 * Opened in initUI from the "login" preferences. The task reads "account" from it and writes
	 * "userInfo", "friends" and "members" back.
	 */
	private SharedPreferences loginPref;
	TextView tips;

	private SetMainAccountTask accountTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setmainaccount);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		tips = (TextView) findViewById(R.id.tips);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.list);
		btnOK = (Button) findViewById(R.id.btn_ok);
	}

	@Override
	public void initListener() {
		listView.setOnItemClickListener(itemClickListener);
		btnOK.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		tips.setText(StringUtil.getNameString(R.string.setmainaccount_tips, StringUtil.Company_name));
		loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
		tvTitle.setText(R.string.setmainaccount);
		// If the extra is absent, getCount returns 0 and the list stays empty.
		ArrayList<UserInfo> members = (ArrayList<UserInfo>) getIntent().getSerializableExtra("members");
		adapter = new MemberAdapter(members);
		listView.setAdapter(adapter);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == btnOK) {
			// Each tap builds a new task. Its loading dialog cannot be cancelled or dismissed by
			// touch, which holds the screen until onPostExecute closes it.
			accountTask = new SetMainAccountTask(mContext);
			accountTask.execute();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Draws each member with a checkbox whose checked state always mirrors the activity's
	 * selectPos, so at most one row looks checked.
	 */
	class MemberAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<UserInfo> list;
		private ImageLoader imageLoader = ImageLoader.getInstance();

		MemberAdapter(List<UserInfo> list) {
			inflater = getLayoutInflater();
			this.list = list;
		}

		public void setData(List<UserInfo> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return (list == null ? 0 : list.size());
		}

		@Override
		public UserInfo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and then recycled, with their child views cached in a
			// ViewHolder tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_member_item, null);
				holder = new ViewHolder();
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UserInfo item = getItem(position);
			holder.tvName.setText(item.nickname);
			if (!TextUtils.isEmpty(item.picUrl)) {
				imageLoader.displayImage(item.picUrl, holder.ivPhoto, SleepApplication.getScreenManager()
						.getImageOption());
			}

			// Shows "not bound" unless the member has a bleDevice, in which case the product-named
			// bound text is shown.
			String status = getString(R.string.not_bind_device);
			if (item.bleDevice != null) {
				status = StringUtil.getNameString(R.string.already_bind_reston, StringUtil.Product_name_reston);
			}
			holder.tvStatus.setText(status);

			// A checkbox change only ever selects or clears its own row. For example, with
			// selectPos 2, unchecking row 2 gives -1 and checking row 3 gives 3. The adapter is
			// then refreshed so every other row redraws unchecked.
			holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (selectPos == position) {
						if (!isChecked) {
							selectPos = -1;
						}
					} else {
						if (isChecked) {
							selectPos = position;
						}
					}
					notifyDataSetChanged();
				}
			});

			// The new listener is attached before this, so a recycled row's old listener, bound to
			// another position, is not the one notified. The setChecked call here never changes
			// selectPos, because checking the selected row or unchecking any other row hits no
			// assigning branch.
			if (selectPos == position) {
				holder.cb.setChecked(true);
			} else {
				holder.cb.setChecked(false);
			}
			return convertView;
		}

		class ViewHolder {
			CheckBox cb;
			TextView tvName;
			ImageView ivPhoto;
			TextView tvStatus;
		}
	}

	/**
	 * Tapping a row toggles it. Tapping the chosen row clears the selection to -1, and tapping
	 * another row moves the selection there: selectPos 0 and a tap on row 2 gives 2.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (selectPos == position) {
				selectPos = -1;
			} else {
				selectPos = position;
			}
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Receives the outcome of LoginHelper.connAndLogin. Codes 0 and 256 both go on to goWhere;
	 * other codes get only the base-class handling.
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(true) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
			case 256:
				goWhere();
				break;
			}
		}

		@Override
		public Activity getActivity() {
			return SetMainAccountActivity.this;
		}
	};

	/**
	 * Posts the selected member's id with the login account, then on status 0 stores the returned
	 * user data. A true result starts the socket login; false shows errMsg or a generic failure
	 * tip.
	 */
	class SetMainAccountTask extends BaseTask<Void, Void, Boolean> {
		private LoadingDialog loadingDialog;
		private String errMsg;

		SetMainAccountTask(Context context) {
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
			try {
				String url = WebUrlConfig.URL_SET_MAINACCOUNT;
				// 未选中任何成员
				if (selectPos < 0 || selectPos >= adapter.getCount()) {
					return false;
				}
				UserInfo mem = adapter.getItem(selectPos);
				// An empty string is sent as the username when no account was saved.
				String account = loginPref.getString("account", "");
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("username", account);
				args.put("memberId", String.valueOf(mem.userId));
				String res = HttpUtil.sendPost(url, args);
				LogUtil.log(TAG + " setmainaccount res:" + res + ",mem.reston:" + mem.bleDevice);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					// Only status 0 counts as success. The "data" object is expected to hold
					// "user", and may hold "friends" and "members" arrays.
					if (status == 0) {
						json = json.optJSONObject("data");
						JSONObject data = json.optJSONObject("user");
						SharedPreferences.Editor editor = loginPref.edit();
						// The raw user JSON is saved to preferences before parsing, so it is kept
						// in the same form the server sent.
						editor.putString("userInfo", data.toString());
						editor.commit();
						UserInfo user = JsonParser.parseUserInfo(data);
						// The selected member's bleDevice is copied onto the parsed user, so the
						// device shown on that member's row follows the new main account.
						user.bleDevice = mem.bleDevice;
						GlobalInfo.setCurrentUserInfo(user);

						JSONArray jfriends = json.optJSONArray("friends");
						int fcount = 0;
						if (jfriends != null) {
							fcount = jfriends.length();
						}
						// Each friend is tagged userGroup 1 and appended to GlobalInfo.friends.
						// The array is saved only when it has entries, so an empty or missing
						// array leaves any stored value in place.
						for (int i = 0; i < fcount; i++) {
							JSONObject jf = jfriends.getJSONObject(i);
							UserInfo f = JsonParser.parseUserInfo(jf);
							f.userGroup = 1;
							GlobalInfo.friends.add(f);
						}
						if (fcount > 0) {
							editor.putString("friends", jfriends.toString()).commit();
						}

						// members
						JSONArray jmembers = json.optJSONArray("members");
						int mcount = 0;
						if (jmembers != null) {
							mcount = jmembers.length();
						}
						// Members are handled the same way but tagged userGroup 2, then appended
						// to GlobalInfo.members and saved under "members" only when non-empty.
						for (int i = 0; i < mcount; i++) {
							JSONObject jm = jmembers.getJSONObject(i);
							UserInfo m = JsonParser.parseUserInfo(jm);
							m.userGroup = 2;
							GlobalInfo.members.add(m);
						}
						if (mcount > 0) {
							editor.putString("members", jmembers.toString()).commit();
						}
						return true;
					} else {
						// A non-zero status keeps the server's "msg" text for the error tip.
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
			// Any network or JSON exception also ends here, usually with errMsg still null.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Skips all UI work once the activity is finishing, so no dialog is touched on a
			// closing screen.
			if (!isFinishing()) {
				loadingDialog.dismiss();
				if (result) {
					// The device server is set up before connAndLogin, and the login result comes
					// back through socketHandler.
					LoginHelper.initDeviceServer();
					LoginHelper.connAndLogin(socketHandler);
				} else {
					if (TextUtils.isEmpty(errMsg)) {
						errMsg = getString(R.string.set_mainaccount_fail);
					}
					DialogUtil.showTips(mContext, errMsg);
				}
			}
		}
	}

	/**
	 * Sends the user to the main flow only when nickname, gender, birthday, height and weight are
	 * all set. Otherwise the user goes to UserInfoActivity tagged with "setMainAccount" to
	 * complete the profile.
	 */
	private void goWhere() {
		if (!TextUtils.isEmpty(GlobalInfo.userInfo.nickname) && GlobalInfo.userInfo.gender != 0
				&& !TextUtils.isEmpty(GlobalInfo.userInfo.birthday) && GlobalInfo.userInfo.height != 0
				&& GlobalInfo.userInfo.weight != 0) {
			// With a network connection the user goes to DownHistoryActivity first; otherwise
			// MainActivity opens directly.
			if (NetWorkUtil.isNetworkConnected(this)) {
				startActivity(DownHistoryActivity.class);
			} else {
				startActivity(MainActivity.class);
			}
			SleepApplication.getScreenManager().popActivity(this);
		} else {
			Intent intent = new Intent(mContext, UserInfoActivity.class);
			intent.putExtra("from", "setMainAccount");
			startActivity4I(intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BleHelper.REQCODE_OPEN_BT) {
			if (SleepUtil.isSamsungNote3()) {// 三星Note3返回的resultCode为0
				// RESULT_CANCELED is 0, so on that phone a cancel result is treated the same as
				// Bluetooth being switched on.
				if (resultCode == Activity.RESULT_CANCELED) {
					LoginHelper.connAndLogin(socketHandler);
					return;
				}
			}
			// If Bluetooth was enabled, login is retried; any other result skips the socket login
			// and moves on through goWhere.
			if (resultCode == Activity.RESULT_OK) {
				LoginHelper.connAndLogin(socketHandler);
			} else {
				goWhere();
			}
		}
	}
}
