package com.pelrerex.pro.server;

import com.garsatix.helper.SleepAnalysis;
import com.google.gson.Gson;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.bean.UpHistorysErr;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.AnalysisDao;
import com.pelrerex.pro.dao.DetailDao;
import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.dao.UpHistoryErrDao;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.renledex.jni.Algorithm_OUT_ACT;
import com.renledex.socket.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Analyses a night recorded on this side (a device's history, or the phone's own night), stores
 * its summary, detail and analysis and uploads them to the server as one history record. A failed
 * upload is kept (UpHistoryErrDao) for HistoryDataServer.uploadErrHistory.
 */
public class ClientAnalyzeData {

	private static final String TAG = ClientAnalyzeData.class.getSimpleName();

	/**
	 * A device night: analysed with the helper of its source (DayServer.anysisList). Returns the
	 * saved analysis, or null when the night could not be analysed or saved.
	 */
	public Analysis analyzeDataAndSave2Server(int startTime, float timezone, byte sex, byte timeStep,
			Detail detail, Summary summ) {
		if (detail == null || summ == null) {
			return null;
		}
		summ.setStartTime(startTime);
		summ.setTimezone(timezone);
		summ.setTimeStep(timeStep);
		if (summ.getMemberId() == 0) {
			summ.setMemberId(SleepApplication.getScreenManager().getCurrentUserMemberID());
		}
		SleepAnalysis sleepAnaly = DayServer.anysisList(summ, detail, sex);
		if (sleepAnaly == null) {
			LogUtil.log(TAG + " analyze failed start:" + startTime);
			return null;
		}
		detail.setSleepState(sleepAnaly.SleepStages);
		Analysis analy = DayServer.sleepAnaly2Analysis2(sleepAnaly, summ.getMemberId(), startTime);
		summ.setScore(analy.getScale());
		return save(summ, detail, analy);
	}

	/**
	 * A phone night: the algorithm's per-minute states (0 awake, 1 asleep) give the stages and
	 * times; the environment arrays come from the Nox when there is one, else null.
	 */
	public Analysis analyzeAppRealData(int startTime, int memberId, String deviceId, Algorithm_OUT_ACT out,
			int[] eTemp, int[] eHumidity, int[] eNoise, int[] eLight) {
		if (out == null || out.Sleep_State == null || out.Sleep_State.length == 0) {
			return null;
		}
		byte[] states = out.Sleep_State;
		int count = states.length;
		float timezone = TimeUtill.GetTimeZone();

		Summary summ = new Summary();
		summ.setMemberId(memberId);
		summ.setDeviceId(deviceId);
		summ.setStartTime(startTime);
		summ.setRecordCount(count);
		summ.setTimeStep(60);
		summ.setTimezone(timezone);
		summ.setSource(0);

		Detail detail = new Detail();
		detail.setMemberId(memberId);
		detail.setStartTime(startTime);
		detail.setBreathRate(new byte[count]);
		detail.setHeartRate(new short[count]);
		detail.setStatus(new byte[count]);
		detail.setStatusValue(new byte[count]);
		detail.seteTemp(eTemp);
		detail.seteHumidity(eHumidity);
		detail.seteNoise(eNoise);
		detail.seteLight(eLight);

		// Minutes from the start to the first and after the last asleep minute; the awake runs in
		// between count as wakes. The phone tells light sleep only.
		int first = -1;
		int last = -1;
		int asleep = 0;
		int wakeTimes = 0;
		byte[] stages = new byte[count];
		for (int i = 0; i < count; i++) {
			if (states[i] == 1) {
				if (first < 0) {
					first = i;
				} else if (states[i - 1] != 1) {
					wakeTimes++;
				}
				last = i;
				asleep++;
				stages[i] = 1;
			}
		}
		detail.setSleepState(stages);

		Analysis analy = new Analysis();
		analy.setMemberId(memberId);
		analy.setStartTime(startTime);
		analy.setSleepState(stages);
		analy.setDuration(asleep);
		analy.setLightSleepDuration(asleep);
		analy.setAsleepTime(first < 0 ? 0 : first);
		analy.setMdWakeUpTime(last < 0 ? 0 : last + 1);
		int wake = first < 0 ? 0 : (last + 1 - first) - asleep;
		analy.setWake(wake);
		analy.setWakeTimes(wakeTimes);
		analy.setMdLightSleepPerc(asleep * 100 / count);
		analy.setMdWakeSleepPerc(100 - asleep * 100 / count);
		short[] s = TimeUtill.getSleepTimeInfo(startTime, timezone);
		analy.setYear(s[0]);
		analy.setMonth((byte) s[1]);
		analy.setWeek((byte) s[2]);
		return save(summ, detail, analy);
	}

	private Analysis save(Summary summ, Detail detail, Analysis analy) {
		int memberId = summ.getMemberId();
		int startTime = summ.getStartTime();
		detail.setMemberId(memberId);
		detail.setStartTime(startTime);
		try {
			new AnalysisDao().create(analy, summ.getTimezone());
			detail.setSaveInfo(detail.toJson(detail));
			new DetailDao().create(detail, summ.getTimezone());
			new SummaryDao().create(summ);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		SleepDataRemarkDao remark = new SleepDataRemarkDao();
		if (remark.getSleepData(memberId) < startTime) {
			remark.saveSleepData(startTime, memberId);
		}
		upload(summ, detail, analy);
		return analy;
	}

	private void upload(Summary summ, Detail detail, Analysis analy) {
		String historyJson = null;
		boolean ok = false;
		try {
			Gson gson = new Gson();
			JSONObject record = new JSONObject();
			// the server keeps the zone in seconds, as HistoryDataServer reads it back
			record.put("summary", new JSONObject(gson.toJson(summ)).put("timezone", (int) (summ.getTimezone() * 3600)));
			record.put("detail", new JSONObject(detail.toJson(detail)));
			record.put("analysis", new JSONObject(gson.toJson(analy)));
			historyJson = new JSONArray().put(record).toString();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("historyList", historyJson);
			String res = HttpUtil.sendPost(WebUrlConfig.URL_UPLOAD_HISTORY, params);
			LogUtil.log(TAG + " upload start:" + summ.getStartTime() + ",res:" + res);
			ok = res != null && new JSONObject(res).optInt("status", -1) == 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!ok && historyJson != null) {
			UpHistorysErr err = new UpHistorysErr();
			err.setMemberId(summ.getMemberId());
			err.setHistoryJson(historyJson);
			new UpHistoryErrDao().create(err);
		}
	}
}
