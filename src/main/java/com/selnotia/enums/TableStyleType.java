package com.selnotia.enums;

/**
 * The parts of a table or pivot table that a table style formats, named as in the file.
 */
public enum TableStyleType {
	wholeTable,
	headerRow,
	totalRow,
	firstColumn,
	lastColumn,
	firstRowStripe,
	secondRowStripe,
	firstColumnStripe,
	secondColumnStripe,
	firstHeaderCell,
	lastHeaderCell,
	firstTotalCell,
	lastTotalCell,
	firstSubtotalColumn,
	secondSubtotalColumn,
	thirdSubtotalColumn,
	firstSubtotalRow,
	secondSubtotalRow,
	thirdSubtotalRow,
	blankRow,
	firstColumnSubheading,
	secondColumnSubheading,
	thirdColumnSubheading,
	firstRowSubheading,
	secondRowSubheading,
	thirdRowSubheading,
	pageFieldLabels,
	pageFieldValues;

	/**
	 * Whether the name is one of the parts.
	 */
	public static boolean isKnown(String name) {
		for (TableStyleType type : values()) {
			if (type.name().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDefined(String name) {
		return isKnown(name);
	}
}
