/*
 * Shows the settings page, where each row opens its own screen, a switch stores a preference and
 * keeps the keyguard off while on, and the logout button asks for confirmation before ending the
 * session. onCreateView wires the layout in the order findView, initListener, initUI. initUI must
 * run before the switch can fire, because it creates the keyguard lock and the "login" preferences
 * that the switch listener uses. Logout either stops the device's sleep helper and waits for its
 * reply, or closes the device server at once, and both paths end in exit, which clears the stored
 * session and opens the login screen.
 */
package com.pelrerex.pro.fragment;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.AboutActivity;
import com.pelrerex.pro.ui.AccountManageActivity;
import com.pelrerex.pro.ui.FeedBackActivity;
import com.pelrerex.pro.ui.Login1Activity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.UpgradeActivity;
import com.pelrerex.pro.ui.UseSkillActivity;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.pro.view.SlipButton.OnCheckChangedListener;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 功能：设置
 */
public class SettingFragment extends Fragment implements OnClickListener {

	/**
	 * Used as the page name for analytics and as the prefix of log lines.
	 */
	private static final String TAG = SettingFragment.class.getSimpleName();
	private View vAccountMange, vAppForeground, vFeedback, vSoftwareVer, vUseSkill, vAbout, vNewTips, vNewVer, btnLogout;
	private TextView tvAppVer, about;
	private SlipButton sbAppMonitorForeground;
	/**
	 * Saves the switch state under "appMonitorForeground" in the login preferences, disables the
	 * keyguard while checked and re-enables it when unchecked; loginPref and keyguardLock stay
	 * null until initUI has run.
	 */
	private OnCheckChangedListener checkChangedListener = new OnCheckChangedListener() {
		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			loginPref.edit().putBoolean("appMonitorForeground", checkState).commit();
			if (checkState) {
				keyguardLock.disableKeyguard();
			} else {
				keyguardLock.reenableKeyguard();
			}
		}
	};
	// 锁屏
	private KeyguardManager keyguardMgr;
	/**
	 * Created in initUI from the keyguard service; this single lock is what the switch disables
	 * and re-enables.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * The "login" preferences file; exit clears all of it, so the foreground switch reads as off
	 * after a logout.
	 */
	private SharedPreferences loginPref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_setting, null);
		findView(v);
		initListener();
		initUI();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	protected void findView(View v) {
		vAccountMange = v.findViewById(R.id.account_manage);
		vAppForeground = v.findViewById(R.id.layout_app_foreground);
		sbAppMonitorForeground = (SlipButton) v.findViewById(R.id.sb_app_monitor_foreground);
		vFeedback = v.findViewById(R.id.feedback);
		vUseSkill = v.findViewById(R.id.useskill);
		vSoftwareVer = v.findViewById(R.id.software_ver);
		tvAppVer = (TextView) v.findViewById(R.id.tv_softwarever);
		// about and vAbout are the same view: this field sets its text, while vAbout takes its
		// clicks.
		about = (TextView) v.findViewById(R.id.about);
		vAbout = v.findViewById(R.id.about);
		vNewTips = v.findViewById(R.id.iv_new);
		vNewVer = v.findViewById(R.id.iv_app_new);
		btnLogout = v.findViewById(R.id.btn_logout);
	}


	protected void initListener() {
		vAccountMange.setOnClickListener(this);
		vFeedback.setOnClickListener(this);
		vUseSkill.setOnClickListener(this);
		vSoftwareVer.setOnClickListener(this);
		vAbout.setOnClickListener(this);
		btnLogout.setOnClickListener(this);

		sbAppMonitorForeground.SetOnChangedListener(checkChangedListener);
	}

	protected void initUI() {
		about.setText(R.string.about_pelrerex);
		BleDevice device = GlobalInfo.userInfo.bleDevice;
		// The foreground row is hidden, so its switch is still restored from preferences here but
		// the user cannot reach it on this page.
		vAppForeground.setVisibility(View.GONE);

		keyguardMgr = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguardMgr.newKeyguardLock("unLock");
		loginPref = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		// Reads false when the key was never stored or after exit cleared the file.
		boolean appMonitor = loginPref.getBoolean("appMonitorForeground", false);
		sbAppMonitorForeground.setChecked(appMonitor);
		LogUtil.log(TAG+" initUI appV:"+GlobalInfo.appVerInfo+",appMonitorForeground:"+appMonitor);
		
		// A curVerCode of 0 means the installed version was not read yet, so its code and name are
		// filled in once and kept in GlobalInfo.
		if (GlobalInfo.appVerInfo.curVerCode == 0) {
			GlobalInfo.appVerInfo.curVerCode = SleepUtil.getVerCode(getActivity());
			GlobalInfo.appVerInfo.curVerName = SleepUtil.getVerName(getActivity());
		}
		// A newer version hides the version text and shows the new-version tip, which also makes
		// the version row clickable in onClick; for example, newVerCode 12 against curVerCode 10
		// takes this branch, while equal codes show curVerName.
		if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) {
			tvAppVer.setVisibility(View.GONE);
			vNewTips.setVisibility(View.VISIBLE);
		} else {
			vNewTips.setVisibility(View.GONE);
			tvAppVer.setVisibility(View.VISIBLE);
			tvAppVer.setText(GlobalInfo.appVerInfo.curVerName);
			vNewVer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Picks the action by comparing the clicked view with the stored fields; every screen opens
	 * with the same slide animation.
	 */
	@Override
	public void onClick(View v) {
		if (v == vAccountMange) {
			Intent intent = new Intent(getActivity(), AccountManageActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if (v == vFeedback) {
			Intent intent = new Intent(getActivity(), FeedBackActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if (v == vUseSkill) {
			Intent intent = new Intent(getActivity(), UseSkillActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if (v == vSoftwareVer) {
			// Acts only when initUI found a newer version; otherwise a tap on the version row does
			// nothing.
			if (vNewTips.getVisibility() == View.VISIBLE) {
				Intent intent = new Intent(getActivity(), UpgradeActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}

		} else if (v == vAbout) {
			Intent intent = new Intent(getActivity(), AboutActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if (v == btnLogout) {
			final YesNoDialog dialog = new YesNoDialog(getActivity());
			dialog.setInfo(0, R.string.confirm_exit);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					final DeviceServer deviceServer = SleepApplication.getScreenManager().getDeviceServer();
					// While the sleep helper is still running, the device is first told to stop it
					// and the server is closed only in the reply callback, so logout waits for the
					// device; otherwise the server closes at once.
					if (!SleepHelperService.isSleepHelperOver()) {
						deviceServer.actionSleepHelper((byte) 2, (byte) 0, (byte) 0, new SleepCallBack() {
							@Override
							public void sleepCallBack(int errorCode, Object result) {
								LogUtil.log("logout-------------");
								deviceServer.closeServer();
								exit();
							}
						});
					} else {
						deviceServer.closeServer();
						exit();
					}
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * Drops the HTTP cookies, every stored login preference, the global cache and MainActivity's
	 * exceptDrawable entries, then opens the login screen with the extra from=setting.
	 */
	private void exit() {
		HttpUtil.clearCookie();
		loginPref.edit().clear().commit();
		GlobalInfo.clearCache();
		MainActivity.exceptDrawable.clear();
		LogUtil.log(TAG + " exit---------");
		if (getActivity() == null) {
			// The device answered after this page was left: the login screen opens from the
			// application, which needs a new task.
			Intent intent = new Intent(SleepApplication.getScreenManager(), Login1Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("from", "setting");
			SleepApplication.getScreenManager().startActivity(intent);
			return;
		}
		Intent intent = new Intent(getActivity(), Login1Activity.class);
		// With the activity still present, CLEAR_TOP removes the screens above an existing login
		// activity in this task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("from", "setting");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
}
