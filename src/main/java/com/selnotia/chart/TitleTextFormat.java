package com.selnotia.chart;

import com.selnotia.style.TextStyleData;

/**
 * The text of a chart or axis title as a label copy of the chart sees it: the text of the title
 * or the formula giving it, its font and the layout of its text.
 */
public class TitleTextFormat extends ChartFrame.View
{
	TitleTextFormat(ChartTitle title, AbstractLabelCopy label)
	{
		super(title, label);
	}

	/**
	 * Back to a title with an empty text of its own, no formula and no font of its own.
	 */
	public void reset()
	{
		frame.setText("");
		frame.setFont(null);
	}

	public boolean isFormula()
	{
		return frame.isFormula();
	}

	/**
	 * Orientation, rotation and alignment of the title text.
	 */
	public TextStyleData getTextOptions()
	{
		return frame.getTextStyle();
	}
}
