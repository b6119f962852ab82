/*
 * Drives the sleep screen's top panel for the phone device type: while sleeping, it shows a
 * countdown to the first stored alarm and a music switch. beginSleep(true) schedules getClock on
 * the handler. getClock builds the alarm's minute-of-week list and starts a worker thread, which
 * recomputes the remaining minutes every 15 seconds and posts text back through the handler; all
 * view updates happen there. The static isRunCalculateTime flag ends the loop when closeThread,
 * onStop or the not-set message clears it, while isOnTop only decides whether updates are posted.
 * Music switch changes go to the device server and come back through the same handler.
 */
package com.pelrerex.pro.fragment.sleep;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SleepTipsHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;

import java.util.ArrayList;
import java.util.Calendar;

public class Sleep_Top_Phone extends Sleep_Top {
	private static final String TAG = Sleep_Top_Phone.class.getSimpleName();
	/**
	 * Loop condition of the countdown worker; being static, it is shared by every instance, so
	 * clearing it from one panel stops any other running loop too.
	 */
	public static boolean isRunCalculateTime = false;
	/**
	 * Static copy of the last beginSleep flag; getClock and the Close_Clock path of startClock do
	 * nothing unless it is true.
	 */
	static boolean isSleepLocal = false;
	private View ll_leave_clock_time;
	ArrayList<Integer> clockArrayList = new ArrayList<Integer>();	
	TextView tv_sleepTip,tv_leave_clock_time_hour,tv_leave_clock_time_minute,tv_remind_time;
	private View ll_needSetAlarm;
	private View LeaveBedView;
	private TextView tv_unit;
	private View ll_data;
	Button iv_getup;
	private View ll_sleep_no_data;
	/**
	 * init runs after the super constructor because it uses musicLayout and cbMusic, which are not
	 * declared in this class and come from Sleep_Top.
	 */
	public Sleep_Top_Phone(View v,MainActivity main,short DeviceType,SleepAnimUtill sleepAnimUtill,SleepCallBack top_fragment_cb){
		super(v,main,DeviceType,sleepAnimUtill,top_fragment_cb);
		mainActivity=main;
		setRealDataNeedShow(false);
		appDeviceServerImpi = (AppDeviceServerImpi)SleepApplication.getScreenManager().getDeviceServer();
		init(v);
	}
	MainActivity mainActivity;
	/**
	 * Hides the views this device type does not use and wires the music checkbox listener; the
	 * get-up button, leave-bed, data and unit views start hidden, and beginSleep later shows the
	 * get-up button.
	 */
	public void init(View view) {
		view.findViewById(R.id.view_goRawData).setVisibility(View.GONE);
		view.findViewById(R.id.btn_light).setVisibility(View.INVISIBLE);
		tv_sleepTip = (TextView) view.findViewById(R.id.tv_sleep_tip);
		ll_leave_clock_time = view.findViewById(R.id.ll_leave_clock_time);
		ll_needSetAlarm = view.findViewById(R.id.ll_needSetAlarm);
		ll_sleep_no_data = view.findViewById(R.id.ll_sleep_no_data);
		tv_leave_clock_time_hour = (TextView) view.findViewById(R.id.tv_leave_clock_time_hour);
		tv_leave_clock_time_minute = (TextView) view.findViewById(R.id.tv_leave_clock_time_minute);
		iv_getup = (Button) view.findViewById(R.id.iv_getup);
		iv_getup.setVisibility(View.INVISIBLE);
		tv_remind_time = (TextView) view.findViewById(R.id.tv_remind_time);
		musicLayout.setVisibility(View.INVISIBLE);
		cbMusic.setOnCheckedChangeListener(onCheckedChangeListenerImpl);
		tv_unit=(TextView) view.findViewById(R.id.tv_unit);
		LeaveBedView=view.findViewById(R.id.ll_leavebed);
		ll_data=view.findViewById(R.id.ll_data);
		LeaveBedView.setVisibility(View.GONE);
		ll_data.setVisibility(View.GONE);
		tv_unit.setVisibility(View.GONE);
		
		showEvronment(false);
	}
	
