package com.selnotia.util;

/**
 * The symbols of a locale that values and number formats are read and written with: separators,
 * the currency symbol, the AM and PM designators and the locale's flags. The locale data fills
 * them in place; a new instance holds the symbols of the default locale. Symbols built for a pair
 * of locale ids are pooled under their kind and the two ids.
 */
public class FormatSymbols extends CellRef {
	private static final int kind = nextId();

	public int localeId;
	/**
	 * The second id the symbols were built for.
	 */
	public int altLocaleId;
	/**
	 * The locale whose character table the symbols' codes come from.
	 */
	public int localeKey;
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
	/**
	 * The currency sign that, before or after a typed number, gives it a currency format.
	 */
	public FormatToken exponentSymbol;
	public FormatToken escape;
	/**
	 * The separator of function arguments and lists, which differs from the decimal separator.
	 */
	public FormatToken listSeparator;
	/**
	 * The characters of the separators, the list separator first.
	 */
	public char[] separatorChars = new char[1];
	public FormatToken semicolonSpan;
	/**
	 * The column and row separators of array constants: ',' and ';', or '\\' where the list
	 * separator is that character.
	 */
	public FormatToken commaOrEscapeSpan;
	public FormatToken semicolonOrEscapeSpan;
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
		super(kind, 0, 0);
		NonSpacingCharRanges ranges = NonSpacingCharRanges.getInstance(env);
		localeFlags = env != null ? env.getDefaultFlags() : FlagUtil.defaultFlags();
		localeId = localeFlags;
		decimalSeparator = new FormatToken(ranges, '.');
		groupSeparator = new FormatToken(ranges, ',');
		dateSeparator = new FormatToken(ranges, '/');
		timeSeparator = new FormatToken(ranges, ':');
		exponentSymbol = new FormatToken(ranges, '$');
		escape = new FormatToken(ranges, '\\');
		token = dateSeparator;
		currencySymbol = new CellFormat(ranges, "$");
		amDesignator = new CellFormat(ranges, "AM");
		pmDesignator = new CellFormat(ranges, "PM");
		amPmDesignator = new CellFormat(ranges, "AM/PM");
		decimalDigits = 2;
	}

	/**
	 * Symbols to be filled for the locale localeId, the second id being altLocaleId; pooled
	 * under these two ids.
	 */
	public FormatSymbols(int localeId, int altLocaleId) {
		super(kind, localeId, altLocaleId);
		this.localeId = localeId;
		this.altLocaleId = altLocaleId;
		this.localeFlags = localeId;
		this.locale = localeId;
		this.language = localeId;
		this.localeKey = localeId;
	}

	/**
	 * The kind that symbols are pooled under.
	 */
	public static int kind() {
		return kind;
	}
}
