/*
 * Loads one stored sleep session for a member as its summary, detail and analysis rows, and can
 * compute a missing analysis and save it back. findDayData does this on the calling thread and
 * returns a DataBean, while FindDataRun does it on a worker thread and posts the bean to a
 * Handler. Both first pick a summary by findState relative to the given summary's member and start
 * time, then load detail and analysis by that summary's keys. anysisList feeds the detail arrays
 * to a sleep helper chosen by source, and the two sleepAnaly2Analysis methods copy its result into
 * an Analysis row.
 */
package com.pelrerex.pro.server;

import android.os.Handler;

import com.garsatix.helper.SleepAnalysis;
import com.garsatix.helper.SleepHelper;
import com.garsatix.helper.pillow.PillowHelper;
import com.garsatix.helper.reston.RestonHelper;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.AdviceCommentDao;
import com.pelrerex.pro.dao.AnalysisDao;
import com.pelrerex.pro.dao.DetailDao;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.server.impl.AdviceComment;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DayServer {

	private SummaryDao summDao;
	private DetailDao detailDao;
	private AnalysisDao analyDao;
	/**
	 * Passed to the previous and next lookups in findDayData and FindDataRun; the no-argument
	 * constructor leaves it false, and the latest-record case passes false regardless.
	 */
	private boolean nightModel;

	/**
	 * FindDataRun posts this same what value whether or not a summary was found, so receivers tell
	 * the cases apart by a null obj.
	 */
	public static final byte FindDataSuccess = 1;
	private static final String TAG = DayServer.class.getSimpleName();

	public DayServer() {
		summDao = new SummaryDao();
		detailDao = new DetailDao();
		analyDao = new AnalysisDao();
	}

	public DayServer(boolean nightModel) {
		this.nightModel = nightModel;
		summDao = new SummaryDao();
		detailDao = new DetailDao();
		analyDao = new AnalysisDao();
	}

	public Summary getSummary(int memberId, int startTime) {
		return summDao.queryData(memberId, startTime);
	}

	/**
	 * The night flag is forwarded as given, unlike findDayData's latest-record case, which fixes
	 * it to false.
	 */
	public Summary getSummarybyLast(int memberId, boolean night) {
		return summDao.queryLastData(memberId, night);
	}

	public Detail getDetail(int memberId, int startTime) {
		return detailDao.queryData(memberId, startTime);
	}

	public Analysis getAnalysis(int memberId, int startTime) {
		return analyDao.queryData(memberId, startTime);
	}

	/**
	 * summ must be non-null, since its member id and start time are read before any lookup.
	 * Returns null when the chosen lookup finds no summary; a findState outside -2 to 1 keeps the
	 * passed summary unchanged without querying it.
	 */
	public DataBean findDayData(Summary summ, boolean needAnaly,
			byte findState, byte sex) {
		int endTime = summ.getStartTime();

		AnalysisDao Adao = new AnalysisDao();
		DetailDao dDao = new DetailDao();
		SummaryDao summD = new SummaryDao();

		// findState: -2 latest record, -1 previous, 0 same, 1 next
		switch (findState) {
		case -2:
			summ = summD.queryLastData(summ.getMemberId(), false);
			break;
		case -1:
			summ = summD.queryLastDataByStartTime(summ.getMemberId(),
					summ.getStartTime(), nightModel);
			break;
		case 0:
			summ = summD.queryData(summ.getMemberId(), summ.getStartTime());
			break;
		case 1:
			summ = summD.queryNextDataByStartTime(summ.getMemberId(),
					summ.getStartTime(), nightModel);
			break;
		default:

			break;
		}

		if (summ == null) {
			return null;
		} else {
			Detail detail = dDao.queryData(summ.getMemberId(),
					summ.getStartTime());
			// The detail takes its keys from the summary and loses any saved JSON, so the returned
			// detail carries saveInfo only if it is regenerated below.
			if (detail != null) {
				detail.setMemberId(summ.getMemberId());
				detail.setStartTime(summ.getStartTime());
				detail.setSaveInfo(null);
			}
			DataBean bean = new DataBean();

			Analysis analy = Adao.queryData(summ.getMemberId(),
					summ.getStartTime());

			bean.setAnaly(analy);

			// A new analysis is computed only when none is stored, needAnaly is set and judgeNight
			// accepts recordCount times recordStep, e.g. 480 records with a step of 60 pass 28800.
			if (analy == null && needAnaly
					&& (SleepUtil.judgeNight(summ.getRecordCount() * summ.getRecordStep()))) {
				if (analy == null || detail.getSleepState() == null) {

					// A null detail makes anysisList fail inside its own try and return null, so
					// the block below, which dereferences detail, is skipped and nothing is saved.
					SleepAnalysis sleepAnaly = anysisList(summ, detail, sex);

					if (sleepAnaly != null) {
						detail.setSleepState(sleepAnaly.SleepStages);

						analy = sleepAnaly2Analysis2(sleepAnaly,
								summ.getMemberId(), summ.getStartTime());
						// The analysis is saved before the detail, so an SQLException from the
						// analysis insert also skips the detail insert, while the bean still gets
						// the computed analysis.
						try {
							Adao.create(analy, summ.getTimezone());

							// The JSON is built after the sleep stages are set, so the saved
							// detail includes them.
							String json = detail.toJson(detail);
							detail.setSaveInfo(json);
							dDao.create(detail, summ.getTimezone());
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				bean.setAnaly(analy);
			}

			bean.setDetail(detail);
			bean.setSumm(summ);

			return bean;
		}
	}

	static ArrayList<Float> timeList = new ArrayList<Float>();

	/**
	 * A non-static inner thread, so it reads nightModel from the enclosing DayServer. Unlike
	 * findDayData, it takes sex from the current user and reads the stored analysis only when
	 * needAnaly and judgeNight both pass; otherwise the posted bean has a null analysis.
	 */
	public class FindDataRun extends Thread {

		private Summary summ;
		private Handler handler;
		private boolean needAnaly;
		private byte findState;

		private Detail detail;
		private Analysis analy;

		public FindDataRun(Summary summ, boolean needAnaly, byte findState,
				Handler handler) {
			this.summ = summ;
			this.handler = handler;
			this.findState = findState;
			this.needAnaly = needAnaly;
		}

		@Override
		public void run() {
			AnalysisDao Adao = new AnalysisDao();
			DetailDao dDao = new DetailDao();
			SummaryDao summD = new SummaryDao();
			SleepAnalysis sleepAnaly;
			switch (findState) {
			case -2:
				summ = summD.queryLastData(summ.getMemberId(), false);
				break;
			case -1:
				summ = summD.queryLastDataByStartTime(summ.getMemberId(),
						summ.getStartTime(), nightModel);
				break;
			case 0:
				summ = summD
						.queryData(summ.getMemberId(), summ.getStartTime());
				break;
			case 1:
				summ = summD.queryNextDataByStartTime(summ.getMemberId(),
						summ.getStartTime(), nightModel);
				break;
			default:

				break;
			}
			// obj is null here, so the receiver must check it before casting to DataBean.
			if (summ == null) {
				handler.obtainMessage(FindDataSuccess, null).sendToTarget();
			} else {
				detail = dDao.queryData(summ.getMemberId(), summ.getStartTime());
				if (detail != null) {
					detail.setMemberId(summ.getMemberId());
					detail.setStartTime(summ.getStartTime());
					detail.setSaveInfo(null);
				}

				if (needAnaly
						&& (SleepUtil.judgeNight(summ.getRecordCount() * summ.getRecordStep()))) {
					analy = Adao.queryData(summ.getMemberId(),
							summ.getStartTime());
					// Recomputes when no analysis is stored, or when a detail exists whose sleep
					// state is still null, e.g. a stored analysis with a stage-less detail is
					// rebuilt.
					if (analy == null || (detail != null && detail.getSleepState() == null)) {
						sleepAnaly = anysisList(
								summ,
								detail,
								SleepApplication
										.getScreenManager()
										.getCurrentUserSex());

						if (sleepAnaly != null) {
							detail.setSleepState(sleepAnaly.SleepStages);
							// Uses the plain copy, so this analysis has no date fields, sleep
							// state or advice, unlike the one findDayData builds.
							analy = sleepAnaly2Analysis(sleepAnaly,
									summ.getMemberId(), summ.getStartTime());
							try {
								Adao.create(analy, summ.getTimezone());

								String json = detail.toJson(detail);
								detail.setSaveInfo(json);
								dDao.create(detail, summ.getTimezone());
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
				DataBean bean = new DataBean();
				bean.setAnaly(analy);
				bean.setDetail(detail);
				bean.setSumm(summ);
				// sendToTarget delivers the message on the Handler's own thread, so receivers can
				// touch the UI there.
				handler.obtainMessage(FindDataSuccess, bean).sendToTarget();
			}

		}
	}

	/**
	 * Plain holder for one session's rows; any of the three may be null depending on which lookups
	 * found data.
	 */
	public static class DataBean {
		private Summary summ;
		private Detail detail;
		private Analysis analy;

		public Summary getSumm() {
			return summ;
		}

		public Detail getDetail() {
			return detail;
		}

		public Analysis getAnaly() {
			return analy;
		}

		public void setSumm(Summary summ) {
			this.summ = summ;
		}

		public void setDetail(Detail detail) {
			this.detail = detail;
		}

		public void setAnaly(Analysis analy) {
			this.analy = analy;
		}

		@Override
		public String toString() {
			return "DataBean [detail=" + detail + ",************ analy="
					+ analy + ", *********summ=" + summ + "]";
		}

	}

	/**
	 * Unboxes each element in order; a null list returns null, an empty list gives an empty array,
	 * and a null element throws NullPointerException on unboxing.
	 */
	public static byte[] List2ByteArray(List<Byte> list) {
		if (list == null) {
			return null;
		}
		byte[] changedStatus = new byte[list.size()];
		for (int i = 0; i < list.size(); i++) {

			changedStatus[i] = list.get(i);
		}
		return changedStatus;
	}

	public static int[] List2IntArray(List<Integer> list) {
		if (list == null) {
			return null;
		}

		int[] bytes = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {

			bytes[i] = list.get(i);
		}
		return bytes;
	}

	/**
	 * Each short is narrowed to its low 8 bits, so 300 becomes 44 and 200 becomes -56.
	 */
	public static byte[] ListInt2ByteArray(List<Short> list) {
		if (list == null) {
			return null;
		}
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < list.size(); i++) {
			short s = list.get(i);
			bytes[i] = (byte) s;
		}
		return bytes;
	}

	/**
	 * Source 3 selects PillowHelper, while 4 and every other source use RestonHelper. Any
	 * exception, including a null detail or arrays, is printed and turns into a null result.
	 */
	public static SleepAnalysis anysisList(Summary summ, Detail detail,
			byte sex) {

		try {
			SleepHelper helper;
			switch (summ.getSource()) {
			case 3:
				helper = new PillowHelper();
				break;
			case 4:
				helper = new RestonHelper();
				break;
			default:
				helper = new RestonHelper();
				break;
			}

			// Heart rates are narrowed element by element to bytes, so a value of 130 wraps to
			// -126.
			byte hearRates[] = new byte[detail.getHeartRate().length];

			for (int i = 0; i < hearRates.length; i++) {
				hearRates[i] = (byte) detail.getHeartRate()[i];
			}
			// The hour offset is scaled to seconds before the cast, so 8 gives 28800 and 5.5
			// gives 19800.
			return helper.SleepAnaly(summ.getStartTime(),
					(int) (summ.getTimezone() * 60 * 60), sex,
					summ.getTimeStep(), detail.getBreathRate(),
					hearRates, detail.getStatus(), detail.getStatusValue());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e1) {
			}
		}
		return null;
	}

	/**
	 * Copies the helper's result field by field, with member id and start time from the arguments.
	 * Month, week, year, sleep state and advice are left unset.
	 */
	public static Analysis sleepAnaly2Analysis(SleepAnalysis sleepAnaly,
			int memberId, int startTime) {
		Analysis analy = new Analysis();
		analy.setApneaCount(sleepAnaly.MdBreathStopCnt);
		analy.setApneaDuration(sleepAnaly.MdBreathStopAllTime);
		analy.setAsleepTime(sleepAnaly.MdFallasleepTime);
		analy.setAvgBreathRate(sleepAnaly.MdAverBreathRate);
		analy.setAvgHeartRate(sleepAnaly.MdAverHeartRate);
		analy.setBodyMoveCount(sleepAnaly.MdBodyMoveCnt);
		analy.setBradycardiaDuration(sleepAnaly.MdHeartRateLowAllTime);
		analy.setBradypneaDuration(sleepAnaly.MdBreathRateLowAllTime);
		analy.setDeepSleepDuration(sleepAnaly.MdDeepAllTime);
		analy.setDuration(sleepAnaly.mdSleepAllTime);

		analy.setHeartbeatPauseCount(sleepAnaly.MdHeartStopCnt);
		analy.setHeartbeatPauseDuration(sleepAnaly.MdHeartStopAllTime);
		analy.setLightSleepDuration(sleepAnaly.MdLightAllTime);
		analy.setMaxBreathRate(sleepAnaly.MdBreathRateMax);
		analy.setMaxHeartRate(sleepAnaly.MdHeartRateMax);

		analy.setMdDeepSleepPerc(sleepAnaly.MdDeepSleepPerc);
		analy.setMdLightSleepPerc(sleepAnaly.MdLightSleepPerc);
		analy.setMdRemSleepPerc(sleepAnaly.MdRemSleepPerc);
		analy.setMdWakeSleepPerc(sleepAnaly.MdWakeSleepPerc);
		analy.setMdWakeUpTime(sleepAnaly.MdWakeUpTime);

		analy.setMemberId(memberId);
		analy.setMinBreathRate(sleepAnaly.MdBreathRateMin);
		analy.setMinHeartRate(sleepAnaly.MdHeartRateMin);

		analy.setOutOfBedCount(sleepAnaly.MdLeaveBedCnt);
		analy.setOutOfBedDuration(sleepAnaly.MdLeaveBedAllTime);
		analy.setRemSleepDuration(sleepAnaly.MdRemAllTime);
		analy.setScale(sleepAnaly.QualityScale);
		analy.setStartTime(startTime);

		analy.setTachycardiaDuration(sleepAnaly.MdHeartRateHigthAllTime);
		analy.setTachypneaDuration(sleepAnaly.MdBreathRateHigthAllTime);
		analy.setTurningOverCount(sleepAnaly.MdTurnOverCnt);

		analy.setWake(sleepAnaly.MdWakeAllTime);
		analy.setWakeTimes(sleepAnaly.MdWakeAllTimes);
		return analy;
	}

	/**
	 * Same copy as sleepAnaly2Analysis plus date fields, sleep stages and an advice string. The
	 * date fields and advice use the device time zone from TimeUtill, not the summary's stored
	 * time zone.
	 */
	public static Analysis sleepAnaly2Analysis2(
			SleepAnalysis sleepanalysis, int memberId, int startTime) {
		float timeZone = TimeUtill.GetTimeZone();
		Analysis analysis = new Analysis();
		analysis.setApneaCount(sleepanalysis.MdBreathStopCnt);
		analysis.setApneaDuration(sleepanalysis.MdBreathStopAllTime);
		analysis.setAsleepTime(sleepanalysis.MdFallasleepTime);
		analysis.setAvgBreathRate(sleepanalysis.MdAverBreathRate);
		analysis.setAvgHeartRate(sleepanalysis.MdAverHeartRate);
		analysis.setBodyMoveCount(sleepanalysis.MdBodyMoveCnt);
		analysis.setBradycardiaDuration(sleepanalysis.MdHeartRateLowAllTime);
		analysis.setBradypneaDuration(sleepanalysis.MdBreathRateLowAllTime);
		analysis.setDeepSleepDuration(sleepanalysis.MdDeepAllTime);
		analysis.setDuration(sleepanalysis.mdSleepAllTime);
		analysis.setHeartbeatPauseCount(sleepanalysis.MdHeartStopCnt);
		analysis.setHeartbeatPauseDuration(sleepanalysis.MdHeartStopAllTime);
		analysis.setLightSleepDuration(sleepanalysis.MdLightAllTime);
		analysis.setMaxBreathRate(sleepanalysis.MdBreathRateMax);
		analysis.setMaxHeartRate(sleepanalysis.MdHeartRateMax);

		analysis.setMdDeepSleepPerc(sleepanalysis.MdDeepSleepPerc);
		analysis.setMdLightSleepPerc(sleepanalysis.MdLightSleepPerc);
		analysis.setMdRemSleepPerc(sleepanalysis.MdRemSleepPerc);
		analysis.setMdWakeSleepPerc(sleepanalysis.MdWakeSleepPerc);
		analysis.setMdWakeUpTime(sleepanalysis.MdWakeUpTime);

		analysis.setMemberId(memberId);
		analysis.setMinBreathRate(sleepanalysis.MdBreathRateMin);
		analysis.setMinHeartRate(sleepanalysis.MdHeartRateMin);
		// The returned array is read as year at index 0, month at 1 and week at 2; month and week
		// are narrowed to bytes, and year stays a short.
		short[] s = TimeUtill.getSleepTimeInfo(startTime, timeZone);
		analysis.setMonth((byte) s[1]);

		analysis.setOutOfBedCount(sleepanalysis.MdLeaveBedCnt);
		analysis.setOutOfBedDuration(sleepanalysis.MdLeaveBedAllTime);
		analysis.setRemSleepDuration(sleepanalysis.MdRemAllTime);
		analysis.setScale(sleepanalysis.QualityScale);
		analysis.setSleepState(sleepanalysis.SleepStages);
		analysis.setStartTime(startTime);

		analysis.setTachycardiaDuration(sleepanalysis.MdHeartRateHigthAllTime);
		analysis.setTachypneaDuration(sleepanalysis.MdBreathRateHigthAllTime);
		analysis.setTurningOverCount(sleepanalysis.MdTurnOverCnt);

		analysis.setWake(sleepanalysis.MdWakeAllTime);
		analysis.setWakeTimes(sleepanalysis.MdWakeAllTimes);
		analysis.setWeek((byte) s[2]);
		analysis.setYear(s[0]);

		// The advice comes from the stored comment JSON, parsed into an AdviceComment and passed
		// with the raw analysis and time zone to AnalysisServerImpi, with null as the last
		// argument.
		String comm = "";
		AnalysisServer server = new AnalysisServerImpi();
		AdviceCommentDao adviceComment = new AdviceCommentDao();
		comm = adviceComment.getComment();
		AdviceComment adviceComm = new AdviceComment();
		adviceComm = adviceComm.parseJson(comm);

		String pointStr = server.getNightCommentAndFactorKey(sleepanalysis,
				adviceComm, timeZone, null);
		analysis.setAdvice(pointStr);
		return analysis;
	}

}
