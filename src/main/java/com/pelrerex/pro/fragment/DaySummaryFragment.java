package com.pelrerex.pro.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.AnalysisServer;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.FragCallBack;
import com.pelrerex.pro.view.DaySummaryView;
import com.pelrerex.steward.R;

/**
 * Upper half of a night report: the night's summary and its score. Tapping the score slides in
 * the deduction points (DaySummaryScorePoint) and locks the day pager until Back closes them.
 */
public class DaySummaryFragment extends Fragment implements FragCallBack {
	private static final String TAG = DaySummaryFragment.class.getSimpleName();

	private int findSleepTime;
	private DayReportFragment.DayReportCB reportCb;
	private DaySummaryView summView;
	private View scoreView;
	private View tvScore;
	private View hasData;
	private View noData;
	private DayServer.DataBean dataBean;
	private AnalysisServer.CommentAdvice comm;
	private DaySummaryScorePoint scorePoint;

	public void setDayReportCb(DayReportFragment.DayReportCB reportCb) {
		this.reportCb = reportCb;
	}

	public void setFindSleepTime(int time) {
		findSleepTime = time;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_day_summary, null);
		summView = (DaySummaryView) v.findViewById(R.id.view_day_summary);
		scoreView = v.findViewById(R.id.ll_score);
		tvScore = v.findViewById(R.id.tv_score);
		hasData = v.findViewById(R.id.ll_hasData);
		noData = v.findViewById(R.id.ll_noData);
		tvScore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPoints();
			}
		});
		findData(findSleepTime);
		return v;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!ActivityUtil.isActivityAlive(getActivity()) || getView() == null) {
				return;
			}
			hasData.setVisibility(dataBean == null ? View.GONE : View.VISIBLE);
			noData.setVisibility(dataBean == null ? View.VISIBLE : View.GONE);
			if (dataBean != null) {
				summView.setSummary(dataBean.getSumm());
				Analysis analy = dataBean.getAnaly();
				if (analy != null) {
					scoreView.setVisibility(View.VISIBLE);
					comm = new AnalysisServerImpi().parseComment(analy.getAdvice(), AnalysisServer.Comment_night);
					newScorePoint();
				} else {
					scoreView.setVisibility(View.GONE);
				}
			}
		}
	};

	private void findData(final int time) {
		new Thread() {
			public void run() {
				DayServer.DataBean bean = null;
				if (time != 0) {
					Summary summ = new Summary();
					summ.setMemberId(SleepApplication.getScreenManager().getCurrentUserMemberID());
					summ.setStartTime(time);
					bean = new DayServer().findDayData(summ, true, (byte) 0, SleepApplication.getScreenManager().getCurrentUserSex());
				}
				LogUtil.log(TAG + " findData time:" + time + ",bean:" + bean);
				dataBean = bean;
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	private boolean newScorePoint() {
		if (!(getActivity() instanceof MainActivity) || comm == null) {
			return false;
		}
		scoreView.findViewById(R.id.img_anysis).setVisibility(View.VISIBLE);
		scorePoint = new DaySummaryScorePoint(scoreView, getActivity(), comm, dataBean.getAnaly().getScale(),
				(MainActivity) getActivity());
		return true;
	}

	private void showPoints() {
		if (DaySummaryScorePoint.ScorePointShowing || !newScorePoint()) {
			return;
		}
		((MainActivity) getActivity()).setFragCallBack(this);
		scorePoint.startAnim(true);
		if (reportCb != null) {
			reportCb.change2Analysis(true);
		}
	}

	@Override
	public boolean canGoBack() {
		return scorePoint != null && DaySummaryScorePoint.ScorePointShowing && !scorePoint.isNotCanBack();
	}

	@Override
	public void goBack() {
		if (scorePoint != null) {
			scorePoint.setScoreViewGone();
		}
		if (reportCb != null) {
			reportCb.change2Analysis(false);
		}
	}

	@Override
	public void changeMainHeader(boolean isMain) {
	}
}
