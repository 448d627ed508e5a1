package com.selnotia.rules;

/**
 * Defines the type of comparisons used in comparing data validation values.
 * and condition formatting.
 */
public enum ComparisonOperator {
	/**
	 * Operator is not specified.
	 */
	None,
	/**
	 * Checks if value is between two numbers (inclusive).from formula1 to
	 * formula2, inclusive of the limits themselves.
	 */
	Between,
	/**
	 * Checks if value is not between two numbers (exclusive).
	 */
	NotBetween,
	/**
	 * Checks if value equals to a developer-defined number.
	 */
	Equal,
	/**
	 * Checks if value does not equal to a developer-defined number.
	 */
	NotEqual,
	/**
	 * Checks if value is greater than a developer-defined number.
	 */
	Greater,
	/**
	 * Checks if value is less than a developer-defined number.
	 */
	Less,
	/**
	 * Checks if value is greater or equal than a developer-defined value.
	 */
	GreaterOrEqual,
	/**
	 * Checks if value is less or equal than a developer-defined number.
	 */
	LessOrEqual;
}
