/*
 * Abstract base that runs the top area of the sleep screen. It finds its views in the given
 * layout, switches between the environment panel and the tip panel, shows the name of the selected
 * music, and opens the music page. It also picks a tip string from the bound device's type and the
 * first saved clock. Device-specific session behaviour comes from subclasses through the abstract
 * methods. Shared data is read from the static fields of GlobalInfo rather than passed in.
 */
package com.pelrerex.pro.fragment.sleep;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SleepHelperModelActivity;
import com.pelrerex.pro.ui.SleepTipsHelper;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.steward.R;

/**负责管理最上方的View
 *
 */
public abstract class Sleep_Top{
	public static final byte initStart = 1;
	public static final int NoConn=101;
	protected ToggleButton toggleBtn;
	protected CheckBox cbMusic;
	protected TextView tvMusic;
	protected View musicLayout;
	protected TextView tv_tip;
	/**
	 * getClass() returns the runtime type, so TAG is the concrete subclass's simple name, not
	 * Sleep_Top.
	 */
	protected String TAG = this.getClass().getSimpleName();
	protected short DeviceType;
	protected View llTip , llEnvrion;
	protected ImageView ivSleepLabel;
	protected TextView showMsgStart;
    protected MainActivity main;
    protected SleepCallBack top_fragment_cb;
    protected SleepAnimUtill sleepAnimUtill;
    protected SleepFragment sleepFragment;
    /**
     * Static, so one value is shared by every Sleep_Top instance.
     */
    static boolean isOnTop = false;
    /**
     * Starts as true and changes only through setRealDataNeedShow.
     */
    protected boolean realDataNeedShow = true;
    
    /**
     * Java runs field initializers such as clickListener before this body, so the listener exists
     * when initViews attaches it. initViews runs before top_fragment_cb is assigned, so nothing it
     * calls may use the callback, while main and sleepAnimUtill are already set.
     */
    public Sleep_Top(View v, MainActivity activity,short DeviceType, SleepAnimUtill sleepAnimUtill,SleepCallBack top_fragment_cb){
    	this.DeviceType= DeviceType;
		this.main=activity;
		this.sleepAnimUtill=sleepAnimUtill;
		initViews(v);
    	this.top_fragment_cb=top_fragment_cb;
    }
    
    public void setSleepFragment(SleepFragment sleepFragment) {
        this.sleepFragment = sleepFragment;
    }

    // ---------------------------------抽象方法---------------------------------
    /** 开始睡眠(点击睡眠按钮时执行  ：动画、视图、睡眠模式等) */
    public abstract void beginSleep(boolean isSyncTime);    
    public abstract void beginGetRealData(boolean isFirst);//开始获取实时数据
    public abstract void judgeException(int first);
    public abstract void sleepHelperChange(boolean on,  boolean isByUser);
    public abstract void onClickSleepSuccess();   
    public abstract int getPort();
    public abstract String getStringAddress();
    public abstract void QuaryDeviceWorkModel(boolean isSyncTime);
    public abstract void onDestroyView();

    protected void setRealDataNeedShow(boolean need) {
        realDataNeedShow = need;
    }

    public boolean getRealDataNeedShow() {
        return realDataNeedShow;
    }

    
    
	// ----------------------------------初始化视图--------------------------------
    private void initViews(View view) {
    	// The passed layout must contain all of these ids; a missing tv_sleep_tip, btn_light or
    	// tv_music gives null and the calls below throw NullPointerException.
    	ivSleepLabel = (ImageView) view.findViewById(R.id.iv_start_entext);
		showMsgStart = (TextView) view.findViewById(R.id.tv_startSleep_msg);
    	llTip = view.findViewById(R.id.ll_tip);
    	llEnvrion = view.findViewById(R.id.ll_envrion);
    	tv_tip = (TextView) view.findViewById(R.id.tv_sleep_tip);
    	// A random tip is chosen once for each instance; the string from getTips is not applied
    	// here.
    	tv_tip.setText(SleepTipsHelper.getRandomSleepTip());

    	musicLayout = view.findViewById(R.id.layout_music);
    	cbMusic = (CheckBox) view.findViewById(R.id.cb_music);
    	tvMusic = (TextView) view.findViewById(R.id.tv_music);
    	toggleBtn = (ToggleButton) view.findViewById(R.id.btn_light);
    	toggleBtn.setVisibility(View.VISIBLE);

    	// Only the music name text opens the music page; cbMusic gets no listener here.
    	tvMusic.setOnClickListener(clickListener);
    }
    
