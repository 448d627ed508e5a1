package com.selnotia.util;

import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Makes the locale objects of a context: its format options, its locale conventions and its
 * collator. Its id is the packed locale id of the default locale.
 */
public class ObjectFactory
{
	private final int id;

	public ObjectFactory()
	{
		Locale locale = Locale.getDefault();
		this.id = LocaleIdUtil.localeToLcid(locale.getLanguage(), locale.getCountry());
	}

	public int getId()
	{
		return this.id;
	}

	/**
	 * The format options of the locale: the separators and symbols of its locale conventions.
	 * Formula arguments are separated by ',' unless that is the decimal separator, then by ';';
	 * array rows are separated by ';'.
	 */
	public FormatOptions newFormatOptions(EngineContext context, int version, int localeId)
	{
		LocaleInfo locale = newLocaleInfo(context, version, localeId);
		CharTable table = context != null && context.getResources() != null ? context.getResources() : UnicodeBlocks.getInstance(null, localeId);
		String language = LocaleIdUtil.lcidToLanguageCode(localeId);
		String country = LocaleIdUtil.lcidToCountryCode(localeId);
		Locale javaLocale = language == null || language.length() == 0 || !Character.isLetter(language.charAt(0)) ? Locale.US : new Locale(language, country == null ? "" : country);
		String[] amPm = DateFormatSymbols.getInstance(javaLocale).getAmPmStrings();
		String currency = DecimalFormatSymbols.getInstance(javaLocale).getCurrencySymbol();

		FormatOptions options = new FormatOptions();
		options.localeId = localeId;
		options.lcid = localeId;
		options.useLocale = version;
		options.optionsKey = version;
		options.locale = locale;
		options.decimalSeparator = locale.decimalSeparator;
		options.groupSeparator = locale.groupSeparator;
		options.dateSeparator = locale.dateSeparator;
		options.timeSeparator = locale.timeSeparator;
		options.fractionSeparator = new CellWriter(table, '/');
		options.escape = new CellWriter(table, '\\');
		char argument = locale.decimalSeparator.ch == ',' ? ';' : ',';
		options.argSeparator = new CellWriter(table, argument);
		options.listSeparator = options.argSeparator;
		options.rowSeparator = new CellWriter(table, ';');
		options.separatorChars = new char[] { argument };
		options.numberFormat = locale.decimalSeparator;
		options.defaultWriter = locale.decimalSeparator;
		options.amPmDesignator = new ConstText(table, amPm[0]);
		options.amPmMarker = locale.amPmMarker;
		options.amPmText = new ConstText(table, amPm[0] + "/" + amPm[1]);
		options.currencySymbol = new ConstText(table, currency);
		return options;
	}

	public LocaleInfo newLocaleInfo(EngineContext context, int version, int localeId)
	{
		return new LocaleInfo(context, localeId);
	}

	/**
	 * A collator over the tables of localeId; with no locale (0) over those of the platform's
	 * default code, as a collator with table 0 has no tables to compare by.
	 */
	public RuleBasedCollator newCellFormat(EngineContext context, int version, int localeId)
	{
		return RuleBasedCollator.create(null, localeId != 0 ? localeId : CodeUtil.getDefaultCode(), 0);
	}
}
