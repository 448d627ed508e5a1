package com.selnotia.util;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Utility class for the basic manipulation of IDs as well as conversion of
 * IDs to text and text to IDs. Specifically handles the different forms
 * of LCID (Language ID codes) and encoding IDs.
 */
public abstract class LocaleIdUtil {

	/**
	 * Maps 'a'-'z' and 'A'-'Z' to 1-26 without regard to case, and any other character to 0. For
	 * example, 'e' gives 5 and 'N' gives 14.
	 */
	protected static final int letterIndex(char charAt) {
		if (charAt > 'z') {
			return 0;
		} else if (charAt >= 'a') {
			return 1 + (charAt - 'a');
		} else if (charAt < 'A' || charAt > 'Z') {
			return 0;
		} else {
			return 1 + (charAt - 'A');
		}
	}

	/**
	 * Packs a language code into the low 11 bits. The first letter goes in bits 5-9 and the second
	 * in bits 0-4, and bit 10 (0x400) marks a code longer than two letters. For example, "en"
	 * gives (5 << 5) | 14 = 174. A null or empty code gives 0.
	 */
	public static int languageCodeToLcid(String lang) {
		int langId;

		if (lang != null && lang.length() != 0) {
			if (lang.length() > 2) {
				// These four three-letter codes are returned as fixed values before any packing
				// takes place.
				if (lang.equals("zhs")) {
					return 840;
				} else if (lang.equals("zht")) {
					return 1864;
				} else if (lang.equals("ptb")) {
					return 1556;
				} else if (lang.equals("pti")) {
					return 532;
				}
			}	

			// A single letter lands in the low five bits only, the position normally used by the
			// second letter.
			if (lang.length() == 1) {

				return letterIndex(lang.charAt(0));
			}

			// Letters after the second are not stored; only the 0x400 flag records them. For
			// example, "deu" gives (4 << 5) | 5 | 0x400 = 1157.
			langId = (letterIndex(lang.charAt(0)) << 5) | letterIndex(lang.charAt(1)) |
					// Set the extra bit for codes longer than two letters.
					((lang.length() <= 2) ? 0 : 0x400);

			// Translate the value to one of the special cases.
			switch (langId) {
			// All three remapped values are below 0x400, so only two-letter codes can reach these
			// cases.
			case 302:
				langId = 292;
				break;

			case 311:
				langId = 261;
				break;

			case 329:
				langId = 809;
				break;

			default:
				break;
			}

			return langId;
		}
		return 0;
	}

	/**
	 * Packs a region code into bits 11-21. The first letter goes in bits 16-20, the second in bits
	 * 11-15, and bit 21 (0x200000) marks a longer code. For example, "US" gives (21 << 16) | (19
	 * << 11) = 0x159800. A null or empty code gives 0.
	 */
	public static int regionCodeToBits(String country) {

		if (country != null && country.length() != 0) {
			if (country.length() == 1) {
				// A single letter occupies the second-letter slot, so lcidToCountryCode reads its
				// first letter as index 0.
				return letterIndex(country.charAt(0)) << 11;
			}
			return (letterIndex(country.charAt(0)) << 16) | (letterIndex(country.charAt(1)) << 11) |
					// Set the extra bit for codes longer than two letters.
					((country.length() <= 2) ? 0 : 0x200000);
		}
		return 0;
	}

	public static int localeToLcid(String lang, String country) {
		int cc, langId;
		langId = languageCodeToLcid(lang);

		cc = (country == null || country.length() <= 0) ? 0
				: regionCodeToBits(country);

		// Two language values are swapped for variants when the region bits match specific packed
		// codes. All other combinations pass through unchanged.
		switch (langId) {
		case 840:
			switch (cc) {
			case 0x85800:
			case 0xD7800:
			case 0x14B800:
				langId = 1864;
			}
			break;

		case 532:
			if (cc == 0x29000) {
				langId = 1556;
			}
			break;
		}

		// The language field (bits 0-10) and the region field (bits 11-21) never overlap, so OR
		// joins them without loss.
		return langId | cc;
	}

