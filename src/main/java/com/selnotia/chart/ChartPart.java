/*
 * Extends ChartNode and adds no members of its own.
 */
package com.selnotia.chart;

public interface ChartPart extends ChartNode
{
}
