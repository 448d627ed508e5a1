package com.selnotia.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The number and date conventions of a locale, filled from Java locale data into the locale
 * format data it extends: the separators and symbols, the names of months and days, the date and
 * time forms that typed text is read in and the codes of the built-in number formats (0 to 49:
 * the standard codes, with the dates of 14 and 22 in the locale's order of day, month and year;
 * the indexes that the standard leaves to the locale, 23 to 36, hold "General"). The amPmMarker
 * is the currency symbol, which number formats write for their currency token, and amPmText the
 * AM and PM designators separated by '/'.
 */
public class LocaleInfo extends DateFormatInfo
{
	/** The calendar: 1 Gregorian, 6 the Republic of China era calendar. */
	public final int calendar;
	/** The forms of DateTimeFormat that a typed date or time may take, tried in order. */
	public final ObjectArray dateFormats = arRecords;
	/**
	 * The words of a typed date, as NamedRangeRef holding the token type and its value: the full
	 * month names (0-11), the short month names (12-23), the AM and PM designators (24, 25) and the
	 * era names (26-29). DateTimeValue.scanTokens takes a word at 28 or 29 only with a number of 1
	 * to 23 after it, so no designator stands there.
	 */
	public final ObjectArray namedRanges = asRecords;
	/** Whether the built-in number format of each index is the General format. */
	public final boolean[] builtinGeneral = new boolean[50];
	/**
	 * Whether the code of the built-in number format of each index comes from the locale: the
	 * dates of 14 and 22 and the indexes that the standard leaves to the locale.
	 */
	public final boolean[] builtinLocal = new boolean[50];
	/** Whether the locale writes times with AM and PM rather than on a 24-hour clock. */
	private final boolean twelveHour;

