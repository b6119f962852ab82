/*
 * Shows a day report view holding two child fragments, a summary and a detail, and both get the
 * same sleep time. The summary child is given reportCb, which passes hide-handle states to the
 * view and passes requests to open analysis on to the CreateNewReportCB set from outside.
 * disposeReceive shows a looping loading overlay, and initReport_Summ hides it again when it
 * rebuilds the children. When the view reports a show state of false, a chart guide can open for
 * the logged-in user. A background thread can pull stored summaries from a read-only device
 * server, analyze each one, and then post AynDataOver to the handler.
 */
package com.pelrerex.pro.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.guide.ChartGuide;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.ViewReprot;
import com.pelrerex.steward.R;

import java.util.ArrayList;

public class DayReportFragment extends BaseFragment{
	public final static String DayReport="DayReport";
	private ViewReprot viewReport;
	private RealSleepAndDayReportFragment.CreateNewReportCB createNewReport;
	public final static byte AynDataOver=1;
	private int findSleepTime;
	private ImageView loadImg;
	private AnimationDrawable anim_load;
	private LinearLayout ll_load;
	
	/**
	 * Only used when initReport_Summ builds the children, which onCreateView does once, so set it
	 * before the view is created or before calling initReport_Summ again.
	 */
	public void setFindSleepTime(int time) {
		findSleepTime=time;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_day_report, null);
		loadImg = (ImageView) v.findViewById(R.id.img_load_anim);
		ll_load = (LinearLayout) v.findViewById(R.id.ll_loadingReport);
		ll_load.setVisibility(View.GONE);
		viewReport =(ViewReprot) v.findViewById(R.id.viewReport);
		// Returning true consumes every touch, so the report view's own touch handling never gets
		// these events.
		viewReport.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		viewReport.setOnShowListener(onShowListener);
		initReport_Summ();
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		fragmentVisible = getUserVisibleHint();
	}
	
	
	/**
	 * With true it shows the overlay and starts the frame animation. With false it stops the
	 * animation and hides the overlay, but only if an animation was started before; otherwise the
	 * overlay stays GONE as onCreateView left it.
	 */
	private void startLoadAnim(boolean isStart){
		if(isStart){
			ll_load.setVisibility(View.VISIBLE);
			loadImg.setImageResource(R.anim.headview_loading);
			anim_load=(AnimationDrawable) loadImg.getDrawable();
			anim_load.start();
		}else{
			if(anim_load!=null){
				anim_load.stop();
				ll_load.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Hides any loading overlay, then fills both slots of the report view with new fragments: the
	 * summary goes in with true and the detail with false. Both read findSleepTime as it is now.
	 */
	public void initReport_Summ(){
		startLoadAnim(false);
		DaySummaryFragment summFrag=new DaySummaryFragment();
		summFrag.setDayReportCb(reportCb);
		summFrag.setFindSleepTime(findSleepTime);
		viewReport.replaceFragment(getChildFragmentManager(), summFrag, true);

		DayDetailFragment detail=new DayDetailFragment();
		detail.setFindSleepTime(findSleepTime);
		viewReport.replaceFragment(getChildFragmentManager(), detail, false);

		viewReport.myRequestFocus();
	}

	@Override
	public String getAction() {
		return DayReport;
	}

	@Override
	public byte FragmentIndex() {
		return 0;
	}

	@Override
	protected void destroyData() {
		
	}

	@Override
	protected void updateUI(Object obj) {
		
	}

	@Override
	protected void clickLeftBtn() {
		
	}

	@Override
	protected void clickRightBtn() {
		
	}
	
	/**
	 * Every received intent starts the loading overlay and counts as handled; the overlay stays
	 * until initReport_Summ runs.
	 */
	@Override
	public boolean disposeReceive(Intent in) {
		startLoadAnim(true);
		return true;
	}


	ViewReprot.OnShowListener onShowListener=new ViewReprot.OnShowListener() {

		@Override
		public void onShow(boolean isUpShowOver) {
			// The guide only opens when the preference "chartGuide" in the "guide" store is true,
			// which is its default, and the current member is the logged-in user.
			if(!isUpShowOver){
				SharedPreferences sp = getActivity().getSharedPreferences("guide", Context.MODE_PRIVATE);
				boolean isChartGuideShow=sp.getBoolean("chartGuide", true);
				if(isChartGuideShow && SleepApplication.getScreenManager().getCurrentUserMemberID() == GlobalInfo.userInfo.userId){
					ChartGuide chartGuide=new ChartGuide(getActivity());
					chartGuide.show();
				}
			}
		}
	};

	private boolean fragmentVisible=false;
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case AynDataOver:
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Callback that child report fragments use to reach this fragment.
	 */
	public interface DayReportCB{
		/**傻瓜接口
		 * @param type 传给 hideHandle 的状态
		 */
		public void callBack(int type);
		/**换到报告分析界面
		 */
		public void change2Analysis(boolean needSync);
	}
	public DayReportCB reportCb=new DayReportCB() {
		@Override
		public void callBack(int type) {
			viewReport.hideHandle(type);
		}

		@Override
		public void change2Analysis(boolean needSync) {
			// Without a CreateNewReportCB set through setCreateNewReportCB, requests to open
			// analysis are dropped.
			if(createNewReport!=null){
				createNewReport.jump2AnysisUI(needSync);
			}
		}
	};
	/**同步历史数据并且分析*/
	private void updateData(){
		// Syncing only happens when the current device server is an OnlyRODeviceServerImpi; any
		// other server, or null, does nothing.
		DeviceServer deviceServer=SleepApplication.getScreenManager().getDeviceServer();
		if(deviceServer!=null && deviceServer instanceof OnlyRODeviceServerImpi){
			SleepDataRemarkDao dao=new SleepDataRemarkDao();
			int startTime=dao.getSleepData(GlobalInfo.userInfo.userId);
			// A nonzero stored time is moved one second on so the last saved record is not queried
			// again. For example, a stored 1000 gives the range 1001 to now, while 0 stays 0 and
			// queries from the start.
			if(startTime!=0){
				startTime++;
			}
			// Epoch seconds, in the same units as startTime.
			int endTime=(int)(System.currentTimeMillis()/1000);
			OnlyRODeviceServerImpi restonHelper=(OnlyRODeviceServerImpi) deviceServer;
			SyncHistoryDataTask task=new SyncHistoryDataTask(restonHelper, startTime, endTime);
			task.start();
		}
	}

	class SyncHistoryDataTask extends Thread{
		OnlyRODeviceServerImpi restonHelper;
		int startTime;
		int endTime;
		SyncHistoryDataTask(OnlyRODeviceServerImpi restonHelper,int startTime,int endTime){
			this.restonHelper=restonHelper;
			this.startTime=startTime;
			this.endTime=endTime;
		}
		@Override
		public void run() {
			ArrayList<Summary> summs=restonHelper.querySummary(startTime, endTime);

			// A null result from querySummary is treated as zero records.
			int count=summs==null?0:summs.size();
			LogUtil.log(TAG+" SyncHistoryDataTask startTime:"+startTime+",endTime:"+endTime+",count:"+count);

			if(count>0){
				ClientAnalyzeData analyzeData=new ClientAnalyzeData();
				Detail detail;
				Summary summ;
				for(int i=0;i<count;i++){
					summ=summs.get(i);
					// The detail for each summary is fetched by that summary's start time and
					// record count before it is analyzed and saved.
					detail=restonHelper.queryDetail(summ.getStartTime(), summ.getRecordCount());
					analyzeData.analyzeDataAndSave2Server(summ.getStartTime(), TimeUtill.GetTimeZone(), (byte)GlobalInfo.userInfo.gender,(byte) 60,detail,summ);
				}
			}
			// Sent whether or not any records were found.
			handler.obtainMessage(AynDataOver).sendToTarget();
		}
	}

    public void setCreateNewReportCB(RealSleepAndDayReportFragment.CreateNewReportCB createNewReport) {
        this.createNewReport=createNewReport;
    }



}
