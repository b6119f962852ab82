/*
 * Drives the sleep screen's top panel for one device type, on top of the Sleep_Top_Nox base. While
 * sleeping it shows a countdown to the first alarm clock; otherwise it shows environment data. The
 * countdown runs in this order: beginSleep or onResume calls startClock, which posts GET_CLOCK to
 * handler; getClock calls isShowClock to rebuild clockArrayList and check the clock, then starts
 * runnableCalculate on a background thread that posts the minutes left to handler every 15
 * seconds. Device online and offline frames arrive through onLineCB, pass through handler to
 * noxOnline, and going online leads to QuaryDeviceWorkModel. The static flags isRunCalculateTime
 * and isSleepLocal are shared by every instance.
 */
package com.pelrerex.pro.fragment.sleep;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;

import java.util.ArrayList;
import java.util.Calendar;

public class Sleep_Top_OnlyNox extends Sleep_Top_Nox {
	private static final String TAG = Sleep_Top_OnlyNox.class.getSimpleName();
	/**
	 * Loop flag of the countdown thread. It is cleared by closeThread, onStop and the NO_CLOCK
	 * message, and the thread exits at its next check.
	 */
	public static boolean isRunCalculateTime = false;
	/**
	 * Set by beginSleep. getClock and the CLOSE_AND_START mode of startClock do nothing unless it
	 * is true.
	 */
	static boolean isSleepLocal;
	static boolean isShowTip = false;
	TextView tv_remind_time;
	TextView tv_sleepTip;
	SmartClock smartClock;
	private TextView tv_unit;
	TextView tv_leave_clock_time_hour;
	TextView tv_leave_clock_time_minute;
	/**
	 * Ring times in minutes of the week, counted from Monday 00:00 = 0. setClockArrayList rebuilds
	 * the list before calculateLeaveTime reads it.
	 */
	ArrayList<Integer> clockArrayList = new ArrayList<Integer>();
	Thread threadCurrent;
	@SuppressWarnings("unused")
	int dayOfWeek = 9;
	private View LeaveBedView, ll_data, ll_leave_clock_time, ll_sleep_no_data, ll_needSetAlarm;
	/**
	 * Message codes for handler; the same handler also takes code 6 from onLineCB.
	 */
	private static final int UPDATA_LEAVE_TIME = 6001;
	private static final int NO_CLOCK = 6002;
	private static final int STOP_CALCULATE = 6003;
	private static final int SHOW_ENV = 6004;
	private static final int GET_CLOCK = 6005;

	/**
	 * Modes of startClock.
	 */
	private static final int RESTART_CLOCK = 1;
	private static final int CLOSE_AND_START = 2;

	private OnlyNoxServer server;

	public Sleep_Top_OnlyNox(View v, MainActivity main, short DeviceType, SleepAnimUtill sleepAnimUtill,
			SleepCallBack top_fragment_cb) {
		super(v, DeviceType, main, sleepAnimUtill, top_fragment_cb);
		server = (OnlyNoxServer) SleepApplication.getScreenManager().getDeviceServer();
		// super.onLineCB is the base class's callback, while onLineCB here is this class's own
		// field. Field initializers run right after super(), so the field is already set when it
		// is registered here.
		server.removeDeviceOnLine(super.onLineCB);
		server.addDeviceOnLine(onLineCB);
		setRealDataNeedShow(false);
		// When the server reports collect state 1, the connection is marked successful without
		// waiting for a new handshake.
		if (server.getCollectState() == 1) {
			server.setConnState(DeviceServer.ConnState_Success);
		}
	}

