/*
 * Builds the request parameters for account registration, verification codes, password reset,
 * user-existence checks and code checks, and sends each one through NetUtils.executPost with its
 * own request code and result bean class. Phone-type usernames get PHONE_PREFIX before they are
 * sent. checkRegisterArgs and checkGetVerificationCodeArgs validate form input and show a toast
 * for the first rule that fails, so a caller can run them before sending. Most send methods toast
 * and return when there is no network, but forgetPasswordStepOne and setPassword post without that
 * check. Small helpers also read the device id, wrap an openid in JSON and test whether a package
 * is installed.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelrerex.pro.bean.CheckUserExistResultBean;
import com.pelrerex.pro.bean.RegisterResultBean;
import com.pelrerex.pro.bean.VerificationCodeResultBean;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.BaseActivity;
import com.pelrerex.steward.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterUtils {
	
	/**
	 * Values sent as the "type" parameter; only REGISTER_TYPE_PHONE causes PHONE_PREFIX to be
	 * added to the username.
	 */
	public static final String REGISTER_TYPE_EMAIL = "1";
	public static final String REGISTER_TYPE_PHONE = "2";
	/**
	 * The trailing space is part of the prefix, and the contains() checks below match on the whole
	 * string including that space.
	 */
	public static final String PHONE_PREFIX = "+86 ";
	
	/**
	 * Request codes passed to executPost so that each response can be told apart by the request
	 * that caused it.
	 */
	public static final int REGISTER_REQUEST_CODE = 1;
	public static final int GET_VERIFICATION_CODE_REQUEST_CODE = 2;
	public static final int FORGET_PASSWORD_STEP_ONE_REQUEST = 5;
	public static final int FORGET_PASSWORD_STEP_SECOND_REQUEST = 6;
	public static final int CHECK_USER_EXIST_REQUEST = 7;
	public static final int CHECK_VERFICATION_REQUEST = 8;
	
	public static final int COUNT_DOWN_INTERVAL = 1000;
	/**
	 * With a 1000 ms interval, the 60,000 ms timeout gives 60 one-second ticks.
	 */
	public static final int COUNT_DOWN_TIME_OUT = 60*1000;
	
	public static void doRegister(BaseActivity activity, String username,
			String password, String registerType, String password2,
			String verification) {
		// The prefix is added here without checking for it first, so callers must pass the bare
		// number; an already prefixed name would be sent with the prefix twice.
		HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("username", registerType.equals(REGISTER_TYPE_PHONE) ? "+86 " + username : username);
		pairs.put("password", password);
		pairs.put("type", registerType);
		pairs.put("password2", password2);
		pairs.put("code", verification);
		// The map is built first, but nothing is sent when offline; the user gets only the toast.
		if (NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_NONET) {
			DialogUtil.showToast(activity, activity.getString(R.string.net_failed_try_layter));
			return;
		}
		NetUtils.executPost(activity, REGISTER_REQUEST_CODE, WebUrlConfig.URL_REGIST, pairs, RegisterResultBean.class, true);
	}
	
	/**
	 * Only the first failing rule shows a toast. A registerType that is neither constant returns
	 * false with no toast, and isRegister matters only for phone registration.
	 */
	public static boolean checkRegisterArgs(BaseActivity activity, String userName, String password, String registerType,
			String confirmedPassword, String verificationCode, boolean isRegister) {
		Log.e("devlog", "checkRegisterArgs==============");
		boolean isOk = false;
		if (registerType.equals(REGISTER_TYPE_EMAIL)) {
			if (TextUtils.isEmpty(userName)) {
				DialogUtil.showToast(activity, activity.getString(R.string.email_empty));
			} else if(!CheckInvalidUtils.checkEmail(userName)){
				DialogUtil.showToast(activity, activity.getString(R.string.email_address_error));
			} else if (TextUtils.isEmpty(password)) {
				DialogUtil.showToast(activity, activity.getString(R.string.pwd_empty));
			} else if(!CheckInvalidUtils.checkPassword(password)){
				DialogUtil.showToast(activity, activity.getString(R.string.pwd_err));
			} else if (password.length() > 16 || password.length() < 6) {
				DialogUtil.showToast(activity, activity.getString(R.string.password_lenght_error_tips));
			} else if (TextUtils.isEmpty(confirmedPassword)) {
				DialogUtil.showToast(activity, activity.getString(R.string.confirm_pwd_empty));
			} else if (!password.equals(confirmedPassword)) {
				DialogUtil.showToast(activity, activity.getString(R.string.two_pwd_diff));
			} else {
				isOk = true;
			}
		} else if (registerType.equals(REGISTER_TYPE_PHONE)) {
			// In the phone branch, the number and the code are always required, even when
			// isRegister is false, as in a password-reset flow.
			if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(verificationCode)) {
				DialogUtil.showToast(activity, activity.getString(R.string.input_no_done));
			} else if(!CheckInvalidUtils.checkPhoneNumber(userName)){
				DialogUtil.showToast(activity, activity.getString(R.string.phone_format_error));
			} else {
				// The register-only rules return false directly instead of setting isOk. This
				// branch also checks the code's format, which non-register calls skip.
				if (isRegister) {
					if (TextUtils.isEmpty(password)) {
						DialogUtil.showToast(activity, activity.getString(R.string.pwd_empty));
						return false;
					} else if(!CheckInvalidUtils.checkPassword(password)){
						activity.getString(R.string.verfication_code_error);
						DialogUtil.showToast(activity, activity.getString(R.string.pwd_err));
						return false;
					}else if (!CheckInvalidUtils.checkVeificationCode(verificationCode)) {
						DialogUtil.showToast(activity, activity.getString(R.string.verfication_code_error));
						return false;
					} else if (password.length() > 16 || password.length() < 6) {
						DialogUtil.showToast(activity, activity.getString(R.string.password_lenght_error_tips));
						return false;
					} else if (TextUtils.isEmpty(confirmedPassword)) {
						DialogUtil.showToast(activity, activity.getString(R.string.confirm_pwd_empty));
						return false;
					} else if (!password.equals(confirmedPassword)) {
						DialogUtil.showToast(activity, activity.getString(R.string.two_pwd_diff));
						return false;
					}
				}
				if (TextUtils.isEmpty(verificationCode)) {
					DialogUtil.showToast(activity, activity.getString(R.string.verification_code_empty));
				} else {
					isOk = true;
				}
			}
		}
		return isOk;
	}
	
	/**
	 * Unlike doRegister, the prefix is added only when it is missing, so "+86 13800000000" is sent
	 * unchanged and "13800000000" becomes "+86 13800000000".
	 */
	public static void getVerficationCode(BaseActivity activity, String username,
			String registerType, String imei) {
		Map<String, String> pairs = new HashMap<String, String>();
		String newUserName = username;
		if(!username.contains(PHONE_PREFIX) && registerType.equals(REGISTER_TYPE_PHONE)) {
			newUserName = PHONE_PREFIX + username;
		}
		pairs.put("IMEI", imei);
		pairs.put("username", newUserName);
		pairs.put("type", "" + registerType);
		if (NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_NONET) {
			DialogUtil.showToast(activity, activity.getString(R.string.net_failed_try_layter));
			return;
		}
		NetUtils.executPost(activity, GET_VERIFICATION_CODE_REQUEST_CODE,
				WebUrlConfig.GET_VERIFICATION_CODE_URL, pairs,
				VerificationCodeResultBean.class, true);
	}
	
	/**
	 * Input passes if it is either a valid phone number or a valid email. Otherwise specialABC
	 * decides whether the phone-format or the unsupported-format toast is shown.
	 */
	public static boolean checkGetVerificationCodeArgs(
			BaseActivity activity, String phoneNum) {
		boolean isOk = false;
		if (TextUtils.isEmpty(phoneNum)) {
			DialogUtil.showToast(activity, activity.getString(R.string.phone_no_input));
		} else {
			if(!CheckInvalidUtils.checkPhoneNumber(phoneNum) && !CheckInvalidUtils.checkEmail(phoneNum)){
				if(CheckInvalidUtils.specialABC(phoneNum)){
					DialogUtil.showToast(activity, activity.getString(R.string.phone_format_error));
				}else{
					DialogUtil.showToast(activity, activity.getString(R.string.not_surport_format));
				}
			} else {
				isOk = true;
			}
		}
		return isOk;
	}
	
	/**
	 * The boolean is mapped onto the two type constants; a phone account is always prefixed, and
	 * the request goes out without a network check.
	 */
	public static void forgetPasswordStepOne(BaseActivity activity, String account, boolean isPhoneNumber, String imei) {
		String type;
		if (isPhoneNumber) {
			type = REGISTER_TYPE_PHONE;
		} else {
			type = REGISTER_TYPE_EMAIL;
		}
		
		Map<String, String> pairs = new HashMap<String, String>();
		String userName = type.equals(REGISTER_TYPE_PHONE) ? PHONE_PREFIX + account : account;
		pairs.put("IMEI", imei);
		pairs.put("username", userName);
		pairs.put("type", "" + type);
		NetUtils.executPost(activity, FORGET_PASSWORD_STEP_ONE_REQUEST, WebUrlConfig.URL_FORGET_PASSWORD_STEP_ONE, pairs, VerificationCodeResultBean.class, true);
	}
	
	/**
	 * Second reset step: sends the code together with the new password. Like doRegister, it
	 * prefixes phone usernames unconditionally.
	 */
	public static void setPassword(BaseActivity activity, String username, String registerType, String verificationCode, String password) {
		HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("username", registerType.equals(REGISTER_TYPE_PHONE) ? "+86 " + username : username);
		pairs.put("type", registerType);
		pairs.put("code", verificationCode);
		pairs.put("password", password);
		NetUtils.executPost(activity, FORGET_PASSWORD_STEP_SECOND_REQUEST, WebUrlConfig.URL_FORGET_PASSWORD_STEP_SECOND, pairs, VerificationCodeResultBean.class, true);
	}
	
	/**
	 * Adds the prefix only when it is missing, then posts only if a network is available; the
	 * reply is parsed as CheckUserExistResultBean.
	 */
	public static void checkUserExist(BaseActivity activity, String userName, String registerType) {
		HashMap<String, String> pairs = new HashMap<String, String>();
		String newUserName = userName;
		if(!userName.contains(PHONE_PREFIX) && registerType.equals(REGISTER_TYPE_PHONE)) {
			newUserName = PHONE_PREFIX + userName;
		}
		pairs.put("username", newUserName);
		pairs.put("type", registerType);
		if (NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_NONET) {
			DialogUtil.showToast(activity, activity.getString(R.string.net_failed_try_layter));
			return;
		}
		NetUtils.executPost(activity, CHECK_USER_EXIST_REQUEST, WebUrlConfig.URL_CHECK_USER_EXIST, pairs, CheckUserExistResultBean.class, true);
	}

	/**
	 * Same prefix and network handling as checkUserExist, but it also sends the code and parses
	 * the reply as RegisterResultBean.
	 */
	public static void checkVerificationValid(BaseActivity activity, String userName,
			String registerType, String verificationCode) {
		String newUserName = userName;
		if(!userName.contains(PHONE_PREFIX) && registerType.equals(REGISTER_TYPE_PHONE)) {
			newUserName = PHONE_PREFIX + userName;
		}
		HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("username", newUserName);
		pairs.put("type", registerType);
		pairs.put("code", verificationCode);
		if (NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_NONET) {
			DialogUtil.showToast(activity, activity.getString(R.string.net_failed_try_layter));
			return;
		}
		NetUtils.executPost(activity, CHECK_VERFICATION_REQUEST, WebUrlConfig.URL_CHECK_VERFICATION, pairs, RegisterResultBean.class, true);
	}
	
    public static String getImei(Context context) {
        // 获取Android手机唯一标识
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission on Android.
        return tm.getDeviceId();
    }

    public static String comboOpenId(String openid) {
        // The openid is inserted without escaping, so the result is valid JSON only when it has no
        // quote or backslash: "abc" gives {"openid":"abc"}.
        return "{\"openid\":\"" + openid + "\"}";
    }
    
    /**
     * Copies every installed package name into a list and searches it linearly; when
     * getInstalledPackages gives null, the list stays empty and the result is false.
     */
    public static boolean isAvilible(Context context, String packName) {
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> packageNames = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从packageInfos中将包名字逐一取出，压入packageNames list中
        if(packageInfos != null) {
            for(int i = 0; i < packageInfos.size(); i++) {
                packageNames.add(packageInfos.get(i).packageName);
            }
        }
        return packageNames.contains(packName);//判断packName是否存在packageNames中
    }
}
