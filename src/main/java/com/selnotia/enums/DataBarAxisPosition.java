package com.selnotia.enums;

/**
 * Where the axis of a data bar with negative values stands, by its code in the file.
 */
public enum DataBarAxisPosition {
	automatic,
	middle,
	none
}
