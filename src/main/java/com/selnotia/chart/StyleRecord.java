package com.selnotia.chart;

/**
 * The style record of a chart: the number of the style its text is shown in, and the index of its
 * font in the font table of the chart's workbook (0 the default font).
 */
public class StyleRecord
{
	private int styleId;

	private int fontId;

	public int getStyleId()
	{
		return styleId;
	}

	public int getFontId()
	{
		return fontId;
	}
}
