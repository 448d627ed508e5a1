package com.selnotia.chart;

import com.selnotia.drawing.ShapeProperties;

/**
 * A line that a chart draws besides its series, such as drop lines, high-low lines, series lines
 * or the leader lines of data labels. It is shown while its page setup has no colour set.
 */
public class ChartLine extends ValidationException {

	private final ChartSheet chart;

	public ChartLine(ChartSheet chart) {
		this.chart = chart;
	}

	@Override
	ChartSheet getChartSheet() {
		return chart;
	}

	/**
	 * The shape properties of the line: its line format and no fill.
	 */
	public ShapeProperties getShapeFormat() {
		return new ShapeFormatImpl(chart, pageSetup, null);
	}
}
