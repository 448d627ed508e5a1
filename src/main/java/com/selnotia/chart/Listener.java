package com.selnotia.chart;

/**
 * A view bound to the format of a chart element: it edits the format while it is active, and
 * tells whether the element holds a format of its own.
 */
public interface Listener
{
	boolean isActive();

	boolean isSet();
}