	@Override
	public void init(View view) {
		super.init(view);
		view.findViewById(R.id.view_goRawData).setVisibility(View.GONE);
		view.findViewById(R.id.ll_data).setVisibility(View.GONE);
		ll_leave_clock_time = view.findViewById(R.id.ll_leave_clock_time);
		tv_sleepTip = (TextView) view.findViewById(R.id.tv_sleep_tip);
		ll_needSetAlarm = view.findViewById(R.id.ll_needSetAlarm);
		ll_sleep_no_data = view.findViewById(R.id.ll_sleep_no_data);
		tv_leave_clock_time_hour = (TextView) view.findViewById(R.id.tv_leave_clock_time_hour);
		tv_leave_clock_time_minute = (TextView) view.findViewById(R.id.tv_leave_clock_time_minute);
		tv_remind_time = (TextView) view.findViewById(R.id.tv_remind_time);
		tv_unit = (TextView) view.findViewById(R.id.tv_unit);
		LeaveBedView = view.findViewById(R.id.ll_leavebed);
		ll_data = view.findViewById(R.id.ll_data);
		LeaveBedView.setVisibility(View.GONE);
		ll_data.setVisibility(View.GONE);
		tv_unit.setVisibility(View.GONE);
		showEvronment(true);
	}

	@Override
	public void beginSleep(boolean isSleep) {
		// Stores the sleep state in the static flag before delegating to the base. When sleeping
		// it restarts the countdown; otherwise it shows the environment view and stops the
		// countdown thread.
		setRealDataNeedShow(false);
		Sleep_Top_OnlyNox.isSleepLocal = isSleep;
		super.beginSleep(isSleep);
		if (isSleep) {
			ll_sleep_no_data.setVisibility(View.VISIBLE);
			startClock(RESTART_CLOCK);
		} else {
			ll_sleep_no_data.setVisibility(View.GONE);
			showEvronment(true);
			closeThread(); // 结束倒计时
		}
	}

	/**
	 * Shows the countdown to the first clock, or the hint to set an alarm
	 */
	private void getClock() {
		if (isSleepLocal) {
			if (GlobalInfo.clocks.size() != 0) {
				// Only the first entry of GlobalInfo.clocks is considered.
				smartClock = GlobalInfo.clocks.get(0);
				if (!isShowClock()) {
					ll_leave_clock_time.setVisibility(View.GONE);
					ll_needSetAlarm.setVisibility(View.VISIBLE);
				} else {
					ll_leave_clock_time.setVisibility(View.VISIBLE);
					ll_needSetAlarm.setVisibility(View.GONE);
					threadCurrent = new Thread(runnableCalculate);
					// raised before start, so a closeThread that lands before run is not overwritten
					isRunCalculateTime = true;
					threadCurrent.start();
				}
			} else {
				ll_leave_clock_time.setVisibility(View.GONE);
				ll_needSetAlarm.setVisibility(View.VISIBLE);
			}
		}
	}

