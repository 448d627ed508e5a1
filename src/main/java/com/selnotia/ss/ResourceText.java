package com.selnotia.ss;

import com.selnotia.util.FormatEnv;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the sheet view, looked up by id in the resource bundle of this class's name for
 * the locale of a format environment. A message is found by its id written as 0x and eight hex
 * digits; where no bundle or no such key is found, that id text itself is the message.
 */
public final class ResourceText
{
	private final ResourceBundle bundle;

	private ResourceText(ResourceBundle bundle)
	{
		this.bundle = bundle;
	}

	/**
	 * The messages for the locale of env; the default locale where env gives none.
	 */
	public static ResourceText of(FormatEnv env)
	{
		Locale locale = Locale.getDefault();
		if (env != null && env.getConfig() != null)
		{
			String language = com.selnotia.util.LocaleIdUtil.lcidToLanguageCode(env.getConfig().localeId);
			String country = com.selnotia.util.LocaleIdUtil.lcidToCountryCode(env.getConfig().localeId);
			if (language != null && language.length() > 0)
				locale = new Locale(language, country == null ? "" : country);
		}
		ResourceBundle bundle;
		try
		{
			bundle = ResourceBundle.getBundle(ResourceText.class.getName(), locale);
		}
		catch (MissingResourceException e)
		{
			bundle = null;
		}
		return new ResourceText(bundle);
	}

	/**
	 * The message of the id with the arguments filled in.
	 */
	public String format(int id, Object... arguments)
	{
		String key = String.format("0x%08x", id);
		if (bundle == null || !bundle.containsKey(key))
			return key;
		return MessageFormat.format(bundle.getString(key), arguments);
	}
}
