package com.selnotia.chart;

/**
 * The text properties of a whole chart: the font, text layout and run defaults its elements show
 * unless they have text properties of their own.
 */
public class ChartTextProperties
{
	private final ChartFormat format;

	public ChartTextProperties(ChartSheet chartSheet)
	{
		format = new ChartFormat(chartSheet);
	}

	public ChartFrame getFormat()
	{
		return format;
	}

	/**
	 * A view of the chart's text for a label copy of the chart.
	 */
	public TextFormat createView(AbstractLabelCopy label)
	{
		return new ChartFrame.View(format, label);
	}
}
