package com.selnotia.rules;

/**
 * Error alert style of the validation criteria failed.
 */
public enum ErrorAlertStyle {
	/**
	 * Prevents the data from being entered.
	 */
	Stop,
	/**
	 * Causes a warning but allows the data to remain in the cell.
	 */
	Warning,
	/**
	 * Causes an informational message but allows the data to remain in the
	 * cell.
	 */
	Info;
}
