/*
 * Shows one week's sleep report: a graph of the nights, the average sleep time in hours and
 * minutes, a comparison with the previous week, and a comment with risk factors. findData queries
 * the week on a background thread, fills the shared fields (graphDatas, avgSleepTime,
 * compareResult, advice_comm and the display flags) and posts message 1 to handler. updateUI then
 * draws the header, graph, texts and advice list from those fields. Weeks are keyed as
 * year*100+week, so week 7 of year Y is Y*100+7. Each findData call raises a serial number that
 * tags the graph it leads to, so animation callbacks from older graphs are ignored.
 */
package com.pelrerex.pro.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jjoe64.graphview.ClubGraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Report_Advice;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.AdviceCommentDao;
import com.pelrerex.pro.server.AnalysisServer;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.WeekServer;
import com.pelrerex.pro.server.impl.AdviceComment;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.FactorsAdapter;
import com.pelrerex.pro.ui.help.RamRecallUtil;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.Pull2RefreshView;
import com.pelrerex.steward.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class WeekBrowseFragment extends BaseFragment {
	
	/**
	 * Value returned by FragmentIndex() to identify this page to the base class.
	 */
	public static final byte FragmentIndex=17;
	
	private static final String TAG = WeekBrowseFragment.class.getSimpleName();
	
	private LinearLayout week_browse_view;
	private ClubGraphView graph;
	private Button compareBtn;// 比上一周
	private TextView sleepH;// 时间H
	private TextView sleepM;// 时间M
	
	private TextView comm_summary;//点评
	private ListView comm_advice;//意见listview
	private Report_Advice advice_comm;
	private List<GraphViewData[]> graphDatas;

	private ArrayList<String> horlabels = new ArrayList<String>();//横坐标标签
	/**一周平均睡眠时长*/
	private int avgSleepTime = 0;// 一周平均睡眠时长
		
	/**
	 * True only after a load of a past week with a usable comparison; it makes the compare button
	 * animate once the content has slid in.
	 */
	private boolean compareTimeAnim = false;
	/** -2无数据，-1相比上周睡眠时间少,0没有变化，1是相比上周睡眠时间多*/
	private byte compareResult = -2;
	
	
	private TranslateAnimation trans;
	private View content;
	private Animation unChangeAnima;
	/**
	 * Reset to false at the start of every load and set true only when the week has data; it
	 * decides whether the finished graph animation slides the content in or hides it.
	 */
	private boolean showLowContent = false;
	
	/**
	 * Set once a load finishes; setUserVisibleHint uses it to choose between loading and just
	 * refreshing the header.
	 */
	private boolean isDataLoad = false;

	private Pull2RefreshView pullView;
	private ScrollView scrollView;
	
	private WeekServer weekServer;
	
	private View labelFactor;

	/**
	 * Graph animation callbacks; only a graph whose serial matches the current serial may reveal
	 * or hide the lower content, so a graph from a superseded load cannot.
	 */
	private ClubGraphView.OnClubAnimListener onClubAnimLis = new ClubGraphView.OnClubAnimListener() {
		
		@Override
		public void onStart(int serailnumber) {
			if (serailnumber != getSerailNumber()) {
			}
		}
		
		@Override
		public void onOver(boolean isallover, int serailnumber) {
			if (serailnumber == getSerailNumber()) {
				if (showLowContent) {
					content.startAnimation(trans);
				} else {
					content.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Chains the reveal: trans makes the content visible as it starts, and when it ends it may
	 * start unChangeAnima, which shows the compare button.
	 */
	private AnimationListener animotionL = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {
			if (arg0 == trans) {
				content.setVisibility(View.VISIBLE);
			}else if(arg0 == unChangeAnima){
				compareBtn.setVisibility(View.VISIBLE);
			} 
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			if (arg0 == trans) {
				content.clearAnimation();
				if (compareTimeAnim) {
					compareBtn.startAnimation(unChangeAnima);
				}
			} else if (arg0 == unChangeAnima) {
				compareBtn.clearAnimation();
			}
		}
	};
	
	/**
	 * Drops the graph and data references so they can be collected.
	 */
	protected void destroyData(){
		graph = null;
		graphDatas = null;
		System.gc();
	}

	private static final String ACTION_fragmentIndex = "ActionWeekReceiver_Browse";
	@Override
	public String getAction() {
		return ACTION_fragmentIndex;
	}
	@Override
	public byte FragmentIndex() {
		return FragmentIndex;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new WeekServer per view; findData skips the query when it is null.
		super.onCreateView(inflater, container, savedInstanceState);
		weekServer = new WeekServer();
		View v = inflater.inflate(R.layout.fragment_week_browse, null);
		initView(v);
		initAnim();
		isDataLoad = false;
		
		// With no host callback the app is sent back to the splash screen. Otherwise an immediate
		// load happens only while the host is not yet resumed and its initial page is this
		// fragmentIndex, whose year and week are split by /100 and %100.
		if(stopScrollCb==null){
			RamRecallUtil.go2SplashActivity();
		}else{
			if(!stopScrollCb.getResumed()){
				if(stopScrollCb.getInitSetData()==fragmentIndex){
					LogUtil.log(TAG+" onCreateView fragmentIndex:"+fragmentIndex);
					findData(fragmentIndex/100,fragmentIndex%100,SleepApplication.getScreenManager().getCurrentUserMemberID(),
							SleepApplication.getScreenManager().getCurrentUserSex());
				}
			}
		}
		return v;
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Once the host has resumed, becoming visible without loaded data starts a load; any other
        // hint change with data already loaded only refreshes the header text.
        if(stopScrollCb.getResumed()){
			if(isVisibleToUser && !isDataLoad){
				findData(fragmentIndex/100,fragmentIndex%100,SleepApplication.getScreenManager().getCurrentUserMemberID(),
						SleepApplication.getScreenManager().getCurrentUserSex());
			}else{
				if(isDataLoad){
					showHeadTxt();
				}
			}
        }
    }

	private void initAnim() {
		unChangeAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale_alpha);
		unChangeAnima.setAnimationListener(animotionL);
		
		createTransAnima();
	}

	private void initView(View v) {
		week_browse_view = (LinearLayout) v
				.findViewById(R.id.week_browse_report_viewLayout);// 图层
		compareBtn = (Button) v.findViewById(R.id.btn_unchange);
		sleepH = (TextView) v.findViewById(R.id.tv_week_hours);
		sleepM = (TextView) v.findViewById(R.id.tv_week_minute);
		content = v.findViewById(R.id.ll_content);
		comm_summary=(TextView) v.findViewById(R.id.tv_comm_comment);
		comm_advice=(ListView) v.findViewById(R.id.list_comm_factor);
		comm_advice.setOnItemClickListener(onItemClick);
		scrollView = (ScrollView) v.findViewById(R.id.scrollView);
		
		labelFactor = v.findViewById(R.id.ll_comm_factor);
		
		hasData = v.findViewById(R.id.ll_hasData);
		noData = v.findViewById(R.id.ll_noData);
		
		// Shows the has-data or no-data layout from the inherited flag, with an empty header in
		// the no-data case.
		goneHasData(isNoData);
		if(isNoData){
			updateDateShowUI("");
		}
	}
	@Override
	public boolean disposeReceive(Intent in) {
		return super.disposeReceive(in);
	}

	private void clearContent() {
		content.setVisibility(View.INVISIBLE);
		compareBtn.setVisibility(View.INVISIBLE);
	}

	@SuppressLint("SimpleDateFormat")
	private void showHeadTxt() {
		MainActivity main = (MainActivity) getActivity();
		Calendar c = TimeUtill.getCalendar(-100);
		int today = TimeUtill.getWeekKey(c);
		String time[] = TimeUtill.getWeekInfo(main, getShowUITime() / 100,
				getShowUITime() % 100);
		String wTime = time[1];
		if (getShowUITime() == today) {
			wTime = getString(R.string.Label_this_week);
		} else {
			c.add(Calendar.WEEK_OF_YEAR, -1);
			today = TimeUtill.getWeekKey(c);
			if (today == getShowUITime()) {
				wTime = getString(R.string.Label_last_week);
			}
		}
		updateDateShowUI(wTime);
	}

	@Override
	@SuppressLint("NewApi") protected void updateUI(Object obj) {
		MainActivity main = (MainActivity) getActivity();
		boolean islive = ActivityUtil.isActivityAlive(main);
		// The activity may have gone while the background load ran, so nothing is drawn then.
		if (!islive) {//activity不可用
			return;
		}
		
		if(stopScrollCb!=null){
			stopScrollCb.onResumed();
		}
		
		showHeadTxt();
		// Content and compare button are hidden first so the graph and slide animations can reveal
		// them.
		clearContent();
		createGraph(getSerailNumber());
		// avgSleepTime is in minutes, so 452 shows as 7 hours and 32 minutes.
		sleepH.setText(String.valueOf(avgSleepTime / 60));// 设置显示时间
		sleepM.setText(String.valueOf(avgSleepTime % 60));// 设置显示时间
		
		switch (compareResult) {// 根据返回值来设置显示文字
		case -2://没有数据，隐藏对其比较的按钮
			compareBtn.setVisibility(View.INVISIBLE);
			break;
		case -1:// 相比上周睡眠时间少
			compareBtn.setText(getString(R.string.Less_from_last_week));
			compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.right_bottom), null, null, null);
			compareBtn.setBackgroundResource(R.drawable.btn_less_bg);
			break;
		case 0:// 没有变化
			compareBtn
					.setText(getString(R.string.Unchanged_from_last_week));
			compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.right), null, null, null);
			compareBtn.setBackgroundResource(R.drawable.btn_unchanged_normal);
			break;
		case 1:// 是相比上周睡眠时间多
			compareBtn.setText(getString(R.string.More_from_last_week));
			compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.right_top), null, null, null);
			compareBtn.setBackgroundResource(R.drawable.btn_more_bg);
			break;
		}
		
		week_browse_view.setFocusable(true);
		week_browse_view.setFocusableInTouchMode(true);
		week_browse_view.requestFocus();
		
		// Without risks the factor heading is hidden; the list height is set to the sum of its
		// rows so it shows every row inside the scroll view.
		if (advice_comm!=null) {
			if (advice_comm.getRisks().size()==0) {
				labelFactor.setVisibility(View.GONE);
			}else{
				labelFactor.setVisibility(View.VISIBLE);
			}
			comm_summary.setText(advice_comm.getComment());
			FactorsAdapter adapter=new FactorsAdapter(advice_comm.getRisks(),getActivity());
			comm_advice.setAdapter(adapter);
			int height=ActivityUtil.getListViewHeightBasedOnChildren(comm_advice);
			ViewGroup.LayoutParams lp = comm_advice.getLayoutParams();
			lp.height = height;
			comm_advice.setLayoutParams(lp);
		}
	}

	/**
	 * @Title : findData
	 * @param year
	 * @param week 
	 * @param memberId 
	 * @param sex 
	 * @Description : 找到天睡眠数据和一周综合指数
	 */
	public void findData(final int year,final int week,final int memberId,final byte sex) {
		LogUtil.log(TAG+" findData year:"+year+",week:"+week+",userId:"+memberId+",sex:"+sex);
		// Raised before the thread starts, so the graph built for this load carries the new
		// serial.
		setSerialNumber(getSerailNumber() + 1);
		new Thread() {
			public void run() {
				int y=year;
				int w=week;
				boolean isNoData=false;
				int serverWeeks = TimeUtill.CurrentWeek(-100);
				List<Analysis> analysis_this=new ArrayList<Analysis>();
				List<Analysis> analysis_last=new ArrayList<Analysis>();
				// Year 0 asks for the latest week with data: the week of the last summary's start
				// time, or the current week flagged as having no data.
				if(year==0){
					DayServer dayserver = new DayServer();
					Summary summ = dayserver.getSummarybyLast(memberId, true);
					if(summ!=null){
						short time[] = TimeUtill.getSleepTimeInfo(summ.getStartTime(),summ.getTimezone());
						y = time[0];
						w = (byte)time[2];
					}else{
						y = serverWeeks/100;
						w = serverWeeks%100;
						isNoData = true;
					}
				}
				if(weekServer!=null){
					List<DayServer.DataBean> datas = weekServer.queryWeekData(y,w, memberId, sex);
					LogUtil.log(TAG+" findData1 year:"+y+",week:"+w+",memberId:"+memberId+",sex:"+sex+",size:"+(datas==null?-1:datas.size())+",currentWeek:"+serverWeeks);
					// The shown key is stored before any averaging, so the arrow buttons step from
					// this week even when it is empty.
					graphDatas = weekServer.SleepInfo2GraphData(datas);
					setShowUITime(y*100+w);
					showLowContent = false;
					int sumTime = 0;
					boolean isCurrentWeek = false;
					if(datas!=null && datas.size()>0){
						int size = datas.size();
						for(int i=0;i<size;i++){
							Analysis analysis = datas.get(i).getAnaly();
							if(analysis!=null){
								sumTime+=analysis.getDuration();
								analysis_this.add(analysis);
							}
						}
						
						// Averaged over datas.size(); durations 420, 480 and 450 give 1350 / 3 =
						// 450 minutes.
						int avgTime = sumTime / datas.size();
						
						avgSleepTime = avgTime;
						// A key at or past the current week counts as current and is not compared
						// with the previous week.
						if((y*100+w)>=serverWeeks){
							isCurrentWeek = true;
						}
						if (!isCurrentWeek) {// 不是当前周，与上一周比较
							int year1=y;
							int week1=w;
							// Week 1 steps back to the last week of the previous year, whose count
							// comes from GetWeeksInYear.
							if (1==week1) {
								year1=year1-1;
								week1=TimeUtill.GetWeeksInYear(year1);
							}else{
								week1=week1-1;
							}
							int time=0;
							LogUtil.log(TAG+" findData2 year:"+year1+",week:"+week1+",memberId:"+memberId+",sex:"+sex);
							datas = weekServer.queryWeekData(year1,week1, memberId, sex);
							if(datas != null && datas.size()>0){
								int su = datas.size();
								for(int i=0;i<su;i++){
									time+=datas.get(i).getAnaly().getDuration();
									analysis_last.add(datas.get(i).getAnaly());
								}
								// The two averages are compared with a 0.1f tolerance, giving -1,
								// 0 or 1 as documented on compareResult.
								compareResult = SleepUtil.compareReault(avgTime, time/datas.size(), 0.1f);
							}
							
							if (compareResult != -2) {
								compareTimeAnim = true;
							}
						} else {
							compareTimeAnim = false;
						}
						showLowContent = true;
					}else{
						avgSleepTime = 0;
					}
					isDataLoad = true;
					createComm(analysis_this,analysis_last,isCurrentWeek);
					// datas is reassigned to the previous week only for past weeks, so when this
					// key is the current week it still holds the shown week's data.
					if(serverWeeks == y*100+w && (datas==null || datas.size()==0)){
						isNoData = true;//表示当前周，并且没有数据
					}
					handler.obtainMessage(1, isNoData).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * @title createGraph
	 * @param serailNumber
	 * @description 创建周图表
	 */
	public void createGraph(final int serailNumber) {
		MainActivity main = (MainActivity) getActivity();
		boolean islive = ActivityUtil.isActivityAlive(main);
		if (!islive) {//activity不可用
			return;
		}

		int min = -1;
		int max = -1;
		
		graph = new ClubGraphView(main, "", serailNumber);
		//添加占位数据序列
		GraphViewSeries series = new GraphViewSeries(createData(-1,9));
		graph.addSeries(series);
		graph.setData(graphDatas);
		
		if(graphDatas!=null && graphDatas.size()>0){
			graph.setOnAnimListener(onClubAnimLis);
		}
		
		horlabels.clear();
		horlabels.add("");
		horlabels.add("");
		// The week array is inserted between two blank labels to span the viewport from 0 to 8.
		horlabels.addAll(1,Arrays.asList(main.getResources().getStringArray(R.array.arr_week)));
		String[] s=new String[horlabels.size()];
		graph.setHorizontalLabels(horlabels.toArray(s));
		graph.setViewPort(0, 8);
		graph.setIsAnima(true);
		
		// min is the floor of the lowest first value of any series and max is the truncated
		// highest last value. Without data the range defaults to 22 and 8, with animation off.
		if(graphDatas!=null && graphDatas.size()>0){
			for(int i=0;i<graphDatas.size();i++){
				GraphViewData[] gvda = graphDatas.get(i);
				if(gvda!=null && gvda.length>0){
					if(min==-1){
						min = (int)Math.floor(gvda[0].valueY);
					}
					if(gvda[0].valueY<min){
						min = (int)Math.floor(gvda[0].valueY);
					}
					if(gvda[gvda.length-1].valueY>max){
						max = (int)gvda[gvda.length-1].valueY;
					}
				}
			}
		}else{
			min = 22;
			max = 8;
			graph.setIsAnima(false);
		}
		// When max is below min, 24 is added to keep the range ascending: 22 and 8 become 22 and
		// 32.
		if(max<min){
			max = max+24;
		}
		graph.setMinMaxY(min-1, max+1);
		
		GraphViewStyle gvs = graph.getGraphViewStyle();
		gvs.setTextSize(DensityUtil.sp2px(main, 12));
		gvs.setHorizontalLabelsColor(Color.parseColor("#4D7388"));
		gvs.setVerticalLabelsColor(getResources().getColor(R.color.white_50));
		gvs.setVerticalLabelsAlign(Align.RIGHT);
		// One vertical label per whole value from min-1 to max+1: 22 and 32 give 13 labels.
		gvs.setNumVerticalLabels((max+3-min));
		week_browse_view.removeAllViews();
		
		
		week_browse_view.addView(graph);
		graph.startAnima();
	}

	/**
	 * @Title : createData
	 * @param x
	 * @param length
	 * @return :
	 * @Description : 趋势图填充，-1填充空数据；其它填充假数据
	 */
	private GraphViewData[] createData(int x, int length) {
		GraphViewData[] gData = new GraphViewData[length];
		for (int i = 0; i < gData.length; i++) {
			if (x == -1) {
				gData[i] = new GraphViewData(i, i * 2);
			} else {
				gData[i] = new GraphViewData(x + 1, i * 2 + 1, (i % 4) + 1);
			}
		}
		return gData;
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * Runs on the load thread. It parses the stored comment JSON and builds the week comment from
	 * this week's and last week's analyses. For the current week the text is replaced with a
	 * not-yet-ended message and the risks are cleared, so updateUI hides the factor heading.
	 */
	private void createComm(List<Analysis> analysis_this,List<Analysis> analysis_last,boolean isCurrentWeek){
		AnalysisServer comment=new AnalysisServerImpi();
		AdviceCommentDao adviceComment=new AdviceCommentDao();
		String comm = adviceComment.getComment();
		AdviceComment adviceComm=new AdviceComment();
		adviceComm=adviceComm.parseJson(comm);
		advice_comm=comment.getWeekComment(analysis_this, analysis_last, adviceComm);
		if(isCurrentWeek){
			advice_comm.setComment(getResources().getString(R.string.ThisWeekNotEnd));
			advice_comm.getRisks().clear();
		}
	}
	@Override
	protected void clickLeftBtn() {
		int time = getShowUITime();
		short year = (short)(time/100);
		// The stored key is split back into year and week; week 1 wraps to the last week of the
		// previous year.
		byte week = (byte)(time%100);
		
		if(week==1){
			year--;
			week = (byte)TimeUtill.GetWeeksInYear(year);
		}else{
			week--;
		}
		findData(year,week,SleepApplication.getScreenManager().getCurrentUserMemberID(),
				SleepApplication.getScreenManager().getCurrentUserSex());
	}

	@Override
	protected void clickRightBtn() {
		int time = getShowUITime();
		short year = (short)(time/100);
		byte week = (byte)(time%100);
		// A week at or beyond the year's week count wraps to week 1 of the next year.
		if(week>=(byte)TimeUtill.GetWeeksInYear(year)){
			year++;
			week = 1;
		}else{
			week++;
		}
		
		findData(year,week,SleepApplication.getScreenManager().getCurrentUserMemberID(),
				SleepApplication.getScreenManager().getCurrentUserSex());
	}
	
	private void createTransAnima() {
		// Slides the content up from 100 pixels below into place over 500 ms.
		trans = new TranslateAnimation(0, 0, 100, 0);
		trans.setDuration(500);
		trans.setAnimationListener(animotionL);
	}
	/**
	 * The clicked position indexes the same risk list that FactorsAdapter shows, and opens a
	 * dialog for that risk.
	 */
	private AdapterView.OnItemClickListener onItemClick =new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			//展示dialog
			DialogUtil.createCommDialog(WeekBrowseFragment.this.getActivity(), advice_comm.getRisks().get(arg2),null);
		}
	};

}