	/**
	 * Determines if the top four bits of the LCID are all clear.
	 */
	public static final boolean isSortFlagClear(int lcid) {
		return 0 == (lcid & 0xf0000000);
	}

	/**
	 * Determines if the top four bits of the LCID hold the value 4.
	 */
	public static final boolean isSortKindOne(int lcid) {
		return 0x40000000 == (lcid & 0xf0000000);
	}

	/**
	 * Determines if the top four bits of the LCID hold the value 4 and bit 16
	 * is clear.
	 */
	public static final boolean isSortKindOneVariant(int lcid) {
		return 0x40000000 == (lcid & 0xf0010000);
	}

	/**
	 * Determines if the top four bits of the LCID hold the value 6.
	 */
	public static final boolean isSortKindTwo(int lcid) {
		return 0x60000000 == (lcid & 0xf0000000);
	}

	/**
	 * Determines if the top four bits of the LCID hold the value 2, 4 or 6.
	 */
	public static boolean isSortKindAny(int lcid) {
		final int sortFlags = (lcid & 0xf0000000);

		return 0x20000000 == sortFlags || 0x40000000 == sortFlags
				|| 0x60000000 == sortFlags;
	}

	/**
	 * Determines if the top four bits of the LCID are clear or its sign bit
	 * is set.
	 */
	public static boolean isSortKindNone(int lcid) {
		int mask = lcid & 0xf0000000;
		return mask == 0 || 0 != (lcid & 0x80000000);
	}

	/**
	 * Determines if the top four bits of the LCID hold the value 1.
	 */
	public static boolean isSortKindThree(int lcid) {
		int mask = lcid & 0xf0000000;
		return mask == 0x10000000;
	}

	/**
	 * Translates the specified LCID to the POSIX language code, two lowercase
	 * letters.
	 */
	public static String lcidToLanguageCode(int lcid) {
		final int langOnly;
		char char1, char2;

		// The mask keeps the 0x400 long-code flag, so a long code never matches the special cases
		// below; only bits 0-9 are decoded.
		langOnly = lcid & 0x000007ff;

		// Handle the special cases:
		switch (langOnly) {
		case 0:
			return null;

		case 840:
		case 1864:
			return "zh";

		case 532:
		case 1556:
			return "pt";

		default:
			break;
		}

		// This reverses the packing. For example, 174 gives (160 >> 5) = 5, which is 'e', and 14,
		// which is 'n', so the result is "en".
		char1 = (char) (97 + ((langOnly & 0x000003E0) >> 5) - 1);
		char2 = (char) (97 + (langOnly & 0x0000001F) - 1);

		final StringBuffer aRet = new StringBuffer();
		aRet.append(char1);
		aRet.append(char2);
		return aRet.toString();
	}

	/**
	 * Translates the specified LCID to the POSIX country code, two letters.
	 */
	public static String lcidToCountryCode(int lcid) {
		char char1, char2;

		// The country code is only specified if the corresponding bitfield
		// for it is non-zero. If that is so, we'll get those two bits and
		// then fill in the corresponding characters:
		if ((lcid & 0x003FF800) == 0) {
			return "";
		}

		// Country letters come back in upper case, unlike the lower-case language letters. For
		// example, 0x159800 gives 21 ('U') and 19 ('S').
		char1 = (char) (65 + ((lcid & 0x001F0000) >> 16) - 1);
		char2 = (char) (65 + ((lcid & 0x0000F800) >> 11) - 1);

		final StringBuffer aRet = new StringBuffer();
		aRet.append(char1);
		aRet.append(char2);
		return aRet.toString();
	}

