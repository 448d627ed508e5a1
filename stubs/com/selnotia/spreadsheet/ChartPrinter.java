package com.selnotia.spreadsheet;

import com.selnotia.core.Range;
import com.selnotia.drawing.Canvas;
import com.selnotia.style.RenderContext;

/**
 * Stand-in for the page printer of a chart sheet: the renderer that draws the chart onto the
 * printed page is not part of this build. A chart sheet is laid out as one page, with the page
 * settings of its sheet, and the page is printed blank.
 */
public class ChartPrinter implements Resolver {

	private final SheetPrintJob job;

	private final TextRun chart;

	private int pageCount;

	public ChartPrinter(SheetPrintJob job, TextRun chart) {
		this.job = job;
		this.chart = chart;
	}

	@Override
	public int indexOf(Canvas canvas, int cursor, int windowSize) {
		return cursor;
	}

	@Override
	public int attachTo(RenderContext graphics) {
		pageCount = 1;
		return pageCount;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public Range getRange() {
		return chart.getSheet().getPrintInfo();
	}
}
