package com.selnotia.chart;

import com.selnotia.style.BaseFlags;

/**
 * The area of a chart element as drawn for a point: the fill target of the point with the given
 * index, which takes the automatic colour of that index when the area is automatic.
 */
public interface FrameStyle
{
	BaseFlags styleAt(int index);
}
