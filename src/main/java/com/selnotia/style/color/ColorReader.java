/*
 * Builds a TransformedColor from a DrawingML colour element in four steps. read finds the colour
 * element and works out its base RGB from the element type; scheme colours come from the context's
 * theme colour scheme. It then records every recognised modifier child in the colour's modifier
 * map and passes the base RGB through applyModifiers. The HSL helpers convert between packed RGB
 * and hue, saturation and lightness fractions from 0 to 1, which the lumMod and lumOff step needs.
 */
package com.selnotia.style.color;

import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.spreadsheet.ThemeColorScheme;
import com.selnotia.ss.Workbook;
import com.selnotia.style.ColorTransform;
import com.selnotia.style.ColorType;
import com.selnotia.style.TransformedColor;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a DrawingML colour (srgbClr, schemeClr, sysClr, prstClr, scrgbClr or hslClr, given itself
 * or as the first such child of the element) with its modifiers. The colour keeps its base value
 * and modifiers for writing back; its RGB value has the luminance, tint, shade and alpha
 * modifiers applied.
 */
public class ColorReader
{
	/**
	 * Returns an empty TransformedColor when neither the element nor any child is a colour. With a
	 * null context or no matching scheme entry, a schemeClr colour keeps base RGB 0 but still gets
	 * its modifiers.
	 */
	public TransformedColor read(Element element, OoxmlPartBase context, Workbook workbook)
	{
		TransformedColor color = new TransformedColor();
		Element colorElement = findColorElement(element);
		if (colorElement == null)
			return color;
		String name = localName(colorElement);
		int rgb = 0;
		if (name.equals("srgbClr"))
		{
			color.colorType = ColorType.srgbClr;
			rgb = parseHex(colorElement.getAttribute("val"));
		}
		else if (name.equals("schemeClr"))
		{
			color.colorType = ColorType.schemeClr;
			color.colorName = colorElement.getAttribute("val");
			ThemeColorScheme scheme = context != null ? context.getColorScheme() : null;
			Color themeColor = scheme != null ? scheme.getColor(color.colorName) : null;
			// The mask drops the alpha byte that Color.getRGB carries, so only the 24 RGB bits are
			// stored.
			if (themeColor != null)
				rgb = themeColor.getRGB() & 0xFFFFFF;
		}
		else if (name.equals("sysClr"))
		{
			color.colorType = ColorType.sysClr;
			color.colorName = colorElement.getAttribute("val");
			rgb = parseHex(colorElement.getAttribute("lastClr"));
		}
		else if (name.equals("prstClr"))
		{
			color.colorType = ColorType.prstClr;
			color.colorName = colorElement.getAttribute("val");
			rgb = presetColor(color.colorName);
		}
		else if (name.equals("scrgbClr"))
		{
			color.colorType = ColorType.srgbClr;
			// Channels are given in thousandths of a percent: r="50000" gives 0.5, which clamps to
			// Math.round(127.5) = 128. The colour is recorded as srgbClr.
			rgb = (percent(colorElement, "r") << 16) | (percent(colorElement, "g") << 8) | percent(colorElement, "b");
		}
		else if (name.equals("hslClr"))
		{
			color.colorType = ColorType.srgbClr;
			// Hue is in 60000ths of a degree, so 21600000 is a full turn: hue="7200000" gives 1/3.
			// Saturation and lightness use the same 100000 scale as the percentages.
			float hue = parseInt(colorElement.getAttribute("hue")) / 21600000f;
			float sat = parseInt(colorElement.getAttribute("sat")) / 100000f;
			float lum = parseInt(colorElement.getAttribute("lum")) / 100000f;
			rgb = hslToRgb(hue, sat, lum);
		}
		// The rgb field keeps the base value without modifiers; setRgb receives the modified ARGB
		// value.
		color.rgb = rgb;
		readModifiers(colorElement, color);
		color.setRgb(applyModifiers(rgb, color));
		return color;
	}

