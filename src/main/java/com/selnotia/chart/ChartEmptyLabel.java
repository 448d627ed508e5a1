package com.selnotia.chart;

/**
 * The text of an element that shows no text of its own, as the labels of an axis, whose text
 * comes from the values: a text body written for it holds no text, only the font and layout of
 * the element.
 */
public class ChartEmptyLabel extends ChartFrame.View
{
	public ChartEmptyLabel(ChartFrame frame, AbstractLabelCopy label)
	{
		super(frame, label);
	}
}
