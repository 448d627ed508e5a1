package com.selnotia.chart;

/**
 * Changes the format of a chart element: whether it is shown, and back to its defaults.
 */
public interface StyleListener {

	void setVisible(boolean visible);

	/**
	 * Puts the default format of the element in place.
	 */
	void applyDefaults();
}
