package com.selnotia.enums;

/**
 * Part of a table that a table style formats.
 */
public enum TableStyleElement
{
	wholeTable, headerRow, totalRow, firstColumn, lastColumn, firstRowStripe, secondRowStripe,
	firstColumnStripe, secondColumnStripe, firstHeaderCell, lastHeaderCell, firstTotalCell, lastTotalCell
}
