package com.selnotia.util;

/**
 * String helpers for the XML readers and writers.
 */
public class StringUtil {

	/**
	 * True when the string is not null and not empty; with trim, white space alone does not
	 * count as text.
	 */
	public static boolean hasText(String s, boolean trim) {
		if (s == null)
			return false;
		return (trim ? s.trim() : s).length() > 0;
	}

	/**
	 * True when the string is null or empty; with trim, white space alone also counts as empty.
	 */
	public static boolean isEmptyText(String s, boolean trim) {
		return !hasText(s, trim);
	}

	/**
	 * Reads "1" and "true" as true and "0" and "false" as false, ignoring case; any other text,
	 * or null, gives the default.
	 */
	public static boolean toBoolean(String s, boolean defaultValue) {
		if (s == null)
			return defaultValue;
		s = s.trim();
		if (s.equals("1") || s.equalsIgnoreCase("true"))
			return true;
		if (s.equals("0") || s.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	/**
	 * Replaces each escaped character _xHHHH_ with the character of that hex code. Example:
	 * "a_x000D_b" gives "a\rb". Any other underscore is kept.
	 */
	public static String unescape(String s) {
		if (s == null || s.indexOf("_x") < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			if (ch == '_' && i + 6 < len && s.charAt(i + 1) == 'x' && s.charAt(i + 6) == '_') {
				int code = parseHex(s, i + 2, i + 6);
				if (code >= 0) {
					sb.append((char) code);
					i += 6;
					continue;
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	private static int parseHex(String s, int start, int end) {
		int value = 0;
		for (int i = start; i < end; i++) {
			int digit = Character.digit(s.charAt(i), 16);
			if (digit < 0)
				return -1;
			value = value * 16 + digit;
		}
		return value;
	}
}
