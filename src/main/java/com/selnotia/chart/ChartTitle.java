package com.selnotia.chart;

/**
 * The title of a chart or of one of its axes, with its own fill and frame.
 */
public class ChartTitle extends ChartFormat {

	public ChartTitle(ChartSheet owner) {
		super(owner);
	}
}
