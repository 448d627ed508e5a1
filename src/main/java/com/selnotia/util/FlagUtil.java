package com.selnotia.util;

/**
 * Locale id helpers under the names the format code uses; the ids are the LCID values of
 * LocaleIdUtil.
 */
public final class FlagUtil {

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
