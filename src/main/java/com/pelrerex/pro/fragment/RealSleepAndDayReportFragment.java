/*
 * Shows a member's sleep summaries as swipeable pages, one per summary in list order, optionally
 * followed by a live sleep page as the last page. Summaries load on a worker thread and reach the
 * UI through the handler, which builds the adapter on first load and refreshes it on later loads.
 * The page listener then updates the main activity's title, flip arrows and one-time guide
 * dialogs. A broadcast receiver and the report callback let other screens move between pages, add
 * or drop the newest summary, or ask for a reload. The receiver is registered in onCreateView and
 * unregistered in onDestroyView.
 */
package com.pelrerex.pro.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.RemarkTimePreference;
import com.pelrerex.pro.dao.ReportNewUtils;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.guide.DayReportGuide;
import com.pelrerex.pro.ui.guide.MonitorGuide;
import com.pelrerex.pro.ui.guide.SeeScoreGuide;
import com.pelrerex.pro.ui.help.RamRecallUtil;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.StopScrollViewPager;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.List;

/**
 * 实时睡眠界面与晚报界面
 */
@SuppressLint("HandlerLeak")
public class RealSleepAndDayReportFragment extends Fragment {
	private static final String TAG = RealSleepAndDayReportFragment.class
			.getSimpleName();
	private StopScrollViewPager viewPager;
	public static final String SelectTime = "SelectTime";
	public static final String Action = "RealSleepAndDayReportFragment";
	/**
	 * Values carried in the SelectTime extra: 1000 moves to the final page, -1 and 1 step one page
	 * back or forward, and any other value is matched against summary start times.
	 */
	public static final int Action_move2Last = 1000;
	public static final int Move2Before = -1;
	public static final int Move2Next = 1;
	private MyAdapter adapter;
	/**
	 * When true, the adapter adds one live sleep page after all report pages, so report pages keep
	 * the same indexes as the summs list.
	 */
	private boolean needSleepFragment = true;

	/**
	 * Set only on the main thread by the handler; the worker thread in findData fills its own
	 * local list. Each report page index equals its index in this list.
	 */
	List<Summary> summs;

	/** 是否需要切换到实时界面 */
	public static boolean need2RealTime = false;
	 /**
	  * Static, so every instance shares it; onPageSelected sets it to true only when the final
	  * page is selected.
	  */
	 public static boolean move2Last =true;

