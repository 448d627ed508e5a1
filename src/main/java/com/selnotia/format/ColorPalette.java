/*
 * Keeps an array of 86 packed RGB ints, filled from a built-in default table, and maps arbitrary
 * colors to indices in it. Values from 0 to 85 are treated as indices and others as packed colors,
 * so getColor and resolveIndex first test which kind they were given. Nearest-match searches use
 * squared RGB distance over indices 8 to 63, limited to gray slots when the target is gray. Static
 * helpers split and pack ARGB ints; for components in 0..255, packArgb never returns a value in
 * 0..85, because an all-zero alpha, red and green with blue below 86 gets alpha 1.
 */
package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SortableBase;

public class ColorPalette extends SortableBase
{

	/**
	 * Squared distance with no square root and alpha ignored; e.g. 0xFF0000 against 0x800000 gives
	 * 127*127 = 16129.
	 */
	public static int colorDistance(int c1, int c2) 
	{
		int dr = abs( ColorPalette.getRed(c1) - ColorPalette.getRed(c2));
		int dg = abs( ColorPalette.getGreen(c1) - ColorPalette.getGreen(c2));
		int db = abs( ColorPalette.getBlue(c1) - ColorPalette.getBlue(c2));
		return dr*dr + dg*dg + db*db;
	}

	public static int abs(int i) 
	{
		return (i >= 0) ? i : -i;
	}

	public ColorPalette()
	{
		resetPalette();
	}

	public void clear() 
	{
		resetPalette();
	}

	
    public Mutable newInstance(CopyInfo copyInfo)
    {
    	// The copy starts from the default colors; the source's colors arrive only if copy is
    	// called afterwards.
    	return new ColorPalette();
    }
    
    
    public void copy(Const source, CopyInfo copyInfo) 
    {
    	copyFrom((ColorPalette) source);
    }
    
	public void copyFrom(ColorPalette from) 
	{
		System.arraycopy(from.colors, 0, colors, 0, colors.length);
	}
	
	public static int getRed(int rgb)
	{
		return (rgb >> 16) & 0xff;
	}

	public int getRedOfIndex(int index)
	{
		return getRed(getColor(index));
	}

	public int getGreenOfIndex(int index)
	{
		return getGreen(getColor(index));
	}

	public int getBlueOfIndex(int index)
	{
		return getBlue(getColor(index));
	}

	public int getLuminanceOfIndex(int index)
	{
		return getLuminance(getColor(index));
	}

	public static int getGreen(int rgb)
	{
		return (rgb >> 8) & 0xff;
	}

	public static int getBlue(int rgb)
	{
		return (rgb & 0xff);
	}

	public static int getAlpha(int rgb)
	{
		return (rgb >>> 24) & 0xff;
	}
	
	/**
	 * The weights sum to 1000, so white gives 255000 and black 0.
	 */
	public static int getLuminance(int rgb)
	{
		return ( ((rgb >> 16) & 0xff)*299 + ((rgb >> 8) & 0xff)*587 + (rgb & 0xff)*114 );
	}

	/**
	 * Gray means equal channels strictly between 15 and 240, so 0x808080 is gray while 0xFFFFFF
	 * and 0x000000 are not.
	 */
	private boolean isGray(int rgb) 
	{
		int r = ColorPalette.getRed(rgb);
		return (r == ColorPalette.getGreen(rgb) && r == ColorPalette.getBlue(rgb) && r < 240 && r > 15);
	}

	public static int toRgb(int icolor)
	{
		return icolor & 0xFFFFFF;
	}


	public int nearestColorIndex(int color) 
	{
		return resolveIndex(color, -1);
	}

	public int resolveIndex(int icolor, int origIndex) 
	{
		// Values 0 to 85 pass through unchanged as indices; any other value gets the closest slot.
		return ( isIndex(icolor) ? icolor : findNearestIndex(icolor, origIndex) );
	}
	
