package com.pelrerex.pro.server.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garsatix.helper.SleepAnalysis;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.MySleepScortPoint;
import com.pelrerex.pro.bean.PointsBean;
import com.pelrerex.pro.bean.Report_Advice;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.AdviceCommentDao;
import com.pelrerex.pro.server.AnalysisServer;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.steward.R;
import com.renledex.socket.LogUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Report comments from the texts the server gives (AdviceComment). A night's key, kept as
 * Analysis.advice, is "level,num;factor:points;...": the score level (wonderful, good, normal,
 * poor), the pick among that level's comments, and each factor that took points off the score,
 * named as the SleepAnalysis deductions are (heart_high, breath_stop, sleep_time, ...).
 */
public class AnalysisServerImpi extends AnalysisServer {

	private static final String TAG = AnalysisServerImpi.class.getSimpleName();
	private static final Random RANDOM = new Random();

	private static String getLevel(int score) {
		if (score >= 90) {
			return "wonderful";
		} else if (score >= 75) {
			return "good";
		} else if (score >= 60) {
			return "normal";
		}
		return "poor";
	}

	/**
	 * The score comes from the analysis itself; sleepScore and fbean are not needed.
	 */
	@Override
	public String getNightCommentAndFactorKey(SleepAnalysis sa, AdviceComment comment, float sleepScore,
			MySleepScortPoint fbean) {
		StringBuilder sb = new StringBuilder(getLevel(sa.QualityScale)).append(",").append(RANDOM.nextInt(100));
		addFactor(sb, "heart_high", sa.md_heart_high_decrease_scale);
		addFactor(sb, "heart_low", sa.md_heart_low_decrease_scale);
		addFactor(sb, "breath_high", sa.md_breath_high_decrease_scale);
		addFactor(sb, "breath_low", sa.md_breath_low_decrease_scale);
		addFactor(sb, "heart_stop", sa.md_heart_stop_decrease_scale);
		addFactor(sb, "breath_stop", sa.md_breath_stop_decrease_scale);
		addFactor(sb, "sleep_time", sa.md_sleep_time_decrease_scale);
		addFactor(sb, "leave_bed", sa.md_leave_bed_decrease_scale);
		addFactor(sb, "wake_cnt", sa.md_wake_cnt_decrease_scale);
		addFactor(sb, "body_move", sa.md_body_move_decrease_scale);
		addFactor(sb, "perc_deep", sa.md_perc_deep_decrease_scale);
		addFactor(sb, "fall_asleep_time", sa.md_fall_asleep_time_decrease_scale);
		addFactor(sb, "start_time", sa.md_start_time_decrease_scale);
		addFactor(sb, "perc_effective_sleep", sa.md_perc_effective_sleep_decrease_scale);
		return sb.toString();
	}

	private void addFactor(StringBuilder sb, String name, int points) {
		if (points > 0) {
			sb.append(";").append(name).append(":").append(points);
		}
	}

	/**
	 * The factors of a night key with their points, in key order.
	 */
	private static Map<String, Integer> parseFactors(String key) {
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		if (TextUtils.isEmpty(key)) {
			return map;
		}
		String[] parts = key.split(";");
		for (int i = 1; i < parts.length; i++) {
			String[] f = parts[i].split(":");
			if (f.length == 2) {
				try {
					map.put(f[0], Integer.valueOf(f[1]));
				} catch (NumberFormatException e) {
				}
			}
		}
		return map;
	}

	/**
	 * Comment number num of the level in the named texts; "" when there is none.
	 */
	private static String pickComment(AdviceComment ac, String name, String level, int num) {
		SleepCommentVo vo = ac == null ? null : ac.getComment(name);
		if (vo == null) {
			return "";
		}
		List<String> list = "wonderful".equals(level) ? vo.getWonderful() : "good".equals(level) ? vo.getGood()
				: "normal".equals(level) ? vo.getNormal() : vo.getPoor();
		if (list == null || list.isEmpty()) {
			return "";
		}
		return list.get(Math.abs(num) % list.size());
	}

