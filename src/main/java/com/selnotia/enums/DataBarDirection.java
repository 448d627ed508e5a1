package com.selnotia.enums;

/**
 * The direction a data bar grows in, by its code in the file.
 */
public enum DataBarDirection {
	context,
	leftToRight,
	rightToLeft
}
