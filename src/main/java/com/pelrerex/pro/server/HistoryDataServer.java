/*
 * Downloads a member's sleep history from the server in pages and stores each record's summary,
 * analysis and detail through the DAOs, keeping the newest stored start time as the next
 * download's lower bound. downHistory asks for the page count, fetches every page on the calling
 * thread and queues each response as a MyTask on the pool. Those tasks wait on the shared
 * poolStatus flag until the last page arrives (2) or a request fails (3), and then parseAndInsert
 * writes them. The shared counters hasPages, hasLoadCount and recordCount drive the progress
 * messages sent to the Handler.
 */
package com.pelrerex.pro.server;

import android.os.Handler;
import android.text.TextUtils;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.HistoryDwon;
import com.pelrerex.pro.bean.HistoryDwon_Data_bean;
import com.pelrerex.pro.httpUtils.HttpResult;
import com.pelrerex.pro.bean.UpHistorysErr;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.AnalysisDao;
import com.pelrerex.pro.dao.DetailDao;
import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.dao.UpHistoryErrDao;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.HttpUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDataServer {
	private static final String TAG=HistoryDataServer.class.getSimpleName();
	/**
	 * 下载历史数据线程池
	 */
	public  ThreadPoolExecutor executor = null;
	/**
	 * 统计拉取数据成功的条数
	 */
	int hasLoadCount;
	/**
	 * 总需要拉取的条数
	 */
	int recordCount;
	/**
	 * 已经请求完成的切页数
	 */
	int hasPages;
	/**
	 * 总切页数
	 */
	int totalPages;
	/**
	 * Shared between the downloading thread and the pool tasks: 1 while pages are still being
	 * requested, 2 once the last page has a response, 3 after a request fails; MyTask reads it to
	 * decide whether to wait, parse or drop its page.
	 */
	int poolStatus = 1;

	/**
	 * 构造函数
	 */
	public HistoryDataServer() {
		// Ten fixed threads with an unbounded queue, so every page task is accepted however many
		// pages there are; downHistory shuts the pool down after queuing, which lets queued tasks
		// finish but refuses new ones, so one instance runs one pooled download.
		executor = new ThreadPoolExecutor(10, 10, 200,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * 不创建线程池的构造函数
	 */
	public HistoryDataServer(int flag) {
	}

	/**
	 * 上传失败的记录
	 */
	public void uploadErrHistory(final int memberId){
		// Runs on its own thread: each stored failed upload for the member is posted again under
		// historyList, and its row is deleted only when the server answers status 0, so rows that
		// fail again stay for the next call.
		new Thread(){
			public void run() {
				super.run();
				UpHistoryErrDao dao=new UpHistoryErrDao();
				List<UpHistorysErr> list=dao.queryDataByMemeberId(memberId);

				if(list==null){
					return;
				}
				for (UpHistorysErr up : list) {
					Map<String, String> map=new HashMap<String, String>();
					map.put("historyList",up.getHistoryJson());
					try {
						String res= HttpUtil.sendPost(WebUrlConfig.URL_UPLOAD_HISTORY, map);
						HttpResult result=HttpResult.parse(res);
						if(result!=null && result.getStatus()==0){
							dao.delete(up.getId());
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	/**
	 * 失败
	 */
	public final static int DownErr=1;
	/**
	 * 成功
	 */
	public final static int DownImg=0;
	/**
	 * 处理历史数据
	 */
	public int downHistory(Handler mHandler) {
		// The download window starts one second after the newest start time already saved for the
		// member and ends now, in epoch seconds; a saved time of 1000 gives sTime 1001.
		SleepDataRemarkDao dao = new SleepDataRemarkDao();
		int sTime = dao.getSleepData(SleepApplication.getScreenManager()
				.getCurrentUserMemberID())+ 1;
		Date date = new Date();
		int eTime = (int) (date.getTime() / 1000);
		totalPages = 0;
		hasPages = 0;
		int pageSize=1;
		poolStatus = 1;
		int page=1;
		// pageSize is passed as the order argument; this first request only reads totalPages and
		// recordCount. -1 means the request threw or the response held no data, and 0 means there
		// is nothing new.
		totalPages = downHistoryDataWithBeginGetPageSize(sTime, eTime, pageSize, page);
		LogUtil.log(TAG+" downHistory stime:"+sTime+",sdate:"+LogUtil.DATE_FORMAT.format(new Date(sTime * 1000L))+",uid:"+SleepApplication.getScreenManager().getCurrentUserMemberID()+",totalPages:"+totalPages);
		if (totalPages == -1) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(DownErr);
			}
			return totalPages;
		} else if(totalPages==0){
			if (mHandler != null) {
				// With nothing to fetch, the progress message carries hasPages and totalPages,
				// both 0 here.
				mHandler.obtainMessage(DownImg, hasPages, totalPages)
						.sendToTarget();
			}
			return totalPages;
		}else {
			// Pages are requested one after another on this thread and each response is handed to
			// the pool; the request for page totalPages switches poolStatus to 2, which releases
			// all waiting tasks. With 3 pages, the tasks for pages 1 and 2 sleep until page 3 is
			// fetched, then all three parse.
			for (int i = 1; i <= totalPages; i++) {
				downHistoryDataWithBegin(sTime, eTime, pageSize, i);
				// A failed request sets poolStatus to 3, so tasks already queued end without
				// parsing and no further pages are fetched.
				if (poolStatus == 3) {
					executor.shutdown();
					if (mHandler != null) {
						mHandler.sendEmptyMessage(DownErr);
					}
					return totalPages;
				}
			}
			executor.shutdown();
		}
		// Polls every 100 ms on the calling thread, so downHistory blocks until the pool is done;
		// downHistoryWithThread runs it on a separate thread.
		while (true) {
			if (mHandler != null) {
				// While parsing runs, each pass sends hasLoadCount of recordCount as progress.
				if (poolStatus == 2) {
					mHandler.obtainMessage(DownImg, hasLoadCount, recordCount)
							.sendToTarget();
				}
			}
			if (poolStatus == 3) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(DownErr);
				}
				break;
			}
			// parseAndInsert raises hasPages once per page whatever it stored, so this ends when
			// every queued page has been handled; the final 0, 0 message marks completion.
			if (hasPages == totalPages) {
				if (mHandler != null) {
					mHandler.obtainMessage(DownImg, 0, 0)
							.sendToTarget();
				}
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return totalPages;
	}
	/*
	 * 处理历史数据遗漏数据
	 */
	public void downHistoryLost() {
		// Retries single records on a background thread: SleepDataLost mode 3 returns start times
		// joined by '+', and each one is fetched with that time as both bounds and parsed
		// directly, without the pool.
		new Thread(){
			@Override
			public void run() {
				long startLong = System.currentTimeMillis();
				SleepDataRemarkDao dao = new SleepDataRemarkDao();
				String timeLost=dao.SleepDataLost(3, 0, SleepApplication.getScreenManager().getCurrentUserMemberID());
				// Splits on a literal plus; empty pieces, such as the first one from "+1500+1600",
				// are skipped, leaving 1500 and 1600.
				String[] strs = timeLost.split("[+]");
				for (String string : strs) {
					if (!string.equals("")) {
						int eTime = Integer.parseInt(string);
						int sTime = eTime;
						int pageSize=1;
						int page=1;
						// Shares the instance counters with downHistory: this call resets
						// hasLoadCount, a failure sets poolStatus to 3, and each parsed page
						// raises hasPages.
						int totalPages = downHistoryDataWithBeginGetPageSize(sTime, eTime, pageSize, page);
						if(totalPages>0){
							for (int i = 1; i <= totalPages; i++) {
								downHistoryDataWithBeginLost(sTime, sTime, pageSize, i);
							}
						}
					}
				}
			};
		}.start();
	}
	/**
	 * Sends the result of getHistorySize as arg1 of a message with the given what; mHandler is
	 * used without a null check.
	 */
	public void getHistroySizeByThread(final Handler mHandler,final int what){
		new Thread() {
			public void run() {
				super.run();
				int value=getHistorySize();
				mHandler.obtainMessage(what, value, 0).sendToTarget();
			}
		}.start();
	}
	/**
	 * Asks the count endpoint how many records lie between the saved start time plus one and now,
	 * reading data.count; network errors, JSON errors or an empty response give 0.
	 */
	public int getHistorySize(){
		SleepDataRemarkDao dao = new SleepDataRemarkDao();
		int sTime = dao.getSleepData(SleepApplication.getScreenManager()
				.getCurrentUserMemberID()) + 1;
		Date date = new Date();
		int eTime = (int) (date.getTime() / 1000);
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", String.valueOf(SleepApplication.getScreenManager().getCurrentUserMemberID()));
		map.put("startTime", String.valueOf(sTime));
		map.put("endTime", String.valueOf(eTime));
		int count=0;
		try {
			String result=HttpUtil.sendPost(WebUrlConfig.DOWNLOAD_HISTORYCOUNT, map);
			if(!TextUtils.isEmpty(result)){
				JSONObject object=new JSONObject(result);
				object=object.getJSONObject("data");
				count = object.getInt("count");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return count;
	}
	/**
	 * Runs downHistory on a new thread, so its polling loop does not block the caller.
	 */
	public void downHistoryWithThread(final Handler mHandler){
		new Thread() {
			public void run() {
				downHistory(mHandler);
			};
		}.start();
	}
	/**
	 * 请求数据
	 * 
	 * @param beginTime
	 *            开始时间下限
	 * @param endTime
	 *            结束时间上限
	 */
	public int downHistoryDataWithBeginGetPageSize(int beginTime, int endTime,
			int order, int page) {
		String url = WebUrlConfig.URL_DOWN_HISTORY;
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId",
				String.valueOf(SleepApplication.getScreenManager()
						.getCurrentUserMemberID()));
		map.put("startTime", String.valueOf(beginTime));
		map.put("endTime", String.valueOf(endTime));
		map.put("order", String.valueOf(order));
		map.put("page", String.valueOf(page));
		String res;
		// Stays -1 when the response is empty or has no data object; only a thrown request error
		// also sets poolStatus to 3.
		int totalPages = -1;
		// Resets the per-download counter that parseAndInsert increments, before any page is
		// fetched.
		hasLoadCount = 0;
		try {
			res = HttpUtil.sendPost(url, map);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			poolStatus = 3;
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			poolStatus = 3;
			return -1;
		}
		if (!TextUtils.isEmpty(res)) {
			HistoryDwon his = HistoryDwon.parse(res);
			if (his.getData() != null) {
				// recordCount is kept as the denominator of the progress messages in downHistory.
				recordCount = his.getData().getRecordCount();
				totalPages = his.getData().getTotalPages();
			}
		}
		return totalPages;
	}
	/**
	 * 请求数据
	 * 
	 * @param beginTime
	 *            开始时间下限
	 * @param endTime
	 *            结束时间上限
	 */
	public int[] downHistoryDataWithBegin(int beginTime, int endTime,
			int order, int page) {
		// Fetches one page and queues it as a MyTask; it always returns null and reports failure
		// only through poolStatus, which becomes 3 on a thrown request or an empty response.
		String url = WebUrlConfig.URL_DOWN_HISTORY;
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId",
				String.valueOf(SleepApplication.getScreenManager()
						.getCurrentUserMemberID()));
		map.put("startTime", String.valueOf(beginTime));
		map.put("endTime", String.valueOf(endTime));
		map.put("order", String.valueOf(order));
		map.put("page", String.valueOf(page));
		String res;
		try {
			res = HttpUtil.sendPost(url, map);
		} catch (Exception e) {
			e.printStackTrace();
			poolStatus = 3;
			return null;
		}
		LogUtil.log(TAG+" downHistoryDataWithBegin poolStatus:"+poolStatus+",res:"+res);
		if (!TextUtils.isEmpty(res)) {
			// Reaching the last page lets every queued task start parsing; this relies on
			// downHistory having set totalPages first.
			if (page == totalPages) {
				poolStatus = 2;
			}
			MyTask myTask = new MyTask(res);
			executor.execute(myTask);
		} else {
			poolStatus = 3;
		}
		return null;
	}

	public int[] downHistoryDataWithBeginLost(int beginTime, int endTime,
			int order, int page) {
		// Fetches one page and parses it on the calling thread; request errors return null without
		// touching poolStatus.
		String url = WebUrlConfig.URL_DOWN_HISTORY;
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId",
				String.valueOf(SleepApplication.getScreenManager()
						.getCurrentUserMemberID()));
		map.put("startTime", String.valueOf(beginTime));
		map.put("endTime", String.valueOf(endTime));
		map.put("order", String.valueOf(order));
		map.put("page", String.valueOf(page));
		String res;
		try {
			res = HttpUtil.sendPost(url, map);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (!TextUtils.isEmpty(res)) {
			parseAndInsert(res);
		}
		return null;
	}

	/**
	 * Holds one page's raw response until poolStatus says whether to parse it; waiting tasks
	 * occupy pool threads, so beyond ten pages the rest wait in the queue until a thread frees.
	 */
	class MyTask implements Runnable {
		String res;

		public MyTask(String res) {
			this.res = res;
		}

		@Override
		public void run() {
			boolean pending = true;
			while (pending) {
				switch (poolStatus) {
				case 1:// 1 正在处理中
					try {
						// Re-checks every 2 seconds, so parsing can start up to 2 seconds after
						// the last page arrives.
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					break;
				case 2:// 2 请求成功 中断线程处理数据
					parseAndInsert(res);
					pending = false;
					break;
				case 3:// 3 请求失败 中断线程不再处理数据
					pending = false;
					break;
				}
			}
		}
	}

	/**
	 * Stores every record of one page response that has a detail and a summary recordCount of 0 or
	 * more, then counts the page in hasPages. It runs on several pool threads at once, so the
	 * shared counters and the saved start time change only inside blocks synchronized on this
	 * server instance.
	 */
	public void parseAndInsert(String res) {
		int memberId = SleepApplication.getScreenManager()
				.getCurrentUserMemberID();
		if (!TextUtils.isEmpty(res)) {
			HistoryDwon his = HistoryDwon.parse(res);
			if (his.getData() != null) {
				SleepDataRemarkDao dao = new SleepDataRemarkDao();
				List<HistoryDwon_Data_bean> list = his.getData().getRecordList();
				// A missing list is logged as -1 and, like an empty one, stores nothing.
				int listSzie=list==null? -1:list.size();
				LogUtil.log(TAG+" parseAndInsert listSzie:"+listSzie);
				if (listSzie > 0) {
					/**
					 * 统计本次返回的数条记录
					 */
					int loadCount = 0;
					SummaryDao summDao = new SummaryDao();
					DetailDao detailDao = new DetailDao();
					AnalysisDao analyDao = new AnalysisDao();
					for (HistoryDwon_Data_bean bean : list) {
						loadCount++;
						Detail d = bean.getDetail();
						// The timezone is divided by 3600 before storing, so 28800 becomes 8.0.
						bean.getSummary().setTimezone(
								bean.getSummary().getTimezone() / 3600.0f);
						bean.getSummary().setMemberId(memberId);
						if (d != null) {
							if (bean.getSummary().getRecordCount() >= 0) {
								d.setMemberId(memberId);
								// Missing sensor arrays become empty arrays, so the detail has
								// every series before it is saved.
								if(d.geteCo2()==null){
									d.seteCo2(new int[0]);
								}
								if(d.geteHumidity()==null){
									d.seteHumidity(new int[0]);
								}
								if(d.geteLight()==null){
									d.seteLight(new int[0]);
								}
								if(d.geteNoise()==null){
									d.seteNoise(new int[0]);
								}
								if(d.geteTemp()==null){
									d.seteTemp(new int[0]);
								}
								
								
								if(d.getmHumidity()==null){
									d.setmHumidity(new int[0]);
								}
								if(d.getmTemp()==null){
									d.setmTemp(new int[0]);
								}
								if(d.getSleepState()==null){
									d.setSleepState(new byte[0]);
								}
								// With a server analysis, its sleep state replaces the detail's
								// and its scale becomes the summary score before the three rows
								// are written; without one, the record is analysed on the device
								// through ClientAnalyzeData instead.
								if (bean.getAnalysis() != null) {
									bean.getDetail().setSleepState(
											bean.getAnalysis().getSleepState());
									try {
										bean.getAnalysis().setMemberId(
												memberId);
										bean.getSummary().setScore(
												bean.getAnalysis().getScale());
										/**
										 * 转化detail数据
										 */
										String de = d.toJson(bean.getDetail());
										// Mode 1 is called with the record's start time before the
										// writes and mode 2 after them; an SQLException in between
										// skips the mode 2 call and the hasLoadCount increment.
										dao.SleepDataLost(1, bean.getSummary()
												.getStartTime(), memberId);
										analyDao.create(bean.getAnalysis(),
												bean.getSummary().getTimezone());
										summDao.create(bean.getSummary());
										bean.getDetail().setSaveInfo(de);
										detailDao.create(bean.getDetail(), bean
												.getSummary().getTimezone());
										synchronized (this) {
											hasLoadCount++;
										}
										dao.SleepDataLost(2, bean.getSummary()
												.getStartTime(), memberId);
										/**
										 * 保存最后一条记录的时间
										 */
										synchronized (this) {
											// The saved start time only moves forward, because
											// pages are parsed in parallel and may finish out of
											// order; it becomes the lower bound of the next
											// download.
											if (bean.getSummary().getStartTime() > dao
													.getSleepData(memberId)) {
												dao.saveSleepData(bean.getSummary()
														.getStartTime(), memberId);
											}
										}

									} catch (SQLException e) {
										e.printStackTrace();
									}
								} else {
									// Same mode 1 and mode 2 calls as the analysed branch, placed
									// around the on-device analysis.
									dao.SleepDataLost(1, bean.getSummary()
											.getStartTime(), memberId);
									ClientAnalyzeData clientAnalyzeData = new ClientAnalyzeData();
									clientAnalyzeData
											.analyzeDataAndSave2Server(
													bean.getSummary()
															.getStartTime(),
													bean.getSummary()
															.getTimezone(),
													SleepApplication
															.getScreenManager()
															.getCurrentUserSex(),
													(byte) bean.getSummary()
															.getTimeStep(),
													bean.getDetail(), bean
															.getSummary());
									synchronized (this) {
										hasLoadCount++;
									}
									dao.SleepDataLost(2, bean.getSummary()
											.getStartTime(), memberId);
									/**
									 * 保存最后一条记录的时间
									 */
									synchronized (this) {
										if (bean.getSummary().getStartTime() > dao
												.getSleepData(memberId)) {
											dao.saveSleepData(bean.getSummary()
													.getStartTime(), memberId);
										}
									}
								}
								
							}
						}
					}
				}
			}
		}
		// Counted outside every check, so an empty or unparsed page still lets the polling loop in
		// downHistory reach totalPages.
		synchronized (this) {
			hasPages++;
		}
	}

	/**
	 * 请求数据
	 * 
	 * @param beginTime
	 *            开始时间下限
	 * @param endTime
	 *            结束时间上限
	 */
	public Detail downHistoryEnvrionmentData(int beginTime, int endTime,
			int order, int page) {
		// Returns the detail of the first record in the requested page without storing anything,
		// or null on a request error, an empty response or no records.
		Detail d = null;
		String url = WebUrlConfig.URL_DOWN_HISTORY;
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId",
				String.valueOf(SleepApplication.getScreenManager()
						.getCurrentUserMemberID()));
		map.put("startTime", String.valueOf(beginTime));
		map.put("endTime", String.valueOf(endTime));
		map.put("order", String.valueOf(order));
		map.put("page", String.valueOf(page));
		String res;
		try {
			res = HttpUtil.sendPost(url, map);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return d;
		} catch (IOException e) {
			e.printStackTrace();
			return d;
		}
		if (!TextUtils.isEmpty(res)) {
			HistoryDwon his = HistoryDwon.parse(res);
			if (his.getData() != null) {
				List<HistoryDwon_Data_bean> list = his.getData()
						.getRecordList();
				if (list != null) {
					for (HistoryDwon_Data_bean bean : list) {
						d = bean.getDetail();
						break;
					}
				}
			}
		}
		return d;
	}

	/**
	 * 统计总条数（非异步方式返回总条目和当前条目）
	 * 
	 * @return 发生错误 返回-1
	 */
	public int downHistoryCount(Handler mHandler) {
		SleepDataRemarkDao dao = new SleepDataRemarkDao();
		int sTime = dao.getSleepData(SleepApplication.getScreenManager()
				.getCurrentUserMemberID()) + 1;
		Date date = new Date();
		int eTime = (int) (date.getTime() / 1000);
		int allCount = 0;
		int count = 0;
		int page = 1;
		int pageSize=1;
		int a[];
		// Requests pages 1, 2 and so on in turn, storing each page as it comes, until the stored
		// count reaches the server total or a page stores nothing. With a total of 3 and one
		// record per page, pages 1 to 3 are read and the messages carry 1 of 3, 2 of 3, then 3 of
		// 3.
		while (true) {
			a = downHistoryDataWithBeginCount(sTime, eTime, pageSize, page);
			if (a == null) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(DownErr);
				}
				// -1 only on a network or database failure; otherwise progress goes out as count
				// of allCount after each page.
				return -1;
			} else {
				// The total is taken from the first answer that reports a nonzero count.
				if (allCount == 0) {
					allCount = a[1];
				}
				count += a[0];
			}
			if (mHandler != null) {
				mHandler.obtainMessage(DownImg, count, allCount).sendToTarget();
			}
			LogUtil.log("downHistoryWithThread" + " stime:" + sTime + ",etime:"
					+ eTime + ",a[0]:" + a[0] + ",a[1]:" + a[1]);
			// A page that stores nothing, for example because its records lack details, also ends
			// the loop.
			if (count >= allCount||a[0]==0) {
				break;
			}
			page++;
		}
		return count;
	}
	/**
	 * Fetches and stores one page synchronously, returning {stored, server total}, or null on a
	 * request error. Unlike parseAndInsert, it saves every record's start time without comparing
	 * it to the stored one and makes no SleepDataLost calls.
	 */
	public int[] downHistoryDataWithBeginCount(int beginTime, int endTime,
			int order, int page) {
		String url = WebUrlConfig.URL_DOWN_HISTORY;
		int memberId = SleepApplication.getScreenManager()
				.getCurrentUserMemberID();
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId",String.valueOf(memberId));
		map.put("startTime", String.valueOf(beginTime));
		map.put("endTime", String.valueOf(endTime));
		map.put("order", String.valueOf(order));
		map.put("page", String.valueOf(page));
		String res;
		int[] a = new int[] { 0, 0 };
		try {
			res = HttpUtil.sendPost(url, map);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (!TextUtils.isEmpty(res)) {
			HistoryDwon his = HistoryDwon.parse(res);

			if (his.getData() != null) {
				a[1] = his.getData().getRecordCount();
				SleepDataRemarkDao dao = new SleepDataRemarkDao();
				List<HistoryDwon_Data_bean> list = his.getData().getRecordList();
				if (list != null) {
					SummaryDao summDao = new SummaryDao();
					DetailDao detailDao = new DetailDao();
					AnalysisDao analyDao = new AnalysisDao();
					for (HistoryDwon_Data_bean bean : list) {
						Detail d = bean.getDetail();
						// Same seconds-to-hours division and empty-array defaults as in
						// parseAndInsert.
						bean.getSummary().setTimezone(
								bean.getSummary().getTimezone() / 3600.0f);
						bean.getSummary().setMemberId(memberId);
						if (d != null) {
							d.setMemberId(memberId);
							if(d.geteCo2()==null){
								d.seteCo2(new int[0]);
							}
							if(d.geteHumidity()==null){
								d.seteHumidity(new int[0]);
							}
							if(d.geteLight()==null){
								d.seteLight(new int[0]);
							}
							if(d.geteNoise()==null){
								d.seteNoise(new int[0]);
							}
							if(d.geteTemp()==null){
								d.seteTemp(new int[0]);
							}
							
							
							if(d.getmHumidity()==null){
								d.setmHumidity(new int[0]);
							}
							if(d.getmTemp()==null){
								d.setmTemp(new int[0]);
							}
							if(d.getSleepState()==null){
								d.setSleepState(new byte[0]);
							}
							if (bean.getAnalysis() != null) {
								bean.getDetail().setSleepState(
										bean.getAnalysis().getSleepState());
								try {
									bean.getAnalysis().setMemberId(
											memberId);
									bean.getSummary().setScore(
											bean.getAnalysis().getScale());
									/**
									 * 转化detail数据
									 */
									String de = d.toJson(bean.getDetail());

									analyDao.create(bean.getAnalysis(),
											bean.getSummary().getTimezone());
									summDao.create(bean.getSummary());
									bean.getDetail().setSaveInfo(de);
									detailDao.create(bean.getDetail(), bean
											.getSummary().getTimezone());

									/**
									 * 保存最后一条记录的时间
									 */
									dao.saveSleepData(bean.getSummary()
											.getStartTime(), memberId);
									a[0]++;
								} catch (SQLException e) {
									e.printStackTrace();
									// A database error ends this page early and is reported as a
									// failure.
									return null;
								}
							} else {
								ClientAnalyzeData clientAnalyzeData = new ClientAnalyzeData();
								clientAnalyzeData
										.analyzeDataAndSave2Server(
												bean.getSummary()
														.getStartTime(),
												bean.getSummary()
														.getTimezone(),
												SleepApplication
														.getScreenManager()
														.getCurrentUserSex(),
												(byte) bean.getSummary()
														.getTimeStep(),
												bean.getDetail(), bean
														.getSummary());
								dao.saveSleepData(bean.getSummary()
										.getStartTime(), memberId);
								// Records analysed on the device also count as stored.
								a[0]++;
							}
						}
					}

				}
			}
		}
		return a;
	}
}
