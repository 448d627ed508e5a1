package com.selnotia.ss;

import com.selnotia.style.IndexedPalette;

/**
 * A colour of the standard palette, given by its index there.
 */
public final class ColorPalette
{
	private static final ColorPalette[] entries = new ColorPalette[IndexedPalette.size()];

	private final short code;

	private ColorPalette(short code)
	{
		this.code = code;
	}

	public short getCode()
	{
		return code;
	}

	/**
	 * The colour of the palette index code; null for a code outside the palette.
	 */
	public static synchronized ColorPalette fromCode(short code)
	{
		if (!IndexedPalette.isValidIndex(code))
			return null;
		if (entries[code] == null)
			entries[code] = new ColorPalette(code);
		return entries[code];
	}
}
