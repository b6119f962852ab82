package com.pelrerex.pro.server.impl;

import java.io.Serializable;

/**
 * One advice of the comment texts: its key name, title, icon and text.
 */
public class SleepAdviceVo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String title;
	private String iconUrl;
	private String content;

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "[name:" + name + ",title:" + title + "]";
	}
}
