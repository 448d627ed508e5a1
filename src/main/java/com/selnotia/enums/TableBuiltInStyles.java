/*
 * Lists the built-in table style names as enum constants, 21 light, 28 medium and 11 dark, and
 * offers a check that a stored name matches one exactly, so a caller can test a name before
 * calling valueOf, which throws on names it does not know.
 */
package com.selnotia.enums;

/**
 * The built-in table styles, named as files store them.
 */
public enum TableBuiltInStyles {
	TableStyleLight1,
	TableStyleLight2,
	TableStyleLight3,
	TableStyleLight4,
	TableStyleLight5,
	TableStyleLight6,
	TableStyleLight7,
	TableStyleLight8,
	TableStyleLight9,
	TableStyleLight10,
	TableStyleLight11,
	TableStyleLight12,
	TableStyleLight13,
	TableStyleLight14,
	TableStyleLight15,
	TableStyleLight16,
	TableStyleLight17,
	TableStyleLight18,
	TableStyleLight19,
	TableStyleLight20,
	TableStyleLight21,
	TableStyleMedium1,
	TableStyleMedium2,
	TableStyleMedium3,
	TableStyleMedium4,
	TableStyleMedium5,
	TableStyleMedium6,
	TableStyleMedium7,
	TableStyleMedium8,
	TableStyleMedium9,
	TableStyleMedium10,
	TableStyleMedium11,
	TableStyleMedium12,
	TableStyleMedium13,
	TableStyleMedium14,
	TableStyleMedium15,
	TableStyleMedium16,
	TableStyleMedium17,
	TableStyleMedium18,
	TableStyleMedium19,
	TableStyleMedium20,
	TableStyleMedium21,
	TableStyleMedium22,
	TableStyleMedium23,
	TableStyleMedium24,
	TableStyleMedium25,
	TableStyleMedium26,
	TableStyleMedium27,
	TableStyleMedium28,
	TableStyleDark1,
	TableStyleDark2,
	TableStyleDark3,
	TableStyleDark4,
	TableStyleDark5,
	TableStyleDark6,
	TableStyleDark7,
	TableStyleDark8,
	TableStyleDark9,
	TableStyleDark10,
	TableStyleDark11;

	/**
	 * True when the name is one of the built-in styles, with the exact case that valueOf needs.
	 */
	public static boolean getIfPresent(String name) {
		// A null name returns false at once; valueOf would throw for it.
		if (name == null)
			return false;
		for (TableBuiltInStyles style : values()) {
			// The match is case-sensitive, so tablestylelight1 gives false.
			if (style.name().equals(name))
				return true;
		}
		// Reached after all 60 constants are checked without a match.
		return false;
	}
}
