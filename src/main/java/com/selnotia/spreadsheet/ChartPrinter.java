package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.FormatSettings;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.core.Range;
import com.selnotia.drawing.Canvas;
import com.selnotia.print.PrintUnits;
import com.selnotia.style.DrawingEffect;
import com.selnotia.style.RenderContext;

import java.awt.Dimension;

/**
 * Prints the chart of a chart sheet: one page, with the page setup of the chart sheet. The chart
 * fills the page inside its margins: while the page is painted the chart takes the size of that
 * area, and the chart renderer fills and frames the area with the chart area's format, then
 * paints the plot area and the plotted series over it.
 */
public class ChartPrinter implements Resolver {

	private final SheetPrintJob job;

	private final TextRun chart;

	private int pageCount;

	public ChartPrinter(SheetPrintJob job, TextRun chart) {
		this.job = job;
		this.chart = chart;
	}

	/**
	 * Paints the chart on the page; a chart sheet has only page 0.
	 */
	@Override
	public int indexOf(Canvas canvas, int pageIndex, int pageNumber) {
		int pageWidth = PrintUnits.toPixelsX(canvas, job.getLeftEdge());
		int pageHeight = PrintUnits.toPixelsY(canvas, job.getRightEdge());
		int left = Math.max(0, PrintUnits.toPixelsX(canvas, job.getLeftMargin()));
		int top = Math.max(0, PrintUnits.toPixelsY(canvas, job.getTopMargin()));
		int right = Math.min(pageWidth, pageWidth - PrintUnits.toPixelsX(canvas, job.getRightMargin()));
		int bottom = Math.min(pageHeight, pageHeight - PrintUnits.toPixelsY(canvas, job.getBottomMargin()));
		if (left >= right || top >= bottom) {
			return 0;
		}
		ChartSheet model = chart.getChart();
		Dimension size = new Dimension(model.getSize());
		DrawingEffect transform = canvas.getTransform();
		try {
			model.setSize(right - left, bottom - top);
			canvas.translate(left, top);
			FormatSettings host = new FormatSettings();
			host.target = canvas;
			PlotRenderer plot = new PlotRenderer(model, host);
			plot.setBounds(0, 0, right - left, bottom - top);
			plot.paintChart(canvas);
		} finally {
			canvas.setTransform(transform);
			model.setSize(size.width, size.height);
		}
		return 0;
	}

	/**
	 * A chart sheet prints as one page.
	 */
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