    // 播放音乐页面
  	private View.OnClickListener clickListener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			// overridePendingTransition must follow startActivity directly so that the slide
  			// animation applies to this transition.
  			Intent intent = new Intent(main,
  					SleepHelperModelActivity.class);
  			main.startActivity(intent);
  			main.overridePendingTransition(R.anim.push_left_in,
  					R.anim.push_right_out);
  		}
  	};


    
    // ----------------------------------刷新数据方法--------------------------------
    protected void showEvronment(boolean showEvronment){
    	// The two panels swap: exactly one of the environment and tip areas is visible at a time.
    	if(showEvronment){
    		llEnvrion.setVisibility(View.VISIBLE);
    		llTip.setVisibility(View.GONE);
    	}else{
    		llEnvrion.setVisibility(View.GONE);
    		llTip.setVisibility(View.VISIBLE);
    	}
    }
    
    // ----------------------------------生命周期--------------------------------
    public void onResume(){     
    	// The music name is read again on each resume, so a choice made in the music page shows
    	// when the user returns.
    	updateMusic();
    }
    public void onPause(){    	
    }
    
    public void onStop(){
    }
    
    // ----------------------------------提供给Fragment的方法--------------------------------
    /** 初始化界面的状态,各个点击体的状态    
     * 重写只有一个目的，当开始睡眠时(重新启动记录睡眠 该方法会执行)    
     */
    public void initStart(boolean isTest) {
		// The right button is changed only when ActivityUtil reports the activity alive; otherwise
		// nothing happens.
		boolean alive= ActivityUtil.isActivityAlive(main);
    	if(alive){
    		if(isTest){
    			main.setRightBtnVisible(true);
    		}
    		else{
    			main.setRightBtnVisible(false);
    		}
    	}

    }

	/**
	 * 测量过程中是否点击停止
	 */
	public boolean canClickSleep(){
		// The default allows clicking; subclasses override this to block clicks.
		return true;
	}
    

    /** 设置睡眠进度界面的连接状态  */
    public void setConnState(){}
	
    /** 第一次获取设备数据的时间和睡眠阶段,内部不用写任何代码 */
	public void firstGetEnviron(){};

	/** 显示或隐藏音乐区域 */
	public void setPlayMusicVisiable(boolean visibility){
		// INVISIBLE keeps the layout's space, unlike GONE, so nearby views do not shift when the
		// music area is hidden.
		if(musicLayout!=null){
			if(visibility){
				musicLayout.setVisibility(View.VISIBLE);
			}
			else{
				musicLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/** 
	 * 当暂停音乐以及播放音乐的时候执行 动画与TopFragment不一样 ,，用于通知硬件更新音乐
	 *
	 * @param flag 音乐状态， 是否播放
	 * @param needCb 是否需要执行回调
	 */
	public void setMusicStatus(boolean flag, boolean needCb) {

	}


	public boolean heartAnimBeginGetupSetEnable(){
		return false;
	}

	public void updateMusic() {
	    // 显示正在播放的音乐的名称
        String musicName = SleepUtil.getMusicName(GlobalInfo.sleepMusics,  GlobalInfo.sleepConfig.musicId);
        tvMusic.setText(musicName);
	}

	public void hadGetDeviceCollet(byte level , int interval){

	}

	public void hadRealTimeData(){
	}
	
	
	/**
	 * With no bound device the tip is tip_sleep_eat_1, and type 0 gives tv_tip_app_monitor. Types
	 * 1, 3, 5 and 7 use the bluetooth strings, and types 2, 4, 6 and 8 use the wifi strings.
	 * Inside each group, isSetClock chooses between the with-clock and without-clock text. Any
	 * other type leaves the empty string.
	 */
	protected String getTips(){
		String tips = "";
	        if(GlobalInfo.userInfo.bleDevice==null){
	        	tips =SleepApplication.getScreenManager().getString(R.string.tip_sleep_eat_1);
	        }else{
	        	// For example, deviceType 6 with a first clock whose enable is 0x01 goes to case
	        	// 6, isSetClock returns true, and the result is sleep_wifi_with_clock.
	        	switch(GlobalInfo.userInfo.bleDevice.deviceType){
	        	case 0:
	        		tips =SleepApplication.getScreenManager().getString(R.string.tv_tip_app_monitor);
	        		break;
				case 1:
					if(!isSetClock()){
						tips =SleepApplication.getScreenManager().getString(R.string.sleep_bluetooth_without_clock);
					}else{
						tips =SleepApplication.getScreenManager().getString(R.string.sleep_bluetooth_with_clock);
					}
				break;	
	    	    case 2:
	    	    	if(!isSetClock()){
	    	    		tips =	SleepApplication.getScreenManager().getString(R.string.sleep_wifi_without_clock);
	    	    	}else{
	    	    		tips =SleepApplication.getScreenManager().getString(R.string.sleep_wifi_with_clock);
	    	    	}	
	    	    	break;
	    	    case 3:
					if(!isSetClock()){
						tips =SleepApplication.getScreenManager().getString(R.string.sleep_bluetooth_without_clock);
					}else{
						tips =SleepApplication.getScreenManager().getString(R.string.sleep_bluetooth_with_clock);
					}
				break;	
	    	    	case 4:   
	    	    		if(!isSetClock()){
	    	    			tips =SleepApplication.getScreenManager().getString(R.string.sleep_wifi_without_clock);
	    	    		}else{
	    	    			tips =SleepApplication.getScreenManager().getString(R.string.sleep_wifi_with_clock);
	    	    		}
	    	    	break;
	    	        case 5:
                        if(!isSetClock()){
                            tips =SleepApplication.getScreenManager().getString(R.string.sleep_bluetooth_without_clock);
                        }else{
                            tips =SleepApplication.getScreenManager().getString(R.string.sleep_bluetooth_with_clock);
                        }
                    break;
	    	        case 6:
	    		        if(!isSetClock()){
	    			        tips =SleepApplication.getScreenManager().getString(R.string.sleep_wifi_without_clock);
	    		        }else{
	    			        tips =SleepApplication.getScreenManager().getString(R.string.sleep_wifi_with_clock);
	    		        }
	    		    break;
	    	        case 7:
                        if(!isSetClock()){
                            tips =SleepApplication.getScreenManager().getString(R.string.sleep_bluetooth_without_clock);
                        }else{
                            tips =SleepApplication.getScreenManager().getString(R.string.sleep_bluetooth_with_clock);
                        }
	    		    break;
	    	        case 8:
	    		        if(!isSetClock()){
	    			         tips =SleepApplication.getScreenManager().getString(R.string.sleep_wifi_without_clock);
	    		        }else{
	    			         tips =SleepApplication.getScreenManager().getString(R.string.sleep_wifi_with_clock);
	    		        }
	    		    break;
				}
	       }
	        return tips;
	 }


	/**
	 * Only the first clock in GlobalInfo.clocks is checked. A null or empty list gives false, and
	 * so does an enable byte other than 0x01, even if a later clock is enabled.
	 */
	private boolean isSetClock() {
		boolean  isSetClock = false;
		if(GlobalInfo.clocks==null||GlobalInfo.clocks.size()==0){
			isSetClock = false;
		}else{
			SmartClock sc = GlobalInfo.clocks.get(0);
			if(sc.enable!=(byte)0x01){
				isSetClock = false;
			}else{
				isSetClock = true;
			}
		}
		return isSetClock;
	}


	
}
