package com.selnotia.rules;

/**
 * Specifies the class of criterion being used to perform the evaluation of
 * data.
 */
public enum DataValidationType {
	/**
	 * Any value without restriction, eg no builtin input validation.
	 */
	Any,
	/**
	 * Specifies that an integer, which is a number with no fractional part must
	 * be entered (ITU "integer" data type)
	 */
	Integer,
	/**
	 * Specifies that a real number must be entered.
	 */
	Decimal,
	/**
	 * Specifies a custom checking formula.
	 */
	User,
	/**
	 * Specifies that a data/time is entered
	 */
	Date,
	/**
	 * Specifies that a time is entered
	 */
	Time,
	/**
	 * Indicates the restriction on the number of characters in a string cell.
	 */
	TextLength,
	/**
	 * Constants go after Formula only, so that existing ordinal() values stay the same.
	 */
	Formula;
}
