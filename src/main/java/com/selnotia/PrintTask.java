package com.selnotia;

import java.awt.print.PageFormat;

/**
 * The settings of one print to PDF: the job name and the page format of pages that come without
 * one.
 */
public class PrintTask {

	private String jobName = "Workbook";

	private PageFormat pageFormat = new PageFormat();

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public PageFormat getPageFormat() {
		return pageFormat;
	}

	public void setPageFormat(PageFormat pageFormat) {
		this.pageFormat = pageFormat;
	}
}
