/*
 * Lets the user pick a sleep-aid or alarm track and a volume, previews it on the connected device,
 * and hands the choice back to the caller through setResult. initUI reads the intent extras for
 * the flow named by "from", marks each track as downloaded or not, and starts playing the original
 * track. A list click, a checkbox or a download button all lead to clickItem. It plays a
 * downloaded track, queues a device-side load on LightAndRODeviceServer, or starts an HTTP
 * DownloadTask. Progress comes back through handler: NOTIFY refreshes the list, and PROGRESS moves
 * the device queue along one track at a time, gated by the shared progress field.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.DownloadButton;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.steward.R;

import java.util.ArrayList;
import java.util.List;

public class SelectMusicActivity extends BaseActivity {
	public static final int NOTIFY = 1001;
	public static final int PROGRESS = 1002;
	/**
	 * DownloadTask saves sleep music (musicType 1) here and every other type under
	 * CLOCK_MUSIC_DIR.
	 */
	public static final String SLEEP_MUSIC_DIR = Environment.getExternalStorageDirectory() + "/PelrerexPro/music/sleep";//睡前放松音乐本地目录
	public static final String CLOCK_MUSIC_DIR = Environment.getExternalStorageDirectory() + "/PelrerexPro/music/clock";//闹钟音乐本地目录
	/**
	 * The seek bar's progress is sent to the device cast to a byte, so volume runs from 0 to 16.
	 */
	public static final int MAX_VOLUME = 16;//音量最大值
	
	private SeekBar sbVolume;
	private ListView listView;

	private LayoutInflater inflater;
	private MusicAdapter musicAdapter;

	/**
	 * Index into musics of the checked row. initUI moves it to the row whose id matches
	 * originalMusicId, or leaves it at 0 when none matches.
	 */
	private int selectPos = 0;// 选中的条目
	private byte musicType;//音乐类型： 1：睡觉音乐 2：闹钟铃声

	private SmartClock smartClock;
	private String from;
	private short originalMusicId;
	private int originalVolume; //原来的音量值，取值0~16
	private int systemVolume;//设备当前的系统音量

	private AudioManager mAudioManager;
	/**
	 * Number of HTTP DownloadTasks started but not finished. The DownloadTask constructor raises
	 * it, onProgressUpdate lowers it on success or failure, and goBack refuses to leave while it
	 * is above zero.
	 */
	private int downloadCount;
	/**
	 * Passed unchanged with every queued device-side load.
	 */
	private byte control = 1; //1表示打开
	
	/**
	 * Debounce delay in ms. Each download progress callback removes the pending NOTIFY and posts
	 * it again, so the list refreshes 200 ms after the last callback in a burst.
	 */
	int notifyDelay = 200;
	/**
	 * Queue of tracks waiting for a device-side load. Only the head, index 0, is being loaded at
	 * any moment.
	 */
	ArrayList<SleepMusic> listLoad = new ArrayList<SleepMusic>();
	/**
	 * Progress of the head of listLoad, 0 to 100. The value 100 means no device load is running,
	 * so informNoxLoadMusic may start the next one.
	 */
	byte progress = 100;
	/**
	 * Holds the same list object as GlobalInfo, so the isLoad and loadProgress changes made here
	 * are seen there too.
	 */
	List<SleepMusic> musics = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_selectmusic);

		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		sbVolume = (SeekBar) findViewById(R.id.sb_volume);

		listView = (ListView) findViewById(R.id.list);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		sbVolume.setOnSeekBarChangeListener(seekBarChangeListener);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void initUI() {
		inflater = getLayoutInflater();

		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);

		sbVolume.setMax(MAX_VOLUME);

		// "from" picks the source list and the defaults. Any other value leaves musics null and
		// the list empty.
		from = getIntent().getStringExtra("from");
		if ("sleepHelper".equals(from)) {// 助眠
			tvTitle.setText(R.string.select_sleephelper_music);
			// Falls back to musicId 1 and volume 0 when the extras are absent.
			originalMusicId = getIntent().getShortExtra("musicId", (short) 1);
			originalVolume = getIntent().getIntExtra("volume", 0);

			musics = GlobalInfo.sleepMusics;
			sbVolume.setProgress(originalVolume);
			musicType = (byte) 1;
		} else if ("smartClock".equals(from)) {// 闹钟
			tvTitle.setText(R.string.select_wakeup_music);
			// This flow needs a SmartClock in the "clock" extra, because its fields are read right
			// away.
			smartClock = (SmartClock) getIntent().getSerializableExtra("clock");
			musics = GlobalInfo.clockMusics;
			originalMusicId = smartClock.musicId;
			originalVolume = smartClock.volume;

			sbVolume.setProgress(originalVolume);
			musicType = (byte) 2;
		}

		LogUtil.log(TAG + " initUI originalVolume:" + originalVolume);
		int size = musics == null ? 0 : musics.size();
		for (int i = 0; i < size; i++) {
			SleepMusic e = musics.get(i);
			if (originalMusicId == e.id) {// 所选的音乐
				selectPos = i;
			}

			// With no server, isLoad keeps whatever value the track already had.
			if (server != null) {
				// For these two server types the local files are checked through SleepUtil. Any
				// other server type treats every track as already present.
				if (server instanceof OnlyRODeviceServerImpi || server instanceof AppDeviceServerImpi) {
					isMusicDownload(musicType, e);
				} else {
					e.isLoad = true;// 其他设备的音乐视为已下载
				}
			}
		}
		musicAdapter = new MusicAdapter(musics);
		listView.setAdapter(musicAdapter);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// For LightAndRODeviceServer, systemVolume stays 0. In this class the value is only
		// logged.
		if (!(server instanceof LightAndRODeviceServer)) {//LightAndRODeviceServer 不读取手机的音量
			systemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		// Starts previewing the originally chosen track at the original volume, with no callback.
		if (server != null) {
			server.playMusic(musicType, originalMusicId, (byte) originalVolume, null);
		}
		LogUtil.log(TAG + " initUI size:" + size + ",systemVolume:" + systemVolume 
				+ ",v:" + sbVolume.getProgress());
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			goBack();
		}
	}

	/**
	 * 判断该音乐是否已经下载
	 * @param musicType 音乐类型： 1：睡觉音乐 2：闹钟铃声
	 * @param music
	 * @return
	 */
	private boolean isMusicDownload(byte musicType, SleepMusic music) {
		// Caches the result on music.isLoad, which the adapter, clickItem and goBack all read.
		boolean flag = SleepUtil.isMusicDownload(musicType, music);
		music.isLoad = flag;
		return flag;
	}
	
	private void playMusic(short musicId) {
		LogUtil.log(TAG + " playMusic server:" + server + ",type:" + musicType + ",volume:" + sbVolume.getProgress() + ",mid:" + musicId);
		if (server == null) {
			return;
		}
		// The volume is read from the slider at call time, so playback uses the slider's current
		// position.
		server.playMusic(musicType, musicId, (byte) sbVolume.getProgress(), new SleepCallBack() {
			@Override
			public void sleepCallBack(int result, Object obj) {
				LogUtil.log(TAG + " playMusic res:" + result + ",obj:" + obj);
			}
		});
	}

	private void stopMusic(short musicId) {
		if (server == null) {
			return;
		}
		server.stopPlayMusic(musicType, musicId, null);
	}

	private void setVolume(byte volume) {
		if (server == null) {
			return;
		}
		server.setVoice(musicType, volume, null);
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Touching the slider replays the selected track if it is downloaded, so the volume
			// change can be heard. An empty list is skipped.
			if (musicAdapter.getCount() == 0) {
				return;
			}
			SleepMusic music = musicAdapter.getItem(selectPos);
			boolean download = music.isLoad;
			LogUtil.log(TAG + " onStartTrackingTouch---------download:" + download + ",mid:" + music.id);
			if(download){
				playMusic(music.id);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags push a volume to the device. The setProgress calls in initUI don't
			// trigger setVolume.
			if (fromUser) { //由用户触发
				setVolume((byte) progress);
			}

		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// Clicking the row that is already selected only refreshes the list.
			if (selectPos != position) {
				selectPos = position;
				
				SleepMusic music = musicAdapter.getItem(position);
				clickItem(position, view, music);
			} 
			musicAdapter.notifyDataSetChanged();
		}
	};

	private void clickItem(final int position, final View convertView, final SleepMusic music){
		 // Sends stop for the clicked track's id before deciding whether to play it or download
		 // it.
		 stopMusic(music.id); 
		boolean download = music.isLoad;
		LogUtil.log(TAG + " clickItem pos:" + position  + ",download:" + download + ",music:"+ music + ",loading:" + musicAdapter.isDownloading[position]);
		
		if (download) {
			playMusic(music.id);
		}else if(server instanceof LightAndRODeviceServer){//下载夜光音乐
			addNoxLoadMusic(music);
		}else {
			// Skipped while a download for this position is already running, which prevents
			// duplicate tasks.
			if (!musicAdapter.isDownloading[position]) {
				final DownloadButton btn = (DownloadButton) convertView.findViewById(R.id.btn);
				if (!NetWorkUtil.isNetworkConnected(mContext)) {//无网络
					DialogUtil.showTips(mContext, R.string.not_connect_internet);
				} else if (!NetWorkUtil.isWifiConnected(mContext)) {// 有网络，无线网未打开，提示打开wifi
					final YesNoDialog dialog = new YesNoDialog(mContext);
					dialog.setInfo(0, R.string.tips_download_by_3g);
					dialog.setBtnLabel(R.string.ok, R.string.cancel);
					dialog.setOnYesBtnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							musicAdapter.isDownloading[position] = true;
							new DownloadTask(position, music, btn).execute();
						}
					});
					dialog.show();
					
				} else {
					musicAdapter.isDownloading[position] = true;
					new DownloadTask(position, music, btn).execute();
				}
			}
		}
	}
	
	/**
	 *  添加到夜光下载队列
	 */
	private void addNoxLoadMusic(SleepMusic music){
		// A track already in the queue is ignored. Adding a track starts loading only when nothing
		// is in flight.
		if(!listLoad.contains(music)){
			listLoad.add(music);
			informNoxLoadMusic();
		}
	}
	
	private void informNoxLoadMusic(){
		// Setting progress to 0 before the call claims the slot. A track added while one is
		// loading is therefore only queued, and it starts when PROGRESS reports the current one
		// finished.
		if (progress == 100&&listLoad.size()!=0) {
			progress = 0;
			noxLoadMusic();
		}
	}
	
	private void noxLoadMusic() {
		// Loads the head of the queue. Its progress arrives as PROGRESS messages on handler.
		server.informNoxLoadMusic(listLoad.get(0), musicType, control, new SleepCallBack() {
			@Override
			public void sleepCallBack(int result, Object obj) {
			}
		}, (short) 2, handler);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		// While HTTP downloads are running, the user is shown a tip and stays on the screen.
		if(downloadCount > 0){
			DialogUtil.showTips(mContext, R.string.tips_exit_select_music);
		}else{
			if (selectPos >= 0 && musicAdapter.getCount() > 0) {
				SleepMusic music = musics.get(selectPos);
				if(!music.isLoad){
					// An unloaded selection opens a dialog with flag 1. Yes only dismisses it and
					// keeps the user here; no calls unModify.
					showNoxMusicUnfinishedYesNoDialog(R.string.nox_music_load_unfinished, R.string.nox_music_load_retry_select, R.string.cancel, 1);
					return;
				}
				byte volume = (byte) sbVolume.getProgress();
				LogUtil.log(TAG + " goBack volume:" + volume  + ",systemVolume:" + systemVolume + ",curVolume:" + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

				short musicId;
				boolean download = music.isLoad;
				if (download) {
					musicId = music.id;
				} else {
					musicId = (musicType == 1) ? (short) 1 : (short) 2;
				}
				if ("smartClock".equals(from)) {
					stopMusic(musicId);
				}
				
				Intent intent = new Intent();
				intent.putExtra("musicId", musicId);
				// musicId is put as a short extra and volume as a byte extra, so callers must read
				// them with getShortExtra and getByteExtra.
				intent.putExtra("volume", volume);
				
				setResult(RESULT_OK, intent);
			}
			exit();
		}
	}
	/**
	 * Discards the selection and returns the default track, id 1 for sleep or 2 for alarm, with
	 * the slider's current volume.
	 */
	private void unModify(){
		byte volume = (byte) sbVolume.getProgress();
		short musicId;
		 musicId = (musicType == 1) ? (short) 1 : (short) 2;
		if ("smartClock".equals(from)) {
			stopMusic(musicId);
		}
		
		Intent intent = new Intent();
		intent.putExtra("musicId", musicId);
		intent.putExtra("volume", volume);
		
		setResult(RESULT_OK, intent);
		exit();
	}
	/**
	 * flag 1 is the unfinished-selection prompt shown on exit. flag 2 is the device load error:
	 * yes retries the head by resetting progress to 100, and no drops the head and moves on to the
	 * next track.
	 */
	public void showNoxMusicUnfinishedYesNoDialog(int titleId, int yesId, int noId, final int flag){
		final YesNoDialog dialog = new YesNoDialog(SelectMusicActivity.this);
		dialog.setInfo(0, titleId);
		dialog.setBtnLabel(yesId, noId);
		dialog.setOnYesBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				switch (flag) {
				case 2:
					progress = 100;
					informNoxLoadMusic();
					break;
				}
			}
		});
		dialog.setOnNoBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				switch (flag) {
				case 2:
					listLoad.remove(0);
					progress = 100;
					informNoxLoadMusic();
					break;
				case 1:
					unModify();
					break;
				}
			}
		});
		dialog.show();
	}
	
	class MusicAdapter extends BaseAdapter {

		private List<SleepMusic> list;
		private boolean[] isDownloading;// 记录是否正在下载

		MusicAdapter(List<SleepMusic> list){
			 this.list = list;
			 // Sized once from the list length at construction and indexed by row position.
			 isDownloading = new boolean[getCount()];
		}
		
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public SleepMusic getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_music_item, null);
				holder = new ViewHolder();
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.btn = (DownloadButton) convertView.findViewById(R.id.btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SleepMusic music = getItem(position);
			final View itemView = convertView;
			holder.tvName.setText(music.name);
			boolean download = music.isLoad;
			// The download button is hidden for loaded tracks and otherwise shows loadProgress.
			if (download) {
				holder.btn.setVisibility(View.INVISIBLE);
			} else {
				holder.btn.setVisibility(View.VISIBLE);
				holder.btn.setProgress(music.loadProgress);
			}

			holder.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickItem(position, itemView, music);
				}
			});

			// Registered before the setChecked calls below, so they fire it whenever the checked
			// state changes. The selectPos check stops it from calling clickItem again for the row
			// that is already selected.
			holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(selectPos != position && isChecked){
						selectPos = position;
						clickItem(position, itemView, music);
					}
					notifyDataSetChanged();
				}
			});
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
			DownloadButton btn;
		}
		
	}

	/*********************************************************
	 * 
	 * @description 下载音乐异步任务，下载完成后播放该音乐
	 ********************************************************/
	class DownloadTask extends AsyncTask<Void, Integer, Void> {
		int pos;
		SleepMusic music;
		DownloadButton btn;

		DownloadTask(int pos, SleepMusic music, DownloadButton btn){
			this.pos = pos;
			this.music = music;
			this.btn = btn;
			// Counted at construction, before execute is called.
			downloadCount++;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String path;
			if (musicType == 1) {
				path = SLEEP_MUSIC_DIR;// 睡觉音乐本地目录
			} else {
				path = CLOCK_MUSIC_DIR;// 闹钟音乐本地目录
			}

			LogUtil.log(TAG + " DownloadTask type:" + musicType + ",music:" + music + ",url:" + music.fileUrl);
			
			try {
				HttpUtil.downloadFile(music.fileUrl, null, path, new HttpUtil.IProgress() {
					@Override
					public void onProgress(int progress) {
						// A negative value is treated as a download error.
						if (progress >= 0) {
							music.loadProgress = (byte) progress;
							
							handler.removeMessages(NOTIFY);
							handler.sendEmptyMessageDelayed(NOTIFY, notifyDelay);
							
							// Publishing 1 runs onProgressUpdate on the UI thread, which marks the
							// track loaded and plays it.
							if (progress == 100) {
								publishProgress(1);// 下载完成
							}

						} else {
							publishProgress(-1);// 下载出现错误
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();

				// An exception also publishes -1, so downloadCount still goes down.
				publishProgress(-1);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread. Any published value clears the in-progress flag for this row.
			musicAdapter.isDownloading[pos] = false;// 下载结束
			if (values[0] == 1) {
				music.isLoad = true;
				
				downloadCount--;
				musicAdapter.notifyDataSetChanged();
				playMusic(music.id);
			} else if (values[0] == -1) {
				music.isLoad = false;
				
				downloadCount--;
				Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY:
				musicAdapter.notifyDataSetChanged();
				break;
			case PROGRESS:
				int id = msg.arg1;
				SleepMusic music = null;
				// For PROGRESS, arg1 holds the track id, arg2 the percent and obj an Integer
				// result code.
				int result = (Integer)msg.obj;
				for (int i = 0; i < listLoad.size(); i++) {
					if (id == listLoad.get(i).id) {
						music = listLoad.get(i);
						break;
					}
				}
				// Progress is accepted only when it rises and stays at or below 100 while result
				// is 0. For example, with progress at 40, an arg2 of 30 is ignored and an arg2 of
				// 55 is stored.
				if (msg.arg2 > progress&&msg.arg2<=100&&result == 0) {
					progress = (byte) msg.arg2;
					music.loadProgress = progress;
					musicAdapter.notifyDataSetChanged();
				}

				// result 1 with progress at 100 completes the head: the track is marked loaded and
				// played, removed from the queue, and the next load starts. result 2 opens the
				// retry/cancel dialog.
				if (progress == 100&&result == 1) {
					music.isLoad = true;
					playMusic(music.id);
					listLoad.remove(music);
					informNoxLoadMusic();
				}else if(result == 2){
					showNoxMusicUnfinishedYesNoDialog(R.string.nox_music_load_error, R.string.retry, R.string.cancel, 2);
				}

				break;
			}
		}
	};
}