	public int findNearestIndex(int icolor, int origIndex) 
	{
		// The original index is kept only if it lies in 0..7 or above 63 and its color matches
		// exactly; slots 8..63 are left to the search.
		if((origIndex >= 0 && origIndex < 8) || (origIndex > 63))
		{
			if(ColorPalette.colorDistance(icolor, this.getColor(origIndex)) == 0)
			{
				return origIndex;
			}
		}

		boolean gray = isGray(icolor);
		int min = 8;
		int d, sqMin = colorDistance(icolor, this.getColor(min));
		// Stops at the first exact match; a gray target skips non-gray slots, though slot 8 is the
		// starting best either way, and ties keep the lower index since only a strictly smaller
		// distance replaces it.
		for(int i = 9; (sqMin != 0) && (i <= 63); ++i)
		{
			int _icolor = this.getColor(i);
			if(!gray || this.isGray(_icolor))
			{
				d = colorDistance(icolor, _icolor);
				if(d == 0)
				{
					min = i;
					break;
				}
				else if(d < sqMin)
				{
					min = i;
					sqMin = d;
				}
			}
		}
		return min;
	}
	
	public static int paletteSize()
	{
		return 86;
	}

	
	public int getColor(int index) 
	{
		// A value outside 0..85 comes back unchanged as a packed color.
		if ( isIndex(index) ) return colors[index];
		else return ( getAlpha(index) == 1 && 
				getRed(index) == 0 && getGreen(index) == 0 && getBlue(index) >= 0 && getBlue(index) < 86 ? 
					ColorPalette.packArgb(0, getRed(index), getGreen(index), getBlue(index)) : index );
	}
	
	public static int packRgb(int red, int green, int blue)
	{
		return (red << 16) | (green << 8) | blue;
	}

	public static int packOpaqueRgb(int red, int green, int blue)
	{
		return ColorPalette.packArgb(255, red, green, blue);
	}
	
	public static int packArgb(int alpha, int red, int green, int blue)
	{
		if ( (alpha == 0) && (red == 0) && (green == 0) && (blue >= 0) && (blue < 86) ) alpha = 1;
		return ((alpha << 24) |
		         (red << 16) |
		         (green << 8) |
		          blue);
	}
		
	public static boolean isIndex(int color)
	{
		return color >= 0 && color < paletteSize();
	}
	
	public static boolean isBinary(int color)
	{
		return color >= 0 && color <= 1;
	}

	// indices 8 to 63 are the 56 user definable colors
	public static boolean isCustomIndex(int i)
	{
		return i >= 8 && i <= 63;
	}
	
	public void resetPalette()
	{
		setPalette(defaultColors);
	}

	public void setPalette(int[] _colors) 
	{
		setPalette(0, _colors.length, _colors);
	}

	public void setPalette(int index, int length, int[] _colors) 
	{
		// arraycopy throws IndexOutOfBoundsException if index plus length runs past 86 entries.
		System.arraycopy(_colors, 0, colors, index, length);
	}

	public void setColor(int index, int value)
	{
		colors[index] = value;
	}
	
	public void setColorRgb(int index, int red, int green, int blue)
	{
		colors[index] = ColorPalette.packRgb(red, green, blue);		
	}

	public int normalizeIndex(int color) 
	{
		// Values 0 to 32767 come back unchanged; any other value is looked up as a color and
		// resolved to the nearest slot among 8..63.
		return ( color >= 0 && color <= 32767 ? color : findNearestIndex(getColor(color), -1) );
	}

	public boolean isDefault()
	{
		// Only slots 8..63 are compared, so changes outside them still count as default.
		for(int i=8; i<=63; ++i)
		{
			if(defaultColors[i] != colors[i]) return false;
		}

		return true;
	}
	
	private int[] colors = new int[ColorPalette.paletteSize()];
	
	// 	Default palette.
	private static final int[] defaultColors = 
	{
		0x000000, 0xFFFFFF, 0x808080, 0xC0C0C0,
		0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00,
		0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00,
		0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
		0x800000, 0x008000, 0x000080, 0x808000,
		0x800080, 0x008080, 0xC0C0C0, 0x808080,
		0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF,
		0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
		0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF,
		0x800080, 0x800000, 0x008080, 0x0000FF,
		0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99,
		0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
		0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00,
		0xFF9900, 0xFF6600, 0x666699, 0x969696,
		0x003366, 0x339966, 0x003300, 0x333300,
		0x993300, 0x993366, 0x333399, 0x333333,
		0x0000FF, 0x808080, 0xC0C0C0, 0x404040,
		0xFFFF00, 0x00FFFF, 0xFF00FF, 0x404040,
		0x404040, 0x808080, 0x316AC5, 0x0000C0,
		0xB6CAE9, 0xFFC36B, 0xFFFFFF, 0xD2D2D2,
		0x316AC5, 0xFFEFC6, 0xFF8239, 0x000000,
		0xDAE6FE, 0xE3E8EB
	};
}
