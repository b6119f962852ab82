/*
 * Lets the user edit a profile (photo, nickname, sex, birthday, height, weight), starting from
 * GlobalInfo.userInfo, and sends only the changed fields to the server before moving on according
 * to the "from" intent extra. Each edit sets a per-field changed flag by comparing against the
 * init* snapshot taken in initUI. The flags decide whether leaving asks to save and which fields
 * go into the request, and successful uploads clear them. A new photo goes through camera or
 * gallery, then ImageCropActivity, then UploadPhotoTask, whose success chains into uploadUserInfo
 * and SaveUserInfoTask. For "createAccount" the save also stores login data and loads music, alarm
 * and sleep-helper settings into GlobalInfo.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.socket.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.ImageUtils;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.MusicComparator;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.PopupDialog;
import com.pelrerex.pro.view.SelectBirthdayDialog;
import com.pelrerex.pro.view.SelectItemDialog;
import com.pelrerex.pro.view.SelectSexDialog;
import com.pelrerex.steward.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {
	/**
	 * camera() writes the capture to this name in the external storage root, and the
	 * REQCODE_CAMERA result reads the same file back, so both must use this constant.
	 */
	public static final String PHOTO_FILE_NAME = "temp_photo.jpg";
	/**
	 * These codes tell the three startActivity4Result flows apart in onActivityResult: capture,
	 * pick, then crop.
	 */
	private static final int REQCODE_CAMERA = 1;
	private static final int REQCODE_GALLERY = 2;
	private static final int REQCODE_CUT = 3;

	private TextView tvSex, tvAge, tvHeight, tvWeight,userinfo_tips;
	private EditText etName;
	private View sexLayout, ageLayout, heightLayout, weightLayout;
	private ImageView ivPhoto;
	private PopupDialog picDialog;

	/**
	 * Entry tag from the launching intent. The code checks "userInfo", "createAccount",
	 * "setMainAccount" and "login"; goWhere simply exits for any other value, including null.
	 */
	private String from;
	private SharedPreferences loginPref;

	/**
	 * Each flag is true only while the edited value differs from its snapshot; photoChanged is set
	 * after a crop succeeds. The upload tasks reset the flags after success.
	 */
	private boolean photoChanged;
	private boolean nameChanged;
	private boolean sexChanged;
	private boolean ageChanged;
	private boolean heightChanged;
	private boolean weightChanged;

	/**
	 * Current edited values. The init* fields keep the values loaded in initUI so the change flags
	 * can be recomputed. birthday has no snapshot, so ageChanged is judged differently.
	 */
	private String account;
	private int gender;
	private String nickName;
	private String birthday;
	private int height;
	private int weight;
	/**
	 * Path of the cropped image, set by the REQCODE_CUT result and read by saveUserInfo when
	 * photoChanged is true.
	 */
	private String tmpPhotoPath;
	private String initNickName;
	private int initGender;
	private int initHeight;
	private int initWeight;

	private File tempFile = null;

	/**
	 * Shared by both tasks: UploadPhotoTask creates it and SaveUserInfoTask reuses it when
	 * present, so a photo-then-fields chain shows one dialog that the last task dismisses.
	 */
	private LoadingDialog loadingDialog;

	private Button btnComplete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findView must run first because initListener and initUI use the view fields it assigns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);

		findView();

		initListener();

		initUI();
	}

	@Override
	protected void findView() {

		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		sexLayout = findViewById(R.id.layout_sex);
		ageLayout = findViewById(R.id.layout_age);
		heightLayout = findViewById(R.id.layout_height);
		weightLayout = findViewById(R.id.layout_weight);
		etName = (EditText) findViewById(R.id.et_name);
		tvSex = (TextView) findViewById(R.id.tv_sex);
		tvAge = (TextView) findViewById(R.id.tv_age);
		tvHeight = (TextView) findViewById(R.id.tv_height);
		tvWeight = (TextView) findViewById(R.id.tv_weight);
		userinfo_tips = (TextView) findViewById(R.id.userinfo_tips);
		btnComplete = (Button) findViewById(R.id.btn_ok);

	}

	@Override
	protected void initListener() {
		// The activity itself listens; onSleepClick compares the clicked view against these same
		// fields.
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		ivPhoto.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		ageLayout.setOnClickListener(this);
		heightLayout.setOnClickListener(this);
		weightLayout.setOnClickListener(this);
		btnComplete.setOnClickListener(this);
		etName.addTextChangedListener(textChangedListener);
	}

	@Override
	protected void initUI() {
		userinfo_tips.setText(StringUtil.getNameString(R.string.userinfo_tips,StringUtil.Company_name));
		// These preferences receive account, password, autoLogin, userInfo and per-language music
		// data in SaveUserInfoTask.
		loginPref = getSharedPreferences("login",
				Activity.MODE_PRIVATE);
		from = getIntent().getStringExtra("from");
		account = getIntent().getStringExtra("account");
		tvTitle.setText(R.string.userinfo);
		// Item positions follow this array order: 0 camera, 1 albums, 2 cancel, as matched in
		// itemClickListener.
		picDialog = new PopupDialog(this, R.layout.dialog_popu, new int[] {
				R.id.camera, R.id.albums, R.id.cancel });
		picDialog.setOnItemClickListener(itemClickListener);
			LogUtil.log(TAG + " init userinfo:" + GlobalInfo.userInfo);
			// GlobalInfo.userInfo must already be set; each current value and its snapshot start
			// equal, so every change flag starts false.
			nickName = initNickName = GlobalInfo.userInfo.nickname;
			gender = initGender = GlobalInfo.userInfo.gender;
			// Only the text before the first space is kept, so a value such as "1990-05-01 08:00"
			// becomes "1990-05-01".
			if (!TextUtils.isEmpty(GlobalInfo.userInfo.birthday)) {
				birthday = GlobalInfo.userInfo.birthday.substring(0,
						GlobalInfo.userInfo.birthday.indexOf(" "));
			}
			height = initHeight = GlobalInfo.userInfo.height;
			weight = initWeight = GlobalInfo.userInfo.weight;

		etName.setText(initNickName);
		etName.setSelection(etName.length());

		tvSex.setText(SleepUtil.getSexValue(mContext, initGender));
		// Zero means unset for age, height and weight, so they show as blank rather than "0",
		// matching the zero checks in checkUserInfo.
		int age = SleepUtil.getAge(birthday);
		String tmpAge;
		if (age == 0) {
			tmpAge = "";
		} else {
			tmpAge = String.valueOf(age);
		}
		tvAge.setText(tmpAge);

        String tmpHeight;
        if(initHeight == 0){
            tmpHeight = "";
        }else{
           tmpHeight= String.valueOf(initHeight);
        }
		tvHeight.setText(tmpHeight);

		String weightText= initWeight == 0 ? ""
				: StringUtil.formatWeight(initWeight);
		tvWeight.setText(weightText);

		// The avatar loads asynchronously only when a URL exists; otherwise the layout's default
		// image stays.
		if (!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)) {
			ImageLoader.getInstance().displayImage(GlobalInfo.userInfo.picUrl,
					ivPhoto,
					SleepApplication.getScreenManager().getImageOption());
		}

		// Opened from the profile screen: the header back and confirm icons replace the complete
		// button, and the tips text is hidden.
		if ("userInfo".equals(from)) {
			ivLeft.setVisibility(View.VISIBLE);
			ivRight.setVisibility(View.VISIBLE);
			ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
			ivRight.setImageResource(R.drawable.btn_ok);
			findViewById(R.id.userinfo_tips).setVisibility(View.GONE);
			btnComplete.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			// Back asks to save when anything changed; choosing cancel leaves through goWhere
			// without saving.
			saveUserInfo(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goWhere();
				}
			});
		} else if (v == ivRight) {
			saveUserInfo();
		} else if (v == ivPhoto) {
			picDialog.show();
		} else if (v == sexLayout) {
			new SelectSexDialog(this, gender, onSelectedListener).show();
		} else if (v == ageLayout) {
			// The picker starts at the current birthday. On OK the age label is recomputed and
			// ageChanged compares the picked date with the value held just before this pick, not
			// with a loaded snapshot.
			final SelectBirthdayDialog dateDialog = new SelectBirthdayDialog(
					mContext, birthday);
			dateDialog.setOKListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String str = dateDialog.getDate();
					int age = SleepUtil.getAge(str);
					LogUtil.log(TAG + " onClick birthday:" + birthday + ",str:"
							+ str + ",age:" + age);
					tvAge.setText(String.valueOf(age));
					if (!str.equals(birthday)) {
						ageChanged = true;
					} else {
						ageChanged = false;
					}
					birthday = str;
				}
			});
			dateDialog.show();
		} else if (v == heightLayout) {
			// The current height is read back from the label, with blank meaning 0. The second
			// SelectItemDialog argument is 0 for the height picker and 1 for the weight picker
			// here.
			String strHeight = tvHeight.getText().toString().trim();
			int currentHeight = TextUtils.isEmpty(strHeight) ? 0 : Integer
					.valueOf(strHeight);
			final SelectItemDialog dataDialog = new SelectItemDialog(mContext,
					0, gender, currentHeight);
			dataDialog.setOKListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					height = dataDialog.getData();
					tvHeight.setText(String.valueOf(height));
					// For example, with initHeight 170, picking 175 sets the flag and picking 170
					// again clears it.
					heightChanged = height != initHeight;
				}
			});
			dataDialog.show();
		} else if (v == weightLayout) {
			// Same flow as height, but the label holds formatWeight output, which is parsed back
			// as the picker's start value.
			String strWeight = tvWeight.getText().toString().trim();
			int currentWeight = TextUtils.isEmpty(strWeight) ? 0 : Integer
					.valueOf(strWeight);
			final SelectItemDialog dataDialog = new SelectItemDialog(mContext,
					1, gender, currentWeight);
			dataDialog.setOKListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					weight = dataDialog.getData();
					tvWeight.setText(StringUtil.formatWeight(weight));
					weightChanged = weight != initWeight;
				}
			});
			dataDialog.show();
		} else if (v == btnComplete) {
			saveUserInfo();
		}
	}

	/**
	 * Updates gender and its label, flagging a change only when it differs from initGender.
	 */
	private SelectSexDialog.OnSelectedListener onSelectedListener = new SelectSexDialog.OnSelectedListener() {
		@Override
		public void onSelected(int sex) {
			gender = sex;
			tvSex.setText(SleepUtil.getSexValue(
					UserInfoActivity.this, gender));
			sexChanged = gender != initGender;
		}
	};

	/**
	 * With any change pending, shows a confirm dialog: OK validates and uploads through
	 * saveUserInfo(), cancel dismisses and runs cancelListener (null is allowed). With nothing
	 * changed it goes straight to goWhere.
	 */
	private void saveUserInfo(final View.OnClickListener cancelListener) {
		if (photoChanged || nameChanged || sexChanged || ageChanged
				|| heightChanged || weightChanged) {
			final Dialog dialog = new Dialog(this, R.style.myDialog);
			View v = LayoutInflater.from(this).inflate(
					R.layout.dialog_defaultlayout, null);
			((TextView) v.findViewById(R.id.tv_title)).setVisibility(View.GONE);
			((TextView) v.findViewById(R.id.tv_content))
					.setText(R.string.confirm_save_data);
			TextView tv = (TextView) v.findViewById(R.id.tv_close);
			tv.setText(R.string.cancel);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (cancelListener != null) {
						cancelListener.onClick(v);
					}
				}
			});
			tv = (TextView) v.findViewById(R.id.tv_ok);
			tv.setText(R.string.ok);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					saveUserInfo();
				}
			});
			dialog.setContentView(v);
			dialog.show();
		} else {
			goWhere();
		}
	}

	/**
	 * Checks run in a fixed order and only the first failure shows its tip, so one message appears
	 * at a time. Zero gender, height or weight counts as missing, and the trimmed nickname may
	 * have at most 16 characters.
	 */
	private boolean checkUserInfo() {
		boolean res = false;
		if (TextUtils.isEmpty(nickName)) {
			DialogUtil.showTips(this, R.string.userinfo_name_empty);
		} else if (gender==0) {
			DialogUtil.showTips(this, R.string.userinfo_sex_empty);
		} else if (TextUtils.isEmpty(birthday)) {
			DialogUtil.showTips(this, R.string.userinfo_age_empty);
		}else if (height==0) {
			DialogUtil.showTips(this, R.string.userinfo_height_empty);
		}else if (weight==0) {
			DialogUtil.showTips(this, R.string.userinfo_weight_empty);
		} else if (nickName.length()>16) {
			DialogUtil.showTips(this, R.string.userinfo_nickname_more_than_16);
		} else {
			res = true;
		}
		return res;
	}

	/**
	 * A changed photo is uploaded first; UploadPhotoTask's onPostExecute then calls uploadUserInfo
	 * for the other fields, so fields are only sent after the photo succeeds.
	 */
	private void saveUserInfo(){
		if (checkUserInfo()) {
			if (photoChanged) {
				File file = new File(tmpPhotoPath);
				new UploadPhotoTask(this, file).execute();
			} else {
				uploadUserInfo();
			}
		}
	}

	/**
	 * Builds the request from changed fields only. For example, if only height went from 170 to
	 * 175, args holds just height = "175". Empty args skip the request and go straight to goWhere.
	 */
	private void uploadUserInfo(){
		HashMap<String, String> args = new HashMap<String, String>();
		if (nameChanged) {
            // The nickname is sent from the raw EditText text, untrimmed, falling back to the
            // trimmed nickName only when the raw text is empty.
            String  nick_name= etName.getText().toString();
            String user_nick_name;
            if(TextUtils.isEmpty(nick_name)){
                user_nick_name=nickName;
            }else{
                user_nick_name=nick_name;
            }
            args.put("nickname", user_nick_name);
		}
		if (sexChanged) {
			args.put("gender", String.valueOf(gender));
		}
		if (ageChanged) {
			args.put("birthday", birthday);
		}
		if (heightChanged) {
			args.put("height", String.valueOf(height));
		}
		if (weightChanged) {
			args.put("weight", String.valueOf(weight));
		}
		if (args.size() > 0) {
			new SaveUserInfoTask(mContext, args).execute();
		} else {
			goWhere();
		}
	}
	
	

	/**
	 * Only afterTextChanged acts; trimming means added leading or trailing spaces do not count as
	 * a change.
	 */
	private final TextWatcher textChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			nickName = s.toString().trim();
			nameChanged = !nickName.equals(initNickName);
		}
	};

	private PopupDialog.OnItemClickListener itemClickListener = new PopupDialog.OnItemClickListener() {
		@Override
		public void onItemClick(PopupDialog dialog, int position) {
			// The listener checks the dialog identity, so it ignores any other PopupDialog it
			// might be attached to.
			if (dialog == picDialog) {
				if (position == 0) {
					dialog.dismiss();
					camera();
				} else if (position == 1) {
					dialog.dismiss();
					albums();
				} else if (position == 2) {
					dialog.dismiss();
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!"createAccount".equals(from)) {
				saveUserInfo(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goWhere();
					}
				});
			}
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Chooses the next screen from "from"; several branches also remove this activity through
	 * exit, finish or the screen manager.
	 */
	private void goWhere() {
		LogUtil.log(TAG + " goWhere============ from:" + from);
		if ("createAccount".equals(from)) {
			// A new account continues to device selection, passing the same tag on.
			Intent intent = new Intent(mContext, SelectDeviceActivity.class);
			intent.putExtra("from", from);
			startActivity4I(intent);
			exit();
		} else if ("setMainAccount".equals(from)) {
			// The profile must be complete in GlobalInfo. If it is not, checkUserInfo validates
			// the edited values instead and shows a tip, leaving the user here when they are
			// incomplete.
			boolean hasAllInfo = !TextUtils.isEmpty(GlobalInfo.userInfo.nickname)
					&& GlobalInfo.userInfo.gender != 0
					&& !TextUtils.isEmpty(GlobalInfo.userInfo.birthday)
					&& GlobalInfo.userInfo.height != 0
					&& GlobalInfo.userInfo.weight != 0;
			if(!hasAllInfo){
				hasAllInfo = checkUserInfo();
			}
			if (hasAllInfo) {
				boolean needUpdate = false;
				// A pending device update takes priority; otherwise history download runs when
				// online, and the main screen opens when offline.
				if (server != null
						&& server.deviceHasUpdate(server.getDeviceState())) {
					needUpdate = true;
				}

				if (needUpdate) {
					Intent intent = new Intent(mContext, UpgradeActivity.class);
					intent.putExtra("from", from);
					intent.putExtra("deviceType", (short) 1);
					startActivity4I(intent);
					exit();
				} else {
					if (NetWorkUtil.isNetworkConnected(this)) {
						startActivity(DownHistoryActivity.class);
					} else {
						startActivity(MainActivity.class);
					}
					SleepApplication.getScreenManager().popActivity(this);
				}
			}
		} else if ("login".equals(from)) {
			// With no profile data at all the screen just exits. Otherwise an upgrade is offered
			// only for an OnlyRODeviceServerImpi server whose known version is positive and lower
			// than the new one: current 3 and new 5 upgrades, current 0 never does.
			boolean hasAnyInfo = !TextUtils.isEmpty(GlobalInfo.userInfo.nickname)
					|| GlobalInfo.userInfo.gender != 0
					|| !TextUtils.isEmpty(GlobalInfo.userInfo.birthday)
					|| GlobalInfo.userInfo.height != 0
					|| GlobalInfo.userInfo.weight != 0;
			if (!hasAnyInfo) {
				exit();
			} else {
				boolean needUpdate = false;
				if (server != null && server instanceof OnlyRODeviceServerImpi) {
					if(GlobalInfo.restonVerInfo.curVerCode>0 && GlobalInfo.restonVerInfo.newVerCode>GlobalInfo.restonVerInfo.curVerCode) {
						needUpdate = true;
					}
				}

				if (needUpdate) {
					Intent intent = new Intent(mContext, UpgradeActivity.class);
					// The upgrade screen receives "login2" rather than the current tag.
					intent.putExtra("from", "login2");
					intent.putExtra("deviceType", (short) 1);
					startActivity4I(intent);
					finish();
					SleepApplication.getScreenManager().popActivity(this);
				} else {
					startActivity(MainActivity.class);
					finish();
					SleepApplication.getScreenManager().popActivity(this);
				}
			}
		} else {
			exit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQCODE_CAMERA) {
				// The camera result is read from the fixed output file set in camera(), not from
				// the returned intent.
				if (SleepUtil.hasSdcard()) {
					tempFile = new File(Environment.getExternalStorageDirectory(),
							PHOTO_FILE_NAME);
					crop(tempFile.getPath());
				} else {
					Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT)
							.show();
				}
			} else if (requestCode == REQCODE_GALLERY) {
				// The content URI is resolved to a file path through the MediaStore DATA column;
				// when the query returns no cursor, the URI is instead parsed as a file URI.
				if (data != null) {
					Uri uri = data.getData();
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA }, null,
							null, null);
					String path;
					if (cursor != null) {
						cursor.moveToFirst();
						path = cursor.getString(0);
						cursor.close();
					} else {
						path = new File(URI.create(uri.toString())).getPath();
					}
					crop(path);
				}
			} else if (requestCode == REQCODE_CUT) {
				// The "result" extra is appended to the external storage root path. The image is
				// decoded, rounded and shown, and photoChanged becomes true only if no exception
				// is thrown first.
				try {
					tmpPhotoPath = Environment.getExternalStorageDirectory()
							+ data.getStringExtra("result");
					Bitmap bitmap = BitmapFactory.decodeFile(tmpPhotoPath);
					ivPhoto.setImageBitmap(ImageUtils.toRoundBitmap(bitmap));
					photoChanged = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void albums() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivity4Result(intent, REQCODE_GALLERY);
	}

	public void camera() {
		// EXTRA_OUTPUT makes the camera write the full image to the fixed file that the
		// REQCODE_CAMERA result later crops.
		if (SleepUtil.hasSdcard()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
							PHOTO_FILE_NAME)));
			startActivity4Result(intent, REQCODE_CAMERA);
		} else {
			Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The crop screen's result comes back as REQCODE_CUT with a "result" extra.
	 */
	private void crop(String path) {
		Intent intent = new Intent(this, ImageCropActivity.class);
		intent.putExtra("path", path);
		startActivity4Result(intent, REQCODE_CUT);
	}

	/**
	 * Uploads the cropped image; success means the response has status 0, and the returned
	 * filePath becomes GlobalInfo's picUrl.
	 */
	class UploadPhotoTask extends BaseTask<Void, Void, Boolean> {

		File file;

		UploadPhotoTask(Context context, File file) {
			super(context);
			this.file = file;
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.uploading_avatar);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A null response, a nonzero status or any caught exception results in false.
			try {
				String res = HttpUtil.uploadFile(WebUrlConfig.URL_UPLOAD_IMAGE,
						file, null);
				LogUtil.log(TAG + " upload photo res:" + res + ",filename:"
						+ file.getName());
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						json = json.optJSONObject("data");
						GlobalInfo.userInfo.picUrl = json
								.optString("filePath");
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
			if (result) {
				photoChanged = false;
				// RESULT_OK is set as soon as the photo uploads, whether or not the field save
				// that follows succeeds.
				setResult(Activity.RESULT_OK);
				if (nameChanged || sexChanged || ageChanged || heightChanged
						|| weightChanged) {
					uploadUserInfo();
				} else {
					if ("createAccount".equals(from)) {
						if (checkUserInfo()) {
							loadingDialog.dismiss();
							uploadUserInfo();
						}else{
							loadingDialog.dismiss();
						}
					} else {
						loadingDialog.dismiss();
						int msgRes = R.string.save_data_success;
						DialogUtil.showTips(mContext, msgRes,1500,new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								goWhere();
							}
						});
					}
				}
				
			}else{
				loadingDialog.dismiss();
				DialogUtil.showTips(mContext, R.string.save_data_fail);
			}
		}
	}

	/**
	 * Posts the changed fields. On status 0 it parses the returned user, runs the extra setup for
	 * new accounts, then installs the user through GlobalInfo.setCurrentUserInfo. Any caught
	 * exception along the way leaves success false.
	 */
	class SaveUserInfoTask extends BaseTask<Void, Void, Boolean> {

		private HashMap<String, String> args;
        /**
         * Orders both music lists after they are loaded from the server or the local defaults.
         */
        private MusicComparator musicComparator=new MusicComparator();

		SaveUserInfoTask(Context context,
				HashMap<String, String> args) {
			super(context);
			this.args = args;
		}

		@Override
		protected void onPreExe() {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(mContext);
			}
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {
				String res = HttpUtil.sendPost(
						WebUrlConfig.URL_EDIT_USERINFO, args);
				LogUtil.log(TAG + " edit res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						json = json.optJSONObject("data");
						UserInfo user = JsonParser.parseUserInfo(json);
						if ("createAccount".equals(from)) {
							// The password is copied from the current user onto the parsed user
							// before it replaces GlobalInfo's user.
							user.setPassword(GlobalInfo.userInfo.getPassword());
							SharedPreferences.Editor editor = loginPref.edit();
							if (!TextUtils.isEmpty(account)) {
								// A phone-number account gets the "+86 " prefix once before
								// saving; any other non-empty account is stored as the user's
								// email. autoLogin is enabled so later launches can reuse these
								// values.
								if (StringUtil.checkPhoneNumber(account)) {
									if (!account.contains("+86 ")) {
										account = "+86 " + account;
									}
									editor.putString("account", account);
								} else {
									editor.putString("account",
											GlobalInfo.userInfo.email);
								}
							}
							editor.putString("password",
									GlobalInfo.userInfo.getPassword());
							editor.putBoolean("autoLogin", true);
							editor.putString("userInfo", json.toString());
							editor.commit();

							// The stored music version for the current language, defaulting to 0,
							// is sent with the request; the version in the reply replaces it.
							long musicVersion = loginPref.getLong(
									"musicVersion_"
											+ GlobalInfo.language, 0);

							HashMap<String, String> args2 = new HashMap<String, String>();
							args2.put("musicVersion",
									String.valueOf(musicVersion));
							String str = HttpUtil.sendPost(
									WebUrlConfig.URL_SLEEP_HELPER_INFO, args2);
							if (!TextUtils.isEmpty(str)) {
								json = new JSONObject(str);
								if (json.optInt("status") == 0) {
									json = json.optJSONObject("data");
									if (json != null) {
										musicVersion = json
												.optLong("musicVersion");
										loginPref
												.edit()
												.putLong(
														"musicVersion_"
																+ GlobalInfo.language,
														musicVersion).commit();
										JSONArray jarr = json
												.optJSONArray("allMusicSleep");
										int size = jarr == null ? 0 : jarr
												.length();
										// A non-empty list clears the in-memory list, caches the
										// raw JSON under a language-specific key, and is parsed
										// in; an empty or missing list loads the local defaults.
										if (size > 0) {
											GlobalInfo.sleepMusics.clear();
											loginPref
													.edit()
													.putString(
															"sleepMusic_"
																	+ GlobalInfo.language,
															jarr.toString())
													.commit();
											JsonParser.parseSleepMusic(jarr);
										} else { // 从服务器获取到的助眠音乐是空的，就使用默认的助眠音乐
											SleepUtil.loadLocalSleepMusic();
										}
                                        Collections.sort(GlobalInfo.sleepMusics, musicComparator);

										jarr = json.optJSONArray("allMusicClock");
										size = jarr == null ? 0 : jarr
												.length();
										if (size > 0) {
											GlobalInfo.clockMusics.clear();
											loginPref
													.edit()
													.putString(
															"clockMusic_"
																	+ GlobalInfo.language,
															jarr.toString())
													.commit();
											JsonParser.parseClockMusic(jarr);
										} else { // 从服务器获取到的闹钟音乐是空的，就使用默认的闹钟音乐
											SleepUtil.loadLocalClockMusic();
										}
                                        Collections.sort(GlobalInfo.clockMusics, musicComparator);

										JSONObject jobj = null;
										jarr = json.optJSONArray("alarmClock");
										LogUtil.log(TAG + " alarmClock:" + jarr);
										size = jarr == null ? 0 : jarr.length();
										// The alarm list is cleared even when the reply has no
										// alarms, so a missing array leaves it empty.
										GlobalInfo.clocks.clear();
										if (size > 0) {
											for (int i = 0; i < size; i++) {
												jobj = jarr.optJSONObject(i);
												SmartClock clock = JsonParser
														.parseClock(jobj);
												GlobalInfo.clocks.add(clock);
											}
										}

										jobj = json.optJSONObject("sleepAiding");
										LogUtil.log(TAG
												+ " sleephelper config:"
												+ jobj);
										// Settings are copied into the shared
										// GlobalInfo.sleepConfig object, then saved locally.
										if (jobj != null) {
											SleepHelperConfig sc = JsonParser
													.parseSleepHelperConfig(jobj);
											GlobalInfo.sleepConfig.copy(sc);
											SleepHelperService
													.saveConfig2Local(GlobalInfo.sleepConfig);
										}

									}
								}
							}

							// A second request, sent without parameters, updates the sleep
							// reminder and, only when a BLE device is bound, its timed auto-start.
							str = HttpUtil.sendPost(WebUrlConfig.URL_GET_SLEEP_CONFIG, null);
							LogUtil.log("sleepConfig get res:" + str);
                            if (!TextUtils.isEmpty(str)) {
                                json = new JSONObject(str);
                                if (json.optInt("status") == 0) {
                                    json = json.optJSONObject("data");
                                    JSONObject jsonRemind = json
                                            .optJSONObject("remind");
                                    if (jsonRemind != null) {
                                        GlobalInfo.sleepConfig.sleepRemind = JsonParser
                                                .parseSleepRemind(jsonRemind);
                                    }

                                    JSONObject jsonAutoStart = json
                                            .optJSONObject("timing");
                                    if (GlobalInfo.userInfo.bleDevice != null
                                            && jsonAutoStart != null) {
                                        GlobalInfo.userInfo.bleDevice.autoStart = JsonParser
                                                .parseAutoStart(jsonAutoStart);
                                    }
                                }
                            }
                        }
                        // Runs for every successful edit, not only for new accounts.
                        GlobalInfo.setCurrentUserInfo(user);


                        success = true;

                    }

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            if (result) {
                nameChanged = false;
                sexChanged = false;
                ageChanged = false;
                heightChanged = false;
                weightChanged = false;
                String msgRes=getString(R.string.save_data_success);
                if ("createAccount".equals(from)) {
                    msgRes= StringUtil.getNameString(R.string.welcome_pelrerex, StringUtil.Company_name);
                }
                DialogUtil.showTips(mContext, msgRes,1500,new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        goWhere();
                    }
                });
            } else {
                DialogUtil.showTips(mContext, R.string.save_data_fail);
            }
        }
    }

}
