package com.selnotia.style;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Mutable;

/**
 * Palette
 * <p>
 * IndexedPalette is the color palette with 86 entries
 */
public class IndexedPalette extends AbstractValue{
	/**
	 * Holds exactly 86 entries. Valid indexes are 0..85, and user colors are 8..63.
	 */
	private int[] colors=new int[86];

	public IndexedPalette()
	{
		reset();
	}
	
	/**
	 * Absolute value.
	 *
	 * @param i the value
	 * @return the absolute value
	 */
	public static int abs(int i)
	{
		// Only applied here to component differences in -255..255, so the result never overflows.
		return i>=0?i:-i;
	}

	
	/**
	 * Resets the palette to the default colors.
	 */
	@Override
	public void clear()
	{
		reset();
	}
	
	@Override
	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new IndexedPalette();
	}
	
	@Override
	public void copy(Const other, CopyInfo copyInfo)
	{
		copyFrom((IndexedPalette)other);
	}
	
	public void copyFrom(IndexedPalette palette)
	{
		// Copies all 86 entries, overwriting every slot of this palette.
		System.arraycopy(palette.colors,0,colors,0,colors.length);
	}
	
	/**
	 * Squared distance between two colors
	 *
	 * @param argb0 the first color
	 * @param argb1 the second color
	 * @return the squared distance of the rgb components
	 */
	public static int colorDistance(int argb0,int argb1)
	{
		// Example: 0xFF0000 against 0x800000 gives 127*127 = 16129. The maximum is 3*255*255 =
		// 195075, which fits easily in an int.
		int r=abs(getRed(argb0)-getRed(argb1));
		int g=abs(getGreen(argb0)-getGreen(argb1));
		int b=abs(getBlue(argb0)-getBlue(argb1));
		return r*r+g*g+b*b;
	}

	public static int stripAlpha(int argb){
		return argb&0xffffff;
	}

	public static int getAlpha(int arg){
		// The unsigned shift keeps the result in 0..255 even when the top bit is set.
		return (arg>>>24)&0xFF;
	}

	public static int getBlue(int argb){
		return argb&0xFF;
	}

	/**
	 * Blue component of the color resolved by index.
	 */
	public int blueOf(int color)
	{
		return getBlue(getColor(color));
	}

	public static int getGreen(int argb){
		return (argb>>8)&0xFF;
	}

	/**
	 * Green component of the color resolved by index.
	 */
	public int greenOf(int color)
	{
		return getGreen(getColor(color));
	}
	
	/**
	 * Weighted luminance of the color resolved by index.
	 */
	public int grayOf(int color)
	{
		return luminance(getColor(color));
	}
	
	/**
	 * Weighted luminance of the color, scaled by 1000.
	 *
	 * @param argb the color
	 * @return the luminance
	 */
	public static int luminance(int argb)
	{
		// The weights sum to 1000, so white gives 255*1000 = 255000 and black gives 0.
		return getRed(argb)*299+getGreen(argb)*587+getBlue(argb)*114;
	}
	
	private boolean isGray(int color)
	{
		boolean gray;
		int r=getRed(color);
		gray=(r==getGreen(color)&&r==getBlue(color));
		// Equal components alone are not enough. Values near black or white (0..15, 240..255)
		// count as not gray, so 0x808080 is gray and 0x0F0F0F is not.
		gray=gray&&(r<240&&r>15);	//  fine gray only
		return gray;
	}
	
	/**
	 * Finds the closest or exact match in the palette
	 *
	 * @param argb the color
	 * @return the color itself if it is a valid index, otherwise the nearest index
	 */
	public int findIndex(int argb)
	{
		return resolveIndex(argb,-1);
	}
	
	/**
	 * Returns the color itself if it is a valid index, otherwise the nearest palette index.
	 *
	 * @param argb the color
	 * @param hint index that is returned when it matches exactly
	 * @return resolved index for the colors
	 */
	public int resolveIndex(int argb,int hint)
	{
		return isValidIndex(argb)?argb:findNearestIndex(argb,hint);
	}
	
	/**
	 * Finds the nearest user index (8..63) for the color
	 *
	 * @param argb the color
	 * @param hint index that is returned when it matches exactly; only checked outside 8..63
	 * @return nearest index for the color
	 */
	public int findNearestIndex(int argb,int hint)
	{
		// The hint wins only on an exact match, and only when it lies outside the user range
		// 8..63. A negative hint such as -1 never matches.
		if((hint>=0&&hint<8||hint>63)&&0==colorDistance(argb,getColor(hint)))
			return hint;
		// A gray color is matched only against gray user entries. Index 8 is still the starting
		// candidate even if it is not gray.
		boolean gray=isGray(argb);
		int index=8;
		int distance=colorDistance(argb,getColor(index));
		// Stops as soon as an exact match is found, including when index 8 itself is exact.
		for(int i=9;0!=distance&&i<=63;i++)
		{
			int color=getColor(i);
			if(gray&&!isGray(color))
				continue;
			int d=colorDistance(argb,getColor(i));
			if(0==d)
				return i;
			// The strict comparison keeps the lower index on ties.
			if (d < distance)
			{
				distance = d;
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Returns the number of items in the palette
	 */
	public static int size()
	{
		return 86;
	}

	/**
	 * Gets color by index
	 *
	 * @param index the index
	 * @return color
	 */
	public int getColor(int index)
	{
		// Indexes 0..85 resolve to the palette entry. Any other value is treated as a direct color
		// and returned as is.
		if(isValidIndex(index))
			return colors[index];
		// alpha 1 with zero red and green marks an index color
 		if(0x1==getAlpha(index)&&0==getRed(index)&&0==getGreen(index)&&getBlue(index)>=0&&getBlue(index)<86){
 			return colors[getBlue(index)];
 		}
		return index;
	}
	
	/**
	 * Gets red component of the color
	 *
	 * @param argb the color
	 * @return red component
	 */
	public static int getRed(int argb)
	{
		return (argb>>16)&0xFF;
	}
	
	/**
	 * Red component of the color resolved by index.
	 */
	public int redOf(int index)
	{
		return getRed(getColor(index));
	}

	/**
	 * Checks whether the user colors (8..63) equal the default palette.
	 *
	 * @return true if palette is default, otherwise, false
	 */
	public boolean isDefault()
	{
		// Only the user range 8..63 is compared. Entries 0..7 and 64..85 may differ and the
		// palette still counts as default.
		int i=8;
		for(;i<=63;i++)
			if(DEFAULT_PALETTE[i]!=colors[i])
				return false;
		return true;
	}
	
	/**
	 * Combines the components into an rgb value without alpha.
	 */
	public static int rgb(int red,int green,int blue)
	{
		// Components are not masked, so each must already be in 0..255. The result has alpha 0.
		return (red<<16)|(green<<8)|blue;
	}

	/**
	 * Combines the components into an argb value with alpha 255.
	 */
	public static int opaqueRgb(int red,int green,int blue)
	{
		return argb(255,red,green,blue);
	}
	
	/**
	 * Combines the components into an argb value.
	 *
	 * @param alpha the alpha
	 * @param red the red
	 * @param green the green
	 * @param blue the blue
	 * @return the int
	 */
	public static int argb(int alpha, int red, int green, int blue)
	{
		// a zero color whose blue is a palette index gets alpha 1, marking it as an index color
		if(alpha==0&&red==0&&green==0&&blue>=0&&blue<86){
			alpha=1;
		}
		return (alpha<<24)|(red<<16)|(green<<8)|blue;
	}
	
	/**
	 * Gets value which determines whether or not the specified index is valid.
	 *
	 * @param index the index
	 * @return true if index is valid, otherwise, false
	 */
	public static boolean isValidIndex(int index)
	{
		// Accepts 0..85. Marked index colors with alpha 1 fall outside this range.
		return (index>=0&&index<IndexedPalette.size());
	}
	
	
	/**
	 * Gets value which determines whether or not the specified index is an automatic index.
	 *
	 * @param index the index
	 * @return true if index is automatic, otherwise, false
	 */
	public static boolean isAutoIndex(int index)
	{
		return index>=0&&index<=1;
	}
	
	/**
	 * True for the eight fixed colours, indexes 0 to 7.
	 */
	public static boolean isStandardIndex(int index)
	{
		return index>=0&&index<=7;
	}

	/**
	 * True for the system foreground and background indexes, 64 and 65.
	 */
	public static boolean isSpecialIndex(int index)
	{
		return index==64||index==65;
	}

	/**
	 * Gets value which determines whether or not the specified index is a user index.
	 *
	 * @param index the index
	 * @return true if index is user, otherwise, false
	 */
	public static boolean isUserIndex(int index)
	{
		return index>=8&&index<=63;
	}
	
	/**
	 * Resets palette to default palette
	 */
	public void reset()
	{
		// Refills all 86 entries, undoing any earlier setColor or setColorRange.
		setColors(DEFAULT_PALETTE);
	}
	
	/**
	 * Sets rgb colors starting at index 0.  Maximum number of items in the array is 86
	 *
	 * @param colorList the rgb colors
	 */
	public void setColors(int[] colorList)
	{
		// An array longer than 86 makes the copy throw. A shorter one leaves the remaining entries
		// unchanged.
		setColorRange(0,colorList.length,colorList);
	}
	
	/**
	 * Sets list of rgb colors
	 *
	 * @param index the first palette index to set
	 * @param length the number of items to copy
	 * @param colorList the array of colors
	 */
	public void setColorRange(int index,int length,int[] colorList)
	{
		// Throws if index+length exceeds 86 or length exceeds the array size.
		System.arraycopy(colorList,0,colors,index,length);
	}


	/**
	 * Sets the argb color at the specified index in the palette
	 *
	 * @param index the index
	 * @param rgb the value of rgb color
	 */
	public void setColor(int index,int rgb)
	{
		colors[index]=rgb;
	}
	
	/**
	 * Sets the color at the specified index in the palette
	 *
	 * @param index the index
	 * @param red the red component
	 * @param green the green component
	 * @param blue the blue component
	 */
	public void setArgb(int index,int red,int green,int blue)
	{
		// Stored without alpha and without the index marker, unlike argb().
		colors[index]=rgb(red,green,blue);
	}
	
	/**
	 * Returns the index if it is within 0..0x7fff, otherwise the nearest palette index
	 *
	 * @param index the index
	 * @return the int
	 */
	public int toSafeIndex(int index)
	{
		// Any value in 0..0x7fff passes through unchanged, even above 85. Only negative or larger
		// values are mapped into 8..63.
		return index>=0&&index<=0x7fff?index:findNearestIndex(getColor(index),-1);
	}

	/**
	 * 86 default colors in palette
	 */
	private static final int DEFAULT_PALETTE[]=
	{
		0x000000,0xFFFFFF,0x808080,0xC0C0C0,0x000000,0xFFFFFF,0xFF0000,0xFF00,0x000000,0xFFFFFF,0xFF0000,0xFF00,
		0xFF,0xFFFF00,0xFF00FF,0xFFFF,0x800000,0x8000,0x80, 0x808000,0x800080,0x8080,0xC0C0C0,0x808080,0x9999FF,
		0x993366,0xFFFFCC,0xCCFFFF,0x660066,0xFF8080,0x0066CC,0xCCCCFF,0x000080,0xFF00FF,0xFFFF00,0x00FFFF,0x800080,
		0x800000,0x008080,0x0000FF,0x00CCFF,0xCCFFFF,0xccffcc,0xffff99,0x99ccff,0xff99cc,0xcc99ff,0xffcc99,0x3366ff,
		0x33cccc,0x99cc00,0xffcc00,0xff9900,0xff6600,0x666699,0x969696,0x003366,0x339966,0x003300,0x333300,0x993300,
		0x993366,0x333399,0x333333,
		0xFF,0x808080,0xC0C0C0,0x404040,0xFFFF00,0xFFFF,0xFF00FF,0x404040,0x404040,0x808080,0x316AC5,0xC0,
		0xB6CAE9,0xFFC36B,0xFFFFFF,0xD2D2D2,0x316AC5,0xFFEFC6,0xFF8239,0x000000,0xDAE6FE,0xE3E8EB
	};
}
