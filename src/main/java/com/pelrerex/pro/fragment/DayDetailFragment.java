package com.pelrerex.pro.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.impl.DayGrphOrderServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.DayReportGraphs;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.steward.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lower half of a night report: the night's graphs, in the user's graph order, as
 * DaySmallSleepFragment shows them for a nap.
 */
public class DayDetailFragment extends Fragment {
	private static final String TAG = DayDetailFragment.class.getSimpleName();

	private int findSleepTime;
	private ListView listview;
	private View hasData;
	private View noData;
	private DayReportGraphs reportGraphs;
	private List<DayReportGraphs.GraphItemBean> findDataBean = new ArrayList<DayReportGraphs.GraphItemBean>();

	public void setFindSleepTime(int time) {
		findSleepTime = time;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_day_detail, null);
		listview = (ListView) v.findViewById(R.id.listview);
		hasData = v.findViewById(R.id.ll_hasData);
		noData = v.findViewById(R.id.ll_noData);
		reportGraphs = new DayReportGraphs(getActivity(), listview);
		findData(findSleepTime);
		return v;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!ActivityUtil.isActivityAlive(getActivity()) || getView() == null) {
				return;
			}
			boolean has = msg.what == 1;
			hasData.setVisibility(has ? View.VISIBLE : View.GONE);
			noData.setVisibility(has ? View.GONE : View.VISIBLE);
			if (has) {
				reportGraphs.setDataAndNotify(findDataBean);
				ViewGroup.LayoutParams params = listview.getLayoutParams();
				params.height = ActivityUtil.getListViewHeightBasedOnChildren(listview);
				listview.setLayoutParams(params);
				listview.setFocusable(false);
			}
		}
	};

	private void findData(final int time) {
		new Thread() {
			public void run() {
				Summary summ = new Summary();
				summ.setMemberId(SleepApplication.getScreenManager().getCurrentUserMemberID());
				summ.setStartTime(time);
				DayServer.DataBean dataBean = null;
				if (time != 0) {
					dataBean = new DayServer().findDayData(summ, true, (byte) 0, SleepApplication.getScreenManager().getCurrentUserSex());
				}
				LogUtil.log(TAG + " findData time:" + time + ",bean:" + dataBean);
				List<DayReportGraphs.GraphItemBean> beans = new ArrayList<DayReportGraphs.GraphItemBean>();
				if (dataBean != null) {
					Detail detail = dataBean.getDetail();
					boolean hasEnviron = detail == null || (detail.geteTemp() != null && detail.geteTemp().length > 0);
					byte[] order = new DayGrphOrderServerImpi(SleepApplication.getScreenManager(), hasEnviron).getOrderData();
					for (int i = 0; i < order.length; i++) {
						DayReportGraphs.GraphItemBean bean = reportGraphs.getGraphBean(dataBean, order[i]);
						if (bean != null) {
							beans.add(bean);
						}
					}
				}
				findDataBean = beans;
				handler.sendEmptyMessage(dataBean == null ? 0 : 1);
			}
		}.start();
	}
}