	Runnable runnableCalculate = new Runnable() {
		@Override
		public void run() {
			// When the thread is stopped, the loop may still run one more pass after its 15-second
			// sleep before it sees the cleared flag.
			isOnTop = true;
			while (isRunCalculateTime) {
				int leaveTime = calculateLeaveTime(smartClock);
				if (leaveTime == -1) {
					// NO_CLOCK clears isRunCalculateTime on the handler's thread, so this loop
					// ends after its current sleep.
					handler.sendEmptyMessage(NO_CLOCK);
				} else if (isOnTop) {
					Message message;
					try {
						message = new Message();
						message.what = UPDATA_LEAVE_TIME;
						message.obj = minutesTransformTime(leaveTime);
						handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					// closeThread clears the flag before it interrupts, so the loop condition
					// fails once the interrupted sleep returns.
					e.printStackTrace();
				}
			}
		};
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATA_LEAVE_TIME:
				// msg.obj is the "HH:MM" text from minutesTransformTime; the part before the colon
				// goes to the hour view and the part after it to the minute view.
				tv_leave_clock_time_hour.setText(msg.obj.toString().split(":")[0]);
				tv_leave_clock_time_minute.setText(msg.obj.toString().split(":")[1]);
				break;
			case NO_CLOCK:
				ll_leave_clock_time.setVisibility(View.GONE);
				ll_needSetAlarm.setVisibility(View.VISIBLE);
				isRunCalculateTime = false;
				break;
			case STOP_CALCULATE:
				closeThread();
				break;
			case SHOW_ENV:
				showEvronment(true);
				break;
			case GET_CLOCK:
				getClock();
				break;
			case 6:
				// arg2 carries the online flag that onLineCB puts in the message: 0 means offline.
				if (msg.arg2 == 0) {
					noxOnline(false);
				} else {
					noxOnline(true);
				}
				break;
			}
		}
	};

	/**
	 * Whether the clock is enabled and will ring within the next day
	 * @return true if the countdown should be shown
	 */
	private boolean isShowClock() {
		boolean isShowClock = false;
		if (smartClock != null) {
			// Side effects come first: the reminder window text is refreshed, and clockArrayList
			// is rebuilt because calculateLeaveTime reads it.
			setRemindTime(smartClock);
			setClockArrayList(smartClock);
			if (smartClock.enable != 0) {
				int leaveTime = calculateLeaveTime(smartClock);
				// The countdown is shown only when a ring falls within the next 1440 minutes.
				if (leaveTime != -1 && leaveTime <= (24 * 60)) {
					isShowClock = true;
				}
			}
		}
		return isShowClock;
	}

	/**
	 * Query work model
	 * 
	 * @param onlySleepHelper
	 *            If true, the work model message to {@link Sleep_Top_Nox#noxHandler}
	 *            carries arg1 and arg2 set to 1
	 */
	@Override
	public void QuaryDeviceWorkModel(final boolean onlySleepHelper) {
		LogUtil.log("QuaryDeviceWorkModel server:" + server);
		if (server != null) {
			server.quaryDeviceWorkModel(new SleepCallBack() {
				@Override
				public void sleepCallBack(int result, Object obj) {
					if (result != 0) {
						// A non-zero result goes to judgeException and no work model is built.
						judgeException(result);
					} else {
						server.setNoxOnline(true);
						FrameBean bean = (FrameBean) obj;
						byte[] content = bean.getMsgContent();
						// Seven single bytes are read in order starting at offset 2 of the frame
						// content. The music index is taken from the saved sleep config, not from
						// the frame.
						int index = 2;
						DeviceWorkModel workModel = new DeviceWorkModel();
						workModel.model = content[index++];
						workModel.startSleep = content[index++];
						workModel.helperLeftTime = content[index++];
						workModel.lightState = content[index++];
						workModel.lightValue = content[index++];
						workModel.musicState = content[index++];
						workModel.musicVolume = content[index++];
						workModel.musicIndex = GlobalInfo.sleepConfig.musicId;
						// The server's collect state decides startSleep and overrides the byte
						// read from the frame.
						if (server.getCollectState() == 1) {
							workModel.startSleep = 1;
						} else {
							// not collecting: look at environment data
							server.lookRealData(true, (short) 2, null);
							workModel.startSleep = 0;
						}
						// receive workModel
						GlobalInfo.workModel = workModel;
						LogUtil.log("quaryDeviceWorkModel workModel:" + workModel + ",DeviceHadUpdate:" + DeviceHadUpdate);
						if (onlySleepHelper) {
							noxHandler.obtainMessage(2, 1, 1, workModel).sendToTarget();
						} else {
							noxHandler.obtainMessage(2, workModel).sendToTarget();
						}
						// Update info is asked for only while not sleeping and at most until one
						// request succeeds; success sets DeviceHadUpdate and posts message 9 to
						// noxHandler.
						if (workModel.startSleep == 0) {
							if (!DeviceHadUpdate) {
								server.getUpdateInfo(new SleepCallBack() {
									@Override
									public void sleepCallBack(int result, Object obj) {
										switch (result) {
										case 0:
											DeviceHadUpdate = true;
											noxHandler.obtainMessage(9, obj)
													.sendToTarget();
											break;
										default:
											break;
										}
									}
								});
							}
						}
					}
				}
			});
		}
	}

	 /**  
     * Minutes left until the clock rings, counted in the week (0 = Monday 00:00)
     * @param smartClock the clock
     * @return minutes left if the clock rings within the next day, otherwise -1
     */  
    private int calculateLeaveTime(SmartClock smartClock){
    	int leaveTime = -1;
    	if(smartClock == null) return leaveTime;
    	Calendar calendar = TimeUtill.getCalendar(-100);
    	int hour = calendar.get(Calendar.HOUR_OF_DAY); 
		int minute = calendar.get(Calendar.MINUTE);
		int dayOfWeekl = calendar.get(Calendar.DAY_OF_WEEK);
		int currentTime = 0;
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Monday (2) maps to day 0 and Sunday
		// maps to day 6. Example: Tuesday 07:30 gives 1*1440+450 = 1890.
		if(dayOfWeekl == Calendar.SUNDAY) {
			currentTime = timeTransformMinutes(6, hour, minute);
		}else {
			currentTime = timeTransformMinutes(dayOfWeekl-2, hour, minute);
		}
    	int size = clockArrayList.size();
    	// Entries are in ascending day order, so the first one that matches is the nearest ring.
    	// Example: with current time 1890, Wednesday 07:00 = 3300 gives 3300-1890 = 1410.
    	for(int i=0;i<size;i++){    		
    		if(currentTime<=clockArrayList.get(i) && currentTime+24*60>clockArrayList.get(i) ){
    			leaveTime = clockArrayList.get(i)-currentTime;
    			if(leaveTime-0 == 0){
    				// When the ring minute is reached, STOP_CALCULATE stops the countdown 5
    				// seconds later. A one-shot clock (dayOfWeek not 9) is also disabled in
    				// memory.
    				handler.sendEmptyMessageDelayed(6003, 5000);
    				if(dayOfWeek != 9) smartClock.enable = 0;
    			}
				return leaveTime;
			}else if(smartClock.repeat[0] == 1 && currentTime<=clockArrayList.get(i)+7*24*60 && currentTime+24*60>clockArrayList.get(i)+7*24*60){
				leaveTime = clockArrayList.get(i)+7*24*60 - currentTime;
				return leaveTime;
			}
    	}
    	return leaveTime;
    }  
    
    /** 
     * calculate current time
     * @return minutes since midnight
     */
    private int calculateCurrentTime(){
    	// Returns minutes since midnight. It also stores the Calendar day in dayOfWeek, which
    	// setClockArrayList reads next and calculateLeaveTime later tests.
    	Calendar calendar = TimeUtill.getCalendar(-100);
    	int hour = calendar.get(Calendar.HOUR_OF_DAY); 
		int minute = calendar.get(Calendar.MINUTE);
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		return timeTransformMinutes(hour, minute);
    }
    
    /** 
     * get time of clock 
     * @param clock 
     */ 
    private void setClockArrayList(SmartClock clock){
    	if(clock == null) return; 
    	clockArrayList = new ArrayList<Integer>();
    	dayOfWeek = 9;
    	// 0-6周一到周日
    	for(int i=0;i<clock.repeat.length;i++){
    		if(clock.repeat[i]==1){
    			clockArrayList.add(timeTransformMinutes(i, clock.hour, clock.minute));
    		}
    	}
    	// For an enabled clock with no repeat days, one ring is added: today if its time is still
    	// ahead, otherwise tomorrow.
    	if(clockArrayList.size() == 0 && clock.enable == 1){
    		int interval = timeTransformMinutes(clock.hour, clock.minute) - calculateCurrentTime();
    		if(interval>0){    			
    			if(dayOfWeek == Calendar.SUNDAY){
    				clockArrayList.add(timeTransformMinutes(6, clock.hour, clock.minute));
    			}else {    				
    				clockArrayList.add(timeTransformMinutes(dayOfWeek-2, clock.hour, clock.minute));
    			}
    		}else {    			
    			if(dayOfWeek == Calendar.SUNDAY){
    				// On Sunday, tomorrow is day index 7, one week past Monday 00:00, so it sits
    				// after currentTime for Sunday (day 6). Example: 06:00 becomes 7*1440+360 =
    				// 10440.
    				clockArrayList.add(timeTransformMinutes(7, clock.hour, clock.minute));
    			}else {    				
    				// Example: Thursday 22:00 with a 06:00 clock gives interval 360-1320 < 0, so
    				// the day index is 5-2+1 = 4 and the entry is 4*1440+360 = 6120.
    				clockArrayList.add(timeTransformMinutes(dayOfWeek-2+1, clock.hour, clock.minute));
    			}
    		}
    	}
    }
     
     /**
      * set remind time
      * @param clock
      */
	private void setRemindTime(SmartClock clock){
    	if(clock == null) return;
    	// The window start wraps past midnight. Example: ring 00:20 with range 30 gives -10, which
    	// becomes 1430, so the text reads 23:50-00:20 in 24-hour mode.
    	int time = timeTransformMinutes(clock.hour, clock.minute)-clock.remindTimeRange;
    	if(time<0) time +=24*60;
    	tv_remind_time.setText(minutesTransformTime12OR24(time)+"-"+minutesTransformTime12OR24(timeTransformMinutes(clock.hour, clock.minute)));
    }
    
	private int timeTransformMinutes(int hour,int minute){
    	return hour*60+minute;
    }
    
    private int timeTransformMinutes(int day,int hour,int minute){
    	return day*60*24+hour*60+minute;
    }
    
    /**
     * Hours are not capped at 23, since leave times of up to 1440 minutes reach here. Example: 120
     * gives "2:00", padded to "02:00", and 1410 gives "23:30".
     */
    private String minutesTransformTime(int minutes){
    	String time = "";
    	if(minutes%60==0){
			time = minutes/60+":00";
			if(time.length() < 5) time = "0"+time;
		}else{
			String th = ""+minutes/60;
			String tm = ""+minutes%60;
			if(th.length()<2) th = "0"+th;
			if(tm.length()<2) tm = "0"+tm;
			time = th+":"+tm;
		}
    	return time;
    }
    
    private String minutesTransformTime12OR24(int minutes){
    	String time = "";
    	if(TimeUtill.HourIs24()){
    		if(minutes%60==0){
    			time = minutes/60+":00";
    			if(time.length() < 5) time = "0"+time;
    		}else{
    			String th = ""+minutes/60;
    			String tm = ""+minutes%60;
    			if(th.length()<2) th = "0"+th;
    			if(tm.length()<2) tm = "0"+tm;
    			time = th+":"+tm;
    		}
    	}else{
    		String th = "";
    		String tm = "";
    		// In 12-hour mode hour 0 shows as 12 AM and hours 13..23 lose 12. Example: 780 gives
    		// "01:00PM"; AM or PM is appended with no space.
    		if(minutes%60==0){
    			int time12 = minutes/60;
    			if(time12<12){ //AM
    				time12 = time12==0?12:time12;
    				time = time12+":00";
    				if(time.length() < 5) time = "0"+time;
    				time += "AM";
    			}else{//PM
    				time12 = time12-12;
    				time12 = time12==0?12:time12;
    				time = time12+":00";
    				if(time.length() < 5) time = "0"+time;
    				time += "PM";
    			}
    		}else{
    			tm = ""+minutes%60;
    			int time12 = minutes/60;
    			if(time12<12){ //AM
    				time12 = time12==0?12:time12;
    				th = ""+time12;
    				if(th.length()<2) th = "0"+th;
    				if(tm.length()<2) tm = "0"+tm;
    				time = th+":"+tm+"AM";
    			}else{//PM
    				// Hour 12 keeps 12 so that, for example, 750 gives "12:30PM".
    				time12 = time12==12?12:time12-12;
    				th = ""+time12;
    				if(th.length()<2) th = "0"+th;
    				if(tm.length()<2) tm = "0"+tm;
    				time = th+":"+tm+"PM";
    			}
    		}
    	}
    	return time;
    }

	@Override
	public void onResume() {
		isOnTop = true;
		DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		// While collecting, the stored work model is reapplied before the countdown restarts.
		if (server.getCollectState() == 1) {

			if (GlobalInfo.workModel != null) {
				initDeviceModel(GlobalInfo.workModel, false);
			}
		}
			startClock(CLOSE_AND_START);
	}
	
	private void startClock(int type){
		switch(type){
		case RESTART_CLOCK:
			// Stops the thread at once and reads the clock 300 ms later.
			closeThread(); // 结束倒计时
    		handler.sendEmptyMessageDelayed(GET_CLOCK, 300);
			break;
		case CLOSE_AND_START:
			if (isSleepLocal) {				
				// Both messages go to the same handler with different delays, so the old thread is
				// stopped 300 ms before getClock starts a new one.
				handler.sendEmptyMessageDelayed(STOP_CALCULATE, 500); //结束倒计时
				handler.sendEmptyMessageDelayed(GET_CLOCK, 800);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		closeThread(); // 结束倒计时
		// main is cleared after the base teardown; later uses such as noxOnline check it through
		// ActivityUtil.isActivityAlive.
		main = null;
	}

	@Override
	public void onPause() {
		isOnTop = false;
		super.onPause();
	}

	@Override
	public void onStop() {
		// Clears the flag without interrupting, so the thread ends once its current 15-second
		// sleep is over.
		isRunCalculateTime = false;
		isOnTop = false;
		super.onStop();
	}
	
    /**
     * Clears the flag first, then interrupts so a thread that is asleep wakes up at once and sees
     * the flag cleared.
     */
    private void closeThread(){
		isRunCalculateTime = false;
    	if(threadCurrent!=null&&threadCurrent.isAlive()){
    		threadCurrent.interrupt();
    	}
    }
    // Device online/offline notifications
	private SocketCallBack onLineCB = new SocketCallBack() {
		@Override
		public void callBack(FrameBean bean) {
			if (bean != null) {
				int i = 0;
				// Frame layout: a 14-byte device id, a 2-byte device type, then a 1-byte online
				// flag.
				String deviceId = new String(bean.getMsgContent(), i, 14);
				i += 14;
				short deviceTypeId = ByteUtils.byte2short(bean.getMsgContent(), i);
				i += 2;
				byte isOnline = bean.getMsgContent()[i];
				if (isOnline == 1) {
					if (deviceTypeId == 2) {
						// Only device type 2 is passed to handler, with arg2 set to the online
						// state, so noxOnline runs on the handler's thread.
						handler.obtainMessage(6, 7, 1).sendToTarget();
					}
				} else {
					if (deviceTypeId == 2) {
						beginGetEnvrion = false;
						handler.obtainMessage(6, 7, 0).sendToTarget();
					}
					// Going offline clears the server's real-time data for any device type.
					SleepApplication.getScreenManager().getDeviceServer().putRealTime(null);
				}
				
			}
		}
	};
	
	public void noxOnline(boolean isOnline){
		if (isOnline) {
			// Coming online queries the work model again and removes the no-link exception from
			// the activity.
			QuaryDeviceWorkModel(false);
			if (ActivityUtil.isActivityAlive(main))
				main.removeException(R.drawable.bg_luna_nolink);
		} else {
			// The tag "ron" is set only while setChecked(false) runs and is cleared right after.
			toggleBtn.setTag("ron");
			toggleBtn.setChecked(false);
			toggleBtn.setTag(null);
			SleepApplication.getScreenManager().getDeviceServer().putRealTime(null);
			if (ActivityUtil.isActivityAlive(main))
				main.addException(R.drawable.bg_luna_nolink);
		}
	}
	

	@Override
	public String getExitTip(){
		// Uses main directly, so it needs a live activity; onDestroyView sets main to null.
		return main.getString(R.string.tv_tip_app_monitor);
	}
	
	@Override
	public boolean heartAnimBeginGetupSetEnable(){
		return true;
	}

}
