package com.selnotia.chart;

import com.selnotia.style.BaseFlags;

/**
 * A format that gives the colour target of the point with the given index.
 */
public interface ColorSource
{
	BaseFlags getColor(int index);
}
