package com.selnotia.print;

import com.selnotia.style.RenderContext;

/**
 * Converts page measures to device pixels at the resolution of the device being printed to.
 */
public final class PrintUnits {

	private PrintUnits() {
	}

	/**
	 * Converts points to pixels across the device.
	 */
	public static int toPixelsX(RenderContext device, double points) {
		return (int) Math.round(points * device.getWidthPx() / 72.0);
	}

	/**
	 * Converts points to pixels down the device.
	 */
	public static int toPixelsY(RenderContext device, double points) {
		return (int) Math.round(points * device.getRawHeightPx() / 72.0);
	}

	public static int toPixels(RenderContext device, double points) {
		return toPixelsX(device, points);
	}

	/**
	 * Converts a margin in inches to pixels down the device.
	 */
	public static int marginToPixels(RenderContext device, double inches) {
		return (int) Math.round(inches * device.getRawHeightPx());
	}
}
