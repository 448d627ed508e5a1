package com.selnotia.enums;

/**
 * How a data field of a pivot range shows its values. The order is that of the stored
 * show-data-as codes, 0 to 8.
 */
public enum ShowDataAs
{
	Normal, DifferenceFrom, PercentageOf, PercentageOfDifferenceFrom, RunningTotalIn, PercentageOfRow,
	PercentageOfColumn, PercentageOfTotal, Index
}
