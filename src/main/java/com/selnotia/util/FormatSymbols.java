package com.selnotia.util;

/**
 * The symbols of a locale that values and number formats are read and written with: separators,
 * the currency symbol, the AM and PM designators and the locale's flags. The locale data fills
 * them in place; a new instance holds the symbols of the default locale.
 */
public class FormatSymbols {
	public int localeId;
	public int localeFlags;
	public int locale;
	public int language;
	/**
	 * Key under which tables built for these symbols are pooled.
	 */
	public int poolKey;

	public FormatToken decimalSeparator;
	public FormatToken groupSeparator;
	public FormatToken dateSeparator;
	public FormatToken timeSeparator;
	public FormatToken exponentSymbol;
	public FormatToken escape;
	/**
	 * The date separator the locale's date pattern uses.
	 */
	public FormatToken token;

	public CellFormat currencySymbol;
	public CellFormat amDesignator;
	public CellFormat pmDesignator;
	public CellFormat amPmDesignator;
	public int decimalDigits;

	public boolean[] flagsA = new boolean[2];
	public boolean[] flagsB = new boolean[2];
	public boolean flagFour;
	public boolean flagFive;
	public boolean flagSix = true;
	public boolean flagSeven;
	public boolean hasAmPm;
	public boolean dayFirst;

	public int category;
	public int dateOrder;
	public boolean separatorDiffers;

	public FormatSymbols() {
		this((FormatEnv) null);
	}

	/**
	 * The symbols of the default locale, with their codes from the character table of env.
	 */
	public FormatSymbols(FormatEnv env) {
		NonSpacingCharRanges ranges = NonSpacingCharRanges.getInstance(env);
		localeFlags = env != null ? env.getDefaultFlags() : FlagUtil.defaultFlags();
		localeId = localeFlags;
		decimalSeparator = new FormatToken(ranges, '.');
		groupSeparator = new FormatToken(ranges, ',');
		dateSeparator = new FormatToken(ranges, '/');
		timeSeparator = new FormatToken(ranges, ':');
		exponentSymbol = new FormatToken(ranges, 'E');
		escape = new FormatToken(ranges, '\\');
		token = dateSeparator;
		currencySymbol = new CellFormat(ranges, "$");
		amDesignator = new CellFormat(ranges, "AM");
		pmDesignator = new CellFormat(ranges, "PM");
		amPmDesignator = new CellFormat(ranges, "AM/PM");
		decimalDigits = 2;
	}
}