	/**
	 * @param needSleepFragment
	 *            是否需要实时睡眠页面
	 */
	public void setNeedSleepFragment(boolean needSleepFragment) {
		this.needSleepFragment = needSleepFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.log(TAG + " onCreateView--------");
		// The view is built before any data arrives; the pager gets its adapter later, in the
		// handler.
		View v = inflater.inflate(R.layout.fragment_loop, null);
		viewPager = (StopScrollViewPager) v.findViewById(R.id.loopViewPager);
		findData(SleepApplication.getScreenManager().getCurrentUserMemberID());
		IntentFilter filter = new IntentFilter(Action);
		// Unregistered in onDestroyView, so every created view has one matching unregister.
		getActivity().registerReceiver(receiver, filter);
		guideSetting = getActivity().getSharedPreferences("guide", Context.MODE_PRIVATE);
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

	private void findData(final int memberId) {
		new Thread() {
			public void run() {
				super.run();
				long time1 = System.currentTimeMillis();
				SummaryDao summDao = new SummaryDao();
				// This local list shadows the field; it reaches the UI thread only as the message
				// object.
				List<Summary> summs = summDao.getAllSummary(memberId);
				int size = (summs == null ? 0 : summs.size());
				LogUtil.log(TAG + " findData memId:" + memberId + ",size:"
						+ size);
				if (size > 0) {
					MainActivity main = (MainActivity) getActivity();
					if (ActivityUtil.isActivityAlive(main)) {
						// When viewing another member's report, that member's newest summary start
						// time is recorded through ReportNewUtils.
						if (main.getWhoseReport() != MainActivity.MY_REPORT) {
							ReportNewUtils util = new ReportNewUtils(main);
							util.setLookDayReportRemark(memberId, summs.get(size - 1)
									.getStartTime());
						}
					}
				}
				long time2 = System.currentTimeMillis();
				// Pads the load to at least 300 ms. Example: a query that takes 120 ms is followed
				// by a 180 ms sleep.
				int time = 300;
				if ((time2 - time1) < time) {
					try {
						Thread.sleep(time - (time2 - time1));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Message 1 carries the list, which may be null when nothing is stored.
				handler.obtainMessage(1, summs).sendToTarget();
			}
		}.start();
	}

	private SharedPreferences guideSetting;
	private MonitorGuide monitorGuide;
	private DayReportGuide dayReportGuide;
	private SeeScoreGuide seeScoreGuide;
	
	private OnPageChangeListener onPageChange = new OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			MainActivity main = (MainActivity) getActivity();
			if (ActivityUtil.isActivityAlive(main)) {
				//左右高亮逻辑
				if (position == adapter.getCount() -1) {
					move2Last=true;
				}else  {
					move2Last=false;
				}
				// Stays empty only when the live-page branch returns early before the header
				// update.
				String str = "";
				if (position == adapter.getCount() - 1
						&& needSleepFragment) {
					str = getResources().getString(R.string.label_today);
					main.setRightAppMonitor();
					main.showExceptions(true);
					if(sleepFragment != null){
					    sleepFragment.isDetached();
					}
					DeviceServer deviceServer = SleepApplication
							.getScreenManager().getDeviceServer();
					if (deviceServer == null) {
						RamRecallUtil.go2SplashActivity();
						return;
					}
					// The monitor guide is shown only for the user's own report, only while the
					// device's collect state is not 1, and only until the "monitorGuide" flag is
					// cleared.
					if (main.getWhoseReport() == MainActivity.MY_REPORT
							&& deviceServer.getCollectState() != 1) {
						boolean monitorGuideShow = guideSetting.getBoolean("monitorGuide", true);
						if(monitorGuideShow){
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// another tab may have replaced this page meanwhile
									if (getActivity() == null) {
										return;
									}
									boolean hasExceptions = MainActivity.exceptDrawable.size()>0;
									if(monitorGuide == null){
										monitorGuide = new MonitorGuide(getActivity(), hasExceptions);
									}
									monitorGuide.setOnDismissListener(new OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											guideSetting.edit().putBoolean("monitorGuide", false).commit();
											// After the guide closes, the pager steps back one
											// page from the live page.
											viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
										}
									});
									monitorGuide.show();
								}
							},500);
						}
					}
				} else {
					if (summs != null && summs.size() != 0) {
						// Safe indexing here relies on this branch running only for report pages,
						// which come before the live page.
						Summary summ = summs.get(position);
						int remarkTime = summ.getStartTime();
						// The start time is moved back 21600 seconds before it is formatted as a
						// day label in the summary's own time zone.
						str = TimeUtill.getDayInfoBySecond(remarkTime -21600, summ.getTimezone());
						boolean canClick = true;
						main.initMainHead(canClick, MainActivity.RightBtn_Shareed);
						main.setCurrentShowUITime(remarkTime);// 用来在主Activity中记录当前显示的是哪个报告
						
						// getItem builds a new fragment on each call, so this instance is used
						// only to test which kind of page sits at this position.
						Fragment frag = adapter.getItem(position);
				         if (main.getWhoseReport() == MainActivity.MY_REPORT) {
				        	 if (frag instanceof DayReportFragment) {
								boolean dayReportGuideShow = guideSetting.getBoolean("dayReportGuide", true);
								if(dayReportGuideShow){
									if(dayReportGuide == null){
										dayReportGuide = new DayReportGuide(getActivity());
									}
									dayReportGuide.setOnDismissListener(new OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											guideSetting.edit().putBoolean("dayReportGuide", false).commit();
											// Searches forward from the current page. getItem
											// assigns sleepFragment before the == reads it, so
											// with a live page the match is the final index.
											// Without one the index stays 0.
											int curIdx = viewPager.getCurrentItem();
											int sleepMonitorIdx = 0;
											for (int i = curIdx; i < adapter.getCount(); i++) {
												if(adapter.getItem(i) == sleepFragment){
													sleepMonitorIdx = i;
													break;
												}
											}
											LogUtil.log("sleepMonitorIdx:"+sleepMonitorIdx+",adapter.getCount:"+adapter.getCount()+",sleepFragment:"+(sleepFragment==null)+",curIdx:"+curIdx);
											viewPager.setCurrentItem(sleepMonitorIdx, true);
										}
									});
									dayReportGuide.show();
								}else{
									// The score guide is offered only after the day report guide
									// flag is cleared, and its flag is never written here.
									boolean seeScoreGuideShow = guideSetting.getBoolean("seeScoreGuide", true);
									if(seeScoreGuideShow){
										if(seeScoreGuide == null){
											seeScoreGuide = new SeeScoreGuide(getActivity());
										}
										seeScoreGuide.show();
									}
								}
							}else if (frag instanceof DaySmallSleepFragment) {
								boolean dayReportGuideShow = guideSetting.getBoolean("dayReportGuide", true);
								if(dayReportGuideShow){
									if(dayReportGuide == null){
										dayReportGuide = new DayReportGuide(getActivity());
									}
									dayReportGuide.setOnDismissListener(new OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											guideSetting.edit().putBoolean("dayReportGuide", false).commit();
											int curIdx = viewPager.getCurrentItem();
											int sleepMonitorIdx = 0;
											for (int i = curIdx; i < adapter.getCount(); i++) {
												if(adapter.getItem(i) == sleepFragment){
													sleepMonitorIdx = i;
													break;
												}
											}
											viewPager.setCurrentItem(sleepMonitorIdx, true);
										}
									});
									dayReportGuide.show();
								}
							}
				         }
					} else {
						// No summaries: the only report page is the no-data placeholder, which
						// gets a generic title.
						str = getResources().getString(R.string.ReportDayTitle);
						boolean canClick = true;
						main.initMainHead(canClick, MainActivity.RightBtn_Shareed);
						if (main.getWhoseReport() == MainActivity.MY_REPORT) {
							boolean dayReportGuideShow = guideSetting.getBoolean("dayReportGuide", true);
							if(dayReportGuideShow){
								if(dayReportGuide == null){
									dayReportGuide = new DayReportGuide(getActivity());
								}
								dayReportGuide.setOnDismissListener(new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										guideSetting.edit().putBoolean("dayReportGuide", false).commit();
										int curIdx = viewPager.getCurrentItem();
										int sleepMonitorIdx = 0;
										for (int i = curIdx; i < adapter.getCount(); i++) {
											if(adapter.getItem(i) == sleepFragment){
												sleepMonitorIdx = i;
												break;
											}
										}
										LogUtil.log("sleepMonitorIdx:"+sleepMonitorIdx+",adapter.getCount:"+adapter.getCount()+",sleepFragment:"+(sleepFragment==null)+",curIdx:"+curIdx);
										viewPager.setCurrentItem(sleepMonitorIdx, true);
									}
								});
								dayReportGuide.show();
							}
						}
					}
				}
				main.changeMainHeadText(str);
				//左右高亮逻辑
				if (position == adapter.getCount() - 1) {
				main.changeFlipPager(true, false); 
				}else if(position == 0){
					main.changeFlipPager(false,true);
				} else {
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

	/**
	 * Runs on the thread that created the fragment, so summs, adapter and viewPager are touched
	 * only from the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// the load may answer after another tab has replaced this page
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
			case 1:
				LogUtil.log(TAG + " handler findDataSuccess adapter:" + (adapter == null)
						+ ",needSleepFragment:" + needSleepFragment);
				summs = (List<Summary>) msg.obj;
				if (adapter == null) {
					// Child fragment manager, so the page fragments belong to this fragment and go
					// away with it.
					adapter = new MyAdapter(getChildFragmentManager());
					viewPager.setOnPageChangeListener(onPageChange);
					try {
						viewPager.setAdapter(adapter);
					} catch (Exception e) {
						return;
					}
					// 切换到哪个item
					int count = (summs == null ? 0 : summs.size());
					// Example: with the live page and 5 summaries there are 6 pages, and
					// getNeed2Index picks 5 (live) or 4 (newest report). Without it, the newest
					// report (4) is picked.
					int currentItem = needSleepFragment ? getNeed2Index(count)
							: Math.max(count - 1, 0);
					viewPager.setCurrentItem(currentItem, true);
					// The pager already sits at 0, so choosing 0 raises no page change, and the
					// listener is called directly.
					if (currentItem == 0) {
						onPageChange.onPageSelected(currentItem);
					}
				} else {
					try {
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// On a reload the pager goes to the newest report, just before the live page
					// when that page is shown.
					int reloadItem = needSleepFragment ? adapter.getCount() - 2
							: adapter.getCount() - 1;
					viewPager.setCurrentItem(reloadItem, true);
					onPageChange.onPageSelected(reloadItem);
				}
				break;
			default:
				break;
			}
		}
	};

	/** 返回需要显示的界面 */
	private int getNeed2Index(int dataSize) {
		// Only the hour of this calendar is used, to pick the starting page.
		Calendar c = TimeUtill.getCalendar(-100f);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int re = 0;
		if (need2RealTime) {
			re = adapter.getCount() - 1;
			need2RealTime = false;
		} else {
			// From 08:00 up to 20:00 the stored last sleep state decides: true opens the live
			// page, false opens the newest report. Outside those hours the final page opens.
			if (hour < 20 && hour >= 8) {
				RemarkTimePreference sp = new RemarkTimePreference(
						SleepApplication.getScreenManager());
				if (sp.getLastSleepState()) {
					re = adapter.getCount() - 1;
				} else {
					re = adapter.getCount() - 2;
				}
			} else {
				re = adapter.getCount() - 1;
			}
		}
		// With no data, the final page is the live page, since the placeholder comes before it.
		if (dataSize == 0) {
			re = adapter.getCount() - 1;// 如果没有晚报 则只剩下实时睡眠界面
		}
		return re;
	}

	private class MyAdapter extends FragmentStatePagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if (position == this.getCount() - 1  && needSleepFragment) {// 最后一个的时候
					// Each call replaces the held SleepFragment, so sleepFragment always points to
					// the one most recently built.
					sleepFragment = new SleepFragment();
					sleepFragment.setCreateNewReportCB(reportCB);
				fragment = sleepFragment;
			} else {// 非最后一个(昨日睡眠或者多个)
				if (summs != null && summs.size() != 0) {
					Summary summ = summs.get(position);
					// SleepUtil.judgeNight on the duration decides between a night report page and
					// a nap summary page.
					if (SleepUtil.judgeNight(summ.getDuration())) {
						/**夜报*/
						DayReportFragment fg = new DayReportFragment();
						fragment = fg;
						fg.setCreateNewReportCB(reportCB);
						fg.setFindSleepTime(summ.getStartTime());
					} else {
						/**小睡小结*/
						DaySmallSleepFragment fg = new DaySmallSleepFragment();
						fragment = fg;
						fg.setFindSummTime(summ.getStartTime());
					}
				} else {
					// 无数据的时候
					DaySmallSleepFragment fg = new DaySmallSleepFragment();
					fragment = fg;
					fg.setIsNoData(true);
				}
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Example: 3 summaries give 4 pages with the live page, 3 without. An empty or null
			// list gives 2 (placeholder and live) or 1 (placeholder).
			return needSleepFragment ? (summs == null || summs.size() == 0?2:summs.size()+1) : (summs == null || summs.size() == 0?1:summs.size());
		}

		/**每次notifyDataSetChanged都重新创建页面*/
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE drops and rebuilds every page on notifyDataSetChanged, so pages always
			// match summs after adds, removes and reloads.
			return PagerAdapter.POSITION_NONE;
		}
	}

	private  BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0 and falls to the start-time search, which matches only a
			// summary starting at 0.
			int startTime = intent.getIntExtra(SelectTime, 0);
			int size = (summs==null ? 0:summs.size());
			if (startTime == Action_move2Last) {
				// Move2Dest
				viewPager.setCurrentItem(size == 0 ? 1 : size, true);
			} else if (startTime == Move2Before) {
				int curr = viewPager.getCurrentItem();
				if (curr > 0) {
					viewPager.setCurrentItem(curr - 1, true);
				}
			} else if (startTime == Move2Next) {
				int curr = viewPager.getCurrentItem();
				if (adapter != null && curr + 1 < adapter.getCount()) {
					viewPager.setCurrentItem(curr + 1, true);
				}

			} else {
				// 判断报告是晚报,还是小睡报告
				for (int i = 0; i < size; i++) {
					Summary summary = summs.get(i);
					if (summary.getStartTime() == startTime) {
						viewPager.setCurrentItem(i, true);
					}
				}
			}
		}
	};

	public interface CreateNewReportCB {

		/**
		 * 删除最后一个summary
		 */
		void removeNewSummary();

		/**
		 * 创建一个新的Summary
		 * @param newsumm
		 */
		public abstract void createNewSummary(Summary newsumm);

		/**
		 * 是否进入分析界面
		 * @param isAnysis
		 */
		public abstract void jump2AnysisUI(boolean isAnysis);

		/**
		 * 调用adapter刷新界面
		 */
		public abstract void nitifyAdapter();

	}

	private SleepFragment sleepFragment;

	@Override
	public void onDestroyView() {
		// Paired with the register in onCreateView; nulling the adapter makes the next load
		// message build a fresh adapter for the new view.
		getActivity().unregisterReceiver(receiver);
		adapter = null;
		super.onDestroyView();
	}

	public CreateNewReportCB reportCB = new CreateNewReportCB() {

		@Override
		public void removeNewSummary() {
			// After the removal, summs.size() is the index just past the remaining reports, which
			// is the live page when it exists.
			summs.remove(summs.size() - 1);
			adapter.notifyDataSetChanged();
			viewPager.setCurrentItem(summs.size(), true);
		}

		@Override
		public void createNewSummary(Summary newsumm) {

			// The new summary goes at the end of the list, so its page is the newest report, right
			// before the live page.
			summs.add(newsumm);
			adapter.notifyDataSetChanged();
			// 跳到刚刚创建的报告处
			viewPager.setCurrentItem(summs.size() - 1, true);

		}

		@Override
		public void nitifyAdapter() {
			// A full reload from the database. Its message takes the handler's refresh path when
			// the adapter already exists.
			findData(SleepApplication.getScreenManager().getCurrentUserMemberID());
		}

		/**
		 * 跳转分析界面的时候禁用手势
		 * 
		 * @param isAnysis
		 */
		@Override
		public void jump2AnysisUI(boolean isAnysis) {
			if (isAnysis) {
				// Turning off pager swiping while the analysis view is open keeps horizontal
				// gestures from changing the page.
				viewPager.setCanScroll(false);
			} else {
				viewPager.setCanScroll(true);
			}
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

}