	@Override
	public void beginSleep(boolean isSleep) {
		setRealDataNeedShow(false);
		isSleepLocal = isSleep;
		if(isSleep){
			ll_sleep_no_data.setVisibility(View.VISIBLE);
			iv_getup.setVisibility(View.VISIBLE);
			tv_sleepTip.setText(getTips());
			startClock(Get_Clock);
		}else{
			musicLayout.setVisibility(View.INVISIBLE);
			tv_sleepTip.setText(SleepTipsHelper.getRandomSleepTip());
			ll_sleep_no_data.setVisibility(View.GONE);
			iv_getup.setVisibility(View.INVISIBLE);
			closeThread();
		}
	}
	
	/** 获取闹钟 */
	private final int Get_Clock = 1;
	/** 重新获取闹钟 */
	private final int Close_Clock = 2;
	/**
	 * Worker running runnableCalculate; replaced each time getClock shows an alarm, and
	 * closeThread can interrupt only the thread held here.
	 */
	Thread threadCurrent ;
	Runnable runnableCalculate = new Runnable(){

		@Override
		public void run() {
			// The flag is raised by the caller before start, so a closeThread that lands before
			// this line is not overwritten.
			isOnTop = true;
			// Each pass recomputes the remaining minutes from the current clock, so the display
			// lags at most 15 seconds; -1 means no ring time in the next 24 hours, and the handler
			// then clears the loop flag.
			while (isRunCalculateTime) {
				int time = calculateLeaveTime(smartClock);
				if (time == -1) {
					handler.sendEmptyMessage(Not_Set_Alarm_Clock);
				}else{
					// While paused, isOnTop is false, so the pass still computes but posts
					// nothing.
					if(isOnTop){
						try {
							Message mess = handler.obtainMessage();
							mess.what = Recaculate_Time;
							mess.obj = minutesTransformTime(time);
							handler.sendMessage(mess);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				try {
					// closeThread interrupts this sleep; the exception is swallowed and the loop
					// condition is rechecked, so the thread exits without waiting out the 15
					// seconds.
					Thread.sleep(15000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	
	/**
	 * 9 means no weekday has been read; only calculateCurrentTime sets it, and only the
	 * non-repeating path of setClockArrayList calls that, so any other value marks a one-shot
	 * alarm.
	 */
	int dayOfWeek = 9;					//1-7对应星期天到星期六
	/**
	 * 当前闹钟
	 */
	SmartClock smartClock;
	/** 重新计算时间，显示 */
	private final int Recaculate_Time = 6001;
	/** 未设置闹钟 */
	private final int Not_Set_Alarm_Clock = Recaculate_Time + 1;
	/** 停止 */
	private final int Close_ThreadCurrent = Not_Set_Alarm_Clock+1;
	/** 设置/获取音乐播放 状态*/
	private final int Music_Play_State_Change = Close_ThreadCurrent + 1;
	/** 获取闹钟消息 */
	private final int Get_Clock_Msg = Music_Play_State_Change + 1;
	/**
	 * Created with the no-argument constructor, it runs on the looper of the thread that builds
	 * this object, which is how the worker's results reach the views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Recaculate_Time:
				// msg.obj is the HH:MM string from minutesTransformTime, e.g. 90 minutes gives
				// "01:30", split into the hour and minute fields.
				tv_leave_clock_time_hour.setText(msg.obj.toString().split(":")[0]);
				tv_leave_clock_time_minute.setText(msg.obj.toString().split(":")[1]);
				break;
			case Not_Set_Alarm_Clock:
				ll_leave_clock_time.setVisibility(View.GONE);
				ll_needSetAlarm.setVisibility(View.VISIBLE);
				// Stops the worker loop after its current sleep, and the need-alarm hint replaces
				// the countdown.
				isRunCalculateTime = false;
				break;
			case Close_ThreadCurrent:
				closeThread();
				break;
			case Music_Play_State_Change:
				setMusicStatus(msg.arg1 == 1, false);
				break;
			case Get_Clock_Msg:
				getClock();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 从GlobalInfo中取第一个闹钟，并显示距离下次闹铃的时间。
	 */
	private void getClock() {
		if(!isSleepLocal){
			return ;				
		}
		if(GlobalInfo.clocks==null)return;
		if(GlobalInfo.clocks.size()==0){
			ll_leave_clock_time.setVisibility(View.GONE);
			ll_needSetAlarm.setVisibility(View.VISIBLE);
			return ;
		}
		smartClock = GlobalInfo.clocks.get(0);
		if(isShowClock()){
			ll_leave_clock_time.setVisibility(View.VISIBLE);
			ll_needSetAlarm.setVisibility(View.GONE);
			// The flag is set before start so the new loop does not exit on its first check; a new
			// Thread is built each time because a Thread cannot be restarted.
			threadCurrent = new Thread(runnableCalculate);
			isRunCalculateTime = true;
			threadCurrent.start();
		}else{
			ll_leave_clock_time.setVisibility(View.GONE);
			ll_needSetAlarm.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Order matters: setClockArrayList fills clockArrayList, which calculateLeaveTime reads. The
	 * alarm is shown only if it is enabled and some ring time falls within the next 24 hours.
	 */
	private boolean isShowClock() {
		boolean isShowClock = false;
		if(smartClock != null){
			setRemindTime(smartClock);				//设置闹铃时段
			setClockArrayList(smartClock);			//设置闹铃的时间
			int period = calculateLeaveTime(smartClock);	//最近闹铃与当前时间的时间间隔
			/**
			 * 闹铃关闭或距离现在超过一天就不显示
			 */
			if(!(smartClock.enable == 0) && period != -1 && period <= 1440){
				isShowClock = true;
			}
		}
		return isShowClock;
	}

	/**
	 * 计算时间间隔并且检测鬧鈴是否失效
	 */
	private int calculateLeaveTime(SmartClock smartClock){
		if(smartClock == null){
			return -1;
		}
		Calendar calendar = TimeUtill.getCalendar(-100);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);
		int rowTimeInMin = 0;
		int dayOfWeekl = calendar.get(Calendar.DAY_OF_WEEK);
		if(dayOfWeekl == Calendar.SUNDAY){
			rowTimeInMin = timeTransformMinutes(6 ,currentHour, currentMinute);
		}else{
			rowTimeInMin = timeTransformMinutes(dayOfWeekl - 2 ,currentHour, currentMinute);
		}
		
		int leaveTime = -1;
		for(int i = 0 ; i < clockArrayList.size(); i++){
			// All entries share the alarm's hour and minute and sit 1440 apart, so at most one of
			// them falls in the window.
			if(rowTimeInMin <= clockArrayList.get(i) && (rowTimeInMin + 1440) > clockArrayList.get(i)){
				// Ring minute reached: the worker is closed 5 seconds later, and a one-shot alarm
				// (dayOfWeek not 9) is marked disabled so it is not shown again.
				if(clockArrayList.get(i) - rowTimeInMin == 0){
						handler.sendEmptyMessageDelayed(Close_ThreadCurrent ,5000L);
						if(dayOfWeek != 9){
							smartClock.enable = 0;
						}
				}
				leaveTime = clockArrayList.get(i) - rowTimeInMin;
			}
			// A Monday ring time also counts shifted by one week, so late Sunday sees Monday's
			// alarm: Sunday 23:00 is 10020, Monday 07:00 becomes 420+10080=10500, leaving 480
			// minutes.
			if(smartClock.repeat[0] == 1){
				if(rowTimeInMin <= clockArrayList.get(i) + 10080
						&& (rowTimeInMin + 1440) > (clockArrayList.get(i) + 10080)){
					leaveTime = ((clockArrayList.get(i) + 10080) - rowTimeInMin);
				}
			}
		}
		return leaveTime;
	}
	
	/**
	 * 计算当前时间
	 */
	private int calculateCurrentTime(){
		Calendar calendar = TimeUtill.getCalendar(-100);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		return timeTransformMinutes(currentHour, currentMinute);
	}

	/**
	 * 设置闹铃的时间
	 * 当闹铃没有设置重复的时候，取从当前时间开始的第一个闹铃时间
	 */
	private void setClockArrayList(SmartClock smartClock) {
		if (smartClock == null) {
			return;
		}
		clockArrayList = new ArrayList<Integer>();
		dayOfWeek = 9;
		//将设置的天数全部当成周一开始计时
		for(int i = 0 ; i < smartClock.repeat.length ; i++){
			if(smartClock.repeat[i] == 1){
				clockArrayList.add(timeTransformMinutes(i, smartClock.hour, smartClock.minute));
			}
		}
		// A disabled one-shot alarm leaves the list empty, so calculateLeaveTime returns -1. An
		// enabled one is placed today if its time is still ahead, otherwise tomorrow, and an equal
		// time counts as passed. Example: Wednesday 22:00 with alarm 07:00 gives 420-1320 < 0, so
		// day 4-2+1=3 yields 4740, and calculateLeaveTime then returns 4740-4200=540. Sunday's
		// tomorrow is day 7, past the week, which still compares correctly against a Sunday time
		// on day 6.
		if(clockArrayList.size() == 0 && smartClock.enable == 1){
			int interval = timeTransformMinutes(smartClock.hour,smartClock.minute) - calculateCurrentTime();
			if(interval > 0){
				if(dayOfWeek == Calendar.SUNDAY){			//星期天的时候
					clockArrayList.add(timeTransformMinutes(6, smartClock.hour, smartClock.minute));
				}else {
					clockArrayList.add(timeTransformMinutes(dayOfWeek - 2, smartClock.hour, smartClock.minute));
				}
			}else{
				if(dayOfWeek == Calendar.SUNDAY){			//星期天的时候
					clockArrayList.add(timeTransformMinutes(7, smartClock.hour, smartClock.minute));
				}else {
					clockArrayList.add(timeTransformMinutes(dayOfWeek - 2 + 1, smartClock.hour, smartClock.minute));
				}
			}
		}
	}

	
	/**
	 * Shows a reminder window that ends at the alarm time and starts remindTimeRange minutes
	 * earlier, wrapped past midnight: alarm 00:20 with range 30 gives -10, then 1430, shown as
	 * 23:50~00:20 in 24-hour mode.
	 */
	private void setRemindTime(SmartClock smartClock){
		if(smartClock != null){
			int startRemindTime = timeTransformMinutes(smartClock.hour, smartClock.minute) - smartClock.remindTimeRange;
			if(startRemindTime < 0){
				startRemindTime = 1440 + startRemindTime;
			}
			tv_remind_time.setText((minutesTransformTime12OR24(startRemindTime) + "~" +
					minutesTransformTime12OR24(timeTransformMinutes(smartClock.hour, smartClock.minute))));
		}
	}
	
	private int timeTransformMinutes(int hour, int minute) {
		return hour * 60 + minute;
	}
	
	private int timeTransformMinutes(int day,int hour, int minute) {
		return day * 60 * 24 + hour * 60 + minute;
	}

	/**
	 * Formats minutes as zero-padded HH:MM; the countdown is always below 1440, so hours stay two
	 * digits. Both branches agree: 120 gives "02:00" and 125 gives "02:05".
	 */
	private String minutesTransformTime(int time) {
		String hour = "";
		String minute = "";
		String timeStr = null;
		if (time % 60 == 0) {
			timeStr = "" + (time / 60) + ":00";
			if (timeStr.length() < 5) {
				timeStr = "0" + timeStr;
			}
		}else{
			hour = "" + time / 60;
			minute = "" + time % 60;
			if (hour.length() < 2) {
				hour = "0" + hour;
			}
			if (minute.length() < 2) {
				minute = "0" + minute;
			}
			timeStr = hour + ":" + minute;
		}
		return timeStr;
	}
	
	/**
	 * 传进来的时间均为24小时制的分钟；
	 * @param minutes
	 * @return
	 */
	private String minutesTransformTime12OR24 (int minutes){
		String timeStr = "";
		String hourStr = "";
		String minuteStr = "";
		int hour = 0;
		if(TimeUtill.HourIs24()){
			if(minutes % 60 == 0){
				timeStr = "" + (minutes / 60) + ":00";
				if(timeStr.length() < 5){
					timeStr = "0" + timeStr;
				}
			}else{
				hourStr = "" + minutes / 60;
				minuteStr = "" + minutes % 60;
				if(hourStr.length() < 2){
					hourStr = "0" + hourStr;
				}
				if(minuteStr.length() < 2){
					minuteStr = "0" + minuteStr;
				}
				timeStr = hourStr + ":" + minuteStr;
			}
		}else{
			if(minutes % 60 == 0){
				hour = minutes / 60;
				if(hour < 12){
					if(hour == 0){
						hour = 12;
					}
					timeStr = "" + hour + ":00";
					if(timeStr.length() < 5){
						timeStr = "0" + timeStr;
					}
					timeStr += "AM";
				}else{
					hour = hour - 12;
					if(hour == 0){
						hour = 12;
					}
					timeStr = "" + hour + ":00";
					if(timeStr.length() < 5){
						timeStr = "0" + timeStr;
					}
					timeStr += "PM";
				}
			}else{
				minuteStr = "" + minutes % 60;
				hour = minutes / 60;
				if(hour < 12){
					if(hour == 0){
						hour = 12;
					}
					hourStr = "" + hour;
					if(hourStr.length() < 2){
						hourStr = "0" + hourStr;
					}
					if(minuteStr.length() < 2){
						minuteStr = "0" + minuteStr;
					}
					timeStr = hourStr + ":" + minuteStr + "AM";
				}else{
					hour = hour - 12;
					if(hour == 0){
						hour = 12;
					}
					hourStr = "" + hour;
					if(hourStr.length() < 2){
						hourStr = "0" + hourStr;
					}
					if(minuteStr.length() < 2){
						minuteStr = "0" + minuteStr;
					}
					timeStr = hourStr + ":" + minuteStr + "PM";
				}
			}
		}
		return timeStr;
	}
	
	/**
	 * 开启/关闭闹钟
	 * @param action
	 */
	private void startClock(int action){
		switch (action) {
		case Get_Clock:
			closeThread();
			handler.sendEmptyMessageDelayed(Get_Clock_Msg, 300);
			break;
		case Close_Clock:
			if(isSleepLocal){
				handler.sendEmptyMessageDelayed(Close_ThreadCurrent, 500);
				handler.sendEmptyMessageDelayed(Get_Clock_Msg, 800);
			}
		default:
			break;
		}
	}
	
	
	@Override
	public void onResume() {
		// isOnTop is raised before the restart so the rebuilt countdown resumes posting.
		isOnTop = true;
		startClock(Close_Clock);
	}
	
	@Override
	public void onDestroyView() {
		closeThread();
	}
	
	/**
	 * Clearing the flag is what ends the loop; the interrupt only cuts short the current thread's
	 * 15-second sleep.
	 */
	private void closeThread(){
		isRunCalculateTime = false;
		if(threadCurrent!=null && threadCurrent.isAlive()){
			threadCurrent.interrupt();
		}
		
	}
	
	@Override
	public void onPause() {
		isOnTop = false;
		super.onPause();
	}
	@Override
	public void onStop() {
		// Ends the loop without interrupting, so the worker may finish one more sleep before it
		// exits.
		isRunCalculateTime = false;
		isOnTop = false;
		super.onStop();
	}
	@Override
	public void judgeException(int result) {
		
	}
	@Override
	public boolean heartAnimBeginGetupSetEnable() {
		return true;
	}

	@Override
	public void onClickSleepSuccess() {
		
	}
	
	AppDeviceServerImpi appDeviceServerImpi;
	private final SleepCallBack musicCB = new SleepCallBack() {
        @Override
        public void sleepCallBack(int result, Object obj) {
        	LogUtil.log(TAG+" musicCB res:"+result);
            // Only success updates the switch, and it is shown in the state the user chose.
            if (result == 0) {
            	// Posted to the handler so setMusicStatus runs on its looper thread rather than on
            	// the thread the device server calls back on.
            	Message mess = handler.obtainMessage(Music_Play_State_Change);
            	mess.arg1=cbMusic.isChecked() ? 1 : 0;
                handler.sendMessage(mess);
            }
        }
	};
	
	 CompoundButton.OnCheckedChangeListener onCheckedChangeListenerImpl=new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.cb_music:
				LogUtil.log(TAG+" onCheckedChanged check:"+isChecked+",tag: "+buttonView.getTag());
				// A checkbox tag of "wen" marks changes that are not sent. Otherwise, checking
				// sends action 0 and unchecking sends 2 to the device server, which answers
				// through musicCB.
				if(!"wen".equals(buttonView.getTag()))
					appDeviceServerImpi.actionSleepHelper(isChecked? (byte) 0 : (byte) 2, (byte) -1, (byte) -1, musicCB);
				break;
			}
		}
	};
	@Override
	public void QuaryDeviceWorkModel(boolean  b ){
		// The device's answer goes out as arg1, and the handler treats only 1 as playing.
		appDeviceServerImpi.isMusicPlaying(new SleepCallBack() {
            @Override
            public void sleepCallBack(int result, Object obj) {
            	LogUtil.log(TAG+" QuaryDeviceWorkModel res:"+result);
            	Message mess = handler.obtainMessage(Music_Play_State_Change);
                mess.arg1=result;
                handler.sendMessage(mess);
            }
        });
	}
	@Override
	public void sleepHelperChange(boolean lightState, boolean musiceState) {
	}
	@Override
	public String getStringAddress() {
		return null;
	}
	@Override
	public int getPort() {
		return 0;
	}
	@Override
	public void beginGetRealData(boolean beginGetRealData) {
	}
}
