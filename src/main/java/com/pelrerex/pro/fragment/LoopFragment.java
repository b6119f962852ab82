/*
 * Hosts a pager of report pages, one page per date that has data. onCreateView picks day or week
 * mode from the activity's fragment class, registers a receiver for previous/next page requests,
 * and queries the dates on a background thread. The result comes back through the handler, which
 * builds the adapter, chooses the starting page and sets the flip-button state. Each page is a new
 * instance of the activity's fragment class, given a callback that can lock pager swiping and
 * report the starting date.
 */
package com.pelrerex.pro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.dao.ReportNewUtils;
import com.pelrerex.pro.server.WeekServer;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.view.StopScrollViewPager;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class LoopFragment extends Fragment {
	
	private static final String TAG = LoopFragment.class.getSimpleName();
	
	public static final String Action = "LoopFragment";
	
	public static final int Count = 365;
	
	private StopScrollViewPager pager;
	
	private List<Integer> list;//有数据的日期列表
	
	private LoopAdapter adapter;
	
	private boolean isWeek;//是否为周报告
	/**
	 * Bound to the thread that constructs the fragment; it receives the date list that findData
	 * posts as message 0.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				MainActivity main = (MainActivity) getActivity();
				if(ActivityUtil.isActivityAlive(main)){
					list = (List<Integer>) msg.obj;
					int currentIndex = 0;
					// With no dates the pager still gets one placeholder page (see getCount), and
					// initSetData stays -1.
					if(list == null || list.size() == 0){
						currentIndex = 0;
						initSetData = -1;
					}else{
						// Defaults to the last date in the list, then switches to the date the
						// activity is currently showing if that date is in the list.
						currentIndex = list.size() - 1;
						//第一次进入加载的数据，表示当前看的一天的信息
						if(main.getWhoseReport() != MainActivity.MY_REPORT){
							// When viewing another member's report, the last date is marked as
							// looked over, even if a different date ends up selected below.
							ReportNewUtils reportNewUtils=new ReportNewUtils(main);
							reportNewUtils.lookOver(SleepApplication.getScreenManager().getCurrentUserMemberID(),
									list.get(currentIndex), isWeek);
						}
						for (int i = 0; i < list.size(); i++) {
							if(list.get(i) == main.getCurrentShowUITime()){
								currentIndex = i;
								break;
							}
						}
						initSetData = list.get(currentIndex);
					}
					
					//创建页面适配器
					adapter = new LoopAdapter(main.getSupportFragmentManager(), main.getFragClass(), list);
					pager.setAdapter(adapter);
					pager.setOnPageChangeListener(onPageChange);
					
					// false jumps to the page without a scroll animation.
					pager.setCurrentItem(currentIndex, false);
					
					if(adapter.getCount() == 1){//设置灰色，禁用掉下一个和切换键
						main.changeFlipPager(false, false);
					}
					// Called directly so the flip buttons match the starting page even when the
					// pager raises no page-change event.
					onPageChange.onPageSelected(currentIndex);
				}
				
				break;
			}
		};
		
	};
	private String action = "";
	public void setAction(String action) {
		this.action = action;
	}
	
	private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int arg0) {//第一条和最后一条数据时：设置禁用后、灰色显示
			MainActivity main = (MainActivity) getActivity();
			
			if(ActivityUtil.isActivityAlive(main)){
				if(arg0 == 0){
					if(adapter.getCount() == 1){
						main.changeFlipPager(false, false);
					}
					else{
						main.changeFlipPager(false, true);
					}
				}else if(arg0 == adapter.getCount() - 1){
					main.changeFlipPager(true, false);
				}else{
					main.changeFlipPager(true, true);
				}
				
			}
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_loop, null);
		pager = (StopScrollViewPager) v.findViewById(R.id.loopViewPager);
		
		MainActivity main = (MainActivity) getActivity();
		if(main.getFragClass() == WeekBrowseFragment.class || main.getFragClass() == WeekCommFragment.class ){
			isWeek = true;
		}else{
			isWeek = false;
		}
		
		IntentFilter filter = new IntentFilter(Action);
		getActivity().registerReceiver(receiver, filter);
		
		int memberId = SleepApplication.getScreenManager().getCurrentUserMemberID();
		findData(memberId, isWeek);
		return v;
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

	/**
	 * The query runs off the main thread; its result, possibly null, is posted to the handler,
	 * which drops it if the activity is no longer alive.
	 */
	public void findData(final int memberId, final boolean isWeek) {
	    new Thread(){
	        
	        @Override
	        public void run() {
	            super.run();
	            WeekServer weekServer = new WeekServer();
	            List<Integer> obj = weekServer.queryExitDataOfDate(memberId, isWeek);
	            LogUtil.log(TAG + " findData userId:" + memberId + ",isWeek:" + isWeek + ",obj:" + obj);
	            handler.obtainMessage(0, obj).sendToTarget();
	        }
	    }.start();
	    
	}
	
	private class LoopAdapter extends FragmentStatePagerAdapter{
		
		private Class fragClass;
		private List<Integer> list;
		public LoopAdapter(FragmentManager fm, Class fragClass, List<Integer> list) {
			super(fm);
			this.fragClass = fragClass;
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment f = null;
			try {
				f = (BaseFragment) fragClass.newInstance();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			f.setStopScrollCb(stopScrollCb);//禁止滑动
			// With an empty list the single placeholder page is flagged as having no data instead
			// of being given a date.
			if(list == null || list.size() == 0){
				f.setIsNoData(true);
			}
			else{
				f.setFragmentIndex(list.get(position));
			}
			
			return f;
		}
		@Override
		public int getCount() {
			// Never fewer than one page, so the pager always has something to show.
			return list == null || list.size() == 0 ? 1 : list.size();
		}
	}
	
	public interface StopScrollCB{
		public void stopScrollCB(boolean stop);
		public void onResumed();
		public boolean getResumed();
		public int getInitSetData();
	}
	
	/**
	 * Date of the starting page; -1 before the first load and when there are no dates.
	 */
	private int initSetData = -1;
	
	/**
	 * Turns true once any page calls onResumed and is never reset in this class.
	 */
	private boolean canLoadDataByUser = false;
	
	private StopScrollCB stopScrollCb = new StopScrollCB() {
		
		@Override
		public void stopScrollCB(boolean isScrol) {
			// true disables pager swiping and false enables it again.
			pager.setCanScroll(!isScrol);
		}
		
		@Override
		public void onResumed() {
			canLoadDataByUser = true;
		}
		
		@Override
		public boolean getResumed() {
			return canLoadDataByUser;
		}

		@Override
		public int getInitSetData() {
			
			return initSetData;
		}
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// "SelectTime" of -1 moves back one page and 1 moves forward one. Other values,
			// including a missing extra, do nothing. Both moves are bounds-checked; forward does
			// nothing until the first load has set the adapter.
			int startTime= intent.getIntExtra("SelectTime", 0);
			int currentItem=pager.getCurrentItem();
			switch (startTime) {
			case -1:
				if(currentItem-1>=0)
				{
					pager.setCurrentItem(--currentItem, true);
				}
				
				break;
			case 1:
				if(adapter != null && currentItem+1<adapter.getCount())
				{
					pager.setCurrentItem(++currentItem, true);
				}
				
				break;
			}
		}
	};
	
	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, so each created view holds exactly one
		// receiver registration.
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}
}