	@Override
	public CommentAdvice parseComment(String comment, String type) {
		CommentAdvice ca = new CommentAdvice();
		ca.adviceVos = new ArrayList<PointsBean>();
		ca.commentStr = "";
		if (TextUtils.isEmpty(comment)) {
			return ca;
		}
		AdviceComment ac = new AdviceComment().parseJson(new AdviceCommentDao().getComment());
		String[] head = comment.split(";")[0].split(",");
		int num = 0;
		if (head.length > 1) {
			try {
				num = Integer.parseInt(head[1]);
			} catch (NumberFormatException e) {
			}
		}
		ca.commentStr = pickComment(ac, type, head[0], num);
		for (Map.Entry<String, Integer> f : parseFactors(comment).entrySet()) {
			PointsBean bean = new PointsBean();
			bean.point = f.getValue();
			bean.advice = ac.getAdvice(f.getKey());
			bean.map = new HashMap<String, String>();
			ca.adviceVos.add(bean);
		}
		return ca;
	}

	@Override
	public Report_Advice getWeekComment(List<Analysis> thisWeek, List<Analysis> lastWeek, AdviceComment comment) {
		return getReportComment(thisWeek, comment, Comment_week);
	}

	@Override
	public Report_Advice getMonthComment(List<Analysis> thisMonth, List<Analysis> lastMonth, AdviceComment comment) {
		return getReportComment(thisMonth, comment, Comment_month);
	}

	/**
	 * The comment of the period's mean score, and as risks the advices of the factors that took the
	 * most points off over its nights, most first.
	 */
	private Report_Advice getReportComment(List<Analysis> list, AdviceComment comment, String type) {
		Report_Advice ra = new Report_Advice();
		ra.setComment("");
		if (list == null || list.isEmpty()) {
			return ra;
		}
		int sum = 0;
		final Map<String, Integer> points = new HashMap<String, Integer>();
		for (Analysis a : list) {
			sum += a.getScale();
			for (Map.Entry<String, Integer> f : parseFactors(a.getAdvice()).entrySet()) {
				Integer p = points.get(f.getKey());
				points.put(f.getKey(), (p == null ? 0 : p) + f.getValue());
			}
		}
		ra.setComment(pickComment(comment, type, getLevel(sum / list.size()), list.size()));
		List<String> names = new ArrayList<String>(points.keySet());
		java.util.Collections.sort(names, new java.util.Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return points.get(b) - points.get(a);
			}
		});
		for (String name : names) {
			SleepAdviceVo vo = comment == null ? null : comment.getAdvice(name);
			if (vo != null) {
				ra.getRisks().add(vo);
			}
		}
		return ra;
	}

	/**
	 * Downloads the comment texts when the server's version is newer than the stored one.
	 */
	@Override
	public void DownCommentDataFromServer(final int version) {
		final SharedPreferences sp = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		if (version <= sp.getInt("adviceCommentVersion", 0)) {
			return;
		}
		new Thread() {
			public void run() {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("version", String.valueOf(version));
				try {
					String res = HttpUtil.sendPost(WebUrlConfig.DOWNLOAD_ADVICECOMMENT, args);
					LogUtil.log(TAG + " DownCommentData version:" + version + ",res:" + (res == null ? null : res.length()));
					if (res != null) {
						JSONObject json = new JSONObject(res);
						JSONObject data = json.optJSONObject("data");
						if (json.optInt("status", -1) == 0 && data != null) {
							new AdviceCommentDao().saveComment(data.toString());
							sp.edit().putInt("adviceCommentVersion", version).commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The bundled icon of an advice without an icon URL.
	 */
	public static int getAdviceResId(String adviceName) {
		return R.drawable.icon_score_default;
	}
}