	/**
	 * Returns the range mask belonging to the code page of the specified
	 * LCID, or 0 for an unknown code page.
	 */
	public static int codePageToUnicodeRanges(int lcid) {

		boolean multibyte;
		// Only LCIDs with clear sort bits or sort kind three derive their code page from the LCID;
		// every other sort kind is treated as 1252.
		if (isSortKindThree(lcid) || isSortFlagClear(lcid))
			multibyte = true;
		else
			multibyte = false;

		short codePage = multibyte ? LocaleIdUtil.lcidToCodePage(lcid)
				: (short) 1252;

		switch (codePage) {
		case 1250: // Latin-2
		case 1252: // Latin-1
		case 1257: // Baltic
		case 1254: // Turkish
			return 16777807;
		case 1251: // Cyrillic
			return 67110143;
		case 1253: // Greek
			return 57672703;
		case 1255: // Hebrew
			return 93324799;
		case 1256: // Arabic
			return 100665087;
		case 1258: // Vietnamese
			return 16778095;
		case 874: // Thai
			return 234884735;
		case 932: // Japanese
		case 936: // Chinese simplified Chinese
		case 949: // Korean Hangul
		case 950: // Chinese traditional Chinese
		case 1361: // Korean Johab
			return -16711697;
		// This also covers 0, the value lcidToCodePage returns when the language or region is
		// missing, and 1200 (0x4b0), its default.
		default:
			return 0;
		}
	}

	/**
	 * Converts an LCID to the international phone country code of its
	 * country, defaulting to 1.
	 */
	public static short lcidToPhoneCountryCode(int langId) {
		// lcidToCountryCode never returns null; an LCID with no region gives "" and falls back to
		// 1.
		final String country = lcidToCountryCode(langId);

		if (country == null || country.length() < 2)
			return 1;

		// The table is rebuilt on every call. A country missing from it also gives 1.
		Hashtable h = new Hashtable();
		h.put("US", new Integer(1));
		h.put("CA", new Integer(2));
		h.put("RU", new Integer(7));
		h.put("GR", new Integer(30));
		h.put("NL", new Integer(31));
		h.put("BE", new Integer(32));
		h.put("FR", new Integer(33));
		h.put("ES", new Integer(34));
		h.put("IT", new Integer(39));
		h.put("AT", new Integer(43));
		h.put("UK", new Integer(44));
		h.put("DK", new Integer(45));
		h.put("SE", new Integer(46));
		h.put("NO", new Integer(47));
		h.put("PL", new Integer(48));
		h.put("DE", new Integer(49));
		h.put("MX", new Integer(52));
		h.put("BR", new Integer(55));
		h.put("AU", new Integer(61));
		h.put("JP", new Integer(81));
		h.put("KR", new Integer(82));
		h.put("VN", new Integer(84));
		h.put("CN", new Integer(86));
		h.put("TR", new Integer(90));
		h.put("PT", new Integer(351));
		h.put("FI", new Integer(358));
		h.put("CZ", new Integer(420));
		h.put("TW", new Integer(886));
		h.put("IL", new Integer(972));

		int ret = 1;
		if (h.containsKey(country))
			ret = ((Integer) h.get(country)).intValue();

		return (short) ret;
	}

