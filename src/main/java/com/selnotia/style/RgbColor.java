package com.selnotia.style;

/**
 * RgbColor is the class that represents a RGB color.
 *  
 */
public class RgbColor extends DirectColor
{
    boolean indexOnly;			//! the color is taken from the palette index
    boolean auto;				//! automatic color mode
    private int rgb;
    private int index;
    /**
     * Initializes new RgbColor instance with rgb and index 0, index only.
     *
     * @param auto flag which specifies whether the color is automatic.
     * @see #RgbColor(int, int)
     * @see #RgbColor(int, boolean)
     */
    public RgbColor(boolean auto)
    {
    	// rgb and index stay 0.
    	super(0);
    	indexOnly=true;
    	this.auto=auto;
    }

    /**
     * Initializes new RgbColor instance using the value as both rgb and index, index only.
     *
     * @param rgb integer value used as rgb and index.
     * @see #RgbColor(int, int)
     * @see #RgbColor(boolean)
     */
    public RgbColor(int rgb)
    {
    	super(rgb);
    	// The value is kept as is, with no alpha forced, unlike the two-int constructor.
    	this.rgb=rgb;
    	this.index=rgb;
    	indexOnly=true;
    	auto=false;
    }

    public RgbColor(RgbColor format)
    {
    	super(format.index);
    	rgb=format.rgb;
    	index=format.index;
    	indexOnly=format.indexOnly;
    	auto=format.auto;
    }
    
    public static RgbColor copyOf(RgbColor format)
    {
    	if(format==null)
    		return null;
    	// Uses the subclass copy constructors so the copy keeps its runtime type.
    	if(format instanceof ThemeColor)
    		return new ThemeColor((ThemeColor)format);
    	else if(format instanceof TransformedColor)
    		return new TransformedColor((TransformedColor)format);
    	return new RgbColor(format);
    }
    
    /**
     * Initializes new RgbColor instance with both rgb and index values; the alpha channel
     * of rgb is set to 255.
     *
     * @param rgb integer value specifying the rgb color components.
     * @param index integer value specifying color index value.
     * @see #RgbColor(boolean)
     * @see #RgbColor(int, boolean)
     */
    public RgbColor(int rgb,int index)
    {
    	super(index);
    	this.rgb = rgb | 0xff000000;
    	this.index = index;
    	indexOnly=false;
    	auto=false;
    }

    /**
     * Initializes new RgbColor instance; rgb and index both get the low 24 bits of the value.
     *
     * @param rgb integer value specifying the rgb color components.
     * @param byIndex flag which specifies whether the color is index only.
     * @see #RgbColor(boolean)
     * @see #RgbColor(int, int)
     */
    public RgbColor(int rgb,boolean byIndex)
    {
    	super(byIndex?rgb:(rgb|0xff000000));
    	// Example: 0x12345678 gives rgb and index both 0x345678.
    	this.rgb=rgb&0xffffff;
    	index=this.rgb;
    	indexOnly=byIndex;
    	auto=false;
    }

    /**
     * Initializes new RgbColor instance; the alpha channel of rgb is set to 255.
     *
     * @param rgb integer value specifying the rgb color components.
     * @param index color index value.
     * @param byIndex flag which specifies whether the color is index only.
     */
    public RgbColor(int rgb,int index,boolean byIndex)
    {
    	super(index);
    	this.rgb = rgb | 0xff000000;
    	this.index = index;
    	indexOnly=byIndex;
    	auto=false;
    }

    /**
     * Gets value which specifies whether the color is index based and not automatic.
     *
     * @return true if color is indexed based, otherwise, false.
     */
    public boolean isIndexed()
    {
        return indexOnly&&!auto;
    }

    /**
     * Gets value which specifies whether the color is automatic.
     *
     * @return true if color is automatic, otherwise, false.
     */
    public boolean isAuto()
    {
        return auto;
    }

    /**
     * Gets 32-bit argb color value. 8 bits - alpha channel; 8 bits - red color component; 8 bits -
     * green color component; 8 bits - blue color component.
     *
     * @return integer value specifying argb color.
     */
    public int getRgb()
    {
        return (int)(rgb&0xffffffffL);
    }

    /**
     * Sets rgb value, Sets indexOnly value to false. The alpha channel is replaced with 255.
     *
     * @param value integer value specifying the rgb color components.
     * @see #getRgb
     */
    public void setRgb(int value)
    {
        rgb = value | 0xff000000;
        // The index is left unchanged.
        indexOnly=false;
    }

    /**
     * Gets index value for the color; 0x7fff is returned as 0.
     *
     * @return index value
     * @see #getRgb
     */
    public byte getIndex()
    {
        // The narrowing to byte wraps values above 127, so index 200 returns -56.
        return index==0x7fff?0:(byte)index;
   }

    /**
     * Sets index value.
     *
     * @param value index value
     * @see #setRgb
     */
    public void setIndex(int value)
    {
        index=value;
    }

    /**
     * Compares rgb, index and auto values.
     */
    public boolean equalsColor(RgbColor color)
    {
		// indexOnly is ignored, so colors that differ only in it are equal. equals follows the
		// same rule.
		return rgb == color.rgb&&index==color.index&&auto==color.auto;
    }

    public RgbColor duplicate()
    {
        // The copy always gets alpha 255 and auto false, unlike the copy constructor.
        return new RgbColor(rgb, index, indexOnly);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof RgbColor)
            return equalsColor((RgbColor)obj);
        return false;
    }

    @Override
    public int hashCode()
    {
        return (rgb<<4)+(index<<2)+(auto?1:0);
    }

    @Override
    public String toString(){
        return "RGBColor(auto=" + auto + ",m_rgb=0x" + ColorUtil.toHexString(rgb) + ",index=" + index + ",indexOnly=" + indexOnly + ")";
    }

}
