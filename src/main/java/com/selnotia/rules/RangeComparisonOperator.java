package com.selnotia.rules;

/**
 * Defines the type of comparisons used in comparing data validation values.
 */
public enum RangeComparisonOperator {
	/**
	 * Checks if a value is between two numbers (inclusive).from formula1 to
	 * formula2, inclusive of the limits themselves.
	 */
	Between,
	/**
	 * Checks if a value is not between two numbers (exclusive).
	 */
	NotBetween,
	/**
	 * Checks if a value equals to a developer-defined number.
	 */
	Equal,
	/**
	 * Checks if a value does not equal to a developer-defined number.
	 */
	NotEqual,
	/**
	 * Checks if a value is greater than a developer-defined number.
	 */
	Greater,
	/**
	 * Checks if a value is less than a developer-defined number.
	 */
	Less,
	/**
	 * Checks if a value is greater or equal than a developer-defined value.
	 */
	GreaterOrEqual,
	/**
	 * Checks if a value is less or equal than a developer-defined number.
	 */
	LessOrEqual;
}
