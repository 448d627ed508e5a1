package com.selnotia.style;

import java.awt.Color;

/**
 * Colour helpers: hexadecimal text of packed colours and tinting of a colour towards black or
 * white.
 */
public final class ColorUtil
{
	private ColorUtil()
	{
	}

	/**
	 * Upper-case hexadecimal text of a packed colour: six digits for an RGB value, eight when the
	 * value carries an alpha byte.
	 */
	public static String toHex(int rgb)
	{
		String text = Integer.toHexString(rgb).toUpperCase();
		int digits = (rgb >>> 24) != 0 ? 8 : 6;
		StringBuilder sb = new StringBuilder(digits);
		for (int i = text.length(); i < digits; i++)
			sb.append('0');
		return sb.append(text).toString();
	}

	public static String toHexString(int rgb)
	{
		return toHex(rgb);
	}

	/**
	 * Lightens (tint above 0) or darkens (tint below 0) the colour by changing its luminance, tint
	 * running from -1 (black) to 1 (white).
	 */
	public static Color tint(Color color, double tint)
	{
		if (tint == 0.0)
			return color;
		float[] hsl = toHsl(color.getRed(), color.getGreen(), color.getBlue());
		double lum = hsl[2];
		if (tint < 0)
			lum = lum * (1.0 + tint);
		else
			lum = lum * (1.0 - tint) + tint;
		lum = Math.max(0.0, Math.min(1.0, lum));
		return fromHsl(hsl[0], hsl[1], (float) lum, color.getAlpha());
	}

	public static Color applyTint(Color color, double tint)
	{
		return tint(color, tint);
	}

	private static float[] toHsl(int r, int g, int b)
	{
		float rf = r / 255f, gf = g / 255f, bf = b / 255f;
		float max = Math.max(rf, Math.max(gf, bf));
		float min = Math.min(rf, Math.min(gf, bf));
		float h = 0, s = 0, l = (max + min) / 2f;
		if (max != min)
		{
			float d = max - min;
			s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
			if (max == rf)
				h = (gf - bf) / d + (gf < bf ? 6f : 0f);
			else if (max == gf)
				h = (bf - rf) / d + 2f;
			else
				h = (rf - gf) / d + 4f;
			h /= 6f;
		}
		return new float[] { h, s, l };
	}

	private static Color fromHsl(float h, float s, float l, int alpha)
	{
		float r, g, b;
		if (s == 0)
		{
			r = g = b = l;
		}
		else
		{
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hue(p, q, h + 1f / 3f);
			g = hue(p, q, h);
			b = hue(p, q, h - 1f / 3f);
		}
		return new Color(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255), alpha);
	}

	private static float hue(float p, float q, float t)
	{
		if (t < 0)
			t += 1;
		if (t > 1)
			t -= 1;
		if (t < 1f / 6f)
			return p + (q - p) * 6 * t;
		if (t < 0.5f)
			return q;
		if (t < 2f / 3f)
			return p + (q - p) * (2f / 3f - t) * 6;
		return p;
	}
}
