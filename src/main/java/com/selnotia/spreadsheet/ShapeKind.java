package com.selnotia.spreadsheet;

/**
 * The side a row or column shift applies to: NONE for a column shift, ALL for a row shift.
 */
public enum ShapeKind {
	NONE,
	ALL
}
