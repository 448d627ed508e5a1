package com.selnotia.chart;

/**
 * An object of a chart.
 */
public interface ChartObject {
}
