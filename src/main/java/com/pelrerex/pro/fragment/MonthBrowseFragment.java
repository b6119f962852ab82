package com.pelrerex.pro.fragment;

import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.ClubGraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.RamRecallUtil;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Month report page: one bar per night of the month (year*100+month), from falling asleep to
 * getting up, and the month's average sleep time.
 */
public class MonthBrowseFragment extends BaseFragment {

	public static final byte FragmentIndex = 32;
	private static final String ACTION_fragmentIndex = "ActionMonthReceiver_Browse";

	private LinearLayout month_browse_view;
	private TextView sleepH;
	private TextView sleepM;
	private List<GraphViewData[]> graphDatas;
	private int days = 31;
	private int avgSleepTime = 0;
	private boolean isDataLoad = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_month_browse, null);
		month_browse_view = (LinearLayout) v.findViewById(R.id.month_browse_report_viewLayout);
		sleepH = (TextView) v.findViewById(R.id.tv_month_hours);
		sleepM = (TextView) v.findViewById(R.id.tv_month_minute);
		hasData = v.findViewById(R.id.ll_hasData);
		noData = v.findViewById(R.id.ll_noData);
		goneHasData(isNoData);
		isDataLoad = false;
		if (stopScrollCb == null) {
			RamRecallUtil.go2SplashActivity();
		} else if (isNoData) {
			updateDateShowUI("");
		} else if (!stopScrollCb.getResumed() && stopScrollCb.getInitSetData() == fragmentIndex) {
			findData(fragmentIndex / 100, fragmentIndex % 100);
		}
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (stopScrollCb != null && stopScrollCb.getResumed() && isVisibleToUser && !isNoData) {
			if (!isDataLoad) {
				findData(fragmentIndex / 100, fragmentIndex % 100);
			} else {
				updateDateShowUI(monthText(getShowUITime()));
			}
		}
	}

	/**
	 * The nights (night-length records) of a month, month 1..12, each with its summary, detail and
	 * analysis, oldest first.
	 */
	static List<DayServer.DataBean> queryMonthData(int year, int month, int memberId, byte sex) {
		List<DayServer.DataBean> datas = new ArrayList<DayServer.DataBean>();
		List<Summary> summs = new SummaryDao().getAllSummary(memberId);
		if (summs == null) {
			return datas;
		}
		DayServer dayServer = new DayServer();
		for (Summary summ : summs) {
			// in the zone the night was recorded in, as the week report reads it
			Calendar c = TimeUtill.getCalendar(summ.getTimezone());
			c.setTimeInMillis(summ.getStartTime() * 1000L);
			if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) + 1 == month
					&& SleepUtil.judgeNight(summ.getRecordCount() * summ.getRecordStep())) {
				// Any find state other than -2..1 keeps this summary and loads its detail and analysis.
				DayServer.DataBean bean = dayServer.findDayData(summ, true, (byte) 2, sex);
				if (bean != null) {
					datas.add(bean);
				}
			}
		}
		return datas;
	}

	static String monthText(int time) {
		return String.format("%d-%02d", time / 100, time % 100);
	}

	private void findData(final int year, final int month) {
		final int memberId = SleepApplication.getScreenManager().getCurrentUserMemberID();
		final byte sex = SleepApplication.getScreenManager().getCurrentUserSex();
		LogUtil.log(TAG + " findData year:" + year + ",month:" + month + ",memberId:" + memberId);
		setSerialNumber(getSerailNumber() + 1);
		new Thread() {
			public void run() {
				List<DayServer.DataBean> datas = queryMonthData(year, month, memberId, sex);
				Calendar c = Calendar.getInstance();
				c.set(year, month - 1, 1);
				days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				List<GraphViewData[]> list = new ArrayList<GraphViewData[]>();
				int sumTime = 0;
				int count = 0;
				for (DayServer.DataBean bean : datas) {
					Summary summ = bean.getSumm();
					c = TimeUtill.getCalendar(summ.getTimezone());
					c.setTimeInMillis(summ.getStartTime() * 1000L);
					int day = c.get(Calendar.DAY_OF_MONTH);
					double start = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0;
					if (start < 12) {
						start += 24;
					}
					double end = start + summ.getRecordCount() * summ.getRecordStep() / 3600.0;
					Analysis analy = bean.getAnaly();
					if (analy != null) {
						sumTime += analy.getDuration();
						count++;
					}
					// Evening starts sit on the day's bar; starts before noon and end hours run past
					// 24 to the morning, as in the week graph.
					list.add(new GraphViewData[] { new GraphViewData(day, start), new GraphViewData(day, end) });
				}
				avgSleepTime = count == 0 ? 0 : sumTime / count;
				graphDatas = list;
				setShowUITime(year * 100 + month);
				isDataLoad = true;
				handler.obtainMessage(1, datas.size() == 0).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void updateUI(Object obj) {
		MainActivity main = (MainActivity) getActivity();
		if (!ActivityUtil.isActivityAlive(main)) {
			return;
		}
		if (stopScrollCb != null) {
			stopScrollCb.onResumed();
		}
		updateDateShowUI(monthText(getShowUITime()));
		sleepH.setText(String.valueOf(avgSleepTime / 60));
		sleepM.setText(String.valueOf(avgSleepTime % 60));
		createGraph(main);
	}

	private void createGraph(MainActivity main) {
		ClubGraphView graph = new ClubGraphView(main, "", getSerailNumber());
		GraphViewData[] empty = new GraphViewData[days + 2];
		for (int i = 0; i < empty.length; i++) {
			empty[i] = new GraphViewData(i, i * 2);
		}
		graph.addSeries(new GraphViewSeries(empty));
		graph.setData(graphDatas);
		String[] labels = new String[days + 2];
		for (int i = 0; i < labels.length; i++) {
			// Every fifth day is labelled, with blank edges.
			labels[i] = (i == 1 || (i > 0 && i <= days && i % 5 == 0)) ? String.valueOf(i) : "";
		}
		graph.setHorizontalLabels(labels);
		graph.setViewPort(0, days + 1);
		int min = 22;
		int max = 32;
		if (graphDatas != null && graphDatas.size() > 0) {
			min = -1;
			max = -1;
			for (GraphViewData[] d : graphDatas) {
				if (min == -1 || d[0].valueY < min) {
					min = (int) Math.floor(d[0].valueY);
				}
				if (d[d.length - 1].valueY > max) {
					max = (int) Math.ceil(d[d.length - 1].valueY);
				}
			}
			graph.setIsAnima(true);
		} else {
			graph.setIsAnima(false);
		}
		graph.setMinMaxY(min - 1, max + 1);
		GraphViewStyle gvs = graph.getGraphViewStyle();
		gvs.setTextSize(DensityUtil.sp2px(main, 12));
		gvs.setHorizontalLabelsColor(Color.parseColor("#4D7388"));
		gvs.setVerticalLabelsColor(getResources().getColor(R.color.white_50));
		gvs.setVerticalLabelsAlign(Align.RIGHT);
		gvs.setNumVerticalLabels(max + 3 - min);
		month_browse_view.removeAllViews();
		month_browse_view.addView(graph);
		graph.startAnima();
	}

	@Override
	protected void clickLeftBtn() {
	}

	@Override
	protected void clickRightBtn() {
	}

	@Override
	public String getAction() {
		return ACTION_fragmentIndex;
	}

	@Override
	protected void destroyData() {
		graphDatas = null;
	}

	@Override
	public byte FragmentIndex() {
		return FragmentIndex;
	}
}
