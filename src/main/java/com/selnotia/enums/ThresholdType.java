package com.selnotia.enums;

/**
 * How a conditional format threshold finds its value: a number, the range's minimum or maximum,
 * a percent of the range, a percentile, or a formula.
 */
public enum ThresholdType {
	num,
	min,
	max,
	percent,
	percentile,
	formula
}
