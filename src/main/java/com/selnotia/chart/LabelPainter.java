/*
 * Label layer with text format, adding no members of its own.
 */
package com.selnotia.chart;

public interface LabelPainter extends LabelLayer, TextFormat
{
}
