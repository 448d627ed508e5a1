package com.selnotia;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Stand-in for the display scaling of chart panels: the display layer is not part of this build.
 * The scale is the resolution of the screen against 96 dots per inch, in percent, and 100 where
 * there is no screen.
 */
public final class ScaleFactors {

	private ScaleFactors() {
	}

	/**
	 * The percent the panel is scaled by on the screen.
	 */
	public static int getScalePercent(ChartPanel panel) {
		if (GraphicsEnvironment.isHeadless())
			return 100;
		return Toolkit.getDefaultToolkit().getScreenResolution() * 100 / 96;
	}
}
