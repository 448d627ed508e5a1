package com.selnotia.util;

import java.nio.charset.Charset;

/**
 * Codes that tables and encoders are made for: Windows code pages, and the code of the tables
 * that stand in for an unknown one.
 */
public final class CodeUtil
{
	/**
	 * The code of the fallback tables, used where a code is not known.
	 */
	public static final int FALLBACK_CODE = 1415342;

	private CodeUtil()
	{
	}

	/**
	 * The code page of the platform's default charset, or 1252.
	 */
	public static int getDefaultCode()
	{
		String name = Charset.defaultCharset().name();
		if (name.startsWith("windows-")) {
			try {
				return Integer.parseInt(name.substring(8));
			} catch (NumberFormatException e) {
				// not a numbered code page
			}
		}
		return 1252;
	}

	public static boolean isValidCode(int code)
	{
		return code == FALLBACK_CODE || charsetOf(code) != null;
	}

	/**
	 * The charset of a Windows code page, or null when the platform has none.
	 */
	public static Charset charsetOf(int codePage)
	{
		if (codePage <= 0)
			return null;
		String[] names = codePage == 1200 ? new String[] { "UTF-16LE" }
				: new String[] { "windows-" + codePage, "Cp" + codePage, "x-windows-" + codePage };
		for (int i = 0; i < names.length; i++) {
			try {
				if (Charset.isSupported(names[i]))
					return Charset.forName(names[i]);
			} catch (IllegalArgumentException e) {
				// not a legal charset name
			}
		}
		return null;
	}

	/**
	 * The encoder of the code page; the default code page where it is unknown.
	 */
	public static CharEncoder getEncoder(int codePage)
	{
		Charset charset = charsetOf(codePage);
		if (charset == null)
			charset = charsetOf(getDefaultCode());
		return new CharEncoder(charset != null ? charset : Charset.defaultCharset());
	}
}
