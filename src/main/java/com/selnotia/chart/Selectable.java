package com.selnotia.chart;

/**
 * A part of a chart that can be selected.
 */
public interface Selectable
{
}
