/*
 * Label layer with text format that reports visibility and enabled state.
 */
package com.selnotia.chart;

public interface LabelFlags extends LabelLayer, TextFormat
{
    boolean isVisible();

    boolean isEnabled();
}
