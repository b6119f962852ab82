/*
 * Edits the sleep-clock schedule: an on/off switch plus start and end times picked on hour, minute
 * and AM/PM wheels. initUI clones the global user's NoxClockSleep into a working copy. The wheel
 * listener writes each change into that copy and setTimeText redraws both labels. Tapping the
 * start or end row switches which time the wheels edit and moves the wheels to it. Saving compares
 * the copy with the global object; if they differ, it checks the network, the device and the
 * connection, sends the values through server.clockSleepSet, and only on result 0 replaces the
 * global object and exits.
 */
package com.pelrerex.pro.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.pro.view.wheelview.ArrayWheelAdapter;
import com.pelrerex.pro.view.wheelview.OnWheelChangedListener;
import com.pelrerex.pro.view.wheelview.WheelAdapter;
import com.pelrerex.pro.view.wheelview.WheelView;
import com.pelrerex.steward.R;

@SuppressLint("ResourceAsColor")
public class ClockSleepActivity extends BaseActivity {

	private WheelView wvHour;
	private WheelView wvMinute;
	private WheelView wvAPM;

	private WheelAdapter hourAdapter;
	private WheelAdapter minuteAdapter;
	private WheelAdapter apmAdapter;

	private String hourItems[];
	/**
	 * Always 60 entries; the fill loop in initUI runs over this length and uses the same index to
	 * fill the shorter hour array.
	 */
	private String minuteItems[] = new String[60];
	private TextView tv_sleepclock_start_time;
	private TextView tv_sleepclock_end_time;
	View layout_sleepclock_start_time;
	View layout_sleepclock_end_time;
	View layout_sleepclock_set;
	SlipButton sb_switch_clock_sleep;
	
	/**
	 * Display mode chosen once in initUI from TimeUtill.HourIs24(); it decides how wheel indexes
	 * map to stored hours.
	 */
	boolean is24;
	/**
	 * Mirrors the AM/PM wheel (index 0 is AM); calculateHour reads it to turn a 12-hour label into
	 * a 0-23 hour.
	 */
	boolean isAM;
	/**
	 * True while the wheels edit the start time, false for the end time; the start row is selected
	 * first.
	 */
	boolean isStartTime = true;
	/**
	 * Set in 12-hour mode when switching rows forces the AM/PM wheel to change half. While it is
	 * set, hour and minute wheel events are ignored, so repositioning does not overwrite the newly
	 * selected time. The AM/PM event then clears it.
	 */
	boolean isStartEndChange = false;
	
	NoxClockSleep noxClockSleep;
	
	/**
	 * True from initUI until onResume, so wheel positioning during onCreate is not written back
	 * into noxClockSleep.
	 */
	boolean isinitUI=false;
	
	private View guideView;
	private TextView tvGuide;
	private TextView tvClockTips;
	
	/**
	 * Message codes for handler; DialogShow leads to DialogDismiss, which exits.
	 */
	public static final int DialogDismiss = 6001;
	public static final int DialogShow = 6002;
	public static final int DialogYesNo = 6003;
	private LoadingDialog loading;
	
    /**
     * Either branch creates a blank NoxClockSleep if none exists and only flips isClockSleep.
     * Nothing is sent until saveConfig. Turning it on shows the time editor and highlights
     * whichever row isStartTime selects.
     */
    private SlipButton.OnCheckChangedListener onCheckChangedListenerImpl = new SlipButton.OnCheckChangedListener() {

        @Override
        public void onCheckChanged(SlipButton slipButton, boolean checkState) {

            if (checkState) {// 开
                if (noxClockSleep == null) {
                    noxClockSleep = new NoxClockSleep();
                }
                noxClockSleep.isClockSleep = true;
                layout_sleepclock_set.setVisibility(View.VISIBLE);
                tvClockTips.setVisibility(View.GONE);
                layout_sleepclock_start_time.setBackgroundColor(isStartTime ? getResources().getColor(R.color.white_5) : Color.TRANSPARENT);
                layout_sleepclock_end_time.setBackgroundColor(isStartTime ? Color.TRANSPARENT : getResources().getColor(R.color.white_5));
            } else {
                layout_sleepclock_set.setVisibility(View.GONE);
                tvClockTips.setVisibility(View.VISIBLE);
                setClockTips();
                if (noxClockSleep == null) {
                    noxClockSleep = new NoxClockSleep();
                }
                noxClockSleep.isClockSleep = false;
            }
        }
    };
    
