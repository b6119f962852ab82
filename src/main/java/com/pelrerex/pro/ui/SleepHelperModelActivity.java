/*
 * Edits the sleep-aid settings (music, volume, light brightness, light colour and duration) and
 * previews each change live on the device through the inherited `server`. On start it puts the
 * device into setup mode, shows the cached `GlobalInfo.sleepConfig` at once, then fetches the
 * server copy in the background and shows it again. The activity fields are a working copy that
 * `isModify` compares against `GlobalInfo.sleepConfig`. Saving goes through
 * `addSleepHelperConfig`, and every exit path ends in `goBack`, which leaves setup mode and may
 * continue to `SetSmartClockActivity`.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.SelectItemDialog;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//声音助眠模式
public class SleepHelperModelActivity extends BaseActivity {
	
	/**
	 * Request code for `SelectMusicActivity`; `onActivityResult` only reads extras when it matches
	 * and the result is `RESULT_OK`.
	 */
	private static final int REQCODE_SELECT_MUSIC = 0;
	
	private View selectMusic, continueTimeView, lightView;
	private TextView tvMusic, tvContinueTime, tvContinueTimeTip;
	private SeekBar sbLight;
	private SeekBar lightColorSeekBar;
	
	/**
	 * Working copy of the settings, filled by `updateUI` and written to `GlobalInfo.sleepConfig`
	 * only from the save callback.
	 */
	private short musicId;
	private int volume;
	private int light;
	private int continueTime;
	private int lightR, lightG, lightB, lightW; //光的RGBW颜色值
	
	/**
	 * Display labels matched to `ITEMS_CONTINUETIME_VALUES` by index, loaded in `updateUI`.
	 */
	private String[] continuetime_item;
	/**
	 * Caller tag from the intent; "createAccount" or "myDevice" makes `goBack` continue to the
	 * smart clock screen.
	 */
	private String from;
	/**
	 * The value 10 is handled specially: it sets the extra flag in the save call and picks the
	 * "smart" tip text.
	 */
	public static final int[] ITEMS_CONTINUETIME_VALUES = {10, 15, 30, 45, 60, 90, 120};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_sleephelper_model);
		// `findView` must run first because `initListener` and `initUI` use the views it assigns.
		findView();
		initListener();
		initUI();
	}
	
	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		
		lightView = findViewById(R.id.layout_light);
		selectMusic = findViewById(R.id.select_music);
		continueTimeView = findViewById(R.id.continuetime);
		
		tvMusic = (TextView) findViewById(R.id.tv_music);
		tvContinueTime = (TextView) findViewById(R.id.tv_continuetime);
		tvContinueTimeTip = (TextView) findViewById(R.id.tips_continuetime);
		
		sbLight = (SeekBar) findViewById(R.id.sb_light);
		lightColorSeekBar = (SeekBar) findViewById(R.id.sb_lightColor);
		
		lightColorSeekBar.setOnSeekBarChangeListener(onLightColorSeekBar);
		//0 - 120, 120:暖黄 60:暖橙 0:暖红
		lightColorSeekBar.setMax(120);
		lightColorSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.yellow_red_bar)); //设置SeekBar背景
		
	}
	
	/**
	 * Time of the last colour command sent while dragging, used to throttle `onProgressChanged`.
	 */
	private long lastSeekTime = 0;
	
	private SeekBar.OnSeekBarChangeListener onLightColorSeekBar = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Sends the final position when the drag ends, because the throttled drag updates may
			// have skipped it.
			int progress = seekBar.getProgress();
			updateRGBW(progress);
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(fromUser) {
				long curTime = System.currentTimeMillis();
				// Throttles sends to one per 300 ms; drag events 100 ms apart send at most every
				// third position.
				if(curTime - lastSeekTime >= 300) {
					lastSeekTime = curTime;
					updateRGBW(progress);
				}
			}
		}
	};
	
	/**
	 * Fixes red at 255 and blue and white at 0, and derives green from the bar. Progress 0 gives
	 * (255,120,0,0), 60 gives (255,60,0,0) and 120 gives (255,0,0,0). The fields change only when
	 * `server` exists.
	 */
	private void updateRGBW(int progress) {
		if(server != null) {
			//255 0 0 0 暖红 255 120 0 0 暖黄 255 60 0 0 暖橙
			lightR = 255;
			//0 - 120, 0:暖红 120:暖黄 60:暖橙 
			lightG = 120 - progress;
			lightB = 0;
			lightW = 0;
			// The callback only logs, so a failed colour preview is not reported to the user.
			server.lightColorSet((byte) lightR, (byte) lightG, (byte) lightB, (byte) lightW, new SleepCallBack() {
				
				@Override
				public void sleepCallBack(final int result, final Object obj) {
					LogUtil.log(TAG + " updateRGBW res:" + result + ",obj:" + obj);
				}
			});
		}
	}

	
	@Override
	public void initListener(){
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		
		selectMusic.setOnClickListener(this);
		sbLight.setOnSeekBarChangeListener(seekBarChangeListener);
		continueTimeView.setOnClickListener(this);
	}
	
	@Override
	public void initUI(){
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setImageResource(R.drawable.btn_ok);
		tvTitle.setText(R.string.sleephelper_model);
		
		from = getIntent().getStringExtra("from");
		
		// The light section is shown only when `userInfo.nox` is non-null.
		if(GlobalInfo.userInfo.nox != null) {
			lightView.setVisibility(View.VISIBLE); //有NOX时才显示灯光设置
		} else {
			lightView.setVisibility(View.GONE);
		}
		
		LogUtil.log(TAG + " initUI sleepConfig:" + GlobalInfo.sleepConfig + ",server:" + server);
		if(server != null) {
			// Enters setup mode 2. It is paired with `stopSetSleepHelp(2, saveFlag)` in `goBack`.
			server.beginSetSleepHelp((byte) 2, null);
		}
		
        // `onPreExecute` shows the cached config before the network request starts.
        new GetSleepHelperInfoTask().execute();
	}
	
	/**
	 * Copies the global config into the working fields. Because it runs again after the fetch, any
	 * edits made before the fetch finishes are overwritten.
	 */
	private void updateUI(){
		musicId = GlobalInfo.sleepConfig.musicId;
		volume = GlobalInfo.sleepConfig.volume;
		light = GlobalInfo.sleepConfig.light;
		continueTime = GlobalInfo.sleepConfig.continueTime;
		
		lightR = GlobalInfo.sleepConfig.lightR;
		lightG = GlobalInfo.sleepConfig.lightG;
		lightB = GlobalInfo.sleepConfig.lightB;
		lightW = GlobalInfo.sleepConfig.lightW;
		
		tvMusic.setText(SleepUtil.getMusicName(GlobalInfo.sleepMusics, musicId));
		sbLight.setProgress(light);
		// Inverse of `updateRGBW`: a stored green of 120 puts the bar at 0, and 0 puts it at 120.
		lightColorSeekBar.setProgress(120 - lightG); //0 - 120, 0:暖红 120:暖黄、60:暖橙
		
		continuetime_item = getResources().getStringArray(R.array.continue_time_item);
		// A duration of 0 leaves the label, tag and tip untouched.
		if (continueTime != 0) {
			tvContinueTime.setText(getContinueTime(continueTime));
			tvContinueTime.setTag(continueTime);
			initTips(continueTime);
		}
		
		// Re-sends the colour so the device matches the screen. Green is recomputed from the
		// clamped bar, so a stored value outside 0–120 is replaced.
		updateRGBW(lightColorSeekBar.getProgress());
	}
	
	@Override
	protected void onSleepClick(View v) {
		if(v == ivLeft){
			checkBeforeExit();
		}else if(v == ivRight){
			saveAndExit(from);
		}else if(v == selectMusic){
			if(server != null) {
				// Sends action code 3 before opening the picker; `goBack` sends action code 4 on
				// exit.
				server.actionSleepHelper((byte) 3, (byte) 0xFF, (byte)0, null);
			}
			Intent intent = new Intent(mContext, SelectMusicActivity.class);
			intent.putExtra("from", "sleepHelper");
			intent.putExtra("musicId", musicId);
			intent.putExtra("volume", volume);
			startActivity4Result(intent, REQCODE_SELECT_MUSIC);
		}else if(v == continueTimeView){
			// The tag holds the last confirmed duration, which is then used as the dialog's
			// preselected value.
			Object obj = tvContinueTime.getTag();
			if (obj != null){
				continueTime = Integer.valueOf(obj.toString());
			}
			final SelectItemDialog itemDialog = new SelectItemDialog(mContext, R.string.select_continue_time, continuetime_item, ITEMS_CONTINUETIME_VALUES, continueTime);
			itemDialog.setOKListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtil.log(TAG + " select time:" + itemDialog.getData());
					continueTime = itemDialog.getData();
					tvContinueTime.setText(getContinueTime(continueTime));
					tvContinueTime.setTag(continueTime);
					initTips(continueTime);
				}
			});
			itemDialog.show();
		}
	}
	
	/**
	 * Asks whether to save only when `isModify` reports a difference. Otherwise it leaves
	 * directly.
	 */
	private void checkBeforeExit() {
		if (isModify()) {
			final YesNoDialog dialog = new YesNoDialog(mContext);
			dialog.setInfo(0, R.string.content_modify_save);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					saveAndExit(from);
				}
			});
			dialog.setOnNoBtnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					goBack();
				}
			});
			dialog.show();
		} else {
			goBack();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sends the back key through the same save prompt and consumes it.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			checkBeforeExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stays 0 unless a save succeeds, and is passed to `stopSetSleepHelp` in `goBack`.
	 */
	private byte saveFlag;
	private void saveAndExit(String from) {
		final boolean modify = isModify();
		LogUtil.log(TAG + " saveAndExit modify:" + modify + ",server:" + server);
		// With no changes or no server, it exits without saving.
		if (modify && server != null) {
			// For `LightAndRODeviceServer`, the network and the nox must both be online. Otherwise
			// a tip is shown and the screen stays open.
			if(server instanceof LightAndRODeviceServer && !NetWorkUtil.isNetworkConnected(mContext)) {
				DialogUtil.showTips(mContext, R.string.not_connect_internet);
			} else if(server instanceof LightAndRODeviceServer && !server.isNoxOnline()) {
				DialogUtil.showTips(mContext, R.string.tips_save_sleephelper_light_notonline);
			} else {
				final LoadingDialog dialog = new LoadingDialog(mContext);
				dialog.setMessage(R.string.waiting);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				// A `musicId` above 0 sends flag 1, and a duration of exactly 10 sends flag 1
				// alongside the duration. The colour bytes are passed after the callback.
				server.addSleepHelperConfig((byte) 1, (byte)(musicId>0 ? 1 : 0), musicId, (byte) volume, (byte) light, (byte) (continueTime==10?1:0), (byte) continueTime, new SleepCallBack() {
					
					@Override
					public void sleepCallBack(final int result, final Object obj) {
						// Dismissing the dialog and navigating are posted to the UI thread from
						// the callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								LogUtil.log(TAG + " addSleepHelperConfig res:" + result + ",obj:" + obj);
								if(result == 0){ //成功回调
									GlobalInfo.sleepConfig.musicId = musicId;
									GlobalInfo.sleepConfig.volume = volume;
									GlobalInfo.sleepConfig.light = light;
									GlobalInfo.sleepConfig.continueTime = continueTime;
									GlobalInfo.sleepConfig.lightR = lightR;
									GlobalInfo.sleepConfig.lightG = lightG;
									GlobalInfo.sleepConfig.lightB = lightB;
									GlobalInfo.sleepConfig.lightW = lightW;
									saveFlag = 1;
									goBack();
								} else {
									// On failure with `LightAndRODeviceServer`, the screen stays
									// open. Result 0x06 shows the offline tip, otherwise the text
									// of `obj` if present, otherwise a generic message.
									if(server instanceof LightAndRODeviceServer) {
										String msg = getString(R.string.save_data_fail);
										if(result == 0x06) {
											msg = getString(R.string.tips_save_sleephelper_light_notonline);
										} else if(obj != null) {
											msg = obj.toString();
										}
										DialogUtil.showTips(mContext, msg);
									} else { //reston模式时，更新当前配置
										GlobalInfo.sleepConfig.musicId = musicId;
										GlobalInfo.sleepConfig.volume = volume;
										GlobalInfo.sleepConfig.light = light;
										GlobalInfo.sleepConfig.continueTime = continueTime;
										GlobalInfo.sleepConfig.lightR = lightR;
										GlobalInfo.sleepConfig.lightG = lightG;
										GlobalInfo.sleepConfig.lightB = lightB;
										GlobalInfo.sleepConfig.lightW = lightW;
										goBack();
									}
								}
							}
						});
					}
				}, (byte)lightR, (byte)lightG, (byte)lightB, (byte)lightW);
			}
		} else {
			goBack();
		}
	}
	
	private void goBack() { 
		if(server != null){
			if (!(server instanceof LightAndRODeviceServer)) {
				// For servers other than `LightAndRODeviceServer`, music is stopped when the
				// config status is 0.
				if(GlobalInfo.sleepConfig.status == 0) { //reston模式且助眠未开启
					server.stopPlayMusic((byte)0x01, (short)0, null);
				}
			}
			server.stopSetSleepHelp((byte) 2, saveFlag, null);
			server.actionSleepHelper((byte) 4, (byte) 0XFF, (byte) 0XFF, null);
		}
		// Forwards all the original extras, including "from", to the smart clock screen.
		if("createAccount".equals(from) || "myDevice".equals(from)){ //需要接着设置智能闹钟时
			Intent intent = new Intent(mContext, SetSmartClockActivity.class);
			intent.putExtras(getIntent().getExtras()); //直接传递原界面过来的参数
			startActivity4I(intent);
		}
		exit();
	}
	
	/**
	 * Compares five fields. `lightR`, `lightB` and `lightW` are not compared because `updateRGBW`
	 * always sets them to 255, 0 and 0.
	 */
	private boolean isModify() {
		if (musicId != GlobalInfo.sleepConfig.musicId
				|| volume != GlobalInfo.sleepConfig.volume
				|| light != GlobalInfo.sleepConfig.light
				|| continueTime != GlobalInfo.sleepConfig.continueTime
				|| lightG != GlobalInfo.sleepConfig.lightG) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQCODE_SELECT_MUSIC && resultCode == RESULT_OK){
            // Falls back to `musicId` 1 and volume 0 when the picker omits the extras.
            musicId = data.getShortExtra("musicId", (short)1);
            String name = SleepUtil.getMusicName(GlobalInfo.sleepMusics, musicId);
            tvMusic.setText(name);
            volume = data.getByteExtra("volume", (byte)0);
            LogUtil.log(TAG + " onActivityResult mid:" + musicId + ",name:" + name + ",volume:" + volume);
		}
	}
	
	/**
	 * A duration of 10 picks the "smart" tip. Any other value is formatted into the "normal" tip,
	 * and both depend on whether a nox is present.
	 */
	private void initTips(int time) {
		if (time == 10) {
			if(GlobalInfo.userInfo.nox != null) { //有NOX
				tvContinueTimeTip.setText(R.string.tips_pro_continuetime_smart);
			} else { //reston本身
				tvContinueTimeTip.setText(R.string.tips_reston_continuetime_smart);
			}
		} else {
			String tips;
			if(GlobalInfo.userInfo.nox != null) { //有NOX
				tips = getString(R.string.tips_pro_continuetime_normal, time);
			} else { //reston本身
				tips = getString(R.string.tips_reston_continuetime_normal, time);
			}
			tvContinueTimeTip.setText(tips);
		}
	}
	
	/**
	 * Scans for the matching value. An unmatched time such as 20 falls back to index 0, the label
	 * for 10, and `continuetime_item` must already be loaded.
	 */
	private String getContinueTime(int time) {
		int index = 0;
		for (int i = 0; i < ITEMS_CONTINUETIME_VALUES.length; i++) {
			if (time == ITEMS_CONTINUETIME_VALUES[i]) {
				index = i;
			}
		}
		return continuetime_item[index];
	}
	
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			// Raises a brightness of 0 to 1, so the minimum sent is 1.
			if(progress == 0) {
				progress = 1;
			}
			adjustSeekBar(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(fromUser) {
				if(progress == 0) {
					progress = 1;
				}
				adjustSeekBar(progress);
			}
		}
	};
	
	/**
	 * Updates `light` even without a server, so the change still counts in `isModify` and is
	 * saved.
	 */
	private void adjustSeekBar(int progress) {
		light = progress;
		if(server != null) {
			server.setLightIntenSity((byte)0x01, (byte) light, new SleepCallBack() {
				@Override
				public void sleepCallBack(final int result, final Object obj) {
				}
			});
		}
	}
	
	
	/**
	 * Shows the cached config first, fetches and stores the server config in the background, then
	 * refreshes the screen if the fetch succeeded.
	 */
	@SuppressWarnings("unused")
	class GetSleepHelperInfoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			updateUI();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
				// The music version is stored per language in the "login" preferences and defaults
				// to 0.
				long version = sp.getLong("musicVersion_"+GlobalInfo.language, 0);
				map.put("musicVersion", String.valueOf(version));
				String result = HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, map);
				// Returns true when the status is 0 and `data` exists, even if `sleepAiding` is
				// absent.
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.optInt("status");
					if (status == 0) {
						jsonObject = jsonObject.optJSONObject("data");
						if (jsonObject != null) {
							JSONObject configJson = jsonObject.optJSONObject("sleepAiding");
							LogUtil.log(TAG + " sleephelper config:" + configJson);
							if(configJson != null) {
								SleepHelperConfig config = JsonParser.parseSleepHelperConfig(configJson);
								// Overwrites the shared global config, then persists it locally.
								GlobalInfo.sleepConfig.copy(config);
								
								SleepHelperService.saveConfig2Local(GlobalInfo.sleepConfig);
							}
							
							return true;
						}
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

			// Skips the refresh when the activity is finishing. A false result leaves the screen
			// showing the cached values.
			if(!isFinishing()) {
				if (result) {
					updateUI();
				}
			}
		}
	}
}
