package com.selnotia.util;

/**
 * Encodes the characters that XML text cannot hold as _xHHHH_ (the hexadecimal code of the
 * character), and decodes them again.
 */
public class XmlEscaper
{
	private static boolean needsEscape(char c)
	{
		return (c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0xfffe || c == 0xffff;
	}

	private static boolean isEscapeAt(String text, int i)
	{
		if (i + 7 > text.length() || text.charAt(i) != '_' || text.charAt(i + 1) != 'x' || text.charAt(i + 6) != '_')
			return false;
		for (int k = i + 2; k < i + 6; k++)
			if (Character.digit(text.charAt(k), 16) < 0)
				return false;
		return true;
	}

	private static void appendEscape(StringBuilder out, char c)
	{
		out.append("_x");
		String hex = Integer.toHexString(c).toUpperCase();
		for (int k = hex.length(); k < 4; k++)
			out.append('0');
		out.append(hex).append('_');
	}

	/**
	 * Encodes the characters XML cannot hold. With escapeUnderscore, an underscore that starts
	 * text of the _xHHHH_ form is encoded too, so that unescape gives it back unchanged.
	 */
	public static String escape(String text, boolean escapeUnderscore)
	{
		if (text == null)
			return null;
		StringBuilder out = null;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			boolean escape = needsEscape(c) || (escapeUnderscore && isEscapeAt(text, i));
			if (escape && out == null)
			{
				out = new StringBuilder(text.length() + 16);
				out.append(text, 0, i);
			}
			if (escape)
				appendEscape(out, c);
			else if (out != null)
				out.append(c);
		}
		return out == null ? text : out.toString();
	}

	public static String escape(String text)
	{
		return escape(text, true);
	}

	/**
	 * Decodes each _xHHHH_ into its character.
	 */
	public static String unescape(String text)
	{
		if (text == null || text.indexOf("_x") < 0)
			return text;
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			if (isEscapeAt(text, i))
			{
				out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
				i += 6;
			}
			else
				out.append(text.charAt(i));
		}
		return out.toString();
	}
}
