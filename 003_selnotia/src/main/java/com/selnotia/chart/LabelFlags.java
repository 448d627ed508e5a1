package com.selnotia.chart;

/**
 * Visibility and enabled state are reported as separate flags.
 */
public interface LabelFlags extends LabelLayer
{
    boolean isVisible();

    boolean isEnabled();
}
