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
import com.pelrerex.pro.server.impl.AdviceComment;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.server.impl.SleepAdviceVo;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.FactorsAdapter;
import com.pelrerex.pro.ui.help.RamRecallUtil;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.steward.R;

import java.util.List;

/**
 * Month comment page: the comment on a month (year*100+month) against the month before, and its
 * risk list; tapping a risk opens its advice.
 */
public class MonthCommFragment extends BaseFragment {

	public static final byte FragmentIndex = 33;
	private static final String ACTION_fragmentIndex = "ActionMonthReceiver_Comm";

	private TextView comm_summary;
	private ListView comm_advice;
	private View labelFactor;
	private Report_Advice advice_comm;
	private boolean isDataLoad = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_month_comm, null);
		comm_summary = (TextView) v.findViewById(R.id.tv_comm_comment);
		comm_advice = (ListView) v.findViewById(R.id.list_comm_factor);
		labelFactor = v.findViewById(R.id.ll_comm_factor);
		hasData = v.findViewById(R.id.ll_hasData);
		noData = v.findViewById(R.id.ll_noData);
		comm_advice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DialogUtil.createCommDialog(getActivity(), (SleepAdviceVo) advice_comm.getRisks().get(position), null);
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

	/** Reads the month and the month before it, then builds the comment, off the UI thread. */
	private void findData(final int year, final int month) {
		final int memberId = SleepApplication.getScreenManager().getCurrentUserMemberID();
		final byte sex = SleepApplication.getScreenManager().getCurrentUserSex();
		LogUtil.log(TAG + " findData year:" + year + ",month:" + month + ",memberId:" + memberId);
		new Thread() {
			public void run() {
				List<Analysis> thisMonth = WeekCommFragment.analysisOf(MonthBrowseFragment.queryMonthData(year, month, memberId, sex));
				int y = month == 1 ? year - 1 : year;
				int m = month == 1 ? 12 : month - 1;
				List<Analysis> lastMonth = WeekCommFragment.analysisOf(MonthBrowseFragment.queryMonthData(y, m, memberId, sex));
				AdviceComment adviceComm = new AdviceComment().parseJson(new AdviceCommentDao().getComment());
				advice_comm = new AnalysisServerImpi().getMonthComment(thisMonth, lastMonth, adviceComm);
				setShowUITime(year * 100 + month);
				isDataLoad = true;
				handler.obtainMessage(1, thisMonth.size() == 0).sendToTarget();
			}
		}.start();
	}

	private void showHeadTxt() {
		updateDateShowUI(MonthBrowseFragment.monthText(getShowUITime()));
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