    private void setClockTips() {
        tvClockTips.setText(R.string.tips_clock_sleep);
    }
	
	
	/**
	 * findView must run before initListener and initUI, because both dereference the views it
	 * looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock_sleep);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		
		guideView = findViewById(R.id.layout_guide);
		tvGuide = (TextView)findViewById(R.id.tv_guide);
		
		tvClockTips = (TextView)findViewById(R.id.tips_clock_sleep);
		
		tv_sleepclock_start_time = (TextView) findViewById(R.id.tv_sleepclock_start_time);
		tv_sleepclock_end_time = (TextView) findViewById(R.id.tv_sleepclock_end_time);
		layout_sleepclock_start_time = findViewById(R.id.layout_sleepclock_start_time);
		layout_sleepclock_end_time = findViewById(R.id.layout_sleepclock_end_time);
		layout_sleepclock_set = findViewById(R.id.layout_sleepclock_set);
       sb_switch_clock_sleep = (SlipButton) findViewById(R.id.sb_switch_clock_sleep);
		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		wvAPM = (WheelView) findViewById(R.id.apm);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		layout_sleepclock_start_time.setOnClickListener(this);
		layout_sleepclock_end_time.setOnClickListener(this);
		sb_switch_clock_sleep.SetOnChangedListener(onCheckChangedListenerImpl);
		wvHour.addChangingListener(changedListener);
		wvMinute.addChangingListener(changedListener);
		wvAPM.addChangingListener(changedListener);

	}

	@Override
	public void initUI() {
		isinitUI=true;
		ivLeft.setVisibility(View.VISIBLE);
		ivRight.setVisibility(View.VISIBLE);
		
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setImageResource(R.drawable.btn_ok);
		
		
		tvTitle.setText(R.string.sleepclock_set);
		
		// Draws the '+' in the guide text at three times its size. The string must contain '+',
		// since a -1 index from indexOf is not a valid span start.
		String guide = getString(R.string.tips_add_smart_clock);
		SpannableStringBuilder span = new SpannableStringBuilder(guide);
		int sIdx = guide.indexOf("+");
		span.setSpan(new RelativeSizeSpan(3.0f), sIdx, sIdx + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvGuide.setText(span);
		
		// Works on a clone, so the global object keeps the saved values that isModify compares
		// against until the server confirms.
		try {
			noxClockSleep=GlobalInfo.userInfo.noxClockSleep.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		if(noxClockSleep!=null&&noxClockSleep.isClockSleep){
		    sb_switch_clock_sleep.setChecked(true);
		}else{
			sb_switch_clock_sleep.setChecked(false);
		}
		
		if (TimeUtill.HourIs24()) {
			hourItems = new String[24];
		} else {
			hourItems = new String[12];
		}
		// 24-hour labels run "00".."23"; 12-hour labels run "1".."12", so wheel index i shows hour
		// i+1. Minutes run "00".."59".
		for (int i = 0; i < minuteItems.length; i++) {
			if (hourItems.length == 24) {
				if (i < hourItems.length) {
					hourItems[i] = StringUtil.DF_2.format(i);
				}
			} else {
				if (i < hourItems.length) {
					hourItems[i] = String.valueOf(i + 1);
				}
			}
			minuteItems[i] = StringUtil.DF_2.format(i);
		}
		String[] apm = new String[] { getString(R.string.am), getString(R.string.pm) };
		hourAdapter = new ArrayWheelAdapter(hourItems);
		minuteAdapter = new ArrayWheelAdapter(minuteItems);
		apmAdapter = new ArrayWheelAdapter(apm);

		wvHour.setAdapter(hourAdapter);
		wvMinute.setAdapter(minuteAdapter);
		wvAPM.setAdapter(apmAdapter);

		wvHour.setCyclic(true);
		wvMinute.setCyclic(true);
		wvAPM.setCyclic(false);

		if (TimeUtill.HourIs24()) {
			is24 = true;
			wvHour.setCurrentItem(noxClockSleep.startHour);
			wvAPM.setVisibility(View.GONE);
		} else {
			is24 = false;
			// A stored 0-23 hour maps to a 12-hour index as follows: convertHour gives 0-11, and 0
			// means the "12" label at index 11; otherwise the index is value-1. Example: 0 gives
			// index 11 with AM, and 13 gives convertHour 1, index 0 ("1"), with PM.
			wvHour.setCurrentItem(convertHour(noxClockSleep.startHour) == 0 ? 11
					: convertHour(noxClockSleep.startHour) - 1);
			wvAPM.setVisibility(View.VISIBLE);
			if (noxClockSleep.startHour < 12) {
				isAM = true;
				wvAPM.setCurrentItem(0);
			} else {
				isAM = false;
				wvAPM.setCurrentItem(1);
			}
		}
		// The wheels first show the start time, matching isStartTime's initial true.
		wvMinute.setCurrentItem(noxClockSleep.startMinute);
		
		setTimeText();
	}

	/**
	 * onResume runs after onCreate, so from here on wheel changes made by the user are recorded.
	 */
	@Override
	protected void onResume() {
		isinitUI=false;
		super.onResume();
	}
	
	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			checkBeforeExit();
		} else if (v == ivRight) {
			saveConfig();
		}
		switch (v.getId()) {
		case R.id.layout_sleepclock_start_time:
			v.setBackgroundColor(getResources().getColor(R.color.white_4));
			layout_sleepclock_end_time.setBackgroundColor(Color.TRANSPARENT);
			
			// Raise the flag only when actually switching rows in 12-hour mode. The checks below
			// lower it again if the AM/PM wheel stays where it is, because then no AM/PM event
			// would arrive to clear it.
			if(!isStartTime){
				if(!is24){
					isStartEndChange=true;
				}
			}
			
			if (!isStartTime) {
				isStartTime = true;
				
				if(isAM){
					if(noxClockSleep.startHour<12){
						isStartEndChange=false;
					}
				}
				if(!isAM){
					if(noxClockSleep.startHour>=12){
						isStartEndChange=false;
					}
				}
				
				if (is24) {
					wvHour.setCurrentItem(noxClockSleep.startHour);
				} else {
					wvHour.setCurrentItem(convertHour(noxClockSleep.startHour) == 0 ? 11
							: convertHour(noxClockSleep.startHour) - 1);
				}
				wvMinute.setCurrentItem(noxClockSleep.startMinute);
				if (!is24) {
					wvAPM.setCurrentItem(noxClockSleep.startHour < 12 ? 0 : 1);
				}
			}
			break;
		case R.id.layout_sleepclock_end_time:
			v.setBackgroundColor(getResources().getColor(R.color.white_4));
			layout_sleepclock_start_time.setBackgroundColor(Color.TRANSPARENT);
			
			if(isStartTime){
				if(!is24){
					isStartEndChange=true;
				}
			}
			
			if (isStartTime) {
				isStartTime = false;
				
				if(isAM){
					if(noxClockSleep.endHour<12){
						isStartEndChange=false;
					}
				}
				if(!isAM){
					if(noxClockSleep.endHour>=12){
						isStartEndChange=false;
					}
				}
				
				if (is24) {
					wvHour.setCurrentItem(noxClockSleep.endHour);
				} else {
					wvHour.setCurrentItem(convertHour(noxClockSleep.endHour) == 0 ? 11
							: convertHour(noxClockSleep.endHour) - 1);
				}
				wvMinute.setCurrentItem(noxClockSleep.endMinute);
				if (!is24) {
					// Same half test as the start branch, written the other way round: hours 12-23
					// select index 1 (PM).
					wvAPM.setCurrentItem(noxClockSleep.endHour >= 12 ? 1 : 0);
				}
			}

			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Back is consumed and handled like the back icon, so unsaved changes prompt first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit();
			b = true;
		}else{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	@Override
    protected void exit() {
        // When a wifi-close schedule is active and the current time is inside its window, the
        // server's connection states are set to the error state before leaving.
        if(GlobalInfo.userInfo.wifiCloseTime!=null && GlobalInfo.userInfo.wifiCloseTime.isClockSleep && WifiCloseActivity.isInWifiClosetime()){
            server.setConnState(DeviceServer.ConnState_Err, false);
            server.setbConnState(DeviceServer.ConnState_Err);
        }
        super.exit();
    }

	/**
	 * Folds a 0-23 hour into 0-11; for example 15 gives 3, and 12 gives 0.
	 */
	private int convertHour(int hour) {
		int newHour = hour;
		if (hour >= 12) {
			newHour = hour - 12;
		}

		return newHour;
	}

	/**
	 * Turns a 12-hour label (1-12, the wheel index + 1) and isAM into a 0-23 hour string. AM maps
	 * 12 to 0; PM adds 12 and maps 24 back to 12. Examples: 12 AM gives "0", 3 PM gives "15", 12
	 * PM gives "12". In 24-hour mode the value passes through unchanged.
	 */
	private String calculateHour(int hour) {
		String newHour = hour + "";
		if (is24) {
			newHour = hour + "";
		} else {
			if (isAM) {
				if (hour == 12) {
					hour = 0;
				}
				newHour = hour + "";
			} else {
				int tempHour = hour + 12;
				if (tempHour == 24) {
					tempHour = 12;
				}
				newHour = tempHour + "";
			}
		}
		return newHour;
	}

	/**
	 * In 12-hour mode, hours 0 and 12 are shown as "12", and the suffix comes from the stored hour
	 * rather than from isAM.
	 */
	private void setTimeText() {
		if (is24) {
			tv_sleepclock_start_time
					.setText(StringUtil.DF_2.format(noxClockSleep.startHour) + ":" + StringUtil.DF_2.format(noxClockSleep.startMinute));
			tv_sleepclock_end_time.setText(StringUtil.DF_2.format(noxClockSleep.endHour) + ":" + StringUtil.DF_2.format(noxClockSleep.endMinute));
		} else {
			tv_sleepclock_start_time.setText(
					StringUtil.DF_2.format(convertHour(noxClockSleep.startHour) == 0 ? 12 : convertHour(noxClockSleep.startHour)) + ":"
							+ StringUtil.DF_2.format(noxClockSleep.startMinute) + (noxClockSleep.startHour < 12 ? getString(R.string.am) : getString(R.string.pm)));
			tv_sleepclock_end_time.setText(StringUtil.DF_2.format(convertHour(noxClockSleep.endHour) == 0 ? 12 : convertHour(noxClockSleep.endHour))
					+ ":" + StringUtil.DF_2.format(noxClockSleep.endMinute) + (noxClockSleep.endHour < 12 ? getString(R.string.am) : getString(R.string.pm)));
		}
	}
	
	/**
	 * Changes are ignored during initUI and while the editor is hidden (switch off). Hour and
	 * minute values go through Byte.valueOf before landing in noxClockSleep; a minute label such
	 * as "07" parses to 7.
	 */
	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			
			if (isinitUI) {
                return;
            }
			
			if(layout_sleepclock_set.getVisibility() == View.GONE){
				return;
			}
			
			if(wheel == wvHour){
				if(isStartEndChange){
					return;
				}
				if(isStartTime){
					noxClockSleep.startHour = Byte.valueOf(calculateHour(is24 ? newValue : newValue + 1));
				}else{
					noxClockSleep.endHour = Byte.valueOf(calculateHour(is24 ? newValue : newValue + 1));
				}
			}else if(wheel == wvMinute){
				if(isStartEndChange){
					return;
				}
				if(isStartTime){
					noxClockSleep.startMinute = Byte.valueOf(minuteItems[newValue]);
				}else{
					noxClockSleep.endMinute = Byte.valueOf(minuteItems[newValue]);
				}
			}else if(wheel == wvAPM){
				// isAM is updated before the flag check, so later hour events use the new half
				// even when this event is swallowed.
				isAM = newValue == 0;
				if(isStartEndChange){
					isStartEndChange=false;
					return;
				}
				
				if(!is24){
					if(isAM){// 变为上午
						if(isStartTime){
							// Shifting by 12 keeps the minute and label and moves the hour into
							// the other half; for example, 14 switched to AM becomes 2, and 2
							// switched to PM becomes 14.
							noxClockSleep.startHour -= 12;
						}else{
							noxClockSleep.endHour -= 12;
						}
					}else{
						if(isStartTime){
							noxClockSleep.startHour += 12;
						}else{
							noxClockSleep.endHour += 12;
						}
					}
				}
			}
			setTimeText();
		}
	};

	/**
	 * An unchanged schedule just exits. Otherwise the checks for network, device online and
	 * connection state each stop at a yes/no dialog whose yes button calls this method again, so
	 * retrying repeats every check.
	 */
	private void saveConfig() {
		if(!isModify()){
			exit();
		}else{
			if (!NetWorkUtil.isNetworkConnected(mContext)) {
				showYesNoDialog(R.string.not_connect_internet, R.string.retry, R.string.cancel);
				return;
			}
			if (!server.isNoxOnline()) {
				showYesNoDialog(R.string.tips_save_sleephelper_light_notonline, R.string.retry, R.string.cancel);
				return;
			}
			loading = new LoadingDialog(mContext);
            loading.setMessage(R.string.waiting);
            loading.setCancelable(false);
            loading.setCanceledOnTouchOutside(false);
            if(server.getConnState() == DeviceServer.ConnState_Success){
                loading.show();
                server.clockSleepSet(new SleepCallBack(){

                    @Override
                    public void sleepCallBack(int result, Object obj) {
                        loading.dismiss();
                        // On result 0 the working copy itself becomes the global object. Failure
                        // goes through handler, which was created with the activity, so the dialog
                        // is built on that thread whatever thread runs this callback.
                        if(result == 0){
                            GlobalInfo.userInfo.noxClockSleep = noxClockSleep;
                            exit();
                        }else{
                            handler.sendEmptyMessage(DialogYesNo);
                        }
                        
                    }}, (short) 2, noxClockSleep.isClockSleep?(byte)1:0, noxClockSleep.startHour, noxClockSleep.startMinute, noxClockSleep.endHour, noxClockSleep.endMinute);
                
            }else{
                showYesNoDialog(R.string.save_friend_data_fail, R.string.retry, R.string.cancel);
            }
		}
	}
	
	/**
	 * With no working copy this reports no change. Otherwise isSame compares the copy against the
	 * global object.
	 */
	private boolean isModify(){
		boolean b=false;
		if(noxClockSleep!=null){
			// 修改设置时判断用户是否修改了数据，没修改时点击保存直接退出
			b=!noxClockSleep.isSame(noxClockSleep, GlobalInfo.userInfo.noxClockSleep);
		}
		return b;
	}
	
	/**
	 * Yes saves, which can still end at a failure dialog; No leaves and discards the working copy.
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
					saveConfig();
				}
			});
			dialog.setOnNoBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exit();
				}
			});
			dialog.show();
		} else {
			exit();
		}
	}
	
	/**
	 * Shared by every save failure: Yes retries saveConfig, No exits without saving.
	 */
	public void showYesNoDialog(int title, int btnOk, int btnCancel) {
		final YesNoDialog dialog = new YesNoDialog(mContext);
		dialog.setInfo(0, title);
		dialog.setBtnLabel(btnOk, btnCancel);
		dialog.setOnYesBtnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				saveConfig();
			}
		});
		dialog.setOnNoBtnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    exit();
			}
		});
		dialog.show();
	}
	
	  /**
	   * DialogShow shows the text in msg.obj as a tip, then exits after 1700 ms through
	   * DialogDismiss.
	   */
	  Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DialogShow:
					DialogUtil.showTips(mContext, msg.obj.toString());
					handler.sendEmptyMessageDelayed(DialogDismiss, 1700);
					break;
				case DialogDismiss:
					exit();
					break;
				case DialogYesNo: // 显示失败对话框
					showYesNoDialog(R.string.save_friend_data_fail, R.string.retry, R.string.cancel);
					break;
				}
			}
		};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
