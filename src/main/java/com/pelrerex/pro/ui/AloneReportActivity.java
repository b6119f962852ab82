/*
 * A MainActivity variant whose report type is always AloneReport_Day; it also stores that value in
 * whoseReport.
 */
package com.pelrerex.pro.ui;

public class AloneReportActivity extends MainActivity {

	@Override
	public byte getWhoseReport(){
		return whoseReport = AloneReport_Day;
	}
}
