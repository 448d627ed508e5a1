package com.selnotia.format;

/**
 * Text forms of color values.
 */
public final class ColorFormat {

	private ColorFormat() {
	}

	/**
	 * The value as 6 hex digits (8 where the top byte is set), upper case.
	 */
	public static String toHex(int value) {
		String hex = Integer.toHexString(value).toUpperCase();
		int digits = (value & 0xFF000000) != 0 ? 8 : 6;
		while (hex.length() < digits)
			hex = "0" + hex;
		return hex;
	}
}
