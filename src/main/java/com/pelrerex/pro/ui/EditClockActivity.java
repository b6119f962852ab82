package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.pro.view.wheelview.WheelView;

import com.pelrerex.steward.R;

/**
 * Adds ("action" "add") or edits ("edit", extra "clock", else the first clock) the smart alarm:
 * time, repeat days, ring (SelectMusicActivity), smart wake-up window and snooze. Saves and
 * deletes through ClockHelper.
 */
public class EditClockActivity extends BaseActivity {
	private static final int REQCODE_MUSIC = 1;
	/** The smart window and the snooze move in steps of 5 minutes. */
	private static final int STEP = 5;

	private WheelView wvHour;
	private WheelView wvMinute;
	private CheckBox[] cbDays = new CheckBox[7];
	private TextView tvMusic;
	private SeekBar sbSmart;
	private TextView tvSmart;
	private SeekBar sbGreedy;
	private TextView tvGreedy;
	private Button btnSave;
	private Button btnDelete;
	private SmartClock clock;
	private boolean isAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_clock);
		isAdd = !"edit".equals(getIntent().getStringExtra("action"));
		clock = (SmartClock) getIntent().getSerializableExtra("clock");
		if (clock == null) {
			clock = (isAdd || GlobalInfo.clocks.isEmpty()) ? new SmartClock() : GlobalInfo.clocks.get(0);
			if (clock.id == 0) {
				isAdd = true;
				clock.enable = 1;
				clock.hour = 7;
			}
		}
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		LinearLayout days = (LinearLayout) findViewById(R.id.layout_days);
		for (int i = 0; i < 7; i++) {
			cbDays[i] = (CheckBox) days.getChildAt(i);
		}
		tvMusic = (TextView) findViewById(R.id.tv_music);
		sbSmart = (SeekBar) findViewById(R.id.sb_smart);
		tvSmart = (TextView) findViewById(R.id.tv_smart);
		sbGreedy = (SeekBar) findViewById(R.id.sb_greedy);
		tvGreedy = (TextView) findViewById(R.id.tv_greedy);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnDelete = (Button) findViewById(R.id.btn_delete);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		tvMusic.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		SeekBar.OnSeekBarChangeListener lis = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showMinutes();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		sbSmart.setOnSeekBarChangeListener(lis);
		sbGreedy.setOnSeekBarChangeListener(lis);
	}

	@Override
	protected void initUI() {
		tvTitle.setText(isAdd ? R.string.scr_add_clock : R.string.scr_edit_clock);
		btnDelete.setVisibility(isAdd ? View.GONE : View.VISIBLE);
		SleepRemindActivity.initTimeWheels(wvHour, wvMinute, clock.hour, clock.minute);
		String[] week = getResources().getStringArray(R.array.arr_week);
		for (int i = 0; i < 7; i++) {
			cbDays[i].setText(week[i]);
			cbDays[i].setChecked(clock.repeat[i] == 1);
		}
		sbSmart.setMax(60 / STEP);
		sbSmart.setProgress(Math.max(0, clock.remindTimeRange) / STEP);
		sbGreedy.setMax(30 / STEP);
		sbGreedy.setProgress(Math.max(0, clock.greedyTime) / STEP);
		showMinutes();
		showMusic();
	}

	private void showMinutes() {
		int smart = sbSmart.getProgress() * STEP;
		int greedy = sbGreedy.getProgress() * STEP;
		tvSmart.setText(smart == 0 ? getString(R.string.scr_off) : getString(R.string.scr_minutes, smart));
		tvGreedy.setText(greedy == 0 ? getString(R.string.scr_off) : getString(R.string.scr_minutes, greedy));
	}

	private void showMusic() {
		SleepMusic music = GlobalInfo.getMusic(2, clock.musicId);
		tvMusic.setText(music == null ? getString(R.string.scr_default_ring) : music.name);
	}

	/** Takes the edited values into clock. */
	private void readUI() {
		clock.hour = (byte) wvHour.getCurrentItem();
		clock.minute = (byte) wvMinute.getCurrentItem();
		for (int i = 0; i < 7; i++) {
			clock.repeat[i] = (byte) (cbDays[i].isChecked() ? 1 : 0);
		}
		clock.remindTimeRange = (byte) (sbSmart.getProgress() * STEP);
		clock.greedyTime = (byte) (sbGreedy.getProgress() * STEP);
		if (isAdd) {
			clock.enable = 1;
		}
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == tvMusic) {
			readUI();
			Intent intent = new Intent(mContext, SelectMusicActivity.class);
			intent.putExtra("from", "smartClock");
			intent.putExtra("clock", clock);
			startActivity4Result(intent, REQCODE_MUSIC);
		} else if (v == btnSave) {
			readUI();
			save();
		} else if (v == btnDelete) {
			final YesNoDialog dialog = new YesNoDialog(mContext);
			dialog.setInfo(R.string.scr_delete_clock, R.string.scr_delete_clock_tips);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					delete();
				}
			});
			dialog.show();
		}
	}

	private void save() {
		showLoading(R.string.waiting);
		ClockHelper.saveClock2Server(clock, new SleepCallBack() {
			@Override
			public void sleepCallBack(int res, Object obj) {
				hideLoading();
				// A failed upload stays stored locally and is synced later, so it applies either way.
				applyClock(mContext, res == 0 ? (SmartClock) obj : clock);
				String from = getIntent().getStringExtra(EXTRA_FROM);
				if (res == 0 && from != null) {
					// Opened in the Nox binding flow (SetSmartClockActivity): it ends as "later on" does.
					new BindResultDialog(mContext, (short) 2, from).show();
				} else if (res == 0) {
					exit();
				} else {
					DialogUtil.showTips(mContext, R.string.scr_saved_sync_later);
				}
			}
		});
	}

	private void delete() {
		showLoading(R.string.waiting);
		final long id = clock.id;
		ClockHelper.delClock(mContext, id, new SleepCallBack() {
			@Override
			public void sleepCallBack(int res, Object obj) {
				hideLoading();
				for (int i = GlobalInfo.clocks.size() - 1; i >= 0; i--) {
					if (GlobalInfo.clocks.get(i).id == id) {
						GlobalInfo.clocks.remove(i);
					}
				}
				exit();
			}
		});
	}

	/**
	 * Puts clock in GlobalInfo.clocks in place of the one with its id (the account keeps one) and
	 * sets or cancels the phone's alarm; with a Nox bound the Nox rings instead.
	 */
	static void applyClock(Context context, SmartClock clock) {
		GlobalInfo.clocks.clear();
		GlobalInfo.clocks.add(clock);
		if (ClockHelper.isValidClock(clock, System.currentTimeMillis()) && GlobalInfo.userInfo.nox == null) {
			ClockHelper.setAlarmClock(context, clock);
		} else {
			ClockHelper.cancelAlarm(context);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQCODE_MUSIC && resultCode == Activity.RESULT_OK && data != null) {
			clock.musicId = data.getShortExtra("musicId", clock.musicId);
			clock.volume = data.getByteExtra("volume", clock.volume);
			showMusic();
		}
	}
}