	/**
	 * Converts from LCID to the equivalent code page.
	 */
	public static short lcidToCodePage(int lcid) {
		// Both a language and a region are required; an LCID carrying only a language gives 0. The
		// choice is made mainly on the first language letter, refined by the second letter or by
		// the country.
		final String langCode = lcidToLanguageCode(lcid);
		final String countryCode = lcidToCountryCode(lcid);

		if ((null == langCode) || !(langCode.length() >= 2))
			return 0x0;

		if ((null == countryCode) || !(countryCode.length() >= 2))
			return 0x0;

		final char langChar1, langChar2;

		langChar1 = langCode.charAt(0);
		langChar2 = langCode.charAt(1);

		switch (langChar1) {
		case 'a':
			return 1256;

		case 'b':
			return 1251;

		case 'c':
			if (langChar2 == 's') {
				return 1250;
			} else {
				return 1252;
			}

		case 'd':
			return 1252;

		case 'e':
			if (langChar2 == 'l') {
				return 1253;
			} else {
				return 1252;
			}

		case 'f':
			return 1252;

		case 'g':
			return 1252;

		case 'h':
			// A language starting with 'h' paired with the region "IN" has no single-byte page
			// here and gives 0.
			if (countryCode.equals("IN")) {
				return 0x0;
			} else if (langChar2 == 'u') {
				return 1250;
			} else {
				return 1252;
			}

		case 'i':
			if (langChar2 == 'w') {
				return 1255;
			} else {
				return 1252;
			}

		case 'j':
			return 932;

		case 'k':
			return 949;

		case 'l':
			return 1257;

		case 'm':
			if (langChar2 == 'k') {
				return 1251;
			} else {
				return 1252;
			}

		case 'n':
			return 1252;

		case 'p':
			if (langChar2 == 'l') {
				return 1250;
			} else {
				return 1252;
			}

		case 'r':
			if (langChar2 == 'u') {
				return 1251;
			} else {
				return 1252;
			}

		case 's':
			if (countryCode.equals("BA") || countryCode.equals("ME")
					|| countryCode.equals("RS")) {
				return 1251;
			} else {
				return 1252;
			}

		case 't':
			if (langChar2 == 'r') {
				return 1254;
			} else {
				return 874;
			}

		case 'u':
			return 1251;

		case 'v':
			return 1258;

		case 'z':
			if (countryCode.equals("CN") || countryCode.equals("SG")) {
				// 0x3A8 is 936 and 0x3B6 is 950, the two Chinese pages listed in
				// codePageToUnicodeRanges.
				return 0x3A8;
			} else {
				return 0x3B6;
			}

		default:
			// 0x4b0 is 1200, which codePageToUnicodeRanges does not list.
			return 0x4b0;
		}
	}

	/**
	 * Determines if an LCID belongs to a Chinese, Japanese or Korean locale.
	 */
	public static boolean isCjkLocale(int lcid) {

		Locale locale = null;
		// The language bits must be non-zero. Otherwise lcidToLanguageCode returns null, and the
		// Locale constructor throws NullPointerException for a null argument.
		locale = new Locale(
				LocaleIdUtil.lcidToLanguageCode(lcid),
				LocaleIdUtil.lcidToCountryCode(lcid));

		boolean isCjk = false;
		// Both sides go through Locale.getLanguage, so any normalization Locale applies affects
		// them equally.
		if (locale.getLanguage().equals(new Locale("zh").getLanguage())) {
			isCjk = true;
		} else if (locale.getLanguage().equals(new Locale("ja").getLanguage())) {
			isCjk = true;
		} else if (locale.getLanguage().equals(new Locale("ko").getLanguage())) {
			isCjk = true;
		}

		return isCjk;
	}

	public static ObjectFactory factory = null;

	/**
	 * The create methods and getFactoryId use factory without a null check, so this must run
	 * before any of them.
	 */
	public static synchronized void ensureFactory() {

		if (factory == null) {
			factory = new ObjectFactory();
		}
	}

	/**
	 * Creates format options through the shared factory.
	 */
	public static FormatOptions createFormatOptions(EngineContext context,
			int version) {
		// The one version value is passed for both version arguments.
		return factory.newFormatOptions(context, version, version);
	}

	/**
	 * Creates locale information through the shared factory.
	 */
	public static LocaleInfo createNumberFormatter(
			EngineContext context, int version) {
		return factory.newLocaleInfo(context, version, version);
	}

	/**
	 * Creates a cell format through the shared factory.
	 */
	public static RuleBasedCollator createCellFormat(EngineContext context,
			int version) {
		return factory.newCellFormat(context, version, version);
	}

	/**
	 * Creates a cell format for the version of the given context.
	 */
	public static RuleBasedCollator createCellFormatFor(EngineContext context) {
		return createCellFormat(context, context.getVersion());
	}

	/**
	 * Returns the ID of the current factory associated with this static utility
	 * class.
	 */
	public static int getFactoryId() {
		return factory.getId();
	}

	/**
	 * Creates a cell format without a context and with version 0.
	 */
	public static RuleBasedCollator createDefaultCellFormat() {
		return createCellFormat(null, 0);
	}
}
