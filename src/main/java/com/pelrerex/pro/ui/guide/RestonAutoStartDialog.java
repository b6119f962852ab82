/*
 * Non-fullscreen prompt offering to set up auto start, together with static helpers that decide
 * when to show it. addClickStartSleepNum counts taps in the "guide" preferences.
 * isShowRestonAutoStartDialog shows the prompt the first time that count reaches 6, and again 30
 * days after the user last answered. The click listener records the answer time and the choice.
 * Both helpers return early when there is no device server or when it is an OnlyNoxServer or
 * AppDeviceServerImpi.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.AutoStartActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;

import java.util.Calendar;

public class RestonAutoStartDialog extends Dialog{
	
	private static final String TAG = RestonAutoStartDialog.class.getSimpleName();

	private ImageView ivClose;
	private Button btnSet;
	private SharedPreferences mSetting;
	private Context context;
	
	
	private RestonAutoStartDialog(Context context, int theme){
		super(context, theme);
	} 
	
	public RestonAutoStartDialog(Context context){
		this(context, R.style.Dialog_NotFullScreen);
		this.context=context;
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reston_auto_start);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.reston_auto_start_title);
		TextView tips_reston_auto_start = (TextView) findViewById(R.id.tips_reston_auto_start);
		tips_reston_auto_start.setText(StringUtil.getNameString(R.string.tips_reston_auto_start, StringUtil.Product_name_reston));
		ivClose = (ImageView)findViewById(R.id.iv_close);
		btnSet = (Button)findViewById(R.id.btn_setclock);
		ivClose.setVisibility(View.VISIBLE);
		ivClose.setImageResource(R.drawable.iv_close_bg);
		
		ivClose.setOnClickListener(clickListener);
		btnSet.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Runs before the branch, so either control stamps "lastTime", which drives the 30-day
			// repeat.
			saveLastTime(context);
			if (v == ivClose) {
				RestonAutoStartDialog.this.dismiss();
				// Writing false keeps the prompt eligible for later showings. The set button
				// writes true, which makes isShowRestonAutoStartDialog return early from then on.
				mSetting.edit().putBoolean("restonAutoStart", false).commit();
			} else if (v == btnSet) {
				
			
				RestonAutoStartDialog.this.dismiss();
				mSetting.edit().putBoolean("restonAutoStart", true).commit();
				Intent intent=new Intent(context,AutoStartActivity.class);
				context.startActivity(intent);
			}
			
		}
	};
	
	
	public static void addClickStartSleepNum(Activity activity){
		
			//只统计蓝牙设备，不是nox或者mpro
			if(SleepApplication.getScreenManager().getDeviceServer() ==null
					||SleepApplication.getScreenManager().getDeviceServer() instanceof OnlyNoxServer
					||SleepApplication.getScreenManager().getDeviceServer() instanceof AppDeviceServerImpi) {
				return;
			}
			
			if(!ActivityUtil.isActivityAlive(activity)) {
				return;
			}
			SharedPreferences mSetting = activity.getSharedPreferences("guide", Context.MODE_PRIVATE);
			
			int num=mSetting.getInt("ClickStartSleepNum", 0);
			// Counting stops at 6: stored values go 0→1 … 5→6 and then stay at 6, which matches
			// the equality check in isShowRestonAutoStartDialog.
			if(num<=5){
				mSetting.edit().putInt("ClickStartSleepNum", ++num).commit();
			}
	}
		
		private static int getClickStartSleepNum(Context context){
			SharedPreferences mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
			return mSetting.getInt("ClickStartSleepNum", 0);
		}
		
		public static void isShowRestonAutoStartDialog(Context context){
			SharedPreferences mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
			//1.是蓝牙设备，不是nox或者mpro，未开启自动开始，且未设置过
			if(SleepApplication.getScreenManager().getDeviceServer() ==null
					||SleepApplication.getScreenManager().getDeviceServer() instanceof OnlyNoxServer
					||SleepApplication.getScreenManager().getDeviceServer() instanceof AppDeviceServerImpi
					||isRestonAutoStart()
					||mSetting.getBoolean("restonAutoStart", false)) {
				return;
			}
			long lastTime=mSetting.getLong("lastTime", 0);
			Calendar calendar = TimeUtill.getCalendar(-100);//获取当时的日历
			// Zero means the prompt was never answered. In that case it appears only when the
			// click count is exactly 6, and it is kept in GlobalInfo so
			// dismissRestonAutoStartDialog can close it.
			if(lastTime==0) {//从来没有显示过
				if(getClickStartSleepNum(context)==6){
					GlobalInfo.restonAutoStartDialog=new RestonAutoStartDialog(context);
					GlobalInfo.restonAutoStartDialog.show();
				}
			}else if(calendar.getTimeInMillis()-lastTime>30*24*60*60*1000L){//如果大于30天
				new RestonAutoStartDialog(context).show();
			}
		}
		
		/**
		 * Closes only the instance held in GlobalInfo, and only while it is showing.
		 */
		public static void dismissRestonAutoStartDialog(){
			if(GlobalInfo.restonAutoStartDialog!=null&&GlobalInfo.restonAutoStartDialog.isShowing()){
				GlobalInfo.restonAutoStartDialog.dismiss();
			}
		}
		
	/**
	 * 记录用户处理本弹框的时间
	 */
	private void saveLastTime(Context context){
		SharedPreferences mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
		Calendar calendar = TimeUtill.getCalendar(-100);//获取当时的日历
		mSetting.edit().putLong("lastTime", calendar.getTimeInMillis()).commit();
	}
	
	private static boolean isRestonAutoStart(){
		// True only when a BLE device is set and its autoStart.enable equals 1.
		return GlobalInfo.userInfo.bleDevice!=null&&GlobalInfo.userInfo.bleDevice.autoStart.enable==1;
	}
}
