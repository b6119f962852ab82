package com.pelrerex.pro.server.impl;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

/**
 * The report comment texts downloaded from the server, as JSON:
 * {"comments":[SleepCommentVo...], "advices":[SleepAdviceVo...]}.
 */
public class AdviceComment {
	private List<SleepCommentVo> comments;
	private List<SleepAdviceVo> advices;

	/**
	 * An empty or unparsable text gives an AdviceComment with no texts.
	 */
	public AdviceComment parseJson(String json) {
		AdviceComment c = null;
		try {
			c = new Gson().fromJson(json, AdviceComment.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return c == null ? new AdviceComment() : c;
	}

	/**
	 * The comment texts of the given name, or null.
	 */
	public SleepCommentVo getComment(String name) {
		if (comments != null) {
			for (SleepCommentVo c : comments) {
				if (name.equals(c.getName())) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * The advice of the given name, or null.
	 */
	public SleepAdviceVo getAdvice(String name) {
		if (advices != null) {
			for (SleepAdviceVo a : advices) {
				if (name.equals(a.getName())) {
					return a;
				}
			}
		}
		return null;
	}
}
