/*
 * Abstract contract for sleep report commentary: subclasses build night and factor comment keys
 * from a score and data point, build week and month Report_Advice by comparing this period's
 * Analysis list with the last one, download comment data by type, and parse a comment string into
 * a CommentAdvice. The Comment_* constants name the day, week, month and night comment slots.
 */
package com.pelrerex.pro.server;

import com.garsatix.helper.SleepAnalysis;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.MySleepScortPoint;
import com.pelrerex.pro.bean.PointsBean;
import com.pelrerex.pro.bean.Report_Advice;
import com.pelrerex.pro.server.impl.AdviceComment;

import java.util.List;
import java.util.Map;

public abstract class AnalysisServer {

	/** 周评论-- 底部评论（周) */
	public static final String Comment_week = "Comment_week";
	/** 月评论-- 底部评论（月) */
	public static final String Comment_month = "Comment_month";
	/** 日评论-- 底部评论（日) */
	public static final String Comment_day = "Comment_day";

	/** 日评论-- 顶部评论（夜) */
	public static final String Comment_night = "Comment_night";

	/**
	 * Plain bean for one factor: its name, a map of string parameters and a deduct mark, all held
	 * as strings with no checks and null until set.
	 */
	public static class AdviceKey {
		private String name;// 因素名称
		private Map<String, String> params;
		private String deductMark;

		public String getDeductMark() {
			return deductMark;
		}

		public void setDeductMark(String deductMark) {
			this.deductMark = deductMark;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Map<String, String> getParams() {
			return params;
		}

		public void setParams(Map<String, String> params) {
			this.params = params;
		}
	}

	/**
	 * 要显示的的流言_建议和评论
	 */
	public static class CommentAdvice {
		/** 评论 */
		public String commentStr;
		/** 建议 */
		public List<PointsBean> adviceVos;
	}

	/**
	 * 夜评论和因素评论key值接口
	 * 
	 * @param sleepScore
	 *            评分
	 * @param fbean
	 *            数据
	 */
	public abstract String getNightCommentAndFactorKey(SleepAnalysis thisWeek,
			AdviceComment thisWeekComment, float sleepScore,
			MySleepScortPoint fbean);

	/**
	 * 获取周报告的评论
	 * 
	 * @param thisWeekAnalysis
	 * @param lastWeekAnalysis
	 * @return
	 */
	public abstract Report_Advice getWeekComment(
			List<Analysis> thisWeekAnalysis, List<Analysis> lastWeekAnalysis,
			AdviceComment commentServer);

	/**
	 * 获取月评论界面显示的评论
	 * 
	 * @param thisWeek
	 * @param lastWeek
	 * @return
	 */
	public abstract Report_Advice getMonthComment(List<Analysis> thisWeek,
			List<Analysis> lastWeek, AdviceComment commentServer);

	/**
	 * 从网络获取评论数据
	 * 
	 * @param type
	 */
	public abstract void DownCommentDataFromServer(int type);

	/**
	 * Turns comment text of the given type into a CommentAdvice holding the comment string and its
	 * list of advice points.
	 */
	public abstract CommentAdvice parseComment(String comment, String type);

}
