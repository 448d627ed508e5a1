/*
 * Marker type joining LabelLayer and Selectable, with no members of its own.
 */
package com.selnotia.chart;

public interface LabelDrawable extends LabelLayer, Selectable
{
}
