package com.selnotia.chart;

/**
 * A part of a chart.
 */
public interface ChartComponent
{
}