	public LocaleInfo(EngineContext context, int localeId)
	{
		super(localeId, localeId);
		// an id that names no language, as the file options' 0x40000001 does, takes the conventions of
		// the US, which files use
		String language = LocaleIdUtil.lcidToLanguageCode(localeId);
		String country = LocaleIdUtil.lcidToCountryCode(localeId);
		Locale locale = language == null || language.length() == 0 || !Character.isLetter(language.charAt(0)) ? Locale.US : new Locale(language, country == null ? "" : country);
		CharTable table = context != null && context.getResources() != null ? context.getResources() : UnicodeBlocks.getInstance(null, localeId);

		DecimalFormatSymbols numbers = DecimalFormatSymbols.getInstance(locale);
		this.decimalSeparator = new CellWriter(table, numbers.getDecimalSeparator());
		this.groupSeparator = new CellWriter(table, numbers.getGroupingSeparator());

		String shortDate = DateFormat.getDateInstance(DateFormat.SHORT, locale) instanceof SimpleDateFormat
			? ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern() : "M/d/yy";
		String shortTime = DateFormat.getTimeInstance(DateFormat.SHORT, locale) instanceof SimpleDateFormat
			? ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, locale)).toPattern() : "h:mm a";
		this.dateSeparator = new CellWriter(table, separatorOf(shortDate, '/'));
		this.timeSeparator = new CellWriter(table, separatorOf(shortTime, ':'));
		this.fractionSeparator = new CellWriter(table, '/');
		this.escape = new CellWriter(table, '\\');
		this.twelveHour = shortTime.indexOf('a') >= 0;
		this.calendar = "TW".equals(country) && "zh".equals(language) ? 6 : 1;

		DateFormatSymbols names = DateFormatSymbols.getInstance(locale);
		String[] months = names.getMonths();
		String[] shortMonths = names.getShortMonths();
		NonSpacingCharRanges ranges = NonSpacingCharRanges.getInstance(null, localeId);
		this.yearFormats = names(ranges, months, 0, 12);
		this.monthFormats = names(ranges, shortMonths, 0, 12);
		this.dayFormats = names(ranges, names.getWeekdays(), 1, 7);
		this.hourFormats = names(ranges, names.getShortWeekdays(), 1, 7);
		this.minuteFormats = this.dayFormats;
		this.secondFormats = this.hourFormats;
		String[] amPm = names.getAmPmStrings();
		this.amPmMarker = new ConstText(table, numbers.getCurrencySymbol());
		this.currencySymbol = this.amPmMarker;
		this.amPmText = amPm[0] + "/" + amPm[1];
		this.amPmDesignator = new ConstText(table, amPm[0]);
		((FormatOptions) this).amPmText = new ConstText(table, this.amPmText);

		for (int m = 0; m < 12; m++)
			this.namedRanges.add(new NamedRangeRef(table, months[m], 16385, m + 1));
		for (int m = 0; m < 12; m++)
			this.namedRanges.add(new NamedRangeRef(table, shortMonths[m], 16385, m + 1));
		this.namedRanges.add(new NamedRangeRef(table, amPm[0], 32777, 0));
		this.namedRanges.add(new NamedRangeRef(table, amPm[1], 32777, 1));
		String[] eras = names.getEras();
		for (int e = 0; e < 4; e++)
			this.namedRanges.add(new NamedRangeRef(table, e < eras.length ? eras[e] : "\ufffd", 16386, e));

		addDateFormats(order(shortDate));
		addTimeFormats();
		this.builtinFormats = builtinFormats(order(shortDate));
		for (int i = 0; i < this.builtinFormats.length; i++)
		{
			this.builtinGeneral[i] = this.builtinFormats[i].equals("General");
			this.builtinLocal[i] = i == 14 || i == 22 || i >= 23 && i <= 36;
		}
	}

	/**
	 * The index of the built-in time format of the locale, with seconds or without: h:mm AM/PM
	 * (18) or h:mm:ss AM/PM (19) where the locale uses AM and PM, else h:mm (20) or h:mm:ss (21).
	 */
	public short getFlag(boolean seconds)
	{
		return (short) ((twelveHour ? 18 : 20) + (seconds ? 1 : 0));
	}

	/**
	 * The names from first on, count of them, as names of the locale data.
	 */
	private static CellFormat[] names(CharClassifier ranges, String[] source, int first, int count)
	{
		CellFormat[] names = new CellFormat[count];
		for (int i = 0; i < count; i++)
			names[i] = new CellFormat(ranges, source[first + i]);
		return names;
	}

	private static String[] builtinFormats(String order)
	{
		String[] codes = new String[50];
		java.util.Arrays.fill(codes, "General");
		String[] standard = { "General", "0", "0.00", "#,##0", "#,##0.00", "\"$\"#,##0_);\\(\"$\"#,##0\\)",
			"\"$\"#,##0_);[Red]\\(\"$\"#,##0\\)", "\"$\"#,##0.00_);\\(\"$\"#,##0.00\\)",
			"\"$\"#,##0.00_);[Red]\\(\"$\"#,##0.00\\)", "0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??", null,
			"d-mmm-yy", "d-mmm", "mmm-yy", "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss", null };
		System.arraycopy(standard, 0, codes, 0, standard.length);
		codes[14] = order.equals("DMY") ? "d/m/yyyy" : order.equals("YMD") ? "yyyy/m/d" : "m/d/yyyy";
		codes[22] = codes[14] + " h:mm";
		String[] accounting = { "#,##0 ;(#,##0)", "#,##0 ;[Red](#,##0)", "#,##0.00;(#,##0.00)",
			"#,##0.00;[Red](#,##0.00)", "_(* #,##0_);_(* \\(#,##0\\);_(* \"-\"_);_(@_)",
			"_(\"$\"* #,##0_);_(\"$\"* \\(#,##0\\);_(\"$\"* \"-\"_);_(@_)",
			"_(* #,##0.00_);_(* \\(#,##0.00\\);_(* \"-\"??_);_(@_)",
			"_(\"$\"* #,##0.00_);_(\"$\"* \\(#,##0.00\\);_(\"$\"* \"-\"??_);_(@_)", "mm:ss", "[h]:mm:ss",
			"mmss.0", "##0.0E+0", "@" };
		System.arraycopy(accounting, 0, codes, 37, accounting.length);
		return codes;
	}

	private static char separatorOf(String pattern, char fallback)
	{
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (!Character.isLetter(c) && c != ' ' && c != '\'')
				return c;
		}
		return fallback;
	}

	/**
	 * The order of day, month and year in a date pattern: "MDY", "DMY" or "YMD".
	 */
	private static String order(String pattern)
	{
		int d = pattern.indexOf('d');
		int m = pattern.indexOf('M');
		int y = pattern.indexOf('y');
		if (y >= 0 && y < m && y < d)
			return "YMD";
		if (d >= 0 && d < m)
			return "DMY";
		return "MDY";
	}

	private void add(String format, int kind)
	{
		this.dateFormats.add(new DateTimeFormat(format, (short) kind));
	}

	private void addDateFormats(String order)
	{
		if (order.equals("DMY"))
		{
			add("D/M/Y", 14);
			add("D/M", 16);
		}
		else if (order.equals("YMD"))
		{
			add("Y/M/D", 14);
			add("M/D", 16);
		}
		else
		{
			add("M/D/Y", 14);
			add("M/D", 16);
		}
		if (!order.equals("YMD"))
			add("Y/M/D", 14);
		add("D/[Month]/Y", 15);
		add("[Month]/D/Y", 15);
		add("[Month]D,Y", 15);
		add("D/[Month]", 16);
		add("[Month]/D", 16);
		add("[Month]/Y", 17);
		add("M/Y", 17);
	}

	private void addTimeFormats()
	{
		add("h:m", 20);
		add("h:m:s", 21);
		add("h[am/pm]", 18);
		add("h:m[am/pm]", 18);
		add("h:m:s[am/pm]", 19);
	}

	/** The full name of month 1 to 12. */
	public String monthName(short month)
	{
		return getYearFormat(month).toString();
	}

	public String shortMonthName(short month)
	{
		return getMonthFormat(month).toString();
	}

	/** The full name of weekday 1 (Sunday) to 7 (Saturday). */
	public String dayName(short weekday)
	{
		return getDayFormat(weekday).toString();
	}

	public String shortDayName(short weekday)
	{
		return getHourFormat(weekday).toString();
	}

	/** The name of the weekday in the local calendar. */
	public String localDayName(short weekday)
	{
		return getMinuteFormat(weekday).toString();
	}

	public String shortLocalDayName(short weekday)
	{
		return getSecondFormat(weekday).toString();
	}
}
