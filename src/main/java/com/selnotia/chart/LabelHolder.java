/*
 * Marker type for a label layer, adding no members.
 */
package com.selnotia.chart;

public interface LabelHolder extends LabelLayer
{
}
