/*
 * Abstract base whose copy constructor takes a source but keeps nothing from it.
 */
package com.selnotia.chart;

public abstract class AbstractChartCopy
{
	protected AbstractChartCopy(AbstractChartCopy source)
	{
	}
}
