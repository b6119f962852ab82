/*
 * Shows the bound Nox device's settings, read from GlobalInfo.userInfo, and lets the user open the
 * tutorial, Wi-Fi setup and sleep-clock screens, change the temperature unit or unbind the device.
 * onCreate runs findView, initListener and initUI in that order, so each view field is assigned
 * before listeners or labels use it. Both inner tasks post to the server in the background. Only
 * when the JSON reply has status 0 do they update the shared GlobalInfo state and the "login"
 * SharedPreferences; otherwise they show the server's msg or a fallback string.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.PopupOptionDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NoxDetailActivity extends BaseActivity {

	private View layoutNewVer, newVerIcon, layoutTempUnit, layoutUseTutorial, layoutChangeWiFi;
	private TextView tvFirmwareVer, tvTempUnit,tv_sleepclock_status,tv_current_wifi;
	private Button btnUnbind;
	private YesNoDialog warnDialog;
	/**
	 * Labels from R.array.temp_unit. A stored unit u is shown as tempUnit[u - 1], so unit 1 is the
	 * first entry.
	 */
	private String tempUnit[];
	private View layout_sleepclock;
	/**
	 * 睡眠闹钟相关信息
	 */
	NoxClockSleep noxClockSleep;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lunadetail);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvFirmwareVer = (TextView) findViewById(R.id.tv_firmwarever);
		tvTempUnit = (TextView) findViewById(R.id.tv_temp_unit);
		tv_sleepclock_status = (TextView) findViewById(R.id.tv_sleepclock_status);
		tv_current_wifi= (TextView) findViewById(R.id.tv_current_wifi);
		
		layoutNewVer = findViewById(R.id.layout_ver);
		newVerIcon = findViewById(R.id.layout_new_ver);
		layoutTempUnit = findViewById(R.id.layout_temp);
		layoutUseTutorial = findViewById(R.id.layout_tutorial);
		layoutChangeWiFi = findViewById(R.id.tv_change_wifi);
		layout_sleepclock = findViewById(R.id.layout_sleepclock);
		btnUnbind = (Button) findViewById(R.id.btn_unbind);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		layoutNewVer.setOnClickListener(this);
		layoutTempUnit.setOnClickListener(this);
		layoutUseTutorial.setOnClickListener(this);
		layoutChangeWiFi.setOnClickListener(this);
		layout_sleepclock.setOnClickListener(this);
		btnUnbind.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.nox);
		tempUnit = getResources().getStringArray(R.array.temp_unit);
		// Units are 1-based: a stored tempUnit of 2 reads index 1 of the array.
		tvTempUnit.setText(tempUnit[GlobalInfo.userInfo.nox.tempUnit - 1]);
		tvFirmwareVer.setVisibility(View.VISIBLE);
		newVerIcon.setVisibility(View.GONE);
		tvFirmwareVer.setText(GlobalInfo.userInfo.nox.versionName);
		setClockSleep();
		// Shows an empty Wi-Fi name when no sleep-clock info has been loaded.
		tv_current_wifi.setText(GlobalInfo.userInfo.noxClockSleep == null?"":GlobalInfo.userInfo.noxClockSleep.wifi);
	}

	/**
	 * Copies the global sleep-clock info into the field. The status shows open only when that info
	 * exists and isClockSleep is set; a null entry reads as closed.
	 */
	private void setClockSleep(){
		noxClockSleep=GlobalInfo.userInfo.noxClockSleep;
		if(noxClockSleep!=null){

			if(noxClockSleep.isClockSleep){
				tv_sleepclock_status.setText(getString(R.string.sleepclock_set_open));
			}else{
				tv_sleepclock_status.setText(getString(R.string.sleepclock_set_close));
			}
		}else{

			tv_sleepclock_status.setText(getString(R.string.sleepclock_set_close));
		}
	}

	@Override
	protected void onResume() {
		// Re-reads the global state on every resume, so the status reflects changes made in
		// ClockSleepActivity after returning from it.
		setClockSleep();
		super.onResume();
	}

	@Override
	public void onSleepClick(View v) {
		// Matches the clicked view by identity against the fields set in findView; the version row
		// has no action.
		if (v == ivLeft) {
			exit();
		} else if (v == layoutNewVer) {

		} else if (v == layoutUseTutorial) {
			Intent intent = new Intent(mContext, WebViewUI.class);
			intent.putExtra("WebViewTitle", getString(R.string.title_nox_instruction));
			// The URL template is filled with the current language via String.format.
			intent.putExtra("LoadURL", String.format(WebUrlConfig.URL_NOX_INSTRUCTION, GlobalInfo.language));
			startActivity4I(intent);
		} else if(v==layoutChangeWiFi)
		{
			Intent intent = new Intent(mContext, ConfigureLuna1Activity.class);
			// The from extra tells ConfigureLuna1Activity that it was opened from this screen.
			intent.putExtra("from", "NoxDetail");
			startActivity4I(intent);
		}
		else if (v == layoutTempUnit) {
			PopupOptionDialog optionDialog = new PopupOptionDialog(mContext);
			optionDialog.setMenuItems(tempUnit);
			optionDialog.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {
				@Override
				public void onItemClick(PopupOptionDialog dialog, int position) {
					// Dialog positions are 0-based and units are 1-based, so picking position 1
					// asks for unit 2. A task runs only when the choice differs from the current
					// unit, so picking the current entry again sends no request.
					byte tmp = (byte) (position + 1);
					if (GlobalInfo.userInfo.nox.tempUnit != tmp) {
						new ChangeTempUnitTask(mContext, tmp).execute();
					}
				}
			});
			optionDialog.show();

		} else if (v == btnUnbind) {
			// Unbinding is refused while the collect state is 1, and a tip is shown instead of the
			// confirmation dialog.
			if (server.getCollectState() == 1) {
				TipsDialog dialog = new TipsDialog(mContext);
				dialog.setInfo(0, R.string.reston_moniting);
				dialog.show();
			} else {
				warnDialog = new YesNoDialog(mContext);
				warnDialog.setInfo(R.string.warn, R.string.unbind_reston_tips);
				warnDialog.setBtnLabel(R.string.ok, R.string.cancel);
				warnDialog.setOnYesBtnClickListener(onBtnYesClick);
				warnDialog.show();
			}
		}else if(v==layout_sleepclock){
			Intent intent = new Intent(this,ClockSleepActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);
		}

	}

	/**
	 * Confirm handler of the unbind dialog. It closes warnDialog, which is read from the field set
	 * just before show, then starts the unbind request.
	 */
	private View.OnClickListener onBtnYesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			warnDialog.dismiss();
			new UnBindTask(mContext).execute();
		}
	};

	/**
	 * Posts the unbind request for the current Nox device and, on success, clears the local device
	 * state before the screen closes.
	 */
	class UnBindTask extends BaseTask<Void, Void, Boolean> {
		String errMsg;
		LoadingDialog loadingDialog;

		UnBindTask(Context context) {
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
				args.put("deviceType", String.valueOf(2));
				args.put("deviceId", GlobalInfo.userInfo.nox.deviceId);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_UNBIND_DEVICE, args);
				LogUtil.log(TAG + " unbind res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					// Only status 0 counts as success. The Nox record is then cleared, its version
					// code reset to 0 and the saved deviceInfo rewritten from the BLE device
					// alone, with null in place of the Nox. Any other status keeps the server's
					// msg for the error tip.
					if (json.optInt("status") == 0) {
						GlobalInfo.userInfo.nox = null;
						GlobalInfo.noxVerInfo.curVerCode = 0f;
						SharedPreferences loginPref = getSharedPreferences("login", MODE_PRIVATE);
						loginPref.edit().putString("deviceInfo", SleepUtil.getDeviceJson(GlobalInfo.userInfo.bleDevice, null)).commit();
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
			// A null reply, a non-zero status, or any URL, IO or JSON exception all end here as
			// failure.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			if (result) {
				//改变闹钟状态
				if(GlobalInfo.clocks.size()>0){
					SmartClock clock = GlobalInfo.clocks.get(0);
					ClockHelper.setAlarmClock(mContext,clock);
				}

				// Server teardown and exit wait until the 1500 ms success tip is dismissed, so the
				// user sees the message before the screen closes. The device server is then set up
				// again through LoginHelper.
				DialogUtil.showTips(mContext, R.string.unbind_success, 1500, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						LogUtil.log(TAG + " unbind luna close server------------");
						server.closeServer();
						LoginHelper.initDeviceServer();
						exit();
					}
				});
			} else {
				// Falls back to the generic unbind failure text when the server gave no msg or the
				// request failed before a reply.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.unbind_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

	/**
	 * Sends the chosen unit as temperatureType and applies it locally only after the server
	 * accepts it.
	 */
	class ChangeTempUnitTask extends BaseTask<Void, Void, Boolean> {
		String errMsg;
		LoadingDialog loadingDialog;
		byte unit;

		ChangeTempUnitTask(Context context, byte unit) {
			super(context);
			this.unit = unit;
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			// Back presses and outside touches can't dismiss the loading dialog, so the user waits
			// for the result.
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("temperatureType", String.valueOf(unit));
				String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_USER_EXT_INFO, args);
				LogUtil.log(TAG + " tempunit task res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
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
			loadingDialog.dismiss();
			if (result) {
				// The global state, the on-screen label and the saved tempUnit pref are updated
				// together, so the next initUI shows the same unit.
				GlobalInfo.userInfo.nox.tempUnit = unit;
				tvTempUnit.setText(tempUnit[unit - 1]);

				SharedPreferences loginPref = getSharedPreferences("login", MODE_PRIVATE);
				loginPref.edit().putInt("tempUnit", unit).commit();
			} else {
				// Falls back to the generic save failure text when there is no server msg.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.save_data_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

}
