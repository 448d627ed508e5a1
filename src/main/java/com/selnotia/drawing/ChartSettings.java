package com.selnotia.drawing;

/**
 * The settings that a workbook keeps for the charts drawn in it, made when first asked for and
 * dropped with the workbook's caches.
 */
public class ChartSettings {

	public ChartSettings() {
	}
}
