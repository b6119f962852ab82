package com.pelrerex.pro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Report_Advice;
import com.pelrerex.pro.dao.AdviceCommentDao;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.WeekServer;
import com.pelrerex.pro.server.impl.AdviceComment;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.FactorsAdapter;
import com.pelrerex.pro.ui.help.RamRecallUtil;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Week comment page: the comment on a week (year*100+week) against the week before, and its risk
 * list; tapping a risk opens its advice. MonthCommFragment does the same for months.
 */
public class WeekCommFragment extends BaseFragment {

	public static final byte FragmentIndex = 18;
	private static final String ACTION_fragmentIndex = "ActionWeekReceiver_comm";

	private TextView comm_summary;
	private ListView comm_advice;
	private View labelFactor;
	protected Report_Advice advice_comm;
	private boolean isDataLoad = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(layoutId(), null);
		comm_summary = (TextView) v.findViewById(R.id.tv_comm_comment);
		comm_advice = (ListView) v.findViewById(R.id.list_comm_factor);
		labelFactor = v.findViewById(R.id.ll_comm_factor);
		hasData = v.findViewById(R.id.ll_hasData);
		noData = v.findViewById(R.id.ll_noData);
		comm_advice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DialogUtil.createCommDialog(getActivity(), advice_comm.getRisks().get(position), null);
			}
		});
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
				showHeadTxt();
			}
		}
	}

	protected int layoutId() {
		return R.layout.fragment_week_comm;
	}

	/** Reads the period and the one before it, then builds the comment, off the UI thread. */
	private void findData(final int year, final int period) {
		final int memberId = SleepApplication.getScreenManager().getCurrentUserMemberID();
		final byte sex = SleepApplication.getScreenManager().getCurrentUserSex();
		LogUtil.log(TAG + " findData year:" + year + ",period:" + period + ",memberId:" + memberId);
		new Thread() {
			public void run() {
				List<Analysis> current = loadComment(year, period, memberId, sex,
						new AdviceComment().parseJson(new AdviceCommentDao().getComment()));
				setShowUITime(year * 100 + period);
				isDataLoad = true;
				handler.obtainMessage(1, current.size() == 0).sendToTarget();
			}
		}.start();
	}

	/** Sets advice_comm for the week against the week before; returns the week's nights. */
	protected List<Analysis> loadComment(int year, int week, int memberId, byte sex, AdviceComment adviceComm) {
		WeekServer weekServer = new WeekServer();
		List<Analysis> thisWeek = analysisOf(weekServer.queryWeekData(year, week, memberId, sex));
		int y = year;
		int w = week - 1;
		if (w < 1) {
			y--;
			w = TimeUtill.GetWeeksInYear(y);
		}
		List<Analysis> lastWeek = analysisOf(weekServer.queryWeekData(y, w, memberId, sex));
		advice_comm = new AnalysisServerImpi().getWeekComment(thisWeek, lastWeek, adviceComm);
		// A week still running gets the fixed "not ended" comment and no risks.
		if (year * 100 + week >= TimeUtill.CurrentWeek(-100)) {
			advice_comm.setComment(SleepApplication.getScreenManager().getString(R.string.ThisWeekNotEnd));
			advice_comm.getRisks().clear();
		}
		return thisWeek;
	}

	static List<Analysis> analysisOf(List<DayServer.DataBean> datas) {
		List<Analysis> list = new ArrayList<Analysis>();
		if (datas != null) {
			for (DayServer.DataBean bean : datas) {
				if (bean.getAnaly() != null) {
					list.add(bean.getAnaly());
				}
			}
		}
		return list;
	}

	protected void showHeadTxt() {
		Calendar c = TimeUtill.getCalendar(-100);
		int today = TimeUtill.getWeekKey(c);
		String wTime = TimeUtill.getWeekInfo(getActivity(), getShowUITime() / 100, getShowUITime() % 100)[1];
		if (getShowUITime() == today) {
			wTime = getString(R.string.Label_this_week);
		} else {
			c.add(Calendar.WEEK_OF_YEAR, -1);
			if (TimeUtill.getWeekKey(c) == getShowUITime()) {
				wTime = getString(R.string.Label_last_week);
			}
		}
		updateDateShowUI(wTime);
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
		showHeadTxt();
		if (advice_comm != null) {
			labelFactor.setVisibility(advice_comm.getRisks().size() == 0 ? View.GONE : View.VISIBLE);
			comm_summary.setText(advice_comm.getComment());
			comm_advice.setAdapter(new FactorsAdapter(advice_comm.getRisks(), getActivity()));
			ViewGroup.LayoutParams lp = comm_advice.getLayoutParams();
			lp.height = ActivityUtil.getListViewHeightBasedOnChildren(comm_advice);
			comm_advice.setLayoutParams(lp);
		}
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
		advice_comm = null;
	}

	@Override
	public byte FragmentIndex() {
		return FragmentIndex;
	}
}
