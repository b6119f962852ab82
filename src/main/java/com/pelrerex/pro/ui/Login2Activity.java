/*
 * Runs the login screen. It restores saved credentials, logs in on a background task that loads
 * the account, devices, music, alarms and sleep settings into GlobalInfo, and then opens the next
 * screen. The login form, the email password-recovery panel and the loading panel share one
 * container. Scale animations swap the form and the recovery panel, and a two-half 3D flip of the
 * container swaps the form and the loading panel. forgetPwdStep records which recovery stage is
 * shown, and mHandler carries the tap-reset and history-size messages and the delayed navigation.
 * LoginTask and GetFriendReqTask always start together; a failed auto-login falls back to offline
 * login, and a failed manual login flips back to the form.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.renledex.socket.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bean.UserInfo.ThirdPlatform;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.AnalysisServer;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.ui.help.AutoStartHelper;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.ui.help.SleepRemindHelper;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.CheckInvalidUtils;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.MusicComparator;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TestModelUtils;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.PopupOptionDialog;
import com.pelrerex.pro.view.Rotate3dAnimation;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login2Activity extends BaseActivity {

	/**
	 * The container that the 3D flip rotates; its current width and height give the rotation
	 * centre, so it must be laid out before a flip starts.
	 */
	private View mContainer;
	private EditText etEmail;
	private EditText etPassword;
	private EditText etInput;
	private View loginView;
	private View forgetPwdView;
	private View loadingView;
	private View loadSuccess;
	private View ivLoading;
	private TextView title_login;
	private ImageView ivLoginBack;
	private ImageView ivForgetPwdBack;
	private ImageView loadingPhoto;
	private ImageLoader imageLoader;
	private TextView tvForgetPwd;
	private TextView tvForgetPwdTitle;
	private TextView tv_tips;
	private Button btnLogin;
	private Button btnOK;

	private boolean autoLogin;
	private String account;
	private String password;
	private SharedPreferences loginPref;

	/**
	 * Recovery stage: 0 while the login form shows, 1 for email entry, 2 for the check-code input
	 * and 3 for the new-password input, as the hints restored on going back show.
	 */
	private int forgetPwdStep = 0;
	/**
	 * Length in milliseconds of every scale animation and of each flip half; the login delays wait
	 * three of these minus the time already spent.
	 */
	private int anim_duration = 500;
	/**
	 * Taps on the title counted toward opening the test dialog; message 6001 resets it two seconds
	 * after the latest tap.
	 */
	private int clickNum = 0;
	private String[] passwordSearchWay;
	/**
	 * History size reported through message 6002; it stays -1 until that reply arrives, and
	 * goWhere treats any non-zero value as data to download.
	 */
	private int count = -1;
	private MusicComparator musicComparator = new MusicComparator();
	/**
	 * Created on the thread that builds the activity, so its messages and posted runnables run
	 * there. 6001 clears the tap counter and 6002 stores arg1 as the history count; the delayed
	 * navigation and login results are also posted here.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 6001:
				clickNum = 0;
				break;
			case 6002:
				count = msg.arg1;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The Done key on the password keyboard submits like the login button; returning true consumes
	 * only that action, and other actions fall through to default handling.
	 */
	private OnEditorActionListener onEditorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean ret = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				doLogin();
				ret = true;
			}
			return ret;
		}
	};

	/**
	 * Besides 1, LoginTask sets 4 to open the main-account chooser, and goWhere sets 3 to open the
	 * profile page; 2 opens the device upgrade screen.
	 */
	private int go2Where = 1;// 去哪里，default 1 去首页

	/**
	 * Members collected from a first-login reply; when more than one arrives, goWhere passes this
	 * list to SetMainAccountActivity.
	 */
	private ArrayList<UserInfo> members = new ArrayList<UserInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findView must run before initListener and initUI, because both use the view fields it
		// assigns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login2);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		//实例化对象
		imageLoader = ImageLoader.getInstance();
		mContainer = findViewById(R.id.parent);
		etEmail = (EditText) findViewById(R.id.et_login_email);
		etPassword = (EditText) findViewById(R.id.et_login_pwd);
		etInput = (EditText) findViewById(R.id.et_input);
		loginView = findViewById(R.id.layout_login);
		forgetPwdView = findViewById(R.id.layout_forgetpwd);
		loadingView = findViewById(R.id.layout_loading);
		loadingPhoto = (ImageView) findViewById(R.id.iv_avatar);
		tv_tips = (TextView) findViewById(R.id.tv_tips);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnOK = (Button) findViewById(R.id.btn_ok);
		ivLoginBack = (ImageView) findViewById(R.id.iv_login_back);
		ivForgetPwdBack = (ImageView) findViewById(R.id.iv_forgetpwd_back);
		tvForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
		tvForgetPwdTitle = (TextView) findViewById(R.id.tv_forgetpwd_title);
		ivLoading = findViewById(R.id.iv_anim);
		loadSuccess = findViewById(R.id.iv_loadSuccess);
		title_login = (TextView) findViewById(R.id.tv_login_title);
		// Hidden gesture: each tap cancels the pending 6001 and posts it again 2000 ms later, so
		// only taps less than two seconds apart keep counting. For example, nine quick taps, a
		// three-second pause and one more tap leave the count at 1. The dialog opens only when the
		// count reaches exactly 10, so further taps do not reopen it before a reset.
		title_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.removeMessages(6001);
				clickNum++;
				if (clickNum == 10) {
					TestModelUtils testUtils = new TestModelUtils(Login2Activity.this);
					testUtils.createDialog(Login2Activity.this);
				}
				mHandler.sendEmptyMessageDelayed(6001, 2000);
			}
		});

	}

	@Override
	public void initListener() {
		// onSleepClick tells these views apart by reference comparison.
		tvForgetPwd.setOnClickListener(this);
		ivLoginBack.setOnClickListener(this);
		ivForgetPwdBack.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		etPassword.setOnEditorActionListener(onEditorActionListener);
	}

	@Override
	public void initUI() {
		// The screen starts from a cleared global user, so data from an earlier session is not
		// carried into this login.
		GlobalInfo.userInfo.clear();
		loginPref = getSharedPreferences("login", MODE_PRIVATE);
		tvForgetPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		// A missing flag counts as true, so stored credentials alone are enough to trigger
		// auto-login.
		autoLogin = loginPref.getBoolean("autoLogin", true);
		// 上次的用户账号
		account = loginPref.getString("account", "");
		// 上次的用户账号密码
		password = loginPref.getString("password", "");
		etEmail.setText(account);
		etPassword.setText(password);

		passwordSearchWay = getResources().getStringArray(R.array.passwordSearchWay);
		// Auto-login needs a non-empty account, a non-empty password and the flag. The loading
		// panel is then shown directly, with no flip, because a LoginTask created with true skips
		// applyRotation.
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && autoLogin) {
			loginView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);

			etPassword.requestFocus();
			etPassword.setSelection(etPassword.length());

			// 数据的加载

			new LoginTask(mContext, true).execute();
			new GetFriendReqTask(this).execute();
		} else if (TextUtils.isEmpty(account)) {
			etEmail.requestFocus();
			etEmail.setSelection(etEmail.length());

		} else {
			etPassword.requestFocus();
			etPassword.setSelection(etPassword.length());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSleepClick(View v) {
		// Back on the login form leaves the screen, while back in the recovery panel goes one
		// stage back.
		if (v == ivLoginBack) {
			exit();
		} else if (v == ivForgetPwdBack) {//忘记密码页面
			// Stage 1 back: the recovery panel shrinks and is hidden, then the form grows back.
			// The step drops to 0 only when the grow ends, so OK presses during the animation
			// still see stage 1.
			if (forgetPwdStep == 1) {
				setForgetPwdViewVisible(false, new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						forgetPwdView.setVisibility(View.GONE);
						setLoginViewVisible(true, new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								loginView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								forgetPwdStep--;
							}
						});
					}
				});

			} else if (forgetPwdStep == 2) {//修改密码页面
				setForgetPwdViewVisible(false, new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					} 

					@Override
					public void onAnimationEnd(Animation animation) {
						setForgetPwdViewVisible(true, new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								tvForgetPwdTitle.setText(R.string.forget_password);
								etInput.setText(null);
								etInput.setHint(R.string.email_address_hint);
								forgetPwdView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								forgetPwdStep--;
							}
						});
					}
				});
			} else if (forgetPwdStep == 3) {
				setForgetPwdViewVisible(false, new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						setForgetPwdViewVisible(true, new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								tvForgetPwdTitle.setText(R.string.forget_password);
								etInput.setText(null);
								etInput.setHint(R.string.checkcode_hint);
								forgetPwdView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								forgetPwdStep--;
							}
						});
					}
				});
			}

		} else if (v == btnLogin) {
			doLogin();
		} else if (v == tvForgetPwd) {
			// The options come from the passwordSearchWay array. Position 0 opens the phone
			// recovery screen tagged with this activity's name, and any other position opens the
			// email panel.
			PopupOptionDialog optionDialog = new PopupOptionDialog(mContext);
			optionDialog.setMenuItems(passwordSearchWay);
			optionDialog.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {
				@Override
				public void onItemClick(PopupOptionDialog dialog, int position) {
					if (position == 0) {
						Intent intent = new Intent(Login2Activity.this, PhonePasswordActivity.class);
						intent.putExtra("from", "Login2Activity");
						startActivity4I(intent);
					} else {
						passwordSearchByEmail();
					}
				}
			});
			optionDialog.show();

		} else if (v == btnOK) {
			// The trimmed email is checked first: an empty field and a malformed address show
			// different tips, and only a valid address starts GetCheckCodeTask.
			if (forgetPwdStep == 1) {//邮箱找回密码
				String account = etInput.getText().toString().trim();
				if (TextUtils.isEmpty(account)) {
					DialogUtil.showTips(mContext, R.string.email_empty);
				} else if (!StringUtil.validateEmail(account)) {
					DialogUtil.showTips(mContext, R.string.email_address_error);
				} else {
					new GetCheckCodeTask(mContext).execute(new String[] { account });
				}

			} else if (forgetPwdStep == 2) {
				// Stage 2 OK: the panel is redrawn with the new-password hint, and the step
				// advances to 3 only when the regrow ends.
				setForgetPwdViewVisible(false, new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						setForgetPwdViewVisible(true, new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								tvForgetPwdTitle.setText(R.string.forget_password);
								etInput.setText(null);
								etInput.setHint(R.string.newpwd_hint);
								forgetPwdView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								forgetPwdStep++;
							}
						});
					}
				});
			} else if (forgetPwdStep == 3) {
				boolean res = new Random().nextBoolean();
				if (res) {
					DialogUtil.showTips(mContext, R.string.change_pwd_success, 2000, new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							setForgetPwdViewVisible(false, new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									forgetPwdStep = 0;
									forgetPwdView.setVisibility(View.GONE);
									setLoginViewVisible(true, new AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {

										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {
											loginView.setVisibility(View.VISIBLE);
										}
									});
								}
							});
						}
					});
				} else {
					DialogUtil.showTips(mContext, R.string.change_pwd_fail);
				}
			}
		}
	}

	private void passwordSearchByEmail() {
		// Shrinks and hides the form, then grows the recovery panel with an empty input and the
		// email hint. The step is set to 1 only at the end, so an OK press during the animation
		// meets step 0, which matches no branch and does nothing.
		setLoginViewVisible(false, new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				loginView.setVisibility(View.GONE);
				setForgetPwdViewVisible(true, new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						tvForgetPwdTitle.setText(R.string.forget_password);
						etInput.setText(null);
						etInput.setHint(R.string.email_address_hint);
						forgetPwdView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						forgetPwdStep = 1;
					}
				});
			}
		});
	}

	private void doLogin() {
		// Both fields are trimmed, and the activity fields are overwritten so LoginTask reads
		// these values. For example, "abc" fails both the phone and email checks and shows the
		// account type tip without starting any task.
		account = etEmail.getText().toString().trim();
		password = etPassword.getText().toString().trim();
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			DialogUtil.showTips(mContext, R.string.input_no_done);
			return;
		}

		boolean result = CheckInvalidUtils.checkPhoneNumber(account) || StringUtil.validateEmail(account);
		if (!result) {
			DialogUtil.showTips(mContext, R.string.account_type_erro);
			return;
		}
		// A manual login passes false, so LoginTask flips to the loading panel in onPreExe; friend
		// requests are fetched alongside it.
		new LoginTask(mContext, false).execute();
		new GetFriendReqTask(this).execute();
	}

	// 离线登录
	private void loginOffLine() {
		// 开始的时间
		long startTime = System.currentTimeMillis();
		// After the offline login, the avatar is shown only when GlobalInfo holds a picture URL.
		LoginHelper.loginOffLine();
		LoginHelper.initDeviceServer();
		if (!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)) {
			imageLoader.displayImage(GlobalInfo.userInfo.picUrl, loadingPhoto,
					SleepApplication.getScreenManager().getImageOption());
		}
		long endTime = System.currentTimeMillis();
		// Keeps the loading panel up for three animation lengths in total. With 500 ms and 200 ms
		// spent here, the wait is 1500 - 200 = 1300 ms; if 1600 ms were spent, -100 is clamped to
		// 0.
		long diffTime = anim_duration * 2 - (endTime - startTime) + anim_duration;
		if (diffTime < 0) {
			diffTime = 0;
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The tip switches to the offline text, and then the same updateData path as an
				// online login follows.
				tv_tips.setText(R.string.LoginErr_intro);
				updateData();
			}
		}, diffTime);
	}

	private void setLoginViewVisible(boolean visible, AnimationListener listener) {
		// Scales around the centre, 0 to 1 to show and 1 to 0 to hide, without touching
		// visibility. Since fill-after is not set, a shrunk view snaps back to full size unless
		// the listener sets it GONE, which the callers do.
		ScaleAnimation scaleAnimation = null;
		if (visible) {
			scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		}

		scaleAnimation.setInterpolator(new LinearInterpolator());
		scaleAnimation.setDuration(anim_duration);
		scaleAnimation.setAnimationListener(listener);
		loginView.startAnimation(scaleAnimation);
	}

	private void setForgetPwdViewVisible(boolean visible, AnimationListener listener) {
		// Same scale logic as setLoginViewVisible, applied to the recovery panel; the callers set
		// its text, hint and visibility in the listeners.
		ScaleAnimation scaleAnimation = null;
		if (visible) {
			scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		}

		scaleAnimation.setInterpolator(new LinearInterpolator());
		scaleAnimation.setDuration(anim_duration);
		scaleAnimation.setAnimationListener(listener);
		forgetPwdView.startAnimation(scaleAnimation);
	}

	// 发送激活码的弹出框
	protected void sendAcdialog() {
		final Dialog dialog = new Dialog(this, R.style.myDialog);
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_defaultlayout, null);
		TextView title = (TextView) v.findViewById(R.id.tv_title);
		title.setVisibility(View.GONE);
		TextView content = (TextView) v.findViewById(R.id.tv_content);
		content.setText(R.string.confirm_send_activation_code);
		TextView back = (TextView) v.findViewById(R.id.tv_close);
		back.setText(R.string.cancel);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView ok = (TextView) v.findViewById(R.id.tv_ok);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!NetWorkUtil.isNetworkConnected(Login2Activity.this)) {
					Toast.makeText(Login2Activity.this, R.string.not_connect_internet, Toast.LENGTH_SHORT).show();
					return;
				}

			}

		});

		dialog.setContentView(v);
		dialog.show();
	}

	private void updateData() {
		// When online, requests the history size, delivered later as message 6002, and uploads
		// error history for the current user id. goWhere runs with or without a network, and
		// because the size request is asynchronous, count may still be -1 when the navigation
		// runs.
		if (NetWorkUtil.isNetworkConnected(this)) {
			HistoryDataServer dataServer = new HistoryDataServer();
			dataServer.getHistroySizeByThread(mHandler, 6002);
			dataServer.uploadErrHistory(GlobalInfo.userInfo.userId);
		}
		goWhere();

	}

	private void goWhere() {
		// Swaps the spinner for the success mark, then after one animation length opens the next
		// screen and pops this activity from the screen manager.
		ivLoading.setVisibility(View.INVISIBLE);
		loadSuccess.setVisibility(View.VISIBLE);
		LogUtil.log(TAG + " goWhere:" + go2Where + ",user:" + GlobalInfo.userInfo);
		// 没有填写个人资料时跳转到个人资料页
		if (go2Where != 4 && TextUtils.isEmpty(GlobalInfo.userInfo.birthday) && GlobalInfo.userInfo.height == 0
				&& GlobalInfo.userInfo.weight == 0) {
			go2Where = 3;
		}
		// Copied into a final local so the delayed runnable uses the destination decided now.
		final int where = go2Where;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Destination 1: when online, a count of exactly 0 opens the main screen and
				// anything else opens the download screen; when offline, the main screen always
				// opens.
				if (where == 1) {
					if (NetWorkUtil.isNetworkConnected(Login2Activity.this)) {
						// count is still -1 while the history size has not answered; the download
						// screen then finds out itself.
						if (count != 0) {
							startActivity(DownHistoryActivity.class);	
						} else {
							startActivity(MainActivity.class);
						}

					} else {
						startActivity(MainActivity.class);
					}

					SleepApplication.getScreenManager().popActivity(Login2Activity.this);
				} else if (where == 2) {// 跳转到设备升级页面
					Intent intent = new Intent(mContext, UpgradeActivity.class);
					intent.putExtra("from", "login2");
					intent.putExtra("deviceType", (short) 1);
					startActivity4I(intent);
					SleepApplication.getScreenManager().popActivity(Login2Activity.this);
				} else if (where == 3) {// 跳转到个人资料页
					Intent intent = new Intent(mContext, UserInfoActivity.class);
					intent.putExtra("from", "createAccount");
					// The account passed here may carry the "+86 " prefix that LoginTask adds to
					// phone numbers.
					intent.putExtra("account", account);
					startActivity4I(intent);
					SleepApplication.getScreenManager().popActivity(Login2Activity.this);
				} else if (where == 4) {
					Intent intent = new Intent(mContext, SetMainAccountActivity.class);
					intent.putExtra("members", members);
					startActivity4I(intent);
					SleepApplication.getScreenManager().popActivity(Login2Activity.this);
				}
			}
		}, anim_duration);

	}

	/**
	 * Setup a new 3D rotation on the container view.
	 * 
	 * @param position
	 *            1 to turn to the loading view, -1 to turn back to the login
	 *            view, -2 to stop after the first half
	 * @param start
	 *            the start angle at which the rotation must begin
	 * @param end
	 *            the end angle of the rotation
	 */
	private void applyRotation(int position, float start, float end) {
		if (position == 1) {
			// The soft keyboard is hidden only when flipping toward the loading panel, which is
			// called with position 1 from a manual login.
			ActivityUtil.hideSoftInput(this, etPassword);
		}
		// Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(anim_duration);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Anima3DLis(position));

		mContainer.startAnimation(rotation);
	}

	/**
	 * After the first half ends, it posts SwapViews to the container, so the swap runs after the
	 * current animation callback returns. Position -2 skips the swap and leaves the container at
	 * the end angle.
	 */
	private class Anima3DLis implements AnimationListener {// 加载动画的控制

		Anima3DLis(int position) {
			this.position = position;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			switch (position) {
			case -2:
				break;
			default:
				mContainer.post(new SwapViews(position));
				break;
			}

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		/**
		 * The value given to applyRotation, passed on to SwapViews.
		 */
		int position = 0;
	}

	/**
	 * This class is responsible for swapping the views and start the second half
	 * of the animation.
	 */
	private final class SwapViews implements Runnable {
		/**
		 * Any position above -1 flips toward the loading panel, and -1 flips back to the form.
		 */
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;
			// The loading panel is pre-rotated 180 degrees so it reads correctly when the
			// container finishes at 180. A login therefore runs 0 to 90, swap, 90 to 180, and a
			// failed login runs 180 to 90, swap, 90 to 0.
			if (mPosition > -1) {
				loginView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				loadingView.requestFocus();
				loadingView.setRotationY(180);
				rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 310.0f, false);
			} else {
				loadingView.setVisibility(View.GONE);
				loginView.setVisibility(View.VISIBLE);
				etPassword.requestFocus();
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);

			}
			rotation.setDuration(anim_duration);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			mContainer.startAnimation(rotation);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware Back key is consumed and does nothing; the screen is left only through the
		// back image on the login form.
		return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
	}

	class GetCheckCodeTask extends BaseTask<String, Integer, Boolean> {
		/**
		 * Sends the email as the username. It returns true only when the reply parses with status
		 * 0; a null reply, a non-zero status, or an I/O or JSON error returns false, which shows
		 * the account-not-exists tip.
		 */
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
			args.put("type", 1 + "");// 为1代表邮箱
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_FORGET_PWD, args);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					if (status == 0) {
						int unReadFriendRequest = json.optInt("unReadFriendRequest");
						GlobalInfo.mHaveNewFriendRequest = unReadFriendRequest > 0 ? true : false;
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
				// On success, the tips dialog's OK returns to the login form: the password is
				// cleared, the step is reset to 0 at grow start, and focus goes to the email field
				// if it is empty, otherwise to the password field.
				TipsDialog tipsDialog = new TipsDialog(mContext);
				tipsDialog.setInfo(R.string.reset_pwd_title, R.string.reset_pwd_msg);
				tipsDialog.setOKListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setForgetPwdViewVisible(false, new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								forgetPwdView.setVisibility(View.GONE);
								setLoginViewVisible(true, new AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
										loginView.setVisibility(View.VISIBLE);
										forgetPwdStep = 0;
										etPassword.setText(null);
										if (etEmail.length() == 0) {
											etEmail.requestFocus();
										} else {
											etPassword.requestFocus();
										}

									}

									@Override
									public void onAnimationRepeat(Animation animation) {

									}

									@Override
									public void onAnimationEnd(Animation animation) {

									}
								});
							}
						});
					}
				});
				tipsDialog.show();
			} else {
				DialogUtil.showTips(mContext, R.string.account_not_exists);
			}
		}

	}

	/**
	 * Runs the login request and, on a normal login, every follow-up download on the background
	 * thread. Its own autoLogin field shadows the activity's: true when started from initUI with
	 * stored credentials, false from doLogin. status stays -1 until a reply parses, and errMsg
	 * keeps the server's message.
	 */
	class LoginTask extends BaseTask<Void, Void, Boolean> {
		long startTime;
		long endTime;
		String errMsg;
		boolean autoLogin;// 是否自动登录
		int status = -1;

		public LoginTask(Context context, boolean autoLogin) {
			super(context);
			this.autoLogin = autoLogin;
		}

		@Override
		public void onCancel() {
			super.onCancel();
			if (autoLogin) {
				loginOffLine();
			}
		}

		@Override
		protected void onPreExe() {
			if (!autoLogin) {
				applyRotation(1, 0, 90);
			}
			// An account recognised as a phone number gets the "+86 " prefix once; the contains
			// check stops a second prefix being added when the stored account already has it. The
			// prefixed form is what gets sent and saved.
			if (StringUtil.checkPhoneNumber(account)) {
				if (!account.contains("+86 ")) {
					account = "+86 " + account;
				}
			}
			// Starting time used by onPostExecute to keep the loading panel up for a fixed
			// minimum.
			startTime = System.currentTimeMillis();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("username", account);
			args.put("password", password);
			try {
				HttpUtil.clearCookie();
				String loginRes = HttpUtil.sendPost(WebUrlConfig.URL_LOGIN, args);
				LogUtil.log(TAG + " login:" + loginRes);
				if (!TextUtils.isEmpty(loginRes)) {
					JSONObject json = new JSONObject(loginRes);
					status = json.optInt("status");
					// Credentials are saved before the rest of the reply is read, so a later
					// JSONException still leaves them stored even though the task then returns
					// false.
					if (status == 0) {
						json = json.optJSONObject("data");
						SharedPreferences.Editor editor = loginPref.edit();
						editor.putString("account", account);
						editor.putString("password", password);
						editor.commit();
						// On the first-login branch, only the member list is read. More than one
						// member selects the chooser (4); exactly one becomes the current user,
						// with the typed password, and is saved; zero leaves go2Where unchanged.
						boolean fistLogin2 = json.optBoolean("fistLogin2");

						if (fistLogin2) {
							JSONArray jsMem = json.optJSONArray("members");
							int len = jsMem == null ? 0 : jsMem.length();
							for (int i = 0; i < len; i++) {
								UserInfo mem = JsonParser.parseUserInfo(jsMem.getJSONObject(i));
								members.add(mem);
							}

							if (len > 1) {
								go2Where = 4;
							} else if (len == 1) {
								// 第一次登陆，帐号下面只有一个成员，默认选择该成员
								UserInfo user = members.get(0);
								user.setPassword(password);
								GlobalInfo.setCurrentUserInfo(user); 
								editor.putString("userInfo", user.getJsonString());
								editor.commit();
							}
						} else {
							// 按服务器上的评论版本号下载评论数据
							JSONObject mSystem = json.optJSONObject("system");

							if (mSystem != null) {
								// getString throws a JSONException when the key is missing, and
								// that makes the whole login return false.
								String adviceCommentVersion = mSystem.getString("adviceCommentVersion");// 建议评论版本号

								if (!TextUtils.isEmpty(adviceCommentVersion)) {
									int ver = Integer.parseInt(adviceCommentVersion);

									AnalysisServer analysisServer = new AnalysisServerImpi();

									analysisServer.DownCommentDataFromServer(ver);

								}

							}

							// 解析服务器返回的设备版本信息
							JSONArray ja = json.optJSONArray("deviceVersions");
							// A missing array counts as zero entries, the same pattern used for
							// the friends, members, platforms, music and clock arrays below.
							int deviceCount = ja == null ? 0 : ja.length();
							for (int i = 0; i < deviceCount; i++) {
								JsonParser.parseDeviceVersion(ja.optJSONObject(i));
							}

							// The raw user object is cached in preferences and also parsed into
							// the current user, with the typed password attached.
							JSONObject data = json.optJSONObject("user");
							editor.putString("userInfo", data.toString());

							editor.commit();
							UserInfo user = JsonParser.parseUserInfo(data);
							user.setPassword(password);
							GlobalInfo.setCurrentUserInfo(user);

							JSONObject userExt = json.optJSONObject("userExt");
							// The temperature unit defaults to 1 when userExt is absent. It must
							// be read here because it is applied to the nox after the device list
							// is parsed.
							byte tempUnit = 1;
							if (userExt != null) {
								tempUnit = (byte) userExt.optInt("temperatureType");
								editor.putInt("tempUnit", tempUnit).commit();
							}

							// Friends are tagged userGroup 1 and members userGroup 2. Both global
							// lists are cleared first, and each array is written to preferences
							// only when non-empty, so an empty reply leaves the older cached array
							// in place.
							GlobalInfo.friends.clear();
							JSONArray jfriends = json.optJSONArray("friends");
							int fcount = (jfriends == null ? 0 : jfriends.length());
							for (int i = 0; i < fcount; i++) {
								UserInfo f = JsonParser.parseUserInfo(jfriends.getJSONObject(i));
								f.userGroup = 1;
								GlobalInfo.friends.add(f);
							}
							if (fcount > 0) {
								editor.putString("friends", jfriends.toString()).commit();
							}

							GlobalInfo.members.clear();
							JSONArray jmembers = json.optJSONArray("members");
							int mcount = (jmembers == null ? 0 : jmembers.length());
							for (int i = 0; i < mcount; i++) {
								UserInfo m = JsonParser.parseUserInfo(jmembers.getJSONObject(i));
								m.userGroup = 2;
								GlobalInfo.members.add(m);
							}
							if (mcount > 0) {
								editor.putString("members", jmembers.toString()).commit();
							}

							JSONArray jPlatforms = json.optJSONArray("thirdPlatform");
							int pcount = (jPlatforms == null ? 0 : jPlatforms.length());
							for (int i = 0; i < pcount; i++) {
								ThirdPlatform platform = JsonParser.parsePlatform(jPlatforms.getJSONObject(i));
								GlobalInfo.userInfo.platforms.add(platform);
							}
							if (pcount > 0) {
								editor.putString("platforms", jPlatforms.toString()).commit();
							}

							// For the device list, status 0 stores the data array as a string, or
							// "" when absent, and parses it; the temperature unit is copied onto
							// the nox only if parsing produced one.
							String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
							LogUtil.log(TAG + " deviceRes:" + deviceRes);
							if (deviceRes != null) {
								json = new JSONObject(deviceRes);
								if (json.optInt("status") == 0) {
									JSONArray jsonArr = json.optJSONArray("data");
									String deviceInfo = "";
									if (jsonArr != null) {
										deviceInfo = jsonArr.toString();
									}
									editor.putString("deviceInfo", deviceInfo).commit();

									JsonParser.parseDeviceInfo(deviceInfo);
									if (GlobalInfo.userInfo.nox != null) {
										GlobalInfo.userInfo.nox.tempUnit = tempUnit;
									}
								}
								
							}

							JsonParser.parseNoxInfo(userExt);							
							// The cached music version is kept per GlobalInfo.language and is 0
							// when never saved. It is sent with the request and replaced by the
							// version in a status-0 reply.
							long musicVersion = loginPref.getLong("musicVersion_" + GlobalInfo.language, 0);
							args.clear();
							args.put("musicVersion", String.valueOf(musicVersion));
							String sleepHelperRes = HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, args);
							LogUtil.log(TAG + " sleephelper res:" + sleepHelperRes + ",musicVersion:" + musicVersion);
							if (!TextUtils.isEmpty(sleepHelperRes)) {
								json = new JSONObject(sleepHelperRes);
								int shStatus = json.optInt("status");
								if (shStatus == 0) {
									json = json.optJSONObject("data");
									if (json != null) {
										musicVersion = json.optLong("musicVersion");
										loginPref.edit().putLong("musicVersion_" + GlobalInfo.language, musicVersion).commit();
										// This local count shadows the activity's history count,
										// which this method leaves unchanged.
										int count = 0;
										JSONArray jarr = json.optJSONArray("allMusicSleep");
										count = jarr == null ? 0 : jarr.length();
										// A non-empty array replaces the global list and the
										// per-language cache; an empty or missing array loads
										// local music instead. Sorting happens either way, and
										// clock music below follows the same rule.
										if (count > 0) {
											GlobalInfo.sleepMusics.clear();
											loginPref.edit().putString("sleepMusic_" + GlobalInfo.language, jarr.toString()).commit();
											JsonParser.parseSleepMusic(jarr);
										} else {
											SleepUtil.loadLocalSleepMusic();
										}
										Collections.sort(GlobalInfo.sleepMusics, musicComparator);

										jarr = json.optJSONArray("allMusicClock");
										count = jarr == null ? 0 : jarr.length();
										if (count > 0) {
											GlobalInfo.clockMusics.clear();
											loginPref.edit().putString("clockMusic_" + GlobalInfo.language, jarr.toString()).commit();
											JsonParser.parseClockMusic(jarr);
										} else {
											SleepUtil.loadLocalClockMusic();
										}
										Collections.sort(GlobalInfo.clockMusics, musicComparator);

										jarr = json.optJSONArray("alarmClock");
										count = jarr == null ? 0 : jarr.length();
										// The clock list is cleared even when the reply has no
										// clocks. Each clock is saved locally, and an alarm is set
										// when the clock is valid now and the user has no nox;
										// otherwise the alarm is cancelled.
										GlobalInfo.clocks.clear();
										if (count > 0) {
											for (int i = 0; i < count; i++) {
												SmartClock clock = JsonParser.parseClock(jarr.optJSONObject(i));
												GlobalInfo.clocks.add(clock);
												ClockHelper.saveClock2Local(clock);
												boolean valid = ClockHelper.isValidClock(clock, System.currentTimeMillis());
												if (valid && GlobalInfo.userInfo.nox == null) {
													ClockHelper.setAlarmClock(mContext, clock);
												} else {
													ClockHelper.cancelAlarm(mContext);
												}
											}
										}

										// The sleep-aiding settings are copied into the shared
										// config object, not assigned over it, and then saved
										// locally.
										JSONObject config = json.optJSONObject("sleepAiding");
										if (config != null) {
											SleepHelperConfig sc = JsonParser.parseSleepHelperConfig(config);
											GlobalInfo.sleepConfig.copy(sc);
											SleepHelperService.saveConfig2Local(GlobalInfo.sleepConfig);
										}
									}

								} else {
									// A non-zero status, or an empty reply below, falls back to
									// the locally stored sleep and clock music.
									SleepUtil.loadLocalSleepMusic();
									SleepUtil.loadLocalClockMusic();
								}
							} else {
								SleepUtil.loadLocalSleepMusic();
								SleepUtil.loadLocalClockMusic();
							}

							String res = HttpUtil.sendPost(WebUrlConfig.URL_GET_SLEEP_CONFIG, null);
							LogUtil.log("sleepConfig get res:" + res);
							if (!TextUtils.isEmpty(res)) {
								json = new JSONObject(res);
								if (json.optInt("status") == 0) {
									json = json.optJSONObject("data");
									JSONObject jsonRemind = json.optJSONObject("remind");
									if (jsonRemind != null) {
										GlobalInfo.sleepConfig.sleepRemind = JsonParser.parseSleepRemind(jsonRemind);
										// A repeating reminder is always scheduled. A one-off
										// reminder is scheduled only if today's hour and minute
										// have not passed: at 22:30 with the time now 21:00 it is
										// set, and at 23:00 it is not. The reminder is saved
										// locally in both cases.
										if (GlobalInfo.sleepConfig.sleepRemind.getWeekRepeat() > 0) {
											SleepRemindHelper.setRemind(mContext, GlobalInfo.sleepConfig.sleepRemind);
										} else {
											Calendar calendar = Calendar.getInstance();
											calendar.set(Calendar.HOUR_OF_DAY, GlobalInfo.sleepConfig.sleepRemind.hour);
											calendar.set(Calendar.MINUTE, GlobalInfo.sleepConfig.sleepRemind.minute);
											if (calendar.getTimeInMillis() >= System.currentTimeMillis()) {
												SleepRemindHelper.setRemind(mContext, GlobalInfo.sleepConfig.sleepRemind);
											}
										}
										SleepRemindHelper.saveConfig2Local(GlobalInfo.sleepConfig.sleepRemind);
									}

									JSONObject jsonAutoStart = json.optJSONObject("timing");
									// Auto-start timing is parsed only when the user already has a
									// BLE device and the reply has a "timing" object.
									if (GlobalInfo.userInfo.bleDevice != null && jsonAutoStart != null) {
										GlobalInfo.userInfo.bleDevice.autoStart = JsonParser.parseAutoStart(jsonAutoStart);
										AutoStartHelper.saveConfig2Local(GlobalInfo.userInfo.bleDevice.autoStart);
									}
								}
							}
						}
						// Both branches reach here, so a first login returns true after reading
						// only the members.
						return true;
					} else {
						// A non-zero status keeps the server's message for the error tip; status
						// also keeps its value for the 2003 checks in onPostExecute.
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
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			endTime = System.currentTimeMillis();
			// Same minimum as in loginOffLine: the result waits until three animation lengths have
			// passed since onPreExe. With 500 ms and a 400 ms request, it waits 1100 ms.
			long diffTime = anim_duration * 2 - (endTime - startTime) + anim_duration;
			if (diffTime < 0) {
				diffTime = 0;
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The delayed result is dropped if the activity has already gone.
					if (!ActivityUtil.isActivityAlive(Login2Activity.this)) {
						return;
					}
					if (result) {
						tv_tips.setText(R.string.login_loading_tips);
						// autoLogin here is the task's field. Setting and saving it as true makes
						// the next launch log in automatically. The avatar loads only for a
						// non-zero user id with a picture URL.
						autoLogin = true;
						SharedPreferences.Editor editor = loginPref.edit();
						editor.putBoolean("autoLogin", autoLogin);
						editor.commit();
						if (GlobalInfo.userInfo.userId != 0) {
							LogUtil.log(TAG + " picUrl:" + GlobalInfo.userInfo.picUrl);
							if (!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)) {
								imageLoader.displayImage(GlobalInfo.userInfo.picUrl, loadingPhoto,
										SleepApplication.getScreenManager().getImageOption());
							}
						}
						LoginHelper.initDeviceServer();
						updateData();
					} else {
						// Saved credentials are re-read from preferences. An auto-login with
						// stored credentials and a status other than 2003 falls back to offline
						// login; otherwise the error tip shows for 1500 ms, then the flip turns
						// back to the form.
						String tmpAccount = loginPref.getString("account", "");
						String tmpPwd = loginPref.getString("password", "");
						if (autoLogin && !TextUtils.isEmpty(tmpAccount) && !TextUtils.isEmpty(tmpPwd) && status != 2003) {
							loginOffLine();
						} else {
							if (TextUtils.isEmpty(errMsg)) {
								errMsg = getString(R.string.login_fail);
							}
							DialogUtil.showTips(mContext, errMsg, 1500, new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									applyRotation(-1, 180, 90);
								}
							});

						}

						// On status 2003 during an auto-login with stored credentials, the flag is
						// saved as false, so the next launch shows the form instead of logging in
						// automatically.
						if (status == 2003 && autoLogin && !TextUtils.isEmpty(tmpAccount) && !TextUtils.isEmpty(tmpPwd)) {
							autoLogin = false;
							SharedPreferences.Editor editor = loginPref.edit();
							editor.putBoolean("autoLogin", autoLogin);
							editor.commit();
						}
					}

				}
			}, diffTime);

		}

	}

	// 拉好友申请列表的后台线程
	class GetFriendReqTask extends BaseTask<Void, Void, ArrayList<UserInfo>> {
		/**
		 * Kept so onPostExecute can check that the activity is still alive.
		 */
		Activity activity;

		public GetFriendReqTask(Activity context) {
			super(context);
			this.activity = context;
		}

		LoadingDialog loadingDialog;

		@Override
		protected void onPreExe() {
		}

		@Override
		protected ArrayList<UserInfo> doInBackground(Void... params) {

			try {
				String friendRequest = HttpUtil.sendPost(WebUrlConfig.URL_FRIEND_REQUEST, null);
				if (!TextUtils.isEmpty(friendRequest)) {
					JSONObject json = new JSONObject(friendRequest);
					int status = json.optInt("status");
					if (status == 0) {
						JSONArray friendRequests = json.optJSONArray("data");

						ArrayList<UserInfo> list = new ArrayList<UserInfo>();
						for (int i = 0; i < friendRequests.length(); i++) {
							JSONObject obj = friendRequests.optJSONObject(i);
							UserInfo user = JsonParser.parseUserInfo(obj);// 每个申请者的信息
							list.add(user);

						}
						if (list.size() > 0) {
							SharedPreferences.Editor editor = loginPref.edit();
							editor.putBoolean("newFriend_attention", true);
							editor.commit();

						}
						return list;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<UserInfo> result) {
			super.onPostExecute(result);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				if (ActivityUtil.isActivityAlive(activity)) {
					loadingDialog.dismiss();
				}
			}
		}

	}

}
