package com.selnotia.util;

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

	public FormatOptions newFormatOptions(EngineContext context, int version, int localeId)
	{
		return new FormatOptions(context, localeId);
	}

	public LocaleInfo newLocaleInfo(EngineContext context, int version, int localeId)
	{
		return new LocaleInfo(context, localeId);
	}

	public RuleBasedCollator newCellFormat(EngineContext context, int version, int localeId)
	{
		return RuleBasedCollator.create(null, localeId, 0);
	}
}
