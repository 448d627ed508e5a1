package com.selnotia.enums;

/**
 * The time periods that a conditional format can compare dates with.
 */
public enum DatePeriod {
	Today,
	Yesterday,
	Tomorrow,
	Last7Days,
	ThisMonth,
	LastMonth,
	NextMonth,
	ThisWeek,
	LastWeek,
	NextWeek
}
