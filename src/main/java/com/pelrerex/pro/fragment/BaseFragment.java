package com.pelrerex.pro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.utils.ActivityUtil;

/**
 * Base of the report pages. A page loads on a worker thread and posts message 1 to handler with
 * its no-data flag; the handler swaps the has-data and no-data views and calls updateUI. The page
 * shown (year*100+week, year*100+month or a start time) goes to MainActivity while visible.
 */
public abstract class BaseFragment extends Fragment {

	protected final String TAG = getClass().getSimpleName();

	/** Set by LoopFragment: locks the pager and tells whether the host has resumed. */
	protected LoopFragment.StopScrollCB stopScrollCb;
	/** The key of the page this fragment shows, given by LoopFragment. */
	protected int fragmentIndex;
	protected boolean isNoData;
	protected View hasData;
	protected View noData;

	private int showUITime;
	private int serailNumber;

	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (!ActivityUtil.isActivityAlive(getActivity()) || getView() == null) {
					return;
				}
				boolean noDataFlag = msg.obj instanceof Boolean && (Boolean) msg.obj;
				goneHasData(noDataFlag);
				updateUI(msg.obj);
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			disposeReceive(intent);
		}
	};
	private boolean receiverOn = false;

	public void setStopScrollCb(LoopFragment.StopScrollCB stopScrollCb) {
		this.stopScrollCb = stopScrollCb;
	}

	public void setIsNoData(boolean isNoData) {
		this.isNoData = isNoData;
	}

	public void setFragmentIndex(int fragmentIndex) {
		this.fragmentIndex = fragmentIndex;
	}

	public int getShowUITime() {
		return showUITime;
	}

	/**
	 * Also hands the time to MainActivity while this page is the one shown, so the calendar and a
	 * report switch open on it.
	 */
	public void setShowUITime(int showUITime) {
		this.showUITime = showUITime;
		if (getUserVisibleHint() && getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setCurrentShowUITime(showUITime);
		}
	}

	public int getSerailNumber() {
		return serailNumber;
	}

	public void setSerialNumber(int serailNumber) {
		this.serailNumber = serailNumber;
	}

	/** Shows the no-data view when isNoData is true, else the data view. */
	protected void goneHasData(boolean isNoData) {
		if (hasData != null) {
			hasData.setVisibility(isNoData ? View.GONE : View.VISIBLE);
		}
		if (noData != null) {
			noData.setVisibility(isNoData ? View.VISIBLE : View.GONE);
		}
	}

	/** Puts the page's date text in MainActivity's header while this page is the one shown. */
	protected void updateDateShowUI(String str) {
		MainActivity main = (MainActivity) getActivity();
		if (ActivityUtil.isActivityAlive(main) && getUserVisibleHint()) {
			main.changeMainHeadText(str);
			main.setCurrentShowUITime(showUITime);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && showUITime != 0 && getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setCurrentShowUITime(showUITime);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		String action = getAction();
		if (action != null && !receiverOn) {
			getActivity().registerReceiver(receiver, new IntentFilter(action));
			receiverOn = true;
		}
	}

	@Override
	public void onPause() {
		if (receiverOn) {
			getActivity().unregisterReceiver(receiver);
			receiverOn = false;
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		destroyData();
		super.onDestroyView();
	}

	/**
	 * Handles a broadcast of getAction(). Returns true when handled.
	 */
	public boolean disposeReceive(Intent in) {
		return false;
	}

	protected abstract void updateUI(Object obj);

	protected abstract void clickLeftBtn();

	protected abstract void clickRightBtn();

	public abstract String getAction();

	protected abstract void destroyData();

	public abstract byte FragmentIndex();
}
