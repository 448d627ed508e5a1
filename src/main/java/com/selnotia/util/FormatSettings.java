package com.selnotia.util;

/**
 * Locale settings for formula text: the locale, the separators of arguments, array items and
 * unions, and the format option flags.
 */
public class FormatSettings {

	public LocaleInfo locale;

	public CellWriter argSeparator;

	public CellWriter arraySeparator;

	public CellWriter unionSeparator;

	public int options;

	/**
	 * Number format options of the locale.
	 */
	public FormatOptions format;

	/**
	 * Options for parsing with the given flags.
	 */
	public FormatOptions getParseOptions(int flags) {
		return FormatOptions.create(format, flags);
	}
}
