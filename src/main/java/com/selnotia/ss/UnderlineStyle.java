package com.selnotia.ss;

import java.util.HashMap;

/**
 * A line style given by its code; one instance stands for each code.
 */
public final class UnderlineStyle
{
	private static final HashMap<Short, UnderlineStyle> byCode = new HashMap<Short, UnderlineStyle>();

	private final short code;

	private UnderlineStyle(short code)
	{
		this.code = code;
	}

	public short getCode()
	{
		return code;
	}

	public static synchronized UnderlineStyle fromCode(short code)
	{
		UnderlineStyle style = byCode.get(code);
		if (style == null)
		{
			style = new UnderlineStyle(code);
			byCode.put(code, style);
		}
		return style;
	}
}
