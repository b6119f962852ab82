package com.pelrerex.pro.fragment;

import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.server.impl.AdviceComment;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.steward.R;

import java.util.List;

/**
 * Month comment page: the comment on a month (year*100+month) against the month before, and its
 * risk list; tapping a risk opens its advice.
 */
public class MonthCommFragment extends WeekCommFragment {

	public static final byte FragmentIndex = 33;
	private static final String ACTION_fragmentIndex = "ActionMonthReceiver_Comm";

	@Override
	protected int layoutId() {
		return R.layout.fragment_month_comm;
	}

	/** Sets advice_comm for the month against the month before; returns the month's nights. */
	@Override
	protected List<Analysis> loadComment(int year, int month, int memberId, byte sex, AdviceComment adviceComm) {
		List<Analysis> thisMonth = analysisOf(MonthBrowseFragment.queryMonthData(year, month, memberId, sex));
		int y = month == 1 ? year - 1 : year;
		int m = month == 1 ? 12 : month - 1;
		List<Analysis> lastMonth = analysisOf(MonthBrowseFragment.queryMonthData(y, m, memberId, sex));
		advice_comm = new AnalysisServerImpi().getMonthComment(thisMonth, lastMonth, adviceComm);
		return thisMonth;
	}

	@Override
	protected void showHeadTxt() {
		updateDateShowUI(MonthBrowseFragment.monthText(getShowUITime()));
	}

	@Override
	public String getAction() {
		return ACTION_fragmentIndex;
	}

	@Override
	public byte FragmentIndex() {
		return FragmentIndex;
	}
}
