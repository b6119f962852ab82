/*
 * Runs the phone-number sign-up and forgotten-password flows for one screen. Each action method
 * reads the screen's fields, checks them and starts a request through RegisterUtils.
 * onHttpCallback then handles each response by its action id and moves to the next step. Sign-up
 * goes from getCode, through verifyVerficationCode, a user-exist check and a code check, to a
 * PhonePasswordActivity that calls doRegister. Password reset goes from
 * getVerificationForFindPassword, through findPhonePasswordFirstClick, to setPassword or
 * findPhonePasswordSecondClick. The first constructor serves the phone-and-code steps and the
 * second serves the password step, so each instance only supports the methods whose fields it
 * filled.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.pelrerex.pro.bean.BaseBean;
import com.pelrerex.pro.bean.CheckUserExistResultBean;
import com.pelrerex.pro.bean.RegisterResultBean;
import com.pelrerex.pro.bean.VerificationCodeResultBean;
import com.pelrerex.pro.ui.BaseActivity;
import com.pelrerex.pro.ui.Login2Activity;
import com.pelrerex.pro.ui.PhonePasswordActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.UserInfoActivity;
import com.pelrerex.steward.R;

public class PhonePasswordUtil{
    protected final String TAG = getClass().getSimpleName();	
    /**
     * Length of the resend countdown on the code button: 60000 ms ticking every 1000 ms gives 60
     * one-second steps.
     */
    public static final int COUNT_DOWN_TIME_OUT = 1000 * 60;
    public static final int COUNT_DOWN_INTERVAL = 1000;
    private static final int REGISTER_EMAIL = 1;
    private static final int REGISTER_PHONE = 2;
    public static final int FUNCTION_PHONE_REGISTER_STEP_ONE = 3;
    public static final int FUNCTION_PHONE_FIND_PASSWORD_STEP_ONE = 4;
	private BaseActivity activity;
	private EditText et_phonenumber;
	private EditText etCheckCode;
	private EditText et_pwd;
	private Button btnCheckCode;
	private TimeCountUtil timeCountUtil;
	/**
	 * Set by the first constructor to FUNCTION_PHONE_REGISTER_STEP_ONE or
	 * FUNCTION_PHONE_FIND_PASSWORD_STEP_ONE; the CHECK_VERFICATION_REQUEST branch uses it to
	 * choose between opening the password screen and switching the current screen's UI.
	 */
	private int function;
	/**
	 * Filled either by the second constructor or from et_phonenumber in getCode and
	 * verifyVerficationCode; doRegister sends it and the register-success branch saves it as the
	 * account.
	 */
	private String phoneNumber = null;
	private String verficationCode = null;
	private int currentStatus = REGISTER_EMAIL;
	private boolean isOver = true;
	/**
	 * Always REGISTER_PHONE (2); it is sent as the text "2" when asking whether the user exists.
	 */
	private int REGISTERWAY = REGISTER_PHONE;
	/**
	 * Reset to 0 by getCode; verifyVerficationCode goes on only while it is below 4.
	 */
	private int mRegistCodeCount;
	/**
	 * Used for the phone-and-code steps; it keeps the views and builds the countdown bound to
	 * btnCheckCode, which the code-request methods and the failure branches need.
	 */
	public PhonePasswordUtil(BaseActivity activity,Button btnCheckCode, EditText etCheckCode,EditText et_phonenumber,int function){
		this.activity = activity;
		this.btnCheckCode = btnCheckCode;
		this.etCheckCode= etCheckCode;
		this.et_phonenumber = et_phonenumber;
		this.function = function;
		currentStatus = REGISTER_EMAIL;
		timeCountUtil = new TimeCountUtil(activity, COUNT_DOWN_TIME_OUT, COUNT_DOWN_INTERVAL, btnCheckCode);
	}
	/**
	 * Used for the password step; it carries the phone and code checked earlier and leaves
	 * et_phonenumber, etCheckCode, btnCheckCode and timeCountUtil null, so only the password and
	 * register methods fit this instance.
	 */
	public PhonePasswordUtil(BaseActivity activity,EditText et_pwd,String phoneNumber,String verficationCode) {
		this.activity = activity;
		this.et_pwd = et_pwd;
		this.phoneNumber =phoneNumber;
		this.verficationCode=verficationCode;
		currentStatus = FUNCTION_PHONE_REGISTER_STEP_ONE;
		
	}

	/**
	 * First sign-up step after the code arrives: checks the inputs and the license checkbox, then
	 * asks whether the phone is already registered; the CHECK_USER_EXIST_REQUEST branch continues
	 * the flow.
	 */
	public void verifyVerficationCode(boolean isCbAgree) {
		if (mRegistCodeCount < 4) {
			activity.showLoading(R.string.waiting);
			// Stored in the field rather than a local, so later steps of this instance see the
			// same number.
			phoneNumber = et_phonenumber.getText().toString().trim();
			String verficationCode = etCheckCode.getText().toString().trim();
			// Checks only phone and code here: nickname and birthday are empty, type "2" is phone,
			// and the last flag is false where doRegister passes true.
			if (RegisterUtils.checkRegisterArgs(activity, phoneNumber, "", "2", "", verficationCode, false)) {
				if (!isCbAgree) {
					DialogUtil.showToast(activity, activity.getString(R.string.not_agree_license));
					return;
				}
				RegisterUtils.checkUserExist(activity, phoneNumber, REGISTERWAY + "");
			}
		} else {
			DialogUtil.showToast(activity, activity.getString(R.string.register_check_code));
		}

	}

	   /**
     * 验证手机验证码有效性
     * 
     */
    public void  findPhonePasswordFirstClick() {
    	// The code is not trimmed, unlike the phone number, so surrounding spaces reach the format
    	// check.
    	String code = etCheckCode.getText().toString();
    	String phoneNumber = et_phonenumber.getText().toString().trim();
    	activity.showLoading(R.string.waiting);
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(phoneNumber)) {
            DialogUtil.showToast(activity, activity.getString(R.string.input_no_done));
            return;
        }
        if (!TextUtils.isEmpty(code)) {
            // Checks the code format before the phone format, so when both are bad the user sees
            // the code error.
            if (!CheckInvalidUtils.checkVeificationCode(code)) {
                DialogUtil.showToast(activity, activity.getString(R.string.verfication_code_error));
                return;
            }
            if (!CheckInvalidUtils.checkPhoneNumber(phoneNumber)) {
                DialogUtil.showToast(activity, activity.getString(R.string.phone_format_error));
                return;
            }
            String type = "2";
            // Type "2" marks a phone check; the response arrives as CHECK_VERFICATION_REQUEST,
            // where function FUNCTION_PHONE_FIND_PASSWORD_STEP_ONE switches this screen to the
            // set-password UI.
            RegisterUtils.checkVerificationValid(activity, phoneNumber, type, code);
        } else {
            DialogUtil.showToast(activity, activity.getString(R.string.verification_code_empty));
        }

    }

    /**
     * 忘记密码,设置密码
     * 
     */
    public void  findPhonePasswordSecondClick(){
    	// Phone and code come from the fields set by the second constructor, not from views, since
    	// the password screen has no phone or code inputs.
    	String phoneNumber = this.phoneNumber;
    	String code = verficationCode;
    	String password =et_pwd.getText().toString().trim();
    	activity.showLoading(R.string.waiting);
    	if( CheckInvalidUtils.checkPassword(password) ){
    		//设置密码
    		String type = "2";
    		// The network check runs only after the password passes, so an invalid password is
    		// reported even when offline.
    		if(NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_NONET){
    			DialogUtil.showToast(activity,activity.getString(R.string.net_failed_try_layter));
            	return;
            }
    		// The response is handled in the FORGET_PASSWORD_STEP_SECOND_REQUEST branch, which
    		// opens Login2Activity on success.
    		RegisterUtils.setPassword(activity, phoneNumber, type,code, password);
    		
    	}else{
    		//密码不合法
            if(TextUtils.isEmpty(password )){
            	DialogUtil.showToast(activity, activity.getString(R.string.password_no_input));
            }else{
        		DialogUtil.showToast(activity, activity.getString(R.string.pwd_err));
        	}
            return;
    	}
    	
    }
    
    /**
     * 点击设置密码
     * 
     */
    public void  setPassword(){
    	
    	// Does the same checks and sends the same setPassword request as
    	// findPhonePasswordSecondClick, reading phone and code from the fields after the password
    	// passes.
    	String password =et_pwd.getText().toString().trim();
    	activity.showLoading(R.string.waiting);
    	if( CheckInvalidUtils.checkPassword(password) ){
    		//设置密码
    		String type = "2";
    		String phoneNumber = this.phoneNumber;
    		String code = verficationCode;
    		if(NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_NONET){
    			DialogUtil.showToast(activity,activity.getString(R.string.net_failed_try_layter));
            	return;
            }
    		RegisterUtils.setPassword(activity, phoneNumber, type,code, password);
    		
    	}else{
    		//密码不合法
            if(TextUtils.isEmpty(password )){
            	DialogUtil.showToast(activity, activity.getString(R.string.password_no_input));
            }else{
        		DialogUtil.showToast(activity, activity.getString(R.string.pwd_err));
        	}
            return;
    	}
    	
    }
    
    
	/**
	 * Final sign-up step: the text of et_pwd is passed as both the nickname and the birthday
	 * argument, together with the phone and code kept in the fields.
	 */
	public void doRegister() {

		String nickname = et_pwd.getText().toString().trim();
		String birthday = nickname;
		activity.showLoading(R.string.waiting);
		if (RegisterUtils.checkRegisterArgs(activity, phoneNumber, nickname, "2", birthday, verficationCode, true)) {
        	// Cookies are cleared before the offline check, so they are dropped even when no
        	// request follows.
        	NetUtils.clearCookie();
            if(NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_NONET){
            	DialogUtil.showToast(activity,activity.getString(R.string.net_failed_try_layter));
            	activity.hideLoading();
            	return;
            }
			// The result comes back as REGISTER_REQUEST_CODE, where success stores the user and
			// logs in directly.
			RegisterUtils.doRegister(activity, phoneNumber, nickname, "2", birthday, verficationCode);
		}

	}
	
	/**
     * 点击获取验证码忘记密码
     * 
     */
    public void  getVerificationForFindPassword(){
    	// The number is kept in a local here, not in the phoneNumber field.
    	String phoneNumber = et_phonenumber.getText().toString().trim();
        	activity.showLoading(R.string.waiting);
        	if (RegisterUtils.checkGetVerificationCodeArgs(activity, phoneNumber)) {
        		if(NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_NONET){
        			DialogUtil.showToast(activity,activity.getString(R.string.net_failed_try_layter));
                    return;
                }
        		// The countdown starts only after the request is sent, so a failed argument check
        		// or no network leaves the button usable.
        		String imei = RegisterUtils.getImei(activity);
        		RegisterUtils.forgetPasswordStepOne(activity, phoneNumber, true, imei);
                timeCountUtil.start();
            }
        
    }
    
	/**
	 * Requests a sign-up code and resets the verify-attempt counter to 0.
	 */
	public void getCode() {
			isOver = false;
			mRegistCodeCount = 0;
			phoneNumber = et_phonenumber.getText().toString().trim();
			activity.showLoading(R.string.waiting);
			
			if (RegisterUtils.checkGetVerificationCodeArgs(activity, phoneNumber)) {
				String imei = RegisterUtils.getImei(activity);
				// The request is sent before the network check; with no network the countdown is
				// cancelled and the button is reset to its "get code" text so the user can retry.
				RegisterUtils.getVerficationCode(activity, phoneNumber, "2",imei);
				if(NetUtils.getNetworkType(activity)==NetUtils.NetworkType.NETTYPE_NONET){
					timeCountUtil.cancel();
					btnCheckCode.setEnabled(true);
		    		btnCheckCode.setText(activity.getString( R.string.register_get_code));
		    	} else {
                    timeCountUtil.start();
                }
			}
	}
	

	
    /**
     * Dispatches a response by its action id; every branch hides the loading dialog first and
     * stops early if the activity is no longer alive.
     */
    public void onHttpCallback(int actionid, BaseBean model) {
      // Most branches end by toasting tips; branches that navigate return before that toast.
      String tips = "";
        activity.hideLoading();
        switch (actionid) {
            case RegisterUtils.REGISTER_REQUEST_CODE: {// 注册
                 if (!ActivityUtil.isActivityAlive(activity)) {
                     return;
                 }				
                activity.hideLoading();
                if ( model != null) {
                    RegisterResultBean bean = (RegisterResultBean) model;
                    if (bean.getStatus() == 0) {
                        // 注册成功，直接登录
                        RegisterResultBean.Data data = bean.getData();
                        GlobalInfo.userInfo.userId = data.getUserId();
                        GlobalInfo.userInfo.email = data.getEmail();
                        GlobalInfo.userInfo.nickname = data.getNickname();
                        GlobalInfo.userInfo.gender = data.getGender();
                        GlobalInfo.userInfo.height = data.getHeight();
                        GlobalInfo.userInfo.weight = data.getWeight();
                        GlobalInfo.userInfo.birthday = data.getBirthday();
                        GlobalInfo.userInfo.mobile = data.getMobile();
                        // Reads et_pwd, so this branch relies on the instance built by the second
                        // constructor.
                        GlobalInfo.userInfo.setPassword(et_pwd.getText().toString().trim());
                        SleepApplication.getInstance().setCurrentUserMemberID(GlobalInfo.userInfo.userId);     
                        /*
                         * 更新注册时区
                         */
                        UpLoadTimeZone upLoadTimeZone = new UpLoadTimeZone();
                        // Once registered, the device time zone and the 12/24-hour setting are
                        // uploaded for the new user.
                        upLoadTimeZone.uploadTimeZone();
                        // HourIs24 true gives 24, otherwise 12, for example 12 on a device set to
                        // 12-hour time.
                        boolean isChecked = TimeUtill.HourIs24();
                        int intChecked = 12;
                        if (isChecked) {
                        intChecked = 24;
                        }
                        TimeFormatTask timeFormatTask = new TimeFormatTask(intChecked);
                        timeFormatTask.start();

                        // 保存登录状态
                        SharedPreferences sp = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
                        // Stores the phone number and the entered password under "account" and
                        // "password" in the private "login" preferences.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("account", phoneNumber);
                        editor.putString("password", GlobalInfo.userInfo.getPassword());
                        editor.commit();
                        // 跳转到UserInfoActivity
                        DialogUtil.showTips(activity, R.string.create_account_success,1500,new DialogInterface.OnDismissListener() {							
							@Override
							public void onDismiss(DialogInterface arg0) {
								 // Runs when the success tip closes after 1500 ms: opens
								 // UserInfoActivity marked as coming from account creation, then
								 // clears every other activity from the screen manager's stack.
								 Intent intent = new Intent(activity, UserInfoActivity.class);
		                         intent.putExtra("from", "createAccount");
		                         intent.putExtra("account", phoneNumber);
		                         activity.startActivity4I(intent);
		                         SleepApplication.getScreenManager().popAllActivityExceptOne(UserInfoActivity.class);
							}
						});
                       
                        // Returns so the failure toast below is skipped.
                        return;
                    } else {
                        tips = bean.getMsg();
                    }

                } else {
                    tips = activity.getString(R.string.create_account_fail);
                }
                DialogUtil.showToast(activity, tips);
                break;
            }
            // On a non-zero status or a null model the countdown stops and the button goes back to
            // its "get code" text; on success the countdown keeps running.
            case RegisterUtils.GET_VERIFICATION_CODE_REQUEST_CODE: {// 注册，获取验证码
                if (!ActivityUtil.isActivityAlive(activity)) {
                    return;
                }
                if (model != null) {
                    VerificationCodeResultBean bean = (VerificationCodeResultBean) model;
                    if (bean.getStatus() == 0) {
                        tips = activity.getString(R.string.get_verification_code_success);
                    } else {
                        tips = bean.getMsg();
                        timeCountUtil.cancel();
                        btnCheckCode.setEnabled(true);
                        btnCheckCode.setText(activity.getString(R.string.register_get_code));
                    }

                } else {
                    tips = activity.getString(R.string.get_verification_code_fail);
                    timeCountUtil.cancel();
                    btnCheckCode.setEnabled(true);
                    btnCheckCode.setText(activity.getString(R.string.register_get_code));
                }
                DialogUtil.showToast(activity, tips);
                break;
            }

            // Same handling as the sign-up code branch, but the reset button reads "retry" instead
            // of "get code".
            case RegisterUtils.FORGET_PASSWORD_STEP_ONE_REQUEST: {// 忘记密码，获取验证码
                if (!ActivityUtil.isActivityAlive(activity)) {
                    return;
                }
                if (model != null) {
                    VerificationCodeResultBean bean = (VerificationCodeResultBean) model;
                    if (bean.getStatus() == 0) {
                        tips = activity.getString(R.string.get_verification_code_success);
                    } else {
                        tips = ((VerificationCodeResultBean) model).getMsg();
                        timeCountUtil.cancel();
                        btnCheckCode.setEnabled(true);
                        btnCheckCode.setText(activity.getString(R.string.checkout_retry));
                    }

                } else {
                    tips = activity.getString(R.string.get_verification_code_fail);
                    timeCountUtil.cancel();
                    btnCheckCode.setEnabled(true);
                    btnCheckCode.setText(activity.getString(R.string.checkout_retry));
                }
                DialogUtil.showToast(activity, tips);
                break;
            }
            // Only status 0 with exist false goes on to the code check; any other non-zero status
            // and a null model both open the password screen directly with the typed phone and
            // code.
            case RegisterUtils.CHECK_USER_EXIST_REQUEST:{// 检查用户是否已存在
                if (!ActivityUtil.isActivityAlive(activity)) {
                     return;
                }
                if (model != null) {
                	CheckUserExistResultBean bean = (CheckUserExistResultBean) model;
                    if(bean.getStatus()==0){
                        if(bean.getData().isExist()){
                            tips = activity.getString(R.string.phone_is_registed);
                            DialogUtil.showToast(activity, tips);
                            return;
                        }else{
                            String phoneNumber = et_phonenumber.getText().toString().trim();
                            String verficationCode = etCheckCode.getText().toString().trim();
                            // Adds the country prefix unless present: "12345" becomes "+86 12345",
                            // while "+86 12345" stays as it is.
                            if (!phoneNumber.contains("+86 ")) {
                                phoneNumber = "+86 " + phoneNumber;
                            }
                            
                            activity.showLoading(R.string.waiting);
                            // Re-shows the loading dialog that this callback hid, since a second
                            // request now starts; its answer arrives as CHECK_VERFICATION_REQUEST.
                            RegisterUtils.checkVerificationValid(activity, phoneNumber, "2", verficationCode);
                        }
                    }else{
                    	// Reads the views again because the phoneNumber field may hold a different
                    	// value.
                    	String phoneNumber = et_phonenumber.getText().toString().trim();
                        String verficationCode = etCheckCode.getText().toString().trim();
                    	
                        Intent intent = new Intent(activity, PhonePasswordActivity.class);
                        intent.putExtra("phone_number", phoneNumber);
                        intent.putExtra("phone_verification_code", verficationCode);
                        intent.putExtra("from", "createAccount");
                        activity.startActivity(intent);
                    }
                } else {
                	// A null response is treated like a non-zero status and still moves on to the
                	// password screen.
                	String phoneNumber = et_phonenumber.getText().toString().trim();
                    String verficationCode = etCheckCode.getText().toString().trim();
                    Intent intent = new Intent(activity, PhonePasswordActivity.class);
                    intent.putExtra("phone_number", phoneNumber);
                    intent.putExtra("phone_verification_code", verficationCode);
                    intent.putExtra("from", "createAccount");
                    activity.startActivity(intent);
                }
                
                break;
            }
            // On status 0 the next step uses the phone as typed, without the "+86 " prefix added
            // before the check.
            case RegisterUtils.CHECK_VERFICATION_REQUEST: {// 验证码有效性
            	if (!ActivityUtil.isActivityAlive(activity)) {
                     return;
                }
                if (model != null) {
                    RegisterResultBean bean = (RegisterResultBean) model;
                    if (bean.getStatus() == 0) {
                        //跳转到下一个
                        String phoneNumber = et_phonenumber.getText().toString().trim();
                        String verficationCode = etCheckCode.getText().toString().trim();
                        // Sign-up opens a new PhonePasswordActivity; reset mode casts this
                        // activity to PhonePasswordActivity, so it is only valid there, passes it
                        // the phone and code, and switches its UI to set-password mode (2).
                        if (function == FUNCTION_PHONE_REGISTER_STEP_ONE) {
                        	Intent intent = new Intent(activity, PhonePasswordActivity.class);
                        	
                            intent.putExtra("from", "createAccount");
                            intent.putExtra("phone_number", phoneNumber);
                            intent.putExtra("phone_verification_code", verficationCode);
                            activity.startActivity(intent);
                        } else if (function == FUNCTION_PHONE_FIND_PASSWORD_STEP_ONE) {
                        	((PhonePasswordActivity) activity).setData(phoneNumber, verficationCode);
                        	((PhonePasswordActivity) activity).updateToSetPasswordUI(2);
                        }
                        return;
                    } else {
                        tips = bean.getMsg();
                    }
                } else {
                    tips = activity.getString(R.string.check_verfication_fail);
                }
                // Skips the toast when the server message is null or empty.
                if (tips != null && !tips.equals("")) {
                    DialogUtil.showToast(activity, tips);
                }
                break;
            }
            

            // Handles the reset-password result: success opens Login2Activity and toasts success,
            // a non-zero status toasts the server message, and a null model only hides the loading
            // dialog.
            case RegisterUtils.FORGET_PASSWORD_STEP_SECOND_REQUEST: {//忘记密码设置新密码
            	
                 if (!ActivityUtil.isActivityAlive(activity))
                 {
                     return;
     			}
                 activity.hideLoading();
                 if ( model != null){
                     VerificationCodeResultBean bean = (VerificationCodeResultBean) model;
                     if (bean.getStatus() == 0) {

                         // set password success
                         String userPwd = et_pwd.getText().toString().toString();
                         // Opens the login screen through startActivity4From, so the user signs in
                         // with the new password.
                         Intent intent = new Intent(activity, Login2Activity.class);
                         activity.startActivity4From(intent);
                         tips = activity.getString(R.string.set_password_success);
                         DialogUtil.showToast(activity, tips);
                         return;
                     } else {
                        tips = bean.getMsg();
                        DialogUtil.showToast(activity, tips);
                     }
                 }
                 // No default branch, so any other action id only hides the loading dialog.
                 break;
             }
        }
    }
}
