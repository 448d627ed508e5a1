/*
 * Joins ChartNode and ChartComponent and adds no members of its own.
 */
package com.selnotia.chart;

public interface ChartElement extends ChartNode, ChartComponent
{

}
