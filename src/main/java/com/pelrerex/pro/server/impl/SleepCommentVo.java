/*
 * Serializable holder for a name and five lists of comment strings, one list per level.
 * getSleepComment picks from the poor, normal, good or wonderful list by index, resetting an index
 * past the end to 0. An unknown level returns an empty string, and risks can be reached only
 * through its getter.
 */
package com.pelrerex.pro.server.impl;

import java.io.Serializable;
import java.util.List;

public class SleepCommentVo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private List<String> wonderful;
	private List<String> good;
	private List<String> normal;
	private List<String> poor;
	private List<String> risks;
	
	@Override
	public String toString() {
		// Prints list sizes rather than contents, with -1 standing for a null list.
		return "[name:"+name+",wonderful:"+(wonderful==null?-1:wonderful.size())
		+",good:"+(good==null?-1:good.size())+",normal:"+(normal==null?-1:normal.size())
		+",poor:"+(poor==null?-1:poor.size())+",risks:"+(risks==null?-1:risks.size())+"]";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getWonderful() {
		return wonderful;
	}

	public void setWonderful(List<String> wonderful) {
		this.wonderful = wonderful;
	}

	public List<String> getGood() {
		return good;
	}

	public void setGood(List<String> good) {
		this.good = good;
	}

	public List<String> getNormal() {
		return normal;
	}

	public void setNormal(List<String> normal) {
		this.normal = normal;
	}

	public List<String> getPoor() {
		return poor;
	}

	public void setPoor(List<String> poor) {
		this.poor = poor;
	}

	public List<String> getRisks() {
		return risks;
	}

	public void setRisks(List<String> risks) {
		this.risks = risks;
	}
	
	public String getSleepComment(String level, int num) {
		String comment = "";
		
		// level must be non-null, and the matching list must be non-null and non-empty. For
		// example, with 3 poor entries num 5 becomes 0, but an empty list or a negative num makes
		// get throw.
		if(level.equals("poor")) {
			if(num>=poor.size()) {
				num = 0;
			}
			comment = poor.get(num);
		} else if(level.equals("normal")) {
			if(num>=normal.size()) {
				num = 0;
			}
			comment = normal.get(num);
		} else if(level.equals("good")) {
			if(num>=good.size()) {
				num = 0;
			}
			comment = good.get(num);
		} else if(level.equals("wonderful")) {
			if(num>=wonderful.size()) {
				num = 0;
			}
			comment = wonderful.get(num);
		}
		
		return comment;
	}

}
