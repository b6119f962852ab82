/*
 * Shows one day's small-sleep report, either as a fixed no-data panel or as a summary view above a
 * list of graphs. findData runs on a worker thread: it loads the day's DataBean for the current
 * member, decides whether environment graphs apply, and builds graph items in the order that
 * DayGrphOrderServerImpi gives. It then posts message 1 to draw them or 1001 to show a tappable
 * refresh panel. Tapping that panel calls findData again, and isFakeNoData records that the
 * refresh panel is up, so a later successful load switches the layout back.
 */
package com.pelrerex.pro.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.impl.DayGrphOrderServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.DayReportGraphs;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.TraceLog;
import com.pelrerex.pro.view.DaySummaryView;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DaySmallSleepFragment extends Fragment{
	private DaySummaryView summView;
	private ListView listview;
	private boolean isNoData;
	private int findSummTime;
    /**
     *  是否正在显示可点击刷新的无数据界面
     */
    private boolean isFakeNoData;
	private View hasData;
	private View noData;
	TextView tv_nodata;
	private ScrollView scrollView;
	private List<DayReportGraphs.GraphItemBean> findDataBean;
	private DayReportGraphs reportGraphs;
	private DayServer.DataBean dataBean;

	/**
	 * Both setters only take effect if called before onCreateView.
	 */
	public void setIsNoData(boolean isNoData) {
		this.isNoData=isNoData;
	}

	public void setFindSummTime(int findSummTime) {
		this.findSummTime=findSummTime;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_afternoon, null);

		hasData = v.findViewById(R.id.ll_hasData);
		noData = v.findViewById(R.id.ll_noData);
		tv_nodata=(TextView) v.findViewById(R.id.tv_nodata);
		// Panel for a day known to have no data; its text is not clickable, unlike the refresh
		// panel from setNoDataView.
		if(isNoData){
			hasData.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
			tv_nodata.setClickable(false);
			tv_nodata.setOnClickListener(null);
		} else {
			hasData.setVisibility(View.VISIBLE);
			noData.setVisibility(View.GONE);
			initViews(v);
			findDataBean=new ArrayList<>();
			reportGraphs=new DayReportGraphs(getActivity(), listview);
			// With findSummTime 0, findData does nothing and the has-data layout stays empty.
			findData(findSummTime, SleepApplication.getScreenManager().getCurrentUserMemberID());
		}
		return v;
	}

	private static final String TAG=DaySmallSleepFragment.class.getSimpleName();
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

	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
                // A successful load after a refresh tap switches from the refresh panel back to
                // the data layout before drawing.
                if (isFakeNoData) {
                    isFakeNoData=false;
                    setNoDataView(false);
                }
				updateView();
				break;
			// The load returned no data, so a tappable refresh panel is offered.
			case 1001:
				setNoDataView(true);
				break;
			}
		};
	};
	
	View.OnClickListener onClickListenerImpl = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_nodata:
				// The listener is removed before fetching again, so more taps during the load
				// start no extra threads.
				tv_nodata.setOnClickListener(null);
				findData(findSummTime, SleepApplication.getScreenManager().getCurrentUserMemberID());
				break;
			default:
				break;
			}
		}
	};
	
	public void setNoDataView(boolean isNoData){
		if(isNoData){
            // Flags the no-data panel as the refreshable kind, which message 1 checks to restore
            // the data layout.
            isFakeNoData =true;
			hasData.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
			tv_nodata.setText(R.string.refresh_data);
			tv_nodata.setOnClickListener(onClickListenerImpl);
		}else {
			hasData.setVisibility(View.VISIBLE);
			noData.setVisibility(View.GONE);
			tv_nodata.setText(R.string.label_no_data);
			tv_nodata.setOnClickListener(null);
		}
	}

	private void initViews(View v) {
		summView = (DaySummaryView) v.findViewById(R.id.view_afternoon);
		listview=(ListView) v.findViewById(R.id.listview);
		scrollView=(ScrollView) v.findViewById(R.id.scrollView);
	}


	private void updateView() {
		summView.setSummary(dataBean.getSumm());
		reportGraphs.setDataAndNotify(findDataBean);

		dataBean.getAnaly();
		
		// The list is sized to the full height of its items so that it lays out completely inside
		// the ScrollView, and its focus is turned off before scrolling back to the top.
		int height = ActivityUtil.getListViewHeightBasedOnChildren(listview);
		ViewGroup.LayoutParams params = listview.getLayoutParams();
		params.height = height;
		listview.setFocusable(false);
		listview.setFocusableInTouchMode(false);
		listview.setLayoutParams(params);
		scrollView.smoothScrollTo(0, 0);
	}

	private void findData(int time, int memberId) {
		if(time!=0){
			new Thread(){
				public void run() {
					super.run();
					Summary summ=new Summary();
					summ.setMemberId(SleepApplication.getScreenManager().getCurrentUserMemberID());
					summ.setStartTime(time);
					DayServer dayServer=new DayServer();
					dataBean=dayServer.findDayData(summ, false, (byte) 0,SleepApplication.getScreenManager().getCurrentUserSex());

					if(dataBean!=null){
                        tv_nodata.setOnClickListener(null);

						boolean hasEnviron=true;
						Detail detail = dataBean.getDetail();
						if(detail!=null){
							// Environment graphs are only left out when a detail exists but has no
							// temperature values; a null detail keeps hasEnviron true.
							if(detail.geteTemp()==null||detail.geteTemp().length==0){
								hasEnviron=false;
							}
						}
						DayGrphOrderServerImpi server=new DayGrphOrderServerImpi(SleepApplication.getScreenManager(),hasEnviron);
						byte[] order=server.getOrderData();
						// Each order byte asks reportGraphs for one graph, and a null result means
						// that graph is left out.
						for(int i=0;i<order.length;i++){
							DayReportGraphs.GraphItemBean bean=reportGraphs.getGraphBean(dataBean,order[i]);
							if(bean!=null){
								findDataBean.add(bean);
							}
						}
						handler.obtainMessage(1, Integer.valueOf(1)).sendToTarget();
					}else{
						TraceLog.LogAction(TraceLog.DaySmallSleepFragmetBreak, time);
						handler.sendEmptyMessage(1001);
					}
				}
			}.start();
		}
	}
	
}
