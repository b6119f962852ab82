/*
 * Runs a sensor test screen: the button toggles btStatus between idle (1) and testing (2) and
 * hands sleepCallBack to the device server. While testing, a callback value of 1 starts a
 * background thread that posts frames every 50 ms to move a bright marker across three images, and
 * plays a raw clip at full music volume. A value of 0 schedules the animation to stop after 300
 * ms, and that stop is cancelled if a 1 arrives first. stop() ends the test, pauses the clip and
 * restores the saved volume; it is reached from the button, from a broadcast with action
 * "PhoneLocationFragment", and from onDetach.
 */
package com.pelrerex.pro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class PhoneLocationFragment extends Fragment {

	private static final String TAG = PhoneLocationFragment.class
			.getSimpleName();
	Button bt_test_start;
	ImageView lead1;
	ImageView lead2;
	ImageView lead3;

	TextView tv_phone_test_result;
	TextView tv_phone_location_content1;
	TextView tv_phone_location_content2;

	/**
	 * 1 means idle and 2 means testing; the click handler, the callback, the animation loop and
	 * onPrepared all branch on it.
	 */
	int btStatus = 1;
	int brightIndex = 0;
	ImageView[] imageViews = new ImageView[3];
	/**
	 * When false, stopping the test also closes the current screen and announces it by broadcast.
	 */
	boolean isLaunch = true;
	private AudioManager audioManager;
	/**
	 * -1 means no volume was saved, so stop() leaves the music stream alone.
	 */
	private int systemVolume = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		server = SleepApplication.getScreenManager().getDeviceServer();
		Bundle bundle = getArguments();
		if (bundle != null) {
			isLaunch = bundle.getBoolean("isLaunch");
		}
		View view = inflater.inflate(R.layout.fragment_phone_location, null);
		context = this.getActivity();
		findView(view);
		initListener();
		initView();
		IntentFilter intentFilter = new IntentFilter("PhoneLocationFragment");
		// Paired with the unregisterReceiver call in onDetach.
		context.registerReceiver(receiver, intentFilter);
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Saved before any playback raises the stream to its maximum, so stop() can put it back.
		systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return view;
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

	private void initView() {
		imageViews[0] = lead1;
		imageViews[1] = lead2;
		imageViews[2] = lead3;
		tv_phone_test_result.setVisibility(View.GONE);
		tv_phone_location_content1.setText(ToDBC(getResources().getString(
				R.string.tv_phone_location_content1)));
		tv_phone_location_content2.setText(ToDBC(getResources().getString(
				R.string.tv_phone_location_content2)));
	}

	private void findView(View view) {
		bt_test_start = (Button) view.findViewById(R.id.bt_test_start);
		lead1 = (ImageView) view.findViewById(R.id.lead1);
		lead2 = (ImageView) view.findViewById(R.id.lead2);
		lead3 = (ImageView) view.findViewById(R.id.lead3);

		tv_phone_test_result = (TextView) view
				.findViewById(R.id.tv_phone_test_result);

		tv_phone_location_content1 = (TextView) view
				.findViewById(R.id.tv_phone_location_content1);
		tv_phone_location_content2 = (TextView) view
				.findViewById(R.id.tv_phone_location_content2);
	}

	private void initListener() {
		bt_test_start.setOnClickListener(onClickListenerImpl);
	}

	/** * 全角转半角 */
	public static String ToDBC(String input) {
		// Each ideographic space (12288) becomes an ASCII space, and each char from 65281 to 65374
		// moves down by 65248; for example, full-width 'Ａ' (65313) becomes 'A' (65). A null input
		// throws a NullPointerException here.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	View.OnClickListener onClickListenerImpl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_test_start:
				tv_phone_test_result.setVisibility(View.GONE);
				switch (btStatus) {
				case 1:
					bt_test_start.setText(R.string.bt_test_stop);
					btStatus = 2;
					// Results arrive later through sleepCallBack rather than as a return value.
					server.beginTest(sleepCallBack);
					break;
				case 2:
					bt_test_start.setText(R.string.bt_test_start);
					stop();
					// Pops this screen with a slide animation and broadcasts
					// "Action_PhoneLocationFragment" so other screens can react.
					if (!isLaunch) {// 需要返回跟启动页面
						SleepApplication.getScreenManager().popActivity();
						getActivity().overridePendingTransition(
								R.anim.push_right_in, R.anim.push_left_out);
						Intent intent = new Intent("Action_PhoneLocationFragment");
						context.sendBroadcast(intent);
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	};

	SleepCallBack sleepCallBack = new SleepCallBack() {
		@Override
		public void sleepCallBack(int what, Object object) {
			switch (what) {
			case 0:
				// Events that arrive while idle are dropped.
				if (btStatus == 2) {
					// The payload must be a Short, or the cast throws. A 0 followed by a 1 within
					// 300 ms removes the pending 1005, so the animation keeps running without a
					// flicker.
					switch ((Short) object) {
					case 0:
						handler.sendEmptyMessageDelayed(1005, 300);
						break;
					case 1:
						handler.removeMessages(1005);
						handler.sendEmptyMessage(1004);
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, and the
	 * view updates below depend on that being the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// All three images go dark, then the next index lights with wraparound; for example,
			// brightIndex 2 becomes 3, which resets to 0 and lights lead1. Because the runnable
			// resets the index to 0 first, the first frame lights lead2.
			case 1001:
				lead1.setImageResource(R.drawable.leading_dark);
				lead2.setImageResource(R.drawable.leading_dark);
				lead3.setImageResource(R.drawable.leading_dark);
				brightIndex++;
				if (brightIndex > 2) {
					brightIndex = 0;
				}
				imageViews[brightIndex].setImageResource(R.drawable.leading_bright);
				break;
			case 1002:
				lead1.setImageResource(R.drawable.leading_dark);
				lead2.setImageResource(R.drawable.leading_dark);
				lead3.setImageResource(R.drawable.leading_dark);
				break;
			case 1003:
				lead1.setVisibility(View.GONE);
				lead2.setVisibility(View.GONE);
				lead3.setVisibility(View.GONE);
				break;
			case 1004:
				start();
				break;
			case 1005:
				stopMoveleadBright();
				break;
			default:
				break;
			}
		}
	};

	Context context;
	Thread thread;
	volatile boolean isRun = false;

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			isRun = true;
			brightIndex = 0;
			// Posts about 20 frames a second. The loop ends through the flag, btStatus or
			// interrupt().
			while (isRun && btStatus == 2) {
				handler.sendEmptyMessage(1001);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	};

	private void startMoveleadBright() { // 图片变亮
		tv_phone_test_result.setVisibility(View.GONE);
		thread = new Thread(runnable);
		thread.start();
	}

	private void stopMoveleadBright() {// 变暗
		// The flag is cleared before the interrupt so the loop also ends if the thread is between
		// sleeps.
		isRun = false;
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			thread = null;
		}
		// Darkens all three images once the animation has been asked to end.
		handler.sendEmptyMessage(1002);
	}

	private void start() {
		// Repeated "1" events reuse a running thread instead of starting another one.
		if (thread == null || !thread.isAlive()) {
			startMoveleadBright();
		}
		playMusic();
	}

	private void stop() {
		// The guard makes stop() idempotent, so a later call from onDetach after a button stop
		// does nothing.
		if (btStatus == 2) {
			btStatus = 1;
			if (server != null) {
				server.endTest();
			}
			stopMoveleadBright();
			stopMusic();
			if (systemVolume != -1) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						systemVolume, 0);
			}
		}
	}

	private void stopAnimMusic() {
		stopMoveleadBright();
		stopMusic();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Resets to idle like the button does, but never closes the screen.
			stop();
			bt_test_start.setText(R.string.bt_test_start);
		}

	};

	DeviceServer server;

	private MediaPlayer mediaPlayer;

	public void playMusic() {

		try {
			boolean isPlaying = isPlaying();
			// The first call prepares the player asynchronously, and onPrepared starts it only if
			// the test is still running, because stop() may have run meanwhile. Later calls
			// restart the existing player at full volume.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				AssetFileDescriptor afd = getResources().openRawResourceFd(
						R.raw.bodymove);
				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				// 设置是否循环播放
				mediaPlayer.setLooping(false);
				// 设置OnPreparedListener
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						if (btStatus != 2) {
							return;
						}
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
								audioManager
										.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
								0);
						mediaPlayer.start();

					}
				});
				mediaPlayer.prepareAsync();
			} else {
				if (!isPlaying) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							audioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
							0);
					mediaPlayer.start();
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 暂停音乐
	public void stopMusic() {
		// pause() keeps the player, so playMusic() continues it without reloading the resource.
		boolean isPlaying = isPlaying();
		if (isPlaying) {
			mediaPlayer.pause();
		}
	}

	public boolean isPlaying() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			return true;
		}
		return false;
	}

	/**
	 * Nulling the field makes a later playMusic() build a fresh player.
	 */
	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		LogUtil.log(TAG + " onDetach-----------------------");
		// stop() runs before release() so stopMusic() still finds the player, and the receiver is
		// unregistered while the context is still held.
		stop();
		release();
		context.unregisterReceiver(receiver);
		super.onDetach();
	}
}
