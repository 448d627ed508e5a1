package com.selnotia.chart;

/**
 * Links the tick marks of an axis to a format: applying it sets the marks and the format.
 */
public interface MarkerLink
{
	void setMarkerStyle(short style);

	void apply();
}