	private static Element findColorElement(Element element)
	{
		if (element == null)
			return null;
		if (isColorName(localName(element)))
			return element;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element && isColorName(localName((Element) child)))
				return (Element) child;
		return null;
	}

	private static boolean isColorName(String name)
	{
		return name.equals("srgbClr") || name.equals("schemeClr") || name.equals("sysClr") || name.equals("prstClr")
				|| name.equals("scrgbClr") || name.equals("hslClr");
	}

	private static String localName(Element element)
	{
		String name = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	private static void readModifiers(Element colorElement, TransformedColor color)
	{
		for (Node child = colorElement.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (!(child instanceof Element))
				continue;
			ColorTransform type;
			try
			{
				// valueOf throws for any child name that is not a ColorTransform constant, so
				// unknown children are skipped.
				type = ColorTransform.valueOf(localName((Element) child));
			}
			catch (IllegalArgumentException e)
			{
				continue;
			}
			String val = ((Element) child).getAttribute("val");
			// An empty val is stored as null, so the modifier stays in the map but applyModifiers
			// ignores it, because it only acts on Integer values.
			color.modifiers.put(type, val.length() > 0 ? Integer.valueOf(parseInt(val)) : null);
		}
	}

	/**
	 * Applies the modifiers in a fixed order: alpha, then tint, then shade, then lumMod and lumOff
	 * together. Changing this order changes the result.
	 */
	private static int applyModifiers(int rgb, TransformedColor color)
	{
		int alpha = 255;
		Object value;
		if ((value = color.modifiers.get(ColorTransform.alpha)) instanceof Integer)
			alpha = Math.max(0, Math.min(255, Math.round(((Integer) value).intValue() * 255f / 100000f)));
		float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
		if ((value = color.modifiers.get(ColorTransform.tint)) instanceof Integer)
		{
			float t = ((Integer) value).intValue() / 100000f;
			// Tint moves each channel toward white. For black with tint 40000, t = 0.4 and r = 1 -
			// 1*0.4 = 0.6, which becomes 153.
			r = 1 - (1 - r) * t;
			g = 1 - (1 - g) * t;
			b = 1 - (1 - b) * t;
		}
		if ((value = color.modifiers.get(ColorTransform.shade)) instanceof Integer)
		{
			float s = ((Integer) value).intValue() / 100000f;
			r *= s;
			g *= s;
			b *= s;
		}
		Object lumMod = color.modifiers.get(ColorTransform.lumMod);
		Object lumOff = color.modifiers.get(ColorTransform.lumOff);
		if (lumMod instanceof Integer || lumOff instanceof Integer)
		{
			// Lightness is scaled first and offset second. For lightness 0.5, lumMod 60000 and
			// lumOff 40000 give 0.3 + 0.4 = 0.7, and the result is clamped to the range 0 to 1.
			float[] hsl = toHsl(r, g, b);
			float lum = hsl[2];
			if (lumMod instanceof Integer)
				lum *= ((Integer) lumMod).intValue() / 100000f;
			if (lumOff instanceof Integer)
				lum += ((Integer) lumOff).intValue() / 100000f;
			lum = Math.max(0f, Math.min(1f, lum));
			int converted = hslToRgb(hsl[0], hsl[1], lum);
			r = ((converted >> 16) & 0xFF) / 255f;
			g = ((converted >> 8) & 0xFF) / 255f;
			b = (converted & 0xFF) / 255f;
		}
		// Alpha goes in the top byte, so an opaque colour is a negative int.
		return (alpha << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	private static int clamp(float channel)
	{
		return Math.max(0, Math.min(255, Math.round(channel * 255)));
	}

	private static float[] toHsl(float r, float g, float b)
	{
		float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		float h = 0, s = 0, l = (max + min) / 2f;
		if (max != min)
		{
			float d = max - min;
			s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
			// Adding 6 when g < b keeps the hue sector positive before the division by 6.
			if (max == r)
				h = (g - b) / d + (g < b ? 6f : 0f);
			else if (max == g)
				h = (b - r) / d + 2f;
			else
				h = (r - g) / d + 4f;
			h /= 6f;
		}
		return new float[] { h, s, l };
	}

	private static int hslToRgb(float h, float s, float l)
	{
		float r, g, b;
		if (s == 0)
			r = g = b = l;
		else
		{
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hue(p, q, h + 1f / 3f);
			g = hue(p, q, h);
			b = hue(p, q, h - 1f / 3f);
		}
		// hslToRgb returns RGB without an alpha byte.
		return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	private static float hue(float p, float q, float t)
	{
		// Wraps t into the range 0 to 1 before picking the piece of the hue curve.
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

	private static int percent(Element element, String attribute)
	{
		return clamp(parseInt(element.getAttribute(attribute)) / 100000f);
	}

	private static int parseHex(String text)
	{
		try
		{
			// Null, empty or unparsable text gives 0. The mask keeps only the low 24 bits.
			return text == null || text.length() == 0 ? 0 : Integer.parseInt(text, 16) & 0xFFFFFF;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static int parseInt(String text)
	{
		try
		{
			// Trims whitespace before parsing. Bad or missing values give 0, so a missing channel
			// or modifier value reads as zero.
			return text == null || text.length() == 0 ? 0 : Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static int presetColor(String name)
	{
		// A null or unknown preset name gives 0.
		if (name == null)
			return 0;
		switch (name)
		{
		case "white":
			return 0xFFFFFF;
		case "red":
			return 0xFF0000;
		case "green":
			return 0x008000;
		case "lime":
			return 0x00FF00;
		case "blue":
			return 0x0000FF;
		case "yellow":
			return 0xFFFF00;
		case "cyan":
		case "aqua":
			return 0x00FFFF;
		case "magenta":
		case "fuchsia":
			return 0xFF00FF;
		case "gray":
		case "grey":
			return 0x808080;
		case "silver":
			return 0xC0C0C0;
		case "maroon":
			return 0x800000;
		case "navy":
			return 0x000080;
		case "olive":
			return 0x808000;
		case "purple":
			return 0x800080;
		case "teal":
			return 0x008080;
		case "orange":
			return 0xFFA500;
		default:
			return 0;
		}
	}
}
