package com.selnotia.chart;

/**
 * The look of a drawn chart element: the line of its frame and the fill of its area.
 */
public interface FormatBase
{
	PageSetup getFrame();

	PageSetup getFill();
}
