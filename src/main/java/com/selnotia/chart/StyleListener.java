package com.selnotia.chart;

/**
 * Receives changes to whether a chart element is shown.
 */
public interface StyleListener {

	void setVisible(boolean visible);
}
