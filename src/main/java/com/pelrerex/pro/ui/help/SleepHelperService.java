package com.pelrerex.pro.ui.help;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppRealtimeServer;
import com.pelrerex.pro.ui.SelectMusicActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.StringUtil;
import com.renledex.socket.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The service behind phone-only monitoring and the phone's sleep aid: it owns the
 * AppRealtimeServer, holds a wake lock while a night is recorded, plays the sleep music (type 1,
 * stopped after the configured aid time) and alarm music (type 2), and keeps the sleep-aid config
 * ("sleepHelper_<userId>" in the "login" preferences and on the server).
 */
public class SleepHelperService extends Service {

	private static final String TAG = SleepHelperService.class.getSimpleName();

	/** False while the sleep aid's music plays. */
	private static boolean sleepHelperOver = true;

	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AppRealtimeServer appRealtimeServer;
	private MediaPlayer player;
	private PowerManager.WakeLock wakeLock;

	public class LocalBinder extends Binder {
		public SleepHelperService getService() {
			return SleepHelperService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appRealtimeServer = new AppRealtimeServer(this);
		appRealtimeServer.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		LogUtil.log(TAG + " onStartCommand action:" + action);
		// A smart clock's window is near: the device link must be up to wake the user.
		if (action != null && action.startsWith(ClockHelper.ACTION_CONNECT)) {
			DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
			if (server != null && server.getConnState() != DeviceServer.ConnState_Success) {
				String deviceId = GlobalInfo.userInfo.nox != null ? GlobalInfo.userInfo.nox.deviceId : "";
				server.ConnAndLogin(WebUrlConfig.getSocketAddress(), WebUrlConfig.getSocketPort(), deviceId, null);
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopMusic();
		stopSleep(false);
		super.onDestroy();
	}

	public AppRealtimeServer getAppRealTimeServer() {
		return appRealtimeServer;
	}

	/**
	 * A night starts: the CPU stays awake for the sensor work. A placement test needs no lock.
	 */
	public void startSleep(boolean isTest) {
		if (isTest) {
			return;
		}
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pelrerex:sleep");
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public void stopSleep(boolean isTest) {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public boolean isPlaying() {
		try {
			return player != null && player.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/**
	 * Plays music musicIndex of the type (1 sleep music, 2 alarm music) at volume 0..16. A track
	 * not on the phone is replaced by the phone's own alarm or notification sound. The callback
	 * gets 0 when the music plays and -1 otherwise.
	 */
	public void playMusic(byte type, short musicIndex, byte volume, SleepCallBack cb) {
		stopMusic();
		Uri uri = getMusicUri(type, musicIndex);
		int res = -1;
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(this, uri);
			player.setLooping(true);
			float v = Math.max(0, Math.min(16, volume)) / 16f;
			player.setVolume(v, v);
			player.prepare();
			player.start();
			res = 0;
			if (type == 1) {
				sleepHelperOver = false;
				int minutes = GlobalInfo.sleepConfig.continueTime > 0 ? GlobalInfo.sleepConfig.continueTime : 10;
				handler.postDelayed(stopTask, minutes * 60 * 1000L);
			}
		} catch (Exception e) {
			e.printStackTrace();
			stopMusic();
		}
		LogUtil.log(TAG + " playMusic type:" + type + ",id:" + musicIndex + ",uri:" + uri + ",res:" + res);
		if (cb != null) {
			cb.sleepCallBack(res, "");
		}
	}

	private Uri getMusicUri(byte type, short musicIndex) {
		List<SleepMusic> musics = type == 1 ? GlobalInfo.sleepMusics : GlobalInfo.clockMusics;
		for (SleepMusic music : musics) {
			if (music.id == musicIndex && !TextUtils.isEmpty(music.fileUrl)) {
				File file = new File(type == 1 ? SelectMusicActivity.SLEEP_MUSIC_DIR : SelectMusicActivity.CLOCK_MUSIC_DIR,
						StringUtil.getFileNameFromUrl(music.fileUrl));
				if (file.exists()) {
					return Uri.fromFile(file);
				}
			}
		}
		return RingtoneManager.getDefaultUri(type == 1 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM);
	}

	private final Runnable stopTask = new Runnable() {
		@Override
		public void run() {
			stopMusic();
		}
	};

	public void stopMusic() {
		handler.removeCallbacks(stopTask);
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
			}
			player.release();
			player = null;
		}
		sleepHelperOver = true;
	}

	public static boolean isSleepHelperOver() {
		return sleepHelperOver;
	}

	private static SharedPreferences getPref() {
		return SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	private static String key() {
		return "sleepHelper_" + GlobalInfo.userInfo.userId;
	}

	/**
	 * The config as the server names its fields (JsonParser.parseSleepHelperConfig reads it back).
	 */
	private static HashMap<String, String> toParams(SleepHelperConfig config) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("musicSeqid", String.valueOf(config.musicId));
		map.put("volum", String.valueOf(config.volume));
		map.put("lightIntensity", String.valueOf(config.light));
		map.put("aidingTime", String.valueOf(config.continueTime));
		map.put("smartStopFlag", config.isSmartStop() ? "1" : "0");
		map.put("lightRGB", config.lightR + "," + config.lightG + "," + config.lightB);
		map.put("lightW", String.valueOf(config.lightW));
		return map;
	}

	public static void saveConfig2Local(SleepHelperConfig config) {
		getPref().edit().putString(key(), new JSONObject(toParams(config)).toString()).commit();
	}

	/**
	 * The stored config, or null.
	 */
	public static SleepHelperConfig getLocalConfig() {
		String json = getPref().getString(key(), null);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return JsonParser.parseSleepHelperConfig(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isConfigNeedSync() {
		return getPref().getBoolean(key() + "_needSyc", false);
	}

	public static void setConfigNeedSync(boolean needSync) {
		getPref().edit().putBoolean(key() + "_needSyc", needSync).commit();
	}

	/**
	 * Uploads the config; it is kept locally whatever the answer. The callback gets 0 or -1.
	 */
	public static void saveConfig2Server(final SleepHelperConfig config, final SleepCallBack callback) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					String res = HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_SETTING, toParams(config));
					LogUtil.log(TAG + " saveConfig res:" + res);
					return res != null && new JSONObject(res).optInt("status", -1) == 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				saveConfig2Local(config);
				setConfigNeedSync(!result);
				if (callback != null) {
					callback.sleepCallBack(result ? 0 : -1, null);
				}
			}
		}.execute();
	}
}
