/*
 * Syncs remark records with the server on background threads. up starts an UpLoadThread, which
 * calls uploadRemark and reports the outcome to a Handler. down reads the last stored remark time
 * from RemarkTimePreference and starts a DownThread, which fetches pages from that time up to now,
 * stores each remark and moves the stored time forward. The volatile stopDownLoad flag is shared
 * between callers and the download thread so a download can be stopped between pages. Both entry
 * points do nothing when there is no network.
 */
package com.pelrerex.pro.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.pelrerex.pro.bean.RemarkBean;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.RemarkBeanDao;
import com.pelrerex.pro.dao.RemarkTimePreference;
import com.pelrerex.pro.httpUtils.Gson_UpRemarks;
import com.pelrerex.pro.httpUtils.Gson_downRemarks;
import com.pelrerex.pro.httpUtils.HttpResult;
import com.pelrerex.pro.ui.SleepApplication;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemarkUtil {
	private static final String TAG = RemarkUtil.class.getSimpleName();
	/**
	 * Volatile so that a write from another thread is seen by DownThread's loop, which reads it
	 * only before each page request.
	 */
	private volatile boolean stopDownLoad = false;

	public void setStopDownLoad(boolean stopDownLoad) {
		this.stopDownLoad = stopDownLoad;
	}

	/**
	 * When offline, no thread starts and the handler never gets a message.
	 */
	public void up(List<RemarkBean> list, int memberId, Handler handler) {
		if (NetWorkUtil.isNetworkConnected(SleepApplication.getScreenManager())) {
			UpLoadThread t = new UpLoadThread(list, memberId, handler);
			t.start();
		}
	}


	public void down(int memberId) {
		if (NetWorkUtil.isNetworkConnected(SleepApplication.getScreenManager())) {
			// Cleared here so an earlier stop request does not end this new download at once.
			stopDownLoad = false;
			RemarkTimePreference my = new RemarkTimePreference(
					SleepApplication.getScreenManager());
			// The stored time is read for memberId, but the thread is built with the current
			// user's member id. The window starts one second later, for example stored 1000 gives
			// 1001.
			int startTime = (my.getInt("RemarkTime", memberId) + 1);
			int endTime = TimeUtill.Millis2Second(TimeUtill
					.getCalendar(TimeUtill.LOCAL_ZONE).getTimeInMillis());
			DownThread d = new DownThread(startTime, endTime,
					SleepApplication.getScreenManager().getCurrentUserMemberID());
			d.start();
		}
	}

	public class DownThread extends Thread {
		private int startTime;
		private int endTime;
		private int memberNo;

		public DownThread(int startTime, int endTime, int memberNo) {
			super();
			this.startTime = startTime;
			this.endTime = endTime;
			this.memberNo = memberNo;
		}

		@Override
		public void run() {
			// This local shadows the startTime field and is in elapsed milliseconds for the
			// padding below, which is why the request uses this.startTime.
			long startTime = SystemClock.elapsedRealtime();
			int page = 1;
			boolean downComplete = false;
			// Besides a stop or the last page, any null response, data or record list breaks out
			// with downComplete false, which skips the padding.
			while (!downComplete && !stopDownLoad) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("memberId", String.valueOf(memberNo));
				params.put("startTime", String.valueOf(this.startTime));
				params.put("endTime", String.valueOf(this.endTime));
				params.put("page", String.valueOf(page));
				params.put("order", String.valueOf(1));
				// After an IO failure the empty string goes to parse, and the loop continues only
				// if that yields usable data.
				String responseStr = "";
				try {
					responseStr = HttpUtil.sendPost(
							WebUrlConfig.DOWNLOAD_Remark_URL, params);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

                Gson_downRemarks his = Gson_downRemarks
						.parse(responseStr);
				if (his != null) {
					if (his.getData() != null) {
						List<RemarkBean> remarks = his.getData()
								.getRecordList();
						if (remarks != null) {
							RemarkBeanDao dao = new RemarkBeanDao();
							RemarkTimePreference my = new RemarkTimePreference(
									SleepApplication.getScreenManager());
							for (RemarkBean bean : remarks) {
								dao.insert(bean, memberNo);
								// The stored time ends at the start time of the last bean in list
								// order, so the next down call continues from there.
								my.setInt("RemarkTime",
										bean.getStartTime(), memberNo);
							}
							page++;

							// Example: targetPage 3 with totalPages 3 completes the download; page
							// has already been incremented.
							if(his.getData().getTargetPage() >= his
									.getData().getTotalPages()){
								downComplete = true;
							}
						}else{
                            break;
                        }
					} else {
						break;
					}
				} else {
					break;
				}
			}
			// 下载完成时保证整个过程至少耗时2秒
			if (downComplete) {
				long endTime = SystemClock.elapsedRealtime();
				if (endTime - startTime < 2000) {
					// Example: a download that took 500 ms sleeps 1500 ms more.
					long millis = startTime + 2000 - endTime;
					try {
						Thread.sleep(millis);
					} catch (InterruptedException e) { 
						e.printStackTrace();
					}
				}
			}
		}
	}

	public class UpLoadThread extends Thread {
		private List<RemarkBean> list;
		private int memberId;
		private Handler handler;

		public UpLoadThread(List<RemarkBean> list, int memberId, Handler handler) {
			super();
			this.list = list;
			this.memberId = memberId;
			this.handler = handler;
		}

		@Override
		public void run() {
			boolean uploaded = uploadRemark(list, memberId);
			// The message has what 0 and a Boolean obj, and it is sent even when the upload
			// failed; handler must not be null.
			Message msg = handler.obtainMessage(0, uploaded);

			msg.sendToTarget();
		}
	}

	/**
	 * Blocks on the network, so it runs on the upload thread. The list itself is serialized to
	 * JSON as remarkList, and the method returns false for a null list, an unparsable reply or a
	 * nonzero status.
	 */
	public boolean uploadRemark(List<RemarkBean> list, int memberId) {
		if (list != null) {

			Gson_UpRemarks upRemark = new Gson_UpRemarks();
			upRemark.setRemarkList(list);

			Gson gson = new Gson();
			String json = gson.toJson(list);

			Map<String, String> data = new HashMap<>();
			data.put("memberId", String.valueOf(memberId));
			data.put("remarkList", json);
			String result = "";
			try {
				result = HttpUtil.sendPost(
						WebUrlConfig.UPLOAD_Remark_URL, data);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			HttpResult re = HttpResult.parse(result);
			if (re != null) {
				// Only status 0 marks every bean as state 0 and writes it back through the DAO, so
				// failed uploads keep their state.
				if (re.getStatus() == 0) {
						for (int i = 0; i < list.size(); i++) {
							RemarkBean bean = list.get(i);
							//上传之后才修改state
							bean.setState(0);
							RemarkBeanDao dao = new RemarkBeanDao();
							dao.insert(bean, memberId);
						}

					return true;
				}
			}
		}

		return false;
	}
}
