/*
 * A Color that also keeps its components in public fields with a precomputed hash; setRgba, called
 * directly or through copyFrom, is what fills them, and equals and hashCode read those fields
 * rather than the Color value.
 */
package com.selnotia;

import java.awt.Color;

public class CachedColor extends Color
{
	protected int hash;
	public int red;
	public int green;
	public int blue;
	public int alpha;

	protected CachedColor()
	{
		this(0, 0, 0, 0);
	}

	/**
	 * Sets only the Color value; red, green, blue, alpha and hash stay 0 until setRgba.
	 */
	public CachedColor(int r, int g, int b, int a)
	{
		super(r, g, b, a);
	}

	public void setRgba(int r, int g, int b, int a)
	{
		red = r;
		green = g;
		blue = b;
		alpha = a;

		// Example: 255, 0, 0, 255 hashes to 514.
		hash = (r + g + b + a) ^ (r << 2) ^ (g << 1) ^ b;
	}

	public void copyFrom(CachedColor color)
	{
		setRgba(color.red, color.green, color.blue, color.alpha);
	}

	@Override
	public int hashCode()
	{
		// Before setRgba, hash is 0, not -1, so this returns 0.
		return (hash != -1) ? hash : super.hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		Color c;
		if (o instanceof CachedColor)
			return red == ((CachedColor) o).red && green == ((CachedColor) o).green
				&& blue == ((CachedColor) o).blue && alpha == ((CachedColor) o).alpha;
		// A plain Color is matched by its getters against the fields.
		return (o instanceof Color) && red == (c = ((Color) o)).getRed()
			&& green == c.getGreen() && blue == c.getBlue()
			&& alpha == c.getAlpha();
	}
}
