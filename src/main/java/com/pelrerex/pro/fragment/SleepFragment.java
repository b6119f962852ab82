/*
 * Runs the sleep-monitoring screen: it builds a device-specific top panel from the current device
 * server, shows either the start-monitoring buttons or the live heart, breath and environment
 * readout, and turns start and get-up taps into device server calls. Device server callbacks,
 * connection changes and broadcasts are turned into sleepHandler messages, and the handler does
 * the view updates. onCreateView must run first because it sets mainActivity, loginPref,
 * animUtill, createLoad, deviceServer and sleep_top. onResume then re-reads the device state and
 * reconnects when needed. FragState records the lifecycle step (1 view created, 2 resumed, 3
 * paused, 4 stopped, 5 view destroyed), and realtime values are dropped from step 3 on. Getting up
 * stops collection and starts a history download; its record count becomes a new report, a "too
 * short" dialog or a tip.
 */
package com.pelrerex.pro.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bluetooth.DataPacket;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.fragment.sleep.SleepAnimUtill;
import com.pelrerex.pro.fragment.sleep.Sleep_Top;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_Nox;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_OnlyNox;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_Phone;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_RestOn;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_WifiBed;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.ui.AppMonitorGuideActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.RawDataActivity;
import com.pelrerex.pro.ui.SelectDeviceActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SleepTipsHelper;
import com.pelrerex.pro.ui.SmartClockActivity;
import com.pelrerex.pro.ui.UpgradeActivity;
import com.pelrerex.pro.ui.WifiCloseActivity;
import com.pelrerex.pro.ui.guide.RealtimeGuide;
import com.pelrerex.pro.ui.guide.RestonAutoStartDialog;
import com.pelrerex.pro.ui.help.ConnDialogHelper;
import com.pelrerex.pro.ui.help.CreateLoadView;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.ui.help.RamRecallUtil;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogCreatUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class SleepFragment extends Fragment implements OnClickListener {
    /**收到真实数据<p>
     * obj:实时数据RealTimeBean<p>*/
    public  static final byte UpDateRealTime =3;
    /**监听时间太短*/
    public  static final byte MONITOR_TIME_TOO_SHOR =11;
    /**第一次同步数据需要知道是否有数据*/
    public  static final byte QUERY_HISTORY_DATA_RANGE =12;
	
	/**
	 * The private and public byte constants below are the what codes handled by sleepHandler's
	 * switch, so any new code must differ from every case value already in that switch.
	 */
	private static final byte ShowToast = 4;
	private static final byte GETUPBED = 5;
	private static final byte GETUPFAIL = 6;
    private static final byte STARTSLEEPANIM =7;
    public  static final byte ServerGetData =10;
    public  static final byte ShowCanExitAppOver = 13;
    public  static final byte ClearLoadAnim = 14;
	private final byte GetSleepStateSuccess = 2;
	private final byte connAndLoginErr = 1;
	
    /**
     * A broadcast with this action and an AcitonIndex extra of Actin_AynData makes the receiver
     * post ServerGetData, which starts a history download.
     */
    public  static final String Action_SleepFragmentReceiver  ="Action_SleepFragmentReceiver";
    /**
     * Only raises isSleepFragReceiver; the next onResume then taps the start view once on the
     * user's behalf.
     */
    public  static final String Action_PhoneLocationFragment  ="Action_PhoneLocationFragment";
	public  static final String AcitonIndex ="ActionIndex";
	public  static final byte Actin_AynData = 1;
	private static final byte StartSleepErr = 15;
	private static final byte ConnStateWork = 16;
	private static final byte PRO_RESTON_NOT_CONNECT = 17;
    private static final int WhatViewEnable =18;
    private static final byte SET_APP_FOREGROUND = 21;
	private static final byte AnimWhat = 1;
	private static final byte DataComeing = 2;
	
	private static final byte WaitDataTimeOut = 22; 
	
	private static final byte Restart_RealTimeBean =23 ;
	/**onlyRO 15s 后RealTimeBean  还没有状态*/
	private static final byte Modify_RealTimeBean_status =24 ;
	/**蓝牙断开，或手机在工作时间区域不能连接蓝牙*/
	private static final byte Device_not_connect =25 ;
	public  static final byte Connect_anim =26 ;
    /**
     * Static request to end monitoring on its own. setRealtimeValue acts on it while FragState is
     * 2, and onResume acts on it for the phone server. Both clear it and then tap getUp.
     */
    private static boolean autoStopSleep = false;
    public static void setAutoStopSleep(boolean autoStopSleep) {
        SleepFragment.autoStopSleep = autoStopSleep;
    }
	
	/**
	 * Shrinks (isGo) or grows one of the start images iv_start2 to iv_start5, chosen by index;
	 * other index values do nothing. The SleepAnimLis attached here applies the final visibility,
	 * so a view that shrank ends GONE and a view that grew ends VISIBLE. StartAnim calls this
	 * through delayed AnimWhat messages.
	 */
	public void startSleepAnim(byte index, boolean isGo){
		ScaleAnimation scaleAnim;
		if(isGo){
			scaleAnim = createScaleAnimation(1.0f, 0.0f);
		}else{
			scaleAnim = createScaleAnimation(0.0f, 1.0f);
		}
		switch (index) {
		case 2:
			iv_start2.startAnimation(scaleAnim);
			scaleAnim.setAnimationListener(new SleepAnimLis(iv_start2, !isGo));
			break;
		case 3:
			iv_start3.startAnimation(scaleAnim);
			scaleAnim.setAnimationListener(new SleepAnimLis(iv_start3, !isGo));
			break;
		case 4:
			iv_start4.startAnimation(scaleAnim);
			scaleAnim.setAnimationListener(new SleepAnimLis(iv_start4, !isGo));
			break;
		case 5:
			iv_start5.startAnimation(scaleAnim);
			scaleAnim.setAnimationListener(new SleepAnimLis(iv_start5, !isGo));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the one-second fade used on iv_start1 when the start animation runs forward.
	 */
	private AlphaAnimation createAlphaAnimation(float start,float end){
		AlphaAnimation alph = new AlphaAnimation(1.f, 0.f);
		alph.setDuration(1000);
		
		return alph;
	}
	
	/**
	 * Scales both axes together from fromX to toX around the view's centre (0.5 of its own width
	 * and height), so the view shrinks to or grows from its midpoint.
	 */
	private ScaleAnimation createScaleAnimation(float fromX,float toX,int duration){
		ScaleAnimation scale = new ScaleAnimation(fromX, toX,
				fromX, toX, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(duration);
		return scale;
	}
	/**
	 * Default half-second scale, used for the start images and the monitoring panels.
	 */
	private ScaleAnimation createScaleAnimation(float fromX,float toX){
		return createScaleAnimation(fromX,toX,500);

	}
	/**
	 * True from the end of onCreateView until onDestroyView. onVisible checks it because
	 * setUserVisibleHint can arrive before any view or sleep_top exists.
	 */
	boolean isHasOnCreateView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stage 1 of FragState; onResume moves it to 2.
		FragState = 1;
		// The host must be MainActivity, or this cast throws ClassCastException.
		mainActivity = (MainActivity) getActivity();
		loginPref = mainActivity.getSharedPreferences("login", Context.MODE_PRIVATE);
		View v = inflater.inflate(R.layout.fragment_sleep, null);
		initViews(v);
		// One receiver handles the sync request, the phone-location flag and the per-minute clock
		// tick. It must be unregistered in onDestroyView, which pairs with this call.
		IntentFilter ins = new IntentFilter(Action_SleepFragmentReceiver);
		ins.addAction(Action_PhoneLocationFragment);
		ins.addAction(Intent.ACTION_TIME_TICK);
		mainActivity.registerReceiver(sleepFragReceiver, ins);
		// Needs showMsgStart, so it has to come after initViews.
		animUtill = new SleepAnimUtill(showMsgStart, sleepHandler);
		
		createLoad = new CreateLoadView(v, this);
		// The server comes from the screen manager and may be null when no device is bound. Every
		// later use either checks for null or sits on a path reached only after such a check.
		deviceServer = SleepApplication.getScreenManager().getDeviceServer();
		LogUtil.log(TAG+" onCreateView deviceServer:"+deviceServer);
		// For the RestOn-only server the first realtime bean will ask the top panel to confirm the
		// start (see setRealtimeValue).
		if(deviceServer instanceof OnlyRODeviceServerImpi){
			showCanExit = true;
		}
		if(deviceServer !=null){
			// Connection changes arrive through deviceConnCB, which only posts ConnStateWork so
			// that connState runs on the handler.
			deviceServer.setConnStateCB(deviceConnCB);
		}
		// Depends on deviceServer and animUtill being set above.
		initSleepParts(v);
		// Restores whether the last session was started by the device's automatic start clock;
		// lookRealDataCB uses it to decide whether to send the sleep-helper start command.
		isDeviceAutoStart = loginPref.getBoolean("isDeviceAutoStart", false);
		fromClick = false;
		isHasOnCreateView = true;
		
		return v;
	}
	
	/**
	 * Picks the top panel class from the server's concrete type. When nothing matches, including a
	 * null server, sleep_top stays null, and every later use checks sleep_top for null first.
	 */
	private void initSleepParts(View v){
		if(deviceServer instanceof OnlyNoxServer){
			sleep_top = new Sleep_Top_OnlyNox(v,mainActivity,deviceServer.getDeviceState(),animUtill,top_fragment_cb);	
		}else if(deviceServer instanceof LightAndRODeviceServer){
			sleep_top = new Sleep_Top_Nox(v,deviceServer.getDeviceState(),mainActivity,animUtill,top_fragment_cb);	
		}else if(deviceServer instanceof OnlyRODeviceServerImpi){
			sleep_top = new Sleep_Top_RestOn(v,mainActivity,deviceServer.getDeviceState(),animUtill,top_fragment_cb);
		}else if(deviceServer instanceof AppDeviceServerImpi){
			sleep_top = new Sleep_Top_Phone(v,mainActivity,deviceServer.getDeviceState(),animUtill,top_fragment_cb);
		}else if(deviceServer instanceof WifiBedServerImpi){
			sleep_top = new Sleep_Top_WifiBed (v,mainActivity,deviceServer.getDeviceState(),animUtill,top_fragment_cb);
		}
		if(sleep_top !=null){
			sleep_top.setSleepFragment(this);
		}
	}
	
	/**
	 * Uses the collect state cached in the server. For 1 (collecting) it re-attaches the realtime
	 * stream and shows the monitoring layout. For 0 (idle) it shows the start layout, and for the
	 * light and RO server it opens a realtime stream with state 2 so the environment values still
	 * show. Any other value shows the start layout and returns false, and the caller then asks the
	 * device itself.
	 */
	private boolean initCollectState(){
	    boolean collectStatu = false;
		if(deviceServer.getCollectState()==1){			
			deviceServer.lookRealData(true,deviceServer.getDeviceState(), lookRealDataCB);
			initStart(false);
			if(GlobalInfo.userInfo.bleDevice !=null){
				animLoadBegin(true);
			} 
			collectStatu = true;
		}else if(deviceServer.getCollectState()==0){
			if(deviceServer instanceof LightAndRODeviceServer){
				deviceServer.lookRealData(true, (short) 2, lookRealDataCB);
			}
			if(sleep_top !=null){
				sleep_top.hadGetDeviceCollet((byte) 0, 0);
			}
			initStart(true);
			collectStatu = true;
		}else{
			initStart(true);
		}
		return collectStatu;
	}
	
	/**检查设备当前状态
	 */
	private void initDeviceState(){
		// Called from onResume, from connState on success and errors, and from
		// Restart_RealTimeBean. It sets the whole screen from the server's connection state.
		LogUtil.log(TAG+" initDeviceState server:"+deviceServer+",device:"+GlobalInfo.userInfo.bleDevice);
		if(deviceServer !=null ){
			// During the wifi bed's close window nothing is connected. Device_not_connect is
			// posted at once so the unconnected label and exception icon appear.
			if(deviceServer instanceof WifiBedServerImpi && WifiCloseActivity.isInWifiClosetime()){
				initStart(true);
				sleepHandler.sendEmptyMessage(Device_not_connect);
			}else{
				// From here realtime beans for this screen arrive as UpDateRealTime messages on
				// sleepHandler. onDestroyView removes the handler again.
				deviceServer.setRealTimesHandler(sleepHandler);
				// The phone-only server has no bed device, so the screen only shows the "not
				// bound" message and the start layout.
				if (deviceServer instanceof AppDeviceServerImpi) {
					showMsgStart.setText(R.string.not_bind_device);
					showMsgStart.setVisibility(View.VISIBLE);
					initStart(true);
				} else if (deviceServer.getConnState() == DeviceServer.ConnState_Success) {
					sleepHandler.removeMessages(Device_not_connect);
					animUtill.stopAnim_conningAndSetImage(ivSleepLabel, R.drawable.btn_start2_text, false);
					if (GlobalInfo.userInfo.bleDevice != null) {
						// The auto-start time is shown only when it is enabled for today and still
						// ahead; otherwise the message line is hidden.
						if (showAutoStartTips(GlobalInfo.userInfo.bleDevice.autoStart))
							initAutoStartTips(GlobalInfo.userInfo.bleDevice.autoStart);
						else showMsgStart.setVisibility(View.INVISIBLE);
					}else showMsgStart.setVisibility(View.INVISIBLE);
					// The Nox panel asks for its work mode here. For the other panels
					// lookRealDataCB does it once realtime data starts.
					if(sleep_top !=null && sleep_top instanceof Sleep_Top_Nox){
						sleep_top.QuaryDeviceWorkModel(true);
					}
					if(!initCollectState()){//只查询,为了初始化参数
						// Asks the device for its real collect state. A result of 13 is sent on as
						// PRO_RESTON_NOT_CONNECT. Otherwise the top panel gets the state, and
						// collecting plays the forward start animation (STARTSLEEPANIM with arg1
						// 0) while idle shows the start layout (arg1 1).
						deviceServer.getCollectState(new SleepCallBack() {
							@Override
							public void sleepCallBack(int res, Object obj) {
								LogUtil.log(TAG+" initDeviceState getCollectState res:"+res+",obj:"+obj);
									if(res== 13){
										sleepHandler.sendEmptyMessage(PRO_RESTON_NOT_CONNECT);
									}else{
										if(sleep_top !=null){
											sleep_top.hadGetDeviceCollet(deviceServer.getCollectState(), res);
										}
										if(deviceServer.getCollectState()==1){
											deviceServer.lookRealData(true,deviceServer.getDeviceState(),lookRealDataCB);
											sleepHandler.obtainMessage(STARTSLEEPANIM).sendToTarget();
										}else{
											sleepHandler.obtainMessage(STARTSLEEPANIM,1,0).sendToTarget();
											if(deviceServer instanceof LightAndRODeviceServer){
												deviceServer.lookRealData(true, (short) 2, lookRealDataCB);
											}
										}
									}
							}
						});
					}
					// A connected RestOn-only device clears the connection-exception marker in the
					// main activity.
					if(deviceServer instanceof OnlyRODeviceServerImpi){
						mainActivity.removeConnectException();
					}
				} else if (deviceServer.getConnState() == DeviceServer.Connecting) {
					initStart(true);
					connState(deviceServer.getConnState(), "");
				} else {
					// Disconnected: start layout, unconnected label and a connection-exception
					// marker in the main activity. The auto-start time is still shown when it
					// applies today.
					initStart(true);
					animUtill.stopAnim_conningAndSetImage(ivSleepLabel, R.drawable.btn_unconnect_text, false);
					mainActivity.addConnectException();
					if (GlobalInfo.userInfo.bleDevice != null) {
						if (showAutoStartTips(GlobalInfo.userInfo.bleDevice.autoStart))
							initAutoStartTips(GlobalInfo.userInfo.bleDevice.autoStart);
					}
					// When a Nox is bound the message line is removed from layout (GONE), not just
					// hidden.
					if (GlobalInfo.userInfo.nox != null)
						showMsgStart.setVisibility(View.GONE);
				}
			}			
		}else{
			showMsgStart.setText(R.string.not_bind_device);
			showMsgStart.setVisibility(View.VISIBLE);
			initStart(true);
		}
	} 
	
	/**
	 * Writes the next automatic start time into showMsgStart. It uses HH:mm in 24-hour mode; in
	 * 12-hour mode it uses TimeUtill.getHour12 for the hour plus a lowercase am or pm label chosen
	 * by TimeUtill.isAM.
	 */
	private void initAutoStartTips(BaseClock clock){
		showMsgStart.setVisibility(View.VISIBLE);
		String str;
		if (TimeUtill.HourIs24()) {
			str = getString(R.string.auto_start_time_, StringUtil.DF_2.format(clock.hour) + ":" + StringUtil
					.DF_2.format(clock.minute));
		}else{
			String hm = "";
			if(TimeUtill.isAM(clock.hour, clock.minute)){
				hm = getString(R.string.am);
			}else{
				hm = getString(R.string.pm);
			}
			str = getString(R.string.auto_start_time_, TimeUtill.getHour12(clock.hour) + ":" + StringUtil.DF_2
					.format(clock.minute)+" "+hm.toLowerCase());	
		}
		showMsgStart.setText(str);
	}
	
	/**
	 * Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and w-2 with -1 wrapped to 6 turns it
	 * into a Monday-first index. So Monday maps to 0, Wednesday (4) to 2, and Sunday (1) to -1 and
	 * then 6, which matches a seven-entry repeat array starting on Monday. Today's date is then
	 * given the clock's hour and minute, keeping the current seconds. The tip shows only if today
	 * is a repeat day and that moment is still ahead: at 22:00 a 23:30 start shows, at 23:45 it
	 * does not.
	 */
	private boolean showAutoStartTips(BaseClock autoStart){
		boolean isShow = false;
		if (autoStart.enable == 1) {
			Calendar c = Calendar.getInstance();
			int w = c.get(Calendar.DAY_OF_WEEK);
			int i = w-2;
			i = i<0?6:i;
			long curTime = c.getTimeInMillis();
			c.set(Calendar.HOUR_OF_DAY, autoStart.hour);
			c.set(Calendar.MINUTE, autoStart.minute);
			long startTime = c.getTimeInMillis();
			if (autoStart.repeat[i] == 1 && startTime>curTime) {
				isShow = true;
			}
		}
		return isShow;
	}
	
	/**
	 * Shows or hides the start layout, with res being a View visibility constant. It also stops
	 * the connecting animation on the label and clears any running animation on the outermost
	 * start image.
	 */
	public void setStartSleepLL(final int res){
		animUtill.stopAnim_conning(ivSleepLabel);
		startSleepLL1.setVisibility(res);
		iv_start5.clearAnimation();
	}
	/**显示开始监测的UI 或者确认监测UI*/
	public void initStart(boolean isStart){
		if(!ActivityUtil.isActivityAlive(mainActivity))return;
		// Returns early when the start layout already matches the request. Repeated calls from
		// callbacks and timeouts therefore do not re-run the layout changes or restart the loading
		// animation.
		if((isStart &&(startSleepLL1.getVisibility()==View.VISIBLE))
				||(!isStart && (startSleepLL1.getVisibility() !=View.VISIBLE))){
			return;
		}
		LogUtil.log(TAG+" initStart state:"+isStart);
		// Start layout: all five start images and the environment verdict are visible, the
		// monitoring layout is gone, and showCanExit is re-armed for the next start.
		if(isStart){
			setStartSleepLL(View.VISIBLE);
			iv_start1.setVisibility(View.VISIBLE);
			iv_start2.setVisibility(View.VISIBLE);
			iv_start3.setVisibility(View.VISIBLE);
			iv_start4.setVisibility(View.VISIBLE);
			iv_start5.setVisibility(View.VISIBLE);
			sleeping.setVisibility(View.GONE);
			tv_Evrion.setVisibility(View.VISIBLE);
			showCanExit = true;
			
			if(sleep_top != null){
				sleep_top.setPlayMusicVisiable(false);
			}
		}else{
			setStartSleepLL(View.GONE);
			getUp.setText(getResources().getString(R.string.Label_GetUp));
			sleeping.setVisibility(View.VISIBLE);
			layout_realtime_bg.setVisibility(View.VISIBLE);
			getUp.setVisibility(View.VISIBLE);
			layout_realtime_data.setVisibility(View.GONE);
			animLoadBegin(true);
			if(sleep_top !=null){
				sleep_top.beginSleep(true);
				// The top panel decides whether heart and breath numbers apply to its device;
				// without a panel they are always shown.
				layout_realtime_data.setVisibility(sleep_top.getRealDataNeedShow()?View.VISIBLE:View.GONE);
				ll_data.setVisibility(View.VISIBLE);
			}else{
				layout_realtime_data.setVisibility(View.VISIBLE);
			}
		}
        // The top panel is told only when the report fragment has reached its last page and the
        // report-creation loader is not on screen.
        if(sleep_top != null && 
                RealSleepAndDayReportFragment.move2Last && 
                createLoad !=null && !createLoad.creatLoadIsShow()){
            sleep_top.initStart(isStart);
        }
	}
	
	/**显示睡眠状态*/
	private void startSleepingAnim(){
		// The panels grow in one after another: the background at 0 ms, the data block 100 ms
		// later when it is shown, and the get-up button 300 ms later. When the background
		// finishes, its listener schedules the breathing animation and may show the realtime
		// guide.
		ScaleAnimation scale =  createScaleAnimation(0.0f, 1.0f);
		scale.setAnimationListener(new SleepAnimLis(layout_realtime_bg, true));
		layout_realtime_bg.startAnimation(scale);
		if(sleep_top ==null || sleep_top.getRealDataNeedShow()){
			setValueGone();
			ScaleAnimation scale2 = createScaleAnimation(0.0f, 1.0f);
			scale2.setStartOffset(100);
			scale2.setAnimationListener(new SleepAnimLis(layout_realtime_data,true));
			layout_realtime_data.startAnimation(scale2);
			animLoadBegin(true);	
		}
		
		ScaleAnimation scale3 = createScaleAnimation(0.0f, 1.0f);
		scale3.setStartOffset(300);
		scale3.setAnimationListener(new SleepAnimLis(getUp,true));
		getUp.startAnimation(scale3);
	}
	
	/**设置数据隐藏*/
	private void setValueGone(){
		// Besides hiding the numbers, this switches the page to the monitoring layout, so the
		// start layout is hidden as a side effect.
		sleeping.setVisibility(View.VISIBLE);
		setStartSleepLL(View.GONE);
		layout_realtime_data.setVisibility(View.VISIBLE);
		ll_data.setVisibility(View.VISIBLE);
		
		valueHeart.setVisibility(View.GONE);
		valueBreath.setVisibility(View.GONE);
		load_heart.setVisibility(View.VISIBLE);
		load_breath.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Lifecycle stage written by each callback (1 create view, 2 resume, 3 pause, 4 stop, 5
	 * destroy view). setRealtimeValue ignores beans at 3 or above.
	 */
	private byte FragState = 0;
	/**
	 * Started by the DataComeing message two seconds after the monitoring background finishes
	 * growing in.
	 */
	private void startBreathAnim(){
		Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.anim_breaht_state);
		iv_realtime2.startAnimation(anim);
	}
	
	
	/**
	 * The fragment is the click listener for every view set up here, and onClick dispatches on the
	 * view id.
	 */
	private void initViews(View v) {
		ll_temp = v.findViewById(R.id.ll_real_temp);
		ll_temp.setOnClickListener(this);
		ll_light = v.findViewById(R.id.ll_real_light);
		ll_light.setOnClickListener(this);
		ll_noise = v.findViewById(R.id.ll_real_noise);
		ll_noise.setOnClickListener(this);
		ll_wet = v.findViewById(R.id.ll_real_wet);
		ll_wet.setOnClickListener(this);
		tv_unit = (TextView) v.findViewById(R.id.tv_unit);
	    musicLayout = v.findViewById(R.id.layout_music);
	    LeaveBedView = v.findViewById(R.id.ll_leavebed);
	    tvLeave = (TextView) v.findViewById(R.id.tv_leave);
	    tvLeave.setText(SleepUtil.getLeaveDeviceLabelRes());
		startSleepLL1 = v.findViewById(R.id.ll_begin_sleep);
		sleeping = v.findViewById(R.id.ll_realtime_ing);
		sleeping.setOnClickListener(this);
		canClickStartSleep = v.findViewById(R.id.img_can_click_startsleep);
		canClickStartSleep.setOnClickListener(this);
		getUp = (Button) v.findViewById(R.id.iv_getup);
		getUp.setOnClickListener(this);
        v.findViewById(R.id.ll_needSetAlarm).setOnClickListener(this);
        v.findViewById(R.id.ll_leave_clock_time).setOnClickListener(this);
		ll_data = v.findViewById(R.id.ll_data);
		labelHeart = (TextView) v.findViewById(R.id.tv_label_heart);
		labelHeart.setOnClickListener(this);
		valueHeart = (TextView) v.findViewById(R.id.tv_value_heart);
		valueHeart.setOnClickListener(this);
		iconHeart = (ImageView) v.findViewById(R.id.icon_heart);
		labelBreath = (TextView) v.findViewById(R.id.tv_label_breath);
		labelBreath.setOnClickListener(this);
		valueBreath = (TextView) v.findViewById(R.id.tv_value_breath);
		valueBreath.setOnClickListener(this);
		iconBreath = (ImageView) v.findViewById(R.id.icon_breath);
		iv_start1 = v.findViewById(R.id.iv_btn1);
		iv_start2 = v.findViewById(R.id.iv_btn2);
		iv_start3 = v.findViewById(R.id.iv_btn3);
		iv_start4 = v.findViewById(R.id.iv_btn4);
		iv_start5 = v.findViewById(R.id.iv_btn5);
		value_eNoise = (TextView) v.findViewById(R.id.value_eNoise);
		value_eTemp = (TextView) v.findViewById(R.id.value_eTemp);
		unit_eTemp  = (TextView) v.findViewById(R.id.unit_eTemp);//环境温度自动切换
		value_eWet  = (TextView) v.findViewById(R.id.value_eWet);
		value_eLight= (TextView) v.findViewById(R.id.value_eLight);
		high_eLight = (ImageView) v.findViewById(R.id.high_eLight);
		high_eNoise = (ImageView) v.findViewById(R.id.high_noise);
		high_eTemp  = (ImageView) v.findViewById(R.id.high_eTemp);
		high_eWet   = (ImageView) v.findViewById(R.id.high_eWet);
		tv_Evrion   = (TextView) v.findViewById(R.id.tv_sleep_evrion);
		tv_sleepTip   = (TextView) v.findViewById(R.id.tv_sleep_tip);
		tv_sleepTip.setText(SleepTipsHelper.getRandomSleepTip());		
		
		layout_realtime_bg = v.findViewById(R.id.layout_realtime_bg);
		iv_realtime2 = (ImageView)v.findViewById(R.id.bg_realtime2);
		layout_realtime_data = v.findViewById(R.id.ll_realtime_data);
		load_heart = (ImageView) v.findViewById(R.id.anim_load_heart);
		load_breath = (ImageView) v.findViewById(R.id.anim_load_breath);
		// Loading drawables are set here so animLoadBegin can cast getDrawable() to
		// AnimationDrawable; a different drawable type in this layout would throw
		// ClassCastException there.
		load_heart.setImageResource(R.drawable.anim_load_realtime);
		load_breath.setImageResource(R.drawable.anim_load_realtime);
		
		ivSleepLabel =(ImageView)v.findViewById(R.id.iv_start_entext);
		
		showMsgStart = (TextView)v.findViewById(R.id.tv_startSleep_msg);
		
		ll_loading = (LinearLayout)v.findViewById(R.id.ll_loadingReport);
		img_loading = (ImageView) v.findViewById(R.id.img_load_anim);
		
		goRawData = v.findViewById(R.id.view_goRawData);
		goRawData.setOnClickListener(this);
		
		btn_retry = (Button) v.findViewById(R.id.btn_Retry);
		btn_retry.setOnClickListener(this);
		btn_nextAsy = (Button) v.findViewById(R.id.btn_nextSyn);
		btn_nextAsy.setOnClickListener(this);

	}
    private AnimationDrawable anim_load_heart;
    private AnimationDrawable anim_load_breath;
    /**
     * Starting shows the loading frames in place of the heart and breath numbers and posts
     * WaitDataTimeOut for 8000 ms. If no realtime bean cancels it first, the handler falls back to
     * the start layout. Each start posts one more timeout; stopping, or any non-null bean, removes
     * all of them. Stopping uses the drawables saved by the last start, so it must not run before
     * one.
     */
    private void animLoadBegin(boolean start){
		if(start){
			setValueGone();
			LeaveBedView.setVisibility(View.GONE);
			anim_load_heart = (AnimationDrawable) load_heart.getDrawable();
			anim_load_heart.start();
			anim_load_breath = (AnimationDrawable) load_breath.getDrawable();
			anim_load_breath.start();
			if(sleep_top !=null){
				// The top panel decides whether get-up may be pressed while the first data is
				// still loading.
				getUp.setEnabled(sleep_top.heartAnimBeginGetupSetEnable());
			}
			sleepHandler.sendEmptyMessageDelayed(WaitDataTimeOut, 1000*8);
		}else{
			anim_load_breath.stop();
			anim_load_heart.stop();
			sleepHandler.removeMessages(WaitDataTimeOut);
		}
	}
	
	private YesNoDialog dialog;
	private AnimationDrawable anim_createReport;
	/**
	 * Shows or hides the report-generation spinner. Hiding does nothing unless a spinner was
	 * started before, because anim_createReport stays null until then.
	 */
	private void anim_creatLoad(boolean start){
		if(start){
			ll_loading.setVisibility(View.VISIBLE);
			img_loading.setImageResource(R.anim.headview_loading);
			anim_createReport = (AnimationDrawable)img_loading.getDrawable();
			anim_createReport.start();
		}else{
			if(anim_createReport !=null){
				anim_createReport.stop();
				ll_loading.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Applies one realtime bean to the screen. Status 1 only resets the labels. A device state of
	 * 0 only enables get-up. Other beans get their heart, breath and four environment values
	 * checked against fixed ranges and coloured white or as a warning, and the leave-bed view is
	 * switched.
	 */
	private void setRealtimeValue(RealTimeBean realtime,byte currUserSex) {
		// Beans arriving after onPause, or after the activity is gone, are dropped without
		// touching views.
		if(!ActivityUtil.isActivityAlive(mainActivity) || FragState >=3){return;}
		// A null bean blanks every value with "--" and empty environment icons.
		if(realtime == null){
			valueHeart.setText("--");
			valueBreath.setText("--");
			value_eTemp.setText("--");
			value_eLight.setText("--");
			value_eNoise.setText("--");
			value_eWet.setText("--");
			 high_eTemp.setImageResource(R.drawable.report_empty);
			high_eLight.setImageResource(R.drawable.report_empty);
			high_eNoise.setImageResource(R.drawable.report_empty);
			high_eWet.setImageResource(R.drawable.report_empty);
		}else{
			// Any real bean proves the device is reachable and streaming, so the unconnected and
			// data-timeout messages are both cancelled.
			sleepHandler.removeMessages(Device_not_connect);
			sleepHandler.removeMessages(WaitDataTimeOut);//Pro 等待8s
			// Status 1 resets the heart and breath labels and icons to normal and clears the
			// restart counter. The numbers themselves are left as they are.
			if(realtime.getStatus()==1){
				restart_getRealTimeBean=0;
				initHeartAndBreath();
			}else{
				if (showCanExit&&realtime.getDeviceState()!=2) {// 新数据Ack->开始检测确认按钮
					sleep_top.beginGetRealData(true);
					showCanExit = false;
				} else if(realtime.getDeviceState() == 2 && !showCanExit && sleep_top !=null){
					sleep_top.firstGetEnviron();
				}
				// A pending automatic stop is carried out while the fragment is resumed, by
				// tapping getUp exactly as the user would.
				if(autoStopSleep && FragState==2){
				        setAutoStopSleep(false);
                        onClick(getUp);
				}else{
				    if(realtime.getDeviceState()==0){
	                    getUp.setEnabled(true);
	                }else {
	                    if(realtime.getDeviceState() == 1){
	                        // Device states 1 and 3 each clear their own no-link exception icon in
	                        // the main activity.
	                        mainActivity.removeException(R.drawable.bg_reston_no_link);
	                    }
	                    else if (realtime.getDeviceState() == 3) {
	                        mainActivity.removeException(R.drawable.btn_pillow_nolink);
                        }
	                    if(sleep_top !=null){
	                    	sleep_top.hadRealTimeData();
	                    }
	                    // A bean whose status is neither 1 nor -1 is the first usable data, so the
	                    // loading animation gives way to the real numbers.
	                    if(realtime.getStatus() !=1 && realtime.getStatus() !=-1){
	                        if(anim_load_breath !=null){
	                            animLoadBegin(false);
	                        }
	                        getUp.setEnabled(true);
	                        load_breath.setVisibility(View.GONE);
	                        load_heart.setVisibility(View.GONE);
	                        valueBreath.setVisibility(View.VISIBLE);
	                        valueHeart.setVisibility(View.VISIBLE);   
	                    }
	                    // Both rates at zero are treated as the person having left the bed.
	                    if(realtime.getBreathRate() == 0 && realtime.getHeartRate() == 0){
	                    	realtime.setStatus(GlobalInfo.SleepStatusType.SLEEP_LEAVE);
	                    }
	                    // When the person has left the bed, the rates are replaced with 80 and 15
	                    // before the range checks below. 80 falls inside 60 to 100 and 15 inside
	                    // the breath band, so the heart and breath labels return to white instead
	                    // of keeping a warning while the numbers are hidden.
	                    if (realtime.getStatus() == GlobalInfo.SleepStatusType.SLEEP_LEAVE) {// 离开床
	                        LeaveBedView.setVisibility(View.VISIBLE);
	                        tv_unit.setVisibility(View.GONE);
	                        ll_data.setVisibility(View.GONE);
	                        realtime.setHeartRate((short)80);
	                        realtime.setBreathRate((byte)15);
	                    } else if(realtime.getStatus()!=-1) {
	                        LeaveBedView.setVisibility(View.GONE);
	                        valueHeart.setVisibility(View.VISIBLE);
	                        valueBreath.setVisibility(View.VISIBLE);
	                        tv_unit.setVisibility(View.VISIBLE);
	                        ll_data.setVisibility(View.VISIBLE);	                        
	                    }
	                    
                        // Heart values are shown only from -1 to 127 and when the status is not 1;
                        // anything else shows "--".
                        if(realtime.getHeartRate() > 127 || realtime.getHeartRate() < -1 || realtime.getStatus()==1){
                            valueHeart.setText("--");
                            //不等于默认值，则收到的是脏数据,数据接收已处于混乱状态，停止导致脏数据的命令
                            if(realtime.getHeartRate()==255 && deviceServer.getCollectState() == 1){
                                deviceServer.lookRealData(false, (short) 2, null);
                            }
                        }else if (realtime.getHeartRate() < 60) {
                            labelHeart.setText(R.string.heart_beatLow);
                            labelHeart.setTextColor(getResources().getColor(R.color.RealTime_Warn));
                            valueHeart.setText(String.valueOf(realtime.getHeartRate()));
                            valueHeart.setTextColor(getResources().getColor(R.color.RealTime_Warn));
                            iconHeart.setImageResource(R.drawable.icon_heartbeat_bad);
                        } else if (realtime.getHeartRate() > 100) {
                            labelHeart.setText(R.string.heart_beatFast);
                            labelHeart.setTextColor(getResources().getColor(R.color.RealTime_Warn));
                            valueHeart.setText(String.valueOf(realtime.getHeartRate()));
                            valueHeart.setTextColor(getResources().getColor(R.color.RealTime_Warn));
                            iconHeart.setImageResource(R.drawable.icon_heartbeat_bad);
                        } else {
                            labelHeart.setText(R.string.label_heart_rate);
                            labelHeart.setTextColor(getResources().getColor(R.color.white));
                            valueHeart.setText(String.valueOf(realtime.getHeartRate()));
                            valueHeart.setTextColor(getResources().getColor(R.color.white));
                            iconHeart.setImageResource(R.drawable.icon_heartbeat_nor);
                        }
                        
                        // Counts how many of the four environment readings are inside their
                        // comfortable band. Only all four (evronment == 4) gives the "can sleep"
                        // verdict.
                        byte evronment = 0;//环境判断
                        byte lowEver = 10;
                        byte higtEver = 20;
                        // For user sex 2 the low breath limit rises from 10 to 12. A rate of 11 is
                        // normal for other users but shown as low for sex 2. Anything above 20 is
                        // fast for everyone.
                        if(currUserSex == 2){
                            lowEver = 12;
                        }
                        if(realtime.getBreathRate() > 127 || realtime.getBreathRate() < -1 || realtime.getStatus()==1){
                            valueBreath.setText("--");
                        }else if( realtime.getBreathRate() <= lowEver){
                            labelBreath.setText(R.string.Breath_beatLow);
                            labelBreath.setTextColor(getResources().getColor(R.color.RealTime_Warn));
                            valueBreath.setText(String.valueOf(realtime.getBreathRate()));
                            valueBreath.setTextColor(getResources().getColor(R.color.RealTime_Warn));
                            iconBreath.setImageResource(R.drawable.icon_breath_bad);
                        }else if(realtime.getBreathRate() > higtEver){
                            labelBreath.setText(R.string.Breath_beatFast);
                            labelBreath.setTextColor(getResources().getColor(R.color.RealTime_Warn));
                            valueBreath.setText(String.valueOf(realtime.getBreathRate()));
                            valueBreath.setTextColor(getResources().getColor(R.color.RealTime_Warn));
                            iconBreath.setImageResource(R.drawable.icon_breath_bad);
                        }else{
                            labelBreath.setText(R.string.label_breath_rate);
                            labelBreath.setTextColor(getResources().getColor(R.color.white));
                            valueBreath.setText(String.valueOf(realtime.getBreathRate()));
                            valueBreath.setTextColor(getResources().getColor(R.color.white));
                            iconBreath.setImageResource(R.drawable.icon_breath_normal);
                        }
                        
                        // Adding 0.5 before the int cast rounds positive readings to the nearest
                        // degree: 23.6 becomes 24 and 23.4 becomes 23. The 16 to 26 comfort band
                        // below is always checked on this Celsius value, even when Fahrenheit is
                        // displayed.
                        int temp = (int) (realtime.geteTemp()+0.5f);
                        byte unitType = SleepUtil.getTempUnit();
                        if (unitType == GlobalInfo.TempUnit_C) {
                            value_eTemp.setText(String.valueOf(temp));
                        } else if (unitType == GlobalInfo.TempUnit_F) {
                            value_eTemp.setText(String.valueOf(SleepUtil.eTempC2eTempF(temp)));
                        }
                        if (temp> 26) {
                            high_eTemp.setImageResource(R.drawable.icon_environment_high);
                        } else if (temp < 16) {
                            high_eTemp.setImageResource(R.drawable.icon_environment_low);
                        } else {
                            high_eTemp.setImageResource(R.drawable.icon_environment_nor);
                            evronment++;
                        }
                        value_eWet.setText(String.valueOf(realtime.geteWet()));
                        // Humidity counts as comfortable from 35 to 70 inclusive, noise up to 50
                        // and light up to 20; values beyond these get the high (or, for humidity,
                        // low) icon.
                        if (realtime.geteWet() > 70) {
                            high_eWet.setImageResource(R.drawable.icon_environment_high);
                        } else if (realtime.geteWet() < 35) {
                            high_eWet.setImageResource(R.drawable.icon_environment_low);
                        } else {
                            high_eWet.setImageResource(R.drawable.icon_environment_nor);
                            evronment++;
                        }
                        value_eNoise.setText(String.valueOf(realtime.geteNoise()));
                        if (realtime.geteNoise() >50){
                            high_eNoise.setImageResource(R.drawable.icon_environment_high);
                        }else{
                            high_eNoise.setImageResource(R.drawable.icon_environment_nor);
                            evronment++;
                        }
                        String light;
                        // Above 1000 the light value is shortened with one decimal and a k suffix,
                        // so 1500 shows as "1.5k". String.format uses the default locale, so the
                        // decimal mark follows the device language.
                        if(realtime.geteLight()>1000){
                            light = String.format("%.1f", realtime.geteLight()/1000.0f)+"k";
                        }else{
                            light = String.valueOf(realtime.geteLight());
                        }
                        value_eLight.setText(light);
                        if (realtime.geteLight() > 20) {
                            high_eLight.setImageResource(R.drawable.icon_environment_high);
                        } else {
                            high_eLight.setImageResource(R.drawable.icon_environment_nor);
                            evronment++;
                        }
                        // The sleep-environment verdict is only rewritten while the start layout
                        // is visible, because that is where tv_Evrion is shown.
                        if(startSleepLL1.getVisibility() == View.VISIBLE){
                            if (evronment == 4) {
                                tv_Evrion.setText(R.string.environ_can_sleep);
                            } else {
                                tv_Evrion.setText(R.string.environ_can_not_sleep);
                            }
                        }
	                    
	                }
				}
				
			}
	
		}
	}
	/**
	 * Resets only the labels, colours and icons to their normal look; the numbers on screen are
	 * left untouched.
	 */
	private void initHeartAndBreath(){
		labelHeart.setText(R.string.label_heart_rate);
		labelHeart.setTextColor(getResources().getColor(R.color.white));
		iconHeart.setImageResource(R.drawable.icon_heartbeat_nor);
		labelBreath.setText(R.string.label_breath_rate);
		labelBreath.setTextColor(getResources().getColor(R.color.white));
		iconBreath.setImageResource(R.drawable.icon_breath_normal);
		
	}
	
	@SuppressWarnings("deprecation")
    @Override
	public void onDestroyView() {
		// Stage 5 makes any late bean that reaches setRealtimeValue return at once.
		FragState = 5;
		LogUtil.log(TAG+" onDestroyView--------------------");
		mainActivity.unregisterReceiver(sleepFragReceiver);
		if(deviceServer != null){
			// Stops the server from posting realtime beans to a handler whose views are about to
			// go away.
			deviceServer.removeRealTimeHandler(sleepHandler);
			// only its own callback: another screen may have set its own since
			if(deviceServer.getConnStateCB() == deviceConnCB){
				deviceServer.setConnStateCB(null);
			}
		}
		if(sleep_top !=null){
			sleep_top.onDestroyView();
		}
		// Clearing mainActivity is what handler messages and callbacks that arrive later see: they
		// test it with ActivityUtil.isActivityAlive before touching views.
		mainActivity = null;
		super.onDestroyView();
        isHasOnCreateView = false;
	}
	
	/**
	 * Forward (true) posts AnimWhat for start images 2 to 5 after 250*index ms, that is at 500,
	 * 750, 1000 and 1250 ms, fades iv_start1 and shrinks the verdict text to INVISIBLE. Backward
	 * posts the same indexes with the same delays, so in both directions image 2 fires first and
	 * image 5 last. The end of image 5's animation decides what happens next.
	 */
	private void StartAnim(boolean isGoAnim){
		if(isGoAnim){
			for(byte i=2;i<=5;i++){
				Message msgs = sleepHandler.obtainMessage(AnimWhat, i, 0,isGoAnim);
				sleepHandler.sendMessageDelayed(msgs, 250*i);
			}
    		AlphaAnimation apl = createAlphaAnimation(1.0f, 0.0f);
    		apl.setAnimationListener(new SleepAnimLis(iv_start1, false));
    		iv_start1.startAnimation(apl);
            ScaleAnimation scale3 =  createScaleAnimation(1.0f, 0.0f,1000);
            scale3.setAnimationListener(new SleepAnimLis(tv_Evrion,false,true));
            tv_Evrion.startAnimation(scale3);
            if(sleep_top !=null){
                sleep_top.beginSleep(true);
                sleep_top.initStart(false);
            }
    	}else{
    	    for(byte i=5;i>=2;i--){
    	        Message msgs = sleepHandler.obtainMessage(AnimWhat, i, 0,isGoAnim);
    	        sleepHandler.sendMessageDelayed(msgs, 250*i);
    	    }
            ScaleAnimation scale3 =  createScaleAnimation(0.0f, 1.0f,1000);
            scale3.setAnimationListener(new SleepAnimLis(tv_Evrion,true,true));
            tv_Evrion.startAnimation(scale3);
    	}
	}
	
    /**
     * Every view change requested from callbacks, receivers and timers passes through here. Each
     * message is ignored once the activity is no longer alive.
     */
    @SuppressWarnings("deprecation")
    private Handler sleepHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	if(!ActivityUtil.isActivityAlive(mainActivity))return;
            super.handleMessage(msg);
            LogUtil.log(TAG+" sleepHandler what:"+msg.what+",arg1:"+msg.arg1+",arg2:"+msg.arg2+",obj:"+msg.obj);
            switch (msg.what) {
                // Handles the result code 13 from the collect-state query: the exception marker is
                // shown, the start layout restored, and realtime data still requested with state 2
                // and no callback.
                case PRO_RESTON_NOT_CONNECT:
                	mainActivity.addConnectException();
                	initStart(true);
                	deviceServer.lookRealData(true, (short) 2, null);
                    break;
                case Modify_RealTimeBean_status:
                	if(restart_getRealTimeBean==1){
                		restart_getRealTimeBean=0;
                	}
                    break;
                // Forces the cached collect state to -1, so initDeviceState has to ask the device
                // again. Fifteen seconds later Modify_RealTimeBean_status clears the restart
                // counter if it is still 1.
                case Restart_RealTimeBean:
                	deviceServer.setCollectState((byte) -1,false);
                	initDeviceState();
                	sleepHandler.sendEmptyMessageDelayed(Modify_RealTimeBean_status, 1000*15);
                    break;
                // Eight seconds passed after the loading animation started without any realtime
                // bean, so the screen falls back to the start layout.
                case WaitDataTimeOut:
                	initStart(true);
                	break;
                // When the stored preference asks for it, the window shows over the lock screen
                // and turns the screen on; otherwise both flags are cleared.
                case SET_APP_FOREGROUND:
                    boolean appForeground = loginPref.getBoolean("appMonitorForeground", false);
                    int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                    if(appForeground){
                        mainActivity.getWindow().addFlags(flags);
                    }else{
                        mainActivity.getWindow().clearFlags(flags);
                    }
                    break;
                // Re-enables a view that onClick disabled; onClick posts this one second after a
                // start tap so the start view cannot be tapped twice at once.
                case WhatViewEnable:
                    View view = (View)msg.obj;
                    view.setEnabled(true);
                    break;
                case ConnStateWork:
                    connState(msg.arg1, msg.obj);
                    break;
                // arg1 1 (socket login failure) shows the unconnected label and hides the music
                // layout, and returns at once. arg1 2 only hides the message line. Any other value
                // shows msg.obj as a tip, so that obj must be non-null.
                case StartSleepErr:
                    String showMsg = "";
                    if (msg.arg1 == 1){
                        animUtill.stopAnim_conningAndSetImage(ivSleepLabel, R.drawable.btn_unconnect_text, false);
                        showMsgStart.setVisibility(View.VISIBLE);
                        musicLayout.setVisibility(View.INVISIBLE);
                        return;
                    }else if(msg.arg1 ==2){
                    	showMsgStart.setVisibility(View.INVISIBLE);
                        break;
                    }else{
                    	animUtill.stopAnim_conning(ivSleepLabel);
                    	showMsg = msg.obj.toString();
                    	DialogUtil.showTips(mainActivity, showMsg);
                    	showMsgStart.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Handles a history range result: arg1 is the result code (0 for success, with a
                // DataPacket.HistoryRange in obj), and arg2 is the get-up tag. A positive count
                // downloads from one second after the last stored record up to now in epoch
                // seconds. A zero count ends in the short-monitoring dialog for tag -100 and a
                // no-data tip otherwise.
                case QUERY_HISTORY_DATA_RANGE:
                {
                    int res = msg.arg1;
                    int getupTag = msg.arg2;
                    int count = -1;
                    if(res ==0){
                        count = ((DataPacket.HistoryRange)msg.obj).count;
                    }
                    LogUtil.log(TAG+" range res:"+res+",getuptag:"+getupTag+",rangeCount:"+count);
                    if(res ==0){
                        if(((DataPacket.HistoryRange)msg.obj).count >0){
                            anim_creatLoad(true);
                            SleepDataRemarkDao dao = new SleepDataRemarkDao();
                            int stime = dao.getSleepData(SleepApplication.getScreenManager().getCurrentUserMemberID());
                            final int finalET = (int)(System.currentTimeMillis()/1000);
                            // The count reaches GETUPBED only when the device is no longer
                            // collecting. It carries arg2 0, so downDataResult treats it as a
                            // download that get-up did not start.
                            deviceServer.downHistory(stime+1, finalET, new SleepCallBack() {
                                    @Override
                                    public void sleepCallBack(int res, Object obj) {
                                        LogUtil.log(TAG+" sleepCallBack down res:" +res+",obj:"+obj);
                                        if(deviceServer.getCollectState() !=1){
                                            sleepHandler.obtainMessage(GETUPBED,0, 0, (Integer)obj).sendToTarget();
                                        }                                       
                                    }
                                    });
                        }else{
                            if(getupTag == -100){
                                sleepHandler.sendEmptyMessage(MONITOR_TIME_TOO_SHOR);
                            }else{
                                 DialogUtil.showTips(mainActivity, R.string.sorry_noDate);
                            }
                        }
                    }else{
                        DialogUtil.showTips(mainActivity, R.string.DownLoadDataErr);
                    }
                    break;
                }
                // Shows at most one short-monitoring dialog at a time. Its yes button stores
                // remind_monitor_time_short as false, so the dialog is not shown again.
                case MONITOR_TIME_TOO_SHOR:
                    anim_creatLoad(false);
                    if(dialog == null || !dialog.isShowing()){
                        if(loginPref.getBoolean("remind_monitor_time_short", true)){
                            dialog = new YesNoDialog(mainActivity);
                            dialog.setInfo(R.string.monitor_less_time, R.string.monitor_less_time_tips);
                            dialog.setBtnLabel(R.string.not_remind,R.string.ok);
                            dialog.setOnYesBtnClickListener(new OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                     dialog.dismiss();
                                     loginPref.edit().putBoolean("remind_monitor_time_short", false).commit();
                                }
                            });
                            dialog.show();
                        }
                    } 
                    break;
                // A download result supersedes any pending get-up failure message before the count
                // is handled.
                case GETUPBED:
                	sleepHandler.removeMessages(GETUPFAIL);
                    downDataResult(msg);                	                	
                    break;
                case GETUPFAIL:
                    getUp.setEnabled(true);
                    DialogUtil.showTips(mainActivity, msg.obj.toString());
                    break;
                // arg1 0 plays the forward start animation; any other value just shows the start
                // layout. The top panel is notified in both cases.
                case STARTSLEEPANIM:
                    if(msg.arg1 ==0){
                        StartAnim(true);
                    }else{					
                        initStart(true) ;
                    }
                    if(sleep_top !=null){
						sleep_top.onClickSleepSuccess();
					}
                    break;
    		    case ShowToast:
    		    	DialogUtil.showTips(mainActivity, msg.obj.toString());
    		    	break;
                // Starts the history download after get-up or after a sync request. msg.obj
                // carries the get-up tag (-100 from get-up paths, otherwise 0). The range runs
                // from one second after the last stored record to now in epoch seconds. The
                // only-Nox server is allowed through even when not marked connected.
                case ServerGetData:
                {
                	sleepHandler.removeMessages(GETUPFAIL);
                    LogUtil.log(TAG+" handler ServerGetData server:"+deviceServer);
                    if(deviceServer ==null){
                        DialogUtil.showTips(mainActivity, R.string.NoBind_tip);
                        return;
                    }else if(!(deviceServer.getConnState() == DeviceServer.ConnState_Success
                    		|| deviceServer instanceof OnlyNoxServer)){
                        DialogUtil.showTips(mainActivity, R.string.deviceNoConn);
                        return;
                    }
                	SleepDataRemarkDao dao = new SleepDataRemarkDao();
                	final int getupTag = msg.obj==null?0:Integer.valueOf(msg.obj.toString()); 
                    final int stime =  dao.getSleepData(SleepApplication.getScreenManager().getCurrentUserMemberID());
                    final int etime = (int) (System.currentTimeMillis() / 1000L);
                    createLoad.anim_creatLoad(true, SleepFragment.this);
                    TraceLog.ThreadRemarkAction(TraceLog.DownHistoryBegin, stime+1);
                    deviceServer.downHistory(stime+1, etime, new SleepCallBack() {
                        @Override
                        public void sleepCallBack(int res, Object obj) {
                            LogUtil.log(TAG+" handler downHistory getupTag:"+getupTag+",stime:"+stime+",etime:"+etime+",res:"+res+",obj:"+obj);
                            // The callback's obj is unboxed as the record count, so a null obj
                            // would throw here. The count and tag go to downDataResult through
                            // GETUPBED.
                            int dataSize = (Integer) obj;
                            sleepHandler.obtainMessage(GETUPBED, 0, getupTag, Integer.valueOf(dataSize)).sendToTarget();
                            TraceLog.ThreadRemarkAction(TraceLog.DownHistoryEnd, dataSize);
                        }
                    });
                    
                    // The start layout is restored at once, without waiting for the download to
                    // finish.
                    initStart(true);
                    if(sleep_top !=null){
                        sleep_top.beginSleep(false);
                    }
                    break;
                }
                
                case UpDateRealTime:                	
                	RealTimeBean realtimeBean = (RealTimeBean) msg.obj;
                	setRealtimeValue(realtimeBean, SleepApplication.getScreenManager().getCurrentUserSex());
                	break;	
                case AnimWhat:
                    startSleepAnim((byte)msg.arg1,(Boolean) msg.obj);
                    break;
                case DataComeing:
                    startBreathAnim();
                    break;
                case ClearLoadAnim:
                    anim_creatLoad(false);
                    break;
                // When isJustShowBluetooh is set, the check is put off once by ten seconds and the
                // flag cleared. Otherwise a server that is still not connected gets the
                // unconnected label and exception marker.
                case Device_not_connect:
                    if(isJustShowBluetooh){
                        sleepHandler.sendEmptyMessageDelayed(Device_not_connect, 10000);
                        isJustShowBluetooh = false;
                        break;
                    }
                    if(deviceServer.getConnState() != DeviceServer.ConnState_Success){
                        animUtill.stopAnim_conningAndSetImage(ivSleepLabel, R.drawable.btn_unconnect_text, false);
                        mainActivity.addConnectException();
                    }
                    break;
                // arg1 is a drawable id for the label. It is applied only while the start layout
                // is visible, so it never covers the monitoring view.
                case Connect_anim:
                    if(startSleepLL1.getVisibility() == View.VISIBLE){
                        animUtill.stopAnim_conningAndSetImage(ivSleepLabel, msg.arg1, true);
                    }
                    break;
                default:
                    break;
            }
            
        }
    };        
	
	private void startEditClockActivity(){
		Intent intent = new Intent(mainActivity,SmartClockActivity.class );
		mainActivity.startActivity(intent);
	}
	
	/**
	 * Puts a view into its target visibility around a scale or alpha animation. At the start the
	 * view is made visible if it is going away, or hidden if it is appearing; at the end the final
	 * state is applied. userInVisable picks INVISIBLE (the view keeps its space) instead of GONE.
	 * Three views also carry follow-up steps when their animation ends.
	 */
	class SleepAnimLis implements AnimationListener {
		private View img;
		private boolean gon2Visable ;
		private boolean userInVisable;

		SleepAnimLis(View img,boolean gon2Visable) {
			this.img = img;
			this.gon2Visable = gon2Visable;
		}
		
		SleepAnimLis(View img,boolean gon2Visable,boolean userInVisable) {
			this.img = img;
			this.gon2Visable = gon2Visable;
			this.userInVisable = userInVisable;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
		    LogUtil.log(TAG+" SleepAnimLis end view:"+img.getId()+",gon2Visable:"+gon2Visable+",executeSuccess:"+executeSuccess+",userInVisable:"+userInVisable);
			if(gon2Visable){
				img.setVisibility(View.VISIBLE);
			}else{
				if(userInVisable){
				    img.setVisibility(View.INVISIBLE);
				}else{
					img.setVisibility(View.GONE);
				}
			}
			// Image 5 finishing its shrink ends the forward start animation. With executeSuccess 0
			// (the device accepted the start) it opens the monitoring layout, re-attaches the
			// realtime stream, marks collect state 1 and resets executeSuccess to -1. With any
			// other value it plays the animation backwards.
			if(img == iv_start5&& !gon2Visable){
				if(executeSuccess == 0){
					executeSuccess = -1;
					setStartSleepLL(View.GONE);
					LeaveBedView.setVisibility(View.GONE);
					sleeping.setVisibility(View.VISIBLE);
					getUp.setVisibility(View.GONE);
					startSleepingAnim();
					deviceServer.lookRealData(true, deviceServer.getDeviceState(), lookRealDataCB);	
					deviceServer.setCollectState((byte) 1, false);
				}else{
					StartAnim(false);
				}
			}else if(img == iv_start2&&gon2Visable){
					// Image 2 growing back ends the reverse animation. A start result other than 0
					// or -1 is then shown as a toast and cleared.
					if(executeSuccess !=-1 && executeSuccess !=0 ){
						sleepHandler.obtainMessage(ShowToast, executeResultStr).sendToTarget();
						executeSuccess = -1;
					}
			}else if(img == layout_realtime_bg){
				sleepHandler.sendEmptyMessageDelayed(DataComeing, 2000);
				SharedPreferences share = mainActivity.getSharedPreferences("guide", Context.MODE_PRIVATE);
				boolean isShowRealtime = share.getBoolean("realTimeGuide", true);
		    	if(isShowRealtime){
		    		RealtimeGuide dialog = new RealtimeGuide(mainActivity);
		    		dialog.show();
		    	}
			}
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {		
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			if(gon2Visable){
				if(userInVisable){
					img.setVisibility(View.INVISIBLE);
				}else{
					img.setVisibility(View.GONE);
				}
			}else{
				img.setVisibility(View.VISIBLE);
			}
		}

	}
	
	/**
	 * result 1 is the phone flow and 2 the Nox flow. GlobalInfo is reloaded first so the saved
	 * first-launch flags are current. When connected and the flag is already set, monitoring
	 * starts through collectCB. On the first run the flag is set, saved, and the monitoring guide
	 * opened instead. When not connected, an exception dialog is shown.
	 */
	private void startAppGuide(int result){
		GlobalInfo.getInfo(mainActivity);
		switch (result) {
		case 1:
	        Intent in = null;
	        if(deviceServer.getConnState()==DeviceServer.ConnState_Success){
		        if(GlobalInfo.isLaunchAPP){
		           if(deviceServer != null) {
		        	   deviceServer.realtimeAction(true,collectCB);
		           }
		        }else{
		            GlobalInfo.isLaunchAPP =true;
		            GlobalInfo.saveInfo(mainActivity);
		            in = new Intent(mainActivity, AppMonitorGuideActivity.class);
		            in.putExtra("isLaunch", false);
		            startActivity(in);
		        }	            
	        }else{
	        	DialogUtil.showException(mainActivity, R.string.Except_AppNoConn, R.string.Except_AppNoConn, null);
	        }
			break;
		case 2:
			Intent in2 = null;
	        if(deviceServer.getConnState()==DeviceServer.ConnState_Success){
		        if(GlobalInfo.isLaunchNOX){
		           if(deviceServer != null){ 
		        	   deviceServer.realtimeAction(true,collectCB);
		           }
		        }else{
		            GlobalInfo.isLaunchNOX =true;
		            GlobalInfo.saveInfo(mainActivity);
		            in2 = new Intent(mainActivity, AppMonitorGuideActivity.class);
		            in2.putExtra("isLaunch", false);
		            startActivity(in2);
		        }		            
		     }else{
		    	 DialogUtil.showException(mainActivity, R.string.Except_NoxNoConn, R.string.Except_NoxNoConnContent, null);
		     }
			break;

		default:
			break;
		}
	}
	
	/**
	 * Hides the numeric block and unit while connecting, so stale values are not shown.
	 */
	private void clearSleeing(){
        tv_unit.setVisibility(View.GONE);
        layout_realtime_data.setVisibility(View.GONE); 
	}
	
	/**
	 * Also resets the connection retry counter. The dialog uses the bind-success layout filled
	 * with the given title, image and text, and its OK view dismisses it.
	 */
	public void showFullDialog(int titleTxt,int drawableId,int contentTxt,Activity activity){
		TryTimes = 0;
		final Dialog fullDialog = new Dialog(activity, R.style.FillDialog);
		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_bind_success,null);
		TextView Title = (TextView)v.findViewById(R.id.tv_dialog_title);
		TextView content = (TextView)v.findViewById(R.id.tv_dialog_intro);
		ImageView img = (ImageView) v.findViewById(R.id.iv_img);
		Title.setText(titleTxt);
		content.setText(contentTxt);
		img.setImageResource(drawableId);
		View ok = v.findViewById(R.id.tv_ok);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				fullDialog.dismiss();
			}
		});
		fullDialog.setContentView(v);
		fullDialog.show();
	}

    
	/**
	 * Runs on the handler from ConnStateWork and returns if the fragment is detached. On success
	 * it clears the exception markers, allows start taps again (tag null) and resets TryTimes. If
	 * no automatic start is pending it only refreshes the screen; otherwise it continues the start
	 * the user asked for before the connection came up.
	 */
	@SuppressWarnings("deprecation")
	private void connState(int state,Object obj){
		if(!isAdded()) return;
		byte collectS = deviceServer.getCollectState();
		if(sleep_top !=null){
			sleep_top.setConnState();
		}
		LogUtil.log(TAG+" connState connS:"+state+",collS:"+collectS+",isAutoBegin:"+isAutoBegin);
		switch (state) {
		case DeviceServer.ConnState_Success:
			mainActivity.removeConnectException();
			sleepHandler.removeMessages(Device_not_connect);
			animUtill.stopAnim_conningAndSetImage(ivSleepLabel, R.drawable.btn_start2_text, false);			
			canClickStartSleep.setTag(null);
			TryTimes = 0;
			if(!isAutoBegin){
				initDeviceState();
				if(ActivityUtil.isActivityAlive(mainActivity)){
				    RestonAutoStartDialog.isShowRestonAutoStartDialog(mainActivity);
				}
				
                // The only-Nox server stops sending connection changes to this screen after the
                // first success.
                if (deviceServer instanceof OnlyNoxServer) {
                    deviceServer.setConnStateCB(null);
                }
				break;
			}
			// Continues a start that was requested before the connection came up: the start view
			// is tapped, then an idle device is told to collect, or an already collecting device
			// gets executeSuccess 0. That value makes the end of the start animation open the
			// monitoring layout.
			isAutoBegin = false;
			onClick(canClickStartSleep);
			byte colleS = deviceServer.getCollectState(); 
            switch (colleS) {
            case 0:
            	deviceServer.realtimeAction(true, collectCB);
            	sleepHandler.obtainMessage(StartSleepErr, 2, 0, executeResultStr).sendToTarget();
                break;
            case 1:
                executeSuccess = 0;
                executeResultStr = getString(R.string.Ack_notice_Success);
                deviceServer.lookRealData(true, deviceServer.getDeviceState(), lookRealDataCB);
                break;
            default:
                break;
            }
			break;
		case DeviceServer.Connecting:
		    mainActivity.removeConnectException();
			// The tag "1" on the start view makes a tap during connecting show a tip instead of
			// starting, and the label shows the connecting animation. While collecting, the
			// only-Nox server skips this.
			if (collectS != 1) {// 检测状态显示当前状态
				clearSleeing();
				showMsgStart.setVisibility(View.INVISIBLE);
				canClickStartSleep.setTag("1");
				animUtill.beginAnim_conning(ivSleepLabel, mainActivity);

			} else if (collectS == 1) {
				if(!(deviceServer instanceof OnlyNoxServer)){
					clearSleeing();
	                showMsgStart.setVisibility(View.INVISIBLE);
	                canClickStartSleep.setTag("1");
	                animUtill.beginAnim_conning(ivSleepLabel, mainActivity);
                
				}
				
                
                if(!(deviceServer instanceof AppDeviceServerImpi) && !(deviceServer instanceof OnlyNoxServer)){
                	
                	animLoadBegin(true);
				}                            
                // 20s后还收不到实时数据则更改为bind状态
				if(deviceServer instanceof OnlyRODeviceServerImpi){
                    sleepHandler.postDelayed(connectTimeoutTask, 20 * 1000);
				}
				
			}
			break;

        case DeviceServer.ConnState_Err:
            synchronized (TAG) {
                initDeviceState();                        
                canClickStartSleep.setTag(null);
                RestonAutoStartDialog.dismissRestonAutoStartDialog();
                // A failed start tap raises TryTimes to 1 before reconnecting (see onClick), so
                // the first error after it offers a retry dialog. TryTimes then becomes 2, and the
                // dialog does not appear again until cancel, a success or showFullDialog resets
                // it. Confirming reconnects through socketHandler.
                if(TryTimes ==1){
                    TryTimes ++;
                    final YesNoDialog dialog = new YesNoDialog(mainActivity);
                    dialog.setInfo(0, R.string.retry_connect);
                    dialog.setBtnLabel(R.string.ok, R.string.cancel);
                    dialog.setOnNoBtnClickListener(new OnClickListener() {    
                        @Override
                        public void onClick(View v) {
                            TryTimes = 0;
                        }
                    });
                    dialog.setOnYesBtnClickListener(new OnClickListener() {    
                        @Override
                        public void onClick(View v) {    
                            dialog.dismiss();
                            LoginHelper.connAndLogin(socketHandler);
                        }
                    });
                    dialog.show();
                }
            }
            break;
        // Off: start taps allowed again, unconnected label, exception marker and the start layout
        // with its message.
        case DeviceServer.ConnState_OFF:
            canClickStartSleep.setTag(null);
            mainActivity.addConnectException();
            animUtill.stopAnim_conningAndSetImage(ivSleepLabel, R.drawable.btn_unconnect_text, false);
            showMsgStart.setVisibility(View.VISIBLE);
            initStart(true);
            break;
		default:
			break;
		}
	}
		
	/**
	 * Only used with the only-Nox server when get-up cannot reach the Nox. It owns the connection
	 * dialog and records whether get-up may go ahead anyway.
	 */
	private ConnDialogHelper connHelper;
	/**
	 * The report fragment registers this so downDataResult can tell it that new records arrived.
	 */
	public void setCreateNewReportCB(RealSleepAndDayReportFragment.CreateNewReportCB createNewReportCB) {
		createNewReportCb = createNewReportCB;
	}

	/**下载数据回来,弹出创建报告
	 * @param msg
	 */
	private void downDataResult(Message msg){
	    // arg2 is the get-up tag (-100 when get-up started the download) and obj the downloaded
	    // record count. Zero means nothing new: get-up gets the short-monitoring dialog unless
	    // turned off, and other downloads get a no-data tip. A positive count refreshes the report
	    // adapter and hides the loader two seconds later, but only when a callback is registered.
	    // A negative count is a failure.
	    int getupTag = msg.arg2;
	    int downHisCount=(Integer)msg.obj;
	    LogUtil.log(TAG+" downDataResult getupTag:"+getupTag+",dataSize:"+downHisCount);
        if (downHisCount == 0) {
            createLoad.anim_creatLoad(false, SleepFragment.this);
            initStart(true);
            if(getupTag == -100){
                boolean show = loginPref.getBoolean("remind_monitor_time_short", true);
                if(show){
                    final YesNoDialog dialog = new YesNoDialog(mainActivity);
                    dialog.setInfo(R.string.monitor_less_time, R.string.monitor_less_time_tips);
                    dialog.setBtnLabel(R.string.not_remind,R.string.ok);
                    dialog.setOnYesBtnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                             dialog.dismiss();
                             loginPref.edit().putBoolean("remind_monitor_time_short", false).commit();
                        }
                    });
                    dialog.show();
                }     
            }else{
                DialogUtil.showTips(mainActivity, R.string.sorry_noDate);
            }
        }else if(downHisCount>0){
        	LogUtil.log(TAG+" downDataResult dataSize:"+downHisCount+",createNewReportCb:"+(createNewReportCb == null));
        	if(createNewReportCb !=null){
        		createNewReportCb.nitifyAdapter();
        		sleepHandler.sendEmptyMessageDelayed(ClearLoadAnim, 2000);
        	}
        }else{
        	// After a failed get-up download the start layout comes back and the loader is hidden
        	// without an error tip. Other failed downloads show DownLoadDataErr.
        	if(getupTag == -100){
        		initStart(true);
        		createLoad.view_creatLoad(false);        		
        	}else{
            	createLoad.anim_creatLoad(false, SleepFragment.this);
            	DialogUtil.showTips(mainActivity, R.string.DownLoadDataErr);
        	}
        }
	}
	//注册广播，使之可以对app传过来的信息做出反应
	private BroadcastReceiver sleepFragReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent in) {
			String action = in.getAction();
			if (Action_SleepFragmentReceiver.equals(action)) {
				byte index = in.getByteExtra(AcitonIndex, (byte) 0);
				switch (index) {
				case Actin_AynData:
					sleepHandler.sendEmptyMessage(ServerGetData);
					break;

				default:
					break;
				}
			}else if("com.medicatech.pelrerex.SLEEPHELPER_OVER".equals(action)){
			    if(sleep_top !=null){
			        sleep_top.sleepHelperChange(false,false);
			    }
			}else if(Action_PhoneLocationFragment.equals(action)){
				isSleepFragReceiver = true;
			}else if((Intent.ACTION_TIME_TICK.equals(action)) && GlobalInfo.userInfo.bleDevice!=null){
				final BaseClock autoStart = GlobalInfo.userInfo.bleDevice.autoStart;
				if (autoStart.enable == 1) {
					Calendar mCal = Calendar.getInstance();
					mCal.set(Calendar.SECOND, 0);
					mCal.set(Calendar.MILLISECOND, 0);
					final int dataHour = mCal.get(Calendar.HOUR_OF_DAY);
					int dataMin = mCal.get(Calendar.MINUTE);
					if(autoStart.hour == dataHour && autoStart.minute == dataMin){
						isDeviceAutoStart = true;
						loginPref.edit().putBoolean("isDeviceAutoStart", isDeviceAutoStart).commit();
						deviceServer.setCollectState((byte) 1, false);
						if(canClickStartSleep!=null){
						    sleepHandler.postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                  onClick( canClickStartSleep);
                                    
                                }
                            }, 0);
						}						
					}
					
				}
				
			}

		}
	};
	/**
	 * Set by the phone-location broadcast and consumed once in onResume, which taps the start
	 * view.
	 */
	boolean isSleepFragReceiver = false;

	private RealSleepAndDayReportFragment.CreateNewReportCB createNewReportCb;
	/**
	 * Static, so the count survives a new view of this fragment. It drives the one-time retry
	 * dialog in connState.
	 */
	public static byte TryTimes = 0;//尝试连接的次数
	private YesNoDialog bindDeviceDialog ;
	private Button getUp;
	/**
	 * Closes the bind prompt shown to phone-only users and opens device selection, marked as
	 * coming from monitoring.
	 */
	private View.OnClickListener onBtnYesClick=new OnClickListener() {
        @Override
        public void onClick(View v) {
            bindDeviceDialog.dismiss();
            Intent	intent = new Intent(getActivity(),SelectDeviceActivity.class);
            intent.putExtra("from", "monitor");
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);	
        }
    };
    /**
     * Result of the last start request: -1 none pending, 0 accepted, anything else the error code
     * from collectCB. The SleepAnimLis for images 5 and 2 read it and reset it to -1 after use.
     */
    private short executeSuccess = -1;
	private CreateLoadView createLoad;
    /**
     * Start-collection result. Success first closes the light and RO server's idle environment
     * stream (opened with state 2), then plays the start animation. Failure shows obj as a toast,
     * and code 8 also marks both connection states as errors. obj must not be null because its
     * text is stored.
     */
    private final SleepCallBack collectCB = new SleepCallBack() {
        @Override
        public void sleepCallBack(int res, Object obj) {
            LogUtil.log(TAG+" collectCB res:"+res+",obj:"+obj);
            executeSuccess = (short)res;
            executeResultStr = obj.toString();
            if(res == 0){
            	if(deviceServer instanceof LightAndRODeviceServer){
            		deviceServer.lookRealData(false, (short) 2, null);
            	}
            	sleepHandler.obtainMessage(STARTSLEEPANIM).sendToTarget();
            }else{
                sleepHandler.obtainMessage(ShowToast, obj).sendToTarget();
                if (res == 8) {
                    deviceServer.setConnState(DeviceServer.ConnState_Err);
                    deviceServer.setbConnState(DeviceServer.ConnState_Err);
                }
            }           
        }
    };
    private String executeResultStr = "";
    /**
     * True only from a user's start tap until the next lookRealDataCB; onPause and get-up clear it
     * too.
     */
    private boolean fromClick = false;
    /**
     * Result of opening the realtime stream. On success the data timeout is cancelled. A
     * user-started session that was not begun by the auto-start clock also gets the sleep-helper
     * start command; otherwise non-Nox panels query their work mode. Result 6 shows the no-link
     * exception icon.
     */
    private final SleepCallBack lookRealDataCB = new SleepCallBack() {
		@Override
		public void sleepCallBack(int res, Object obj) {
			if(!ActivityUtil.isActivityAlive(mainActivity))return ;
			LogUtil.log(TAG+" lookRealDataCB res:"+res+",obj:"+obj+",isDeviceAutoStart:"+isDeviceAutoStart+",fromClick:"+fromClick+",sleephelperS:"+GlobalInfo.sleepConfig.status);
	        if (res == 0) {
	        	sleepHandler.removeMessages(WaitDataTimeOut);
	        	if(!isDeviceAutoStart && fromClick){
	        		deviceServer.actionSleepHelper((byte) 0, (byte) 1, (byte) 1, null);
	        	} else if(sleep_top !=null && !(sleep_top instanceof Sleep_Top_Nox)){
	                sleep_top.QuaryDeviceWorkModel(true);
	            }
	        	sleepHandler.sendEmptyMessage(SET_APP_FOREGROUND);
	        }else if(res == 6){
	            mainActivity.addException(R.drawable.bg_luna_nolink);
	        }
	        fromClick = false;
		}
	};
    /**
     * Also used as the lock object for the error branch in connState.
     */
    private final String TAG = getClass().getSimpleName();

    
    /**
     * Get-up result. The sleep-helper command and the clearing of the auto-start flag happen
     * whatever the result. Code 0 marks collection stopped and downloads history with tag -100.
     * Code 4 downloads too but still shows the failure tip. Any other code shows only the failure
     * tip.
     */
    private SleepCallBack getUpCB = new SleepCallBack() {
        
        @Override
        public void sleepCallBack(int res, Object obj) {
        	LogUtil.log(TAG+" getup realtimeAction res:"+res+",obj:"+obj);
        	deviceServer.actionSleepHelper((byte) 2, (byte) 0, (byte) 0, null);
        	isDeviceAutoStart = false;
        	loginPref.edit().putBoolean("isDeviceAutoStart", isDeviceAutoStart).commit();
            if(res == 0){
            	deviceServer.setCollectState((byte) 0,true);
                sleepHandler.obtainMessage(ServerGetData,Integer.valueOf(-100)).sendToTarget();
                TraceLog.ThreadRemarkAction(TraceLog.GetUpSuccess, 1);
            }else{
            	TraceLog.ThreadRemarkAction(TraceLog.GetUpSuccess, 0);
            	if(4 == res){
            		deviceServer.setCollectState((byte) 0, true);
                    sleepHandler.obtainMessage(ServerGetData,Integer.valueOf(-100)).sendToTarget();
            	}
            	sleepHandler.obtainMessage(GETUPFAIL, obj).sendToTarget();
            }
            
        }
    };

	private ImageView iconHeart;
	private TextView labelHeart;
	private TextView valueHeart;
	private ImageView iconBreath;
	private TextView labelBreath;
	private TextView valueBreath;
	private ImageView iv_realtime2;
	private ImageView high_eWet;
	private ImageView high_eLight;
	private ImageView high_eTemp;
	private ImageView high_eNoise;
	private ImageView ivSleepLabel;
	
	private TextView unit_eTemp;
	private TextView value_eNoise;
	private TextView value_eTemp;
	private TextView value_eWet;
	private TextView value_eLight;
	private TextView tv_Evrion;
	TextView tv_sleepTip;
	
	private TextView tv_unit;
	private View sleeping;
    protected View musicLayout;
	private View layout_realtime_bg;
	private View layout_realtime_data;
	private TextView showMsgStart ;
	private View ll_data;
	private View ll_temp;
	private View ll_wet;
	private View ll_light;
	private View ll_noise;
	private View iv_start1;
	private View iv_start2;
	private View iv_start3;
	private View iv_start4;
	private View iv_start5;
	private View canClickStartSleep;
	private View LeaveBedView;
	private View goRawData;
	private TextView tvLeave;
	boolean isVisible;
	private View startSleepLL1;
	private SleepAnimUtill animUtill;
	private MainActivity mainActivity;
	private DeviceServer deviceServer;
	private Sleep_Top sleep_top;
    private SharedPreferences loginPref;
    private Button btn_retry;
    private Button btn_nextAsy;
    private LinearLayout ll_loading;
    private ImageView img_loading;
    private ImageView load_heart;
    private ImageView load_breath;
    
    /**
     * Posted 20 seconds after the RestOn-only server starts connecting while collecting. If the
     * connection has not succeeded by then, the start layout and unconnected state are shown.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if(deviceServer.getConnState() != DeviceServer.ConnState_Success){
            	LogUtil.log(TAG + " connectTimeoutTask----------");
                initStart(true);
                showMsgStart.setVisibility(View.VISIBLE);
                if(!ActivityUtil.isActivityAlive(mainActivity))return;
                animUtill.stopAnim_conningAndSetImage(ivSleepLabel, R.drawable.btn_unconnect_text, false);
                mainActivity.addConnectException();
            }
        }
    };    
    
    /**
     * True while a started session still waits for its first realtime bean; setRealtimeValue then
     * confirms the start to the top panel and clears it. initStart and start taps re-arm it.
     */
    public static boolean showCanExit = false;
	public static boolean isJustShowBluetooh = false;
	
    /**
     * The top panel calls back here. R.id.getup with obj "OnlyNoxServer" goes through the getUp
     * button's click logic and its Nox checks; without it, getUp() stops collection locally and
     * downloads history. Code 1 carries a Boolean for initStart.
     */
    private SleepCallBack top_fragment_cb = new SleepCallBack() {

        @Override
        public void sleepCallBack(int res, Object obj) {
            LogUtil.log(TAG+" top_fragment_cb res:"+res+",obj:"+obj);
            switch (res) {
            case R.id.getup:
                if (obj != null && (obj.toString().equals("OnlyNoxServer"))) {
                    onClick(getUp);
                }  else{
                    getUp();
                }
                break;
            case 1:
                boolean isStart = (Boolean)obj;
                initStart(isStart);
                break;
            default:
                break;
            }
        }
    };
    
	private boolean isDeviceAutoStart = false;
	/**
	 * Set when the RestOn-only server is started while not connected. connState and socketHandler
	 * then finish the start once the login succeeds.
	 */
	private boolean isAutoBegin = false;
	/**
	 * May be called while a connection attempt runs. It only posts the state to sleepHandler, so
	 * connState works on the handler's thread.
	 */
	private SleepCallBack deviceConnCB = new SleepCallBack() {
		
		@Override
		public void sleepCallBack(int res, Object obj) {
			if(sleepHandler !=null){
				sleepHandler.obtainMessage(ConnStateWork, res, 0,obj).sendToTarget();
			}
		}
        };
    public static int restart_getRealTimeBean = 0;
	/**
	 * Receives the login result: what 0 is success and 256 failure. On success an idle device with
	 * a pending update opens the upgrade screen. Otherwise a pending automatic start goes on
	 * exactly as in connState, and the light and RO server opens its idle environment stream.
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(false) {
                
      @Override
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          if(msg.what ==0 || msg.what == 256){
              if(msg.what == 256){
                  sleepHandler.obtainMessage(StartSleepErr, 1,0,(msg.obj==null?"":msg.obj.toString())).sendToTarget();
              }else{
                  LogUtil.log(TAG+" socketHandler success collS:"+deviceServer.getCollectState()+",server:"+deviceServer+",isAutoBegin:"+isAutoBegin);
                  if(deviceServer.getCollectState() !=1  && deviceServer.deviceHasUpdate(deviceServer.getDeviceState())){
                		if(!ActivityUtil.isActivityAlive(mainActivity)){
                			LogUtil.log(TAG+" socketHandler changeActivityIsAlive false");
                			return;
                		}
                		isAutoBegin = false;
                		TryTimes = 0;
                		Intent intent = new Intent(mainActivity, UpgradeActivity.class);
                		intent.putExtra("from", "login2");
                		intent.putExtra("deviceType", GlobalInfo.userInfo.bleDevice.deviceType);
                		startActivity(intent);
                  }else{
	                  if(isAutoBegin){
	                      isAutoBegin = false;
	                      onClick(canClickStartSleep);
	                      
	                      byte colleS = deviceServer.getCollectState(); 
	                      LogUtil.log(TAG+" socketHandler----------coll:"+colleS);
	                      switch (colleS) {
	                      case 0:
	                      	deviceServer.realtimeAction(true, collectCB);
	                      	sleepHandler.obtainMessage(StartSleepErr, 2, 0, executeResultStr).sendToTarget();
	                          break;
	                      case 1:
	                          executeSuccess = 0;
	                          executeResultStr = getString(R.string.Ack_notice_Success);
	                          deviceServer.lookRealData(true, deviceServer.getDeviceState(), lookRealDataCB);
	                          break;
	                      default:
	                          break;
	                      }
	                      
	                  }else if(deviceServer !=null && deviceServer instanceof LightAndRODeviceServer){
	                  		deviceServer.lookRealData(true, (short) 2, null);
	                  	}
                   }
             
              }
          }
      }

      // Reports mainActivity, which onDestroyView sets to null, so later login results see no live
      // activity.
      @Override
      public Activity getActivity() {
          return mainActivity;
      }
	};
    /**
     * initDeviceState runs before FragState becomes 2, and realtime beans are accepted from then
     * on. The server reconnects only when it is neither connected nor connecting, the user has not
     * refused Bluetooth, and the wifi bed is outside its close window.
     */
    @Override
	public void onResume() { 
        super.onResume();
    	MobclickAgent.onPageStart(TAG);
    	initDeviceState();
    	FragState = 2;
    	if(deviceServer !=null && deviceServer instanceof AppDeviceServerImpi && autoStopSleep ){
    	    setAutoStopSleep(false);
            onClick(getUp);
    	}
		byte unitType = SleepUtil.getTempUnit();
		if (unitType == GlobalInfo.TempUnit_C) {
			unit_eTemp.setText(R.string.Temp_unit_c);
		} else if (unitType == GlobalInfo.TempUnit_F) {
			unit_eTemp.setText(R.string.Temp_unit_f);
		}

        if(sleep_top !=null){
            sleep_top.onResume();
        }
        LogUtil.log(TAG+" onResume------------server:"+deviceServer+",refuse:"+mainActivity.isRefuseOpenBT()+",isSleepFragReceiver:"+isSleepFragReceiver);
        if(deviceServer !=null && deviceServer.getConnState() !=DeviceServer.ConnState_Success && deviceServer.getConnState() !=DeviceServer.Connecting && !mainActivity.isRefuseOpenBT()
                && !(deviceServer instanceof WifiBedServerImpi && WifiCloseActivity.isInWifiClosetime())){
            LoginHelper.connAndLogin(socketHandler);
        }
    	if(isSleepFragReceiver){
    	  if(deviceServer != null ){
    	      onClick(canClickStartSleep);
    	  }
    	  isSleepFragReceiver = false;
    	}

    }
	/**
	 * Stage 3 makes setRealtimeValue ignore further beans until the next onResume.
	 */
	@Override
	public void onPause() { 
		MobclickAgent.onPageEnd(TAG);
		FragState = 3;
		fromClick = false;
		super.onPause();
        if(sleep_top !=null){
            sleep_top.onPause();
        }
	}
    
	@Override
	public void onStop() {
		FragState = 4;
		super.onStop();
        if(sleep_top !=null){
            sleep_top.onStop();
        }
	} 
	
    /**
     * Used by the pager: when the page becomes visible while a session is running, the top panel
     * is switched to its monitoring look.
     */
    @Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    private void onVisible() {
        isVisible = true;
        if(isHasOnCreateView){
            if(deviceServer != null && deviceServer.getCollectState() == 1 && sleep_top !=null){
                sleep_top.initStart(false);
            }
        }
    }
    
    private void onInvisible() {
        isVisible = false;
    }
    
    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

	/**
	 * The tapped view is disabled first. Most paths re-enable it at the end or just before an
	 * early return. A start tap that reaches the device is re-enabled one second later through
	 * WhatViewEnable. The get-up path returns with getUp still disabled; GETUPFAIL or a later
	 * realtime bean enables it again.
	 */
	@Override
	public void onClick(View arg0) {
		arg0.setEnabled(false);
		switch (arg0.getId()) {
		case R.id.btn_retry:
		case R.id.btn_Retry:
		    // Retry connects again to the configured socket address with the bound Nox id (empty
		    // when none). When already connected it acts as a get-up tap.
		    if(deviceServer !=null){
		        if(deviceServer.getConnState()!=DeviceServer.ConnState_Success){
		            String noxid = "";
		            if(GlobalInfo.userInfo.nox !=null)noxid = GlobalInfo.userInfo.nox.deviceId;
		            deviceServer.ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT,noxid, null);
		        }else{
		            onClick(getUp);
		        }
		        
		    }
	        
			break;
		case R.id.btn_refresh:
			sleepHandler.obtainMessage(ServerGetData, Integer.valueOf(-100)).sendToTarget();
			break;
		case R.id.btn_createReport://SOCKET下载的数据点击后创建回调
			if(connHelper !=null){
				connHelper.setCanGetUp(true);
				((OnlyNoxServer) deviceServer).realtimeActionNotCallNox(false, getUpCB);
				connHelper.cancalDialog();
			}
			break;
		case R.id.btn_nextSyn://创建进度条消失
			createLoad.anim_creatLoad(false,SleepFragment.this);
			break;
		// Start-monitoring tap. Checks run in order: wifi close window, phone-only server,
		// only-Nox without network or Nox, Nox offline, no network, no server. Only then does it
		// go ahead with the start.
		case R.id.img_can_click_startsleep:
		    LogUtil.log(TAG+" onclick startsleep isDeviceAutoStart:"+isDeviceAutoStart);
		    if(deviceServer instanceof WifiBedServerImpi && WifiCloseActivity.isInWifiClosetime()){
		        TipsDialog dialog = new TipsDialog(getActivity());
		        dialog.setInfo(0, R.string.tips_in_wifi_close_time);
		        dialog.show();
		        arg0.setEnabled(true);
		        return;
		    }
			if (deviceServer instanceof AppDeviceServerImpi) {
				bindDeviceDialog = new YesNoDialog(getActivity());
				bindDeviceDialog.setInfo(R.string.warn, R.string.goto_bind_device);
				bindDeviceDialog.setBtnLabel(R.string.ok, R.string.cancel);
				bindDeviceDialog.setOnYesBtnClickListener(onBtnYesClick);
				bindDeviceDialog.show();
                
            }else if(deviceServer !=null && deviceServer instanceof OnlyNoxServer && 
                    ( !NetWorkUtil.isNetworkConnected(mainActivity)
                    || !deviceServer.isNoxOnline())){
            	onlyNoxWithNoNetOrNox();
            } else if(NetWorkUtil.isNetworkConnected(mainActivity) && deviceServer !=null && deviceServer instanceof LightAndRODeviceServer && !deviceServer.isNoxOnline()){
            	DialogUtil.showException(mainActivity, R.string.Except_NoxNoConn, R.string.Except_NoxNoConnContent, arg0);
            }else if(!NetWorkUtil.isNetworkConnected(mainActivity) && (GlobalInfo.userInfo.nox !=null || deviceServer instanceof WifiBedServerImpi)){
            	DialogUtil.showException(mainActivity, R.string.exception_no_network_title, R.string.exception_no_network_content, arg0);
            }else if(deviceServer ==null){
            	DialogUtil.showTips(mainActivity, R.string.NoBind_tip);
            }else{
            	RestonAutoStartDialog.addClickStartSleepNum(mainActivity);
            	// A non-null tag means a connection is still being set up (see connState), so the
            	// tap only shows a tip.
            	if(arg0.getTag() !=null){
            		DialogUtil.showTips(mainActivity, R.string.tip_clickStartSleep);
            		arg0.setEnabled(true);
            		return;
            	}
            	autoStopSleep = false;
            	showCanExit = true;
            	fromClick = true;
                // The first start on an only-Nox device opens the app monitoring guide instead of
                // starting.
                if (deviceServer.getConnState()==DeviceServer.ConnState_Success
                        && deviceServer instanceof OnlyNoxServer 
                        && !GlobalInfo.isLaunchNOX ) {//提示用户启动APP
                    startAppGuide(2);
                    Message msg = sleepHandler.obtainMessage(WhatViewEnable, arg0);
                    sleepHandler.sendMessageDelayed(msg, 1000);
                    break;
                }else{
                    if (!(deviceServer instanceof AppDeviceServerImpi)) {// 非APP开始监测
                        isAutoBegin = false;
                        // The RestOn-only server may be tapped before it is connected; isAutoBegin
                        // makes the start go on once the login succeeds.
                        if(deviceServer instanceof OnlyRODeviceServerImpi && deviceServer.getConnState() !=DeviceServer.ConnState_Success){ 
                            isAutoBegin = true;
                        }                
                        // With an error or off state the tap only counts a try and reconnects.
                        // Bluetooth refusal is cleared so onResume may reconnect later too.
                        if(deviceServer.getConnState() == DeviceServer.ConnState_Err  || deviceServer.getConnState() == DeviceServer.ConnState_OFF){
                            TryTimes++;
                            mainActivity.setRefuseOpenBT(false);
                            LoginHelper.connAndLogin(socketHandler);
                            arg0.setEnabled(true);
                            return;
                        }else{
                        	deviceServer.realtimeAction(true, collectCB);
                        }                    
                    }else {//手机设备
                        startAppGuide(1);
                    }
                    Message msg = sleepHandler.obtainMessage(WhatViewEnable, arg0);
                    sleepHandler.sendMessageDelayed(msg, 1000);
                    return;
                }
            }
			break;
        case R.id.tv_label_heart:
        case R.id.tv_value_heart:
           DialogUtil.showExplinDialog(R.string.heartRate_intro, R.string.Heart_Rate, 
                   mainActivity, labelHeart);
            break;
        case R.id.tv_label_breath:
        case R.id.tv_value_breath:
            String intro = StringUtil.getNameString(R.string.breath_intro, StringUtil.Product_name_reston);
            String titel = mainActivity.getString(R.string.breath_Rate);
            DialogUtil.showExplinDialog(intro, titel, 
            		mainActivity, labelHeart);
             break;
            
        // Get-up tap. The RestOn-only server first closes its realtime stream. The only-Nox server
        // opens the connection dialog when the network or Nox link is down and the helper has not
        // yet allowed get-up, unless that dialog is already showing. In every other case the
        // device is told to stop collecting through getUpCB.
        case R.id.iv_getup:
        {
        	int canGetUp = -1;
        	if(connHelper ==null){
        		canGetUp = -1;
        	}else{
        		canGetUp = connHelper.isCanGetUp()?1:0;
        	}
        	LogUtil.log(TAG+" getup onClick server:"+deviceServer+",connS:"+deviceServer.getConnState()+",bConnS:"+deviceServer.getbConnState()+",isCanGetUp:"+canGetUp);
        	if(deviceServer instanceof OnlyRODeviceServerImpi){
        		deviceServer.lookRealData(false, deviceServer.getDeviceState(), null);
        	}else if (deviceServer instanceof OnlyNoxServer) {
				if ((!NetWorkUtil.isNetworkConnected(mainActivity)
						|| deviceServer.getbConnState() == DeviceServer.ConnState_Err)
						&& (connHelper == null || !connHelper.isCanGetUp())) {
					if (connHelper != null && connHelper.dialogIsShowing()) {
						break;
					}
					// The helper also takes over the secondary connection callback, so the dialog
					// sees link changes while it is open.
					connHelper = new ConnDialogHelper(mainActivity, this, deviceServer.getbConnState());
					deviceServer.setbConnStateCB(connHelper.connCb);
					break;
				}else if(!deviceServer.isNoxOnline()){
					if (connHelper != null && connHelper.dialogIsShowing()) {
						break;
					}
					connHelper = new ConnDialogHelper(mainActivity, this, deviceServer.getbConnState());
					break;
				}else if (connHelper != null) {
					connHelper.cancalDialog();
				}
			}
			fromClick = false;
			deviceServer.realtimeAction(false, getUpCB);
			return;
		}
        case R.id.view_goRawData:
            Intent in = new Intent(mainActivity, RawDataActivity.class);
            // Opens the raw data screen with request code 0x1010; onActivityResult only passes
            // results to the superclass.
            mainActivity.startActivityForResult(in, 0x1010);
            break;
        case R.id.ll_real_temp:
            DialogUtil.showExplinDialog(R.string.roomTemp_Intro, R.string.roomTemp, 
                	mainActivity, arg0);
            break;
        case R.id.ll_real_wet:
            DialogUtil.showExplinDialog(R.string.roomWet_Intro, R.string.roomWet, 
                	mainActivity, arg0);
            break;
        case R.id.ll_real_noise:
            DialogUtil.showExplinDialog(R.string.roomNoise_intro, R.string.roomNoise, 
                	mainActivity, arg0);
            break;
        case R.id.ll_real_light:
            DialogUtil.showExplinDialog(R.string.roomLight_intro, R.string.roomLight, 
                	mainActivity, arg0);
            break;
        case R.id.ll_leave_clock_time:
        case R.id.ll_needSetAlarm: 
            startEditClockActivity();
            break;
		default:
			break;
		}
		arg0.setEnabled(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);                
	}
	
	/**
	 * Ends the session without a stop command to the device. It marks collection stopped locally,
	 * clears the auto-start flag and downloads history with tag -100. If the activity is gone, the
	 * app restarts from the splash screen.
	 */
	public void getUp(){
		if(!ActivityUtil.isActivityAlive(mainActivity)){
			RamRecallUtil.go2SplashActivity();
		}else{
			deviceServer.setCollectState((byte) 0, true);
			isDeviceAutoStart = false;
			loginPref.edit().putBoolean("isDeviceAutoStart", isDeviceAutoStart).commit();
			sleepHandler.obtainMessage(ServerGetData, Integer.valueOf(-100)).sendToTarget();
		}
	}
    
    /**
     * Offered when the only-Nox server has no network or Nox. The confirm button marks the server
     * connected and starts collection without the Nox through collectCB, and any button closes the
     * dialog.
     */
    public void onlyNoxWithNoNetOrNox(){
    	final DialogCreatUtil dialogUtil = new DialogCreatUtil();
    	dialogUtil.showDialogWith2Btn(0, R.string.dialog_nox_not_connect, R.string.ok, R.string.OnlyNoxWithNoxNotOnline_notUseNox, "",  new OnClickListener() {
                               
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.tv_ok:
                    deviceServer.setConnState(DeviceServer.ConnState_Success);
                    ((OnlyNoxServer)deviceServer).realtimeActionNotCallNox(true, collectCB);
                    break;
                default:
                    break;
                }
                dialogUtil.cancel2BtnDialog();
            }
        }, mainActivity);
    }
}
