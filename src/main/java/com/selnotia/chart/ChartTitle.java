package com.selnotia.chart;

/**
 * The title of a chart or of one of its axes, with its own fill and frame.
 */
public class ChartTitle extends ChartFormat {

	/**
	 * Whether the title may lie over the plot; null when the file does not say.
	 */
	public Boolean overlay;

	/**
	 * Whether the title shows the text the chart gives it rather than a text of its own; null when
	 * not set.
	 */
	public Boolean autoText;

	public ChartTitle(ChartSheet owner) {
		super(owner);
	}

	/**
	 * A view of the title text for a label copy of the chart.
	 */
	public TitleTextFormat createView(AbstractLabelCopy label) {
		return new TitleTextFormat(this, label);
	}
}
