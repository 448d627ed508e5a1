package com.selnotia.util;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Locale id helpers under the names the format code uses; the ids are the LCID values of
 * LocaleIdUtil.
 */
public final class FlagUtil {

	/**
	 * Something that is set up per locale.
	 */
	public interface Configurable {
	}

	/**
	 * Makes the locale-specific objects of a class. The flags are the options the factory was
	 * set up with.
	 */
	public static class Options {
		private final boolean[] flags;

		public Options(boolean first, boolean second, boolean third, boolean fourth) {
			this.flags = new boolean[] { first, second, third, fourth };
		}

		/**
		 * A new instance of type for the locale or code page key.
		 */
		public Object create(Class type, int key) throws Exception {
			return ObjectLoader.load(type, key);
		}
	}

	private FlagUtil() {
	}

	/**
	 * Makes the locale factory ready; called once before the first use of the other helpers.
	 */
	public static void initialize() {
		LocaleIdUtil.ensureFactory();
	}

	/**
	 * The locale id of the current factory, used where no locale is given.
	 */
	public static int defaultFlags() {
		initialize();
		return LocaleIdUtil.getFactoryId();
	}

	public static int currentFlags() {
		return defaultFlags();
	}

	/**
	 * True when the id names a plain locale, one with no sort kind in its top bits.
	 */
	public static boolean isValid(int localeId) {
		return LocaleIdUtil.isSortKindNone(localeId);
	}

	/**
	 * True when the locale has format symbols of its own, which is every language but English.
	 */
	public static boolean isLocalized(int localeId) {
		return !"en".equals(LocaleIdUtil.lcidToLanguageCode(localeId));
	}

	/**
	 * True for the ids with the sign bit set: locales that the user defines on the default locale.
	 * Their symbols take the defaults rather than the built-in table entry, their table entry is
	 * that of the owner's locale, and they are kept out of the shared caches.
	 */
	public static boolean isCustom(int localeId) {
		return (localeId & 0x80000000) != 0;
	}

	/**
	 * True when the id names a plain locale with a language.
	 */
	public static boolean isKnown(int localeId) {
		return isValid(localeId) && language(localeId) != null;
	}

	/**
	 * True for the default locale, whose currency symbol the Java runtime's default currency
	 * format shows.
	 */
	public static boolean isCurrencyLocale(int localeId) {
		return localeId == defaultFlags();
	}

	/**
	 * True when the Java runtime has the month and day names of the locale's language.
	 */
	public static boolean isJavaLocale(int localeId) {
		String language = language(localeId);
		if (language == null)
			return false;
		Locale[] locales = DateFormatSymbols.getAvailableLocales();
		for (int i = 0; i < locales.length; i++) {
			if (language.equals(locales[i].getLanguage()))
				return true;
		}
		return false;
	}

	/**
	 * The script class of the locale's language: 3 for the Chinese, Japanese and Korean scripts,
	 * whose text is set larger and whose locale number formats stand as they are; 0 for the
	 * others, which no caller tells apart.
	 */
	public static int scriptType(int localeId) {
		return language(localeId) != null && LocaleIdUtil.isCjkLocale(localeId) ? 3 : 0;
	}

	public static String language(int localeId) {
		return LocaleIdUtil.lcidToLanguageCode(localeId);
	}

	public static String country(int localeId) {
		return LocaleIdUtil.lcidToCountryCode(localeId);
	}

	public static String getLanguage(int localeId) {
		return language(localeId);
	}

	public static String getCountry(int localeId) {
		return country(localeId);
	}

	/**
	 * The locale id of a language and country; sortKind goes into the top bits.
	 */
	public static int toLocaleId(String language, String country, short sortKind) {
		return LocaleIdUtil.localeToLcid(language, country) | (sortKind << 28);
	}
}
