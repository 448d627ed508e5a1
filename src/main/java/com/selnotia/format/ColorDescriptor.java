/*
 * Holds one color setting as an RGB value, an index, a tint and an auto flag, and exposes it
 * through an inner ColorHandle view. Setting the color, index or tint directly clears auto, while
 * setAuto(true) sets index 1, color 0 and tint 0 through update. The handle reads and writes the
 * enclosing descriptor's fields, so a change made through either is seen by both.
 */
package com.selnotia.format;

import com.selnotia.util.BadRefException;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

public class ColorDescriptor extends ColorBase
{
	protected ColorDescriptor(ColorDescriptor source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}
	
    public Mutable newInstance(CopyInfo copyInfo)
    {
    	return new ColorDescriptor(this, copyInfo);
    }
    
    public void copy(Const source, CopyInfo copyInfo) 
    {
    	copyFrom((ColorDescriptor) source);
    }
    
	protected class ColorAccessor implements ColorHandle
    {
    	public RGBColor getColor() 
    	{
    		return ColorDescriptor.this.getColor();
    	}

    	public boolean isNone() 
    	{
    		return ColorDescriptor.this.isNone();
    	}
    	
    	public void setColor(RGBColor value)
    	{
    		ColorDescriptor.this.setColor(value);
    	}
    	
    	public boolean isAuto()
    	{
    		return ColorDescriptor.this.auto;
    	}

    	public void reset()
    	{
    		// (-1) & 0xFF is 255, the value isNone tests for, so reset makes the color report none
    		// and clears auto through setIndex.
    		ColorDescriptor.this.setIndex((-1) & 0xFF);
    	}

		public boolean isAutomatic() 
		{
			return ColorDescriptor.this.auto;
		}

		public int getIndex() 
		{
			return ColorDescriptor.this.index;
		}

		public void setIndex(int value) 
		{
			ColorDescriptor.this.setIndex(value);
		}

		/**
		 * Returns the stored tint multiplied by 635.
		 */
		public int getTintValue() 
		{
			// Integer division in setTintValue truncates toward zero, so storing 1000 keeps tint 1
			// and reading it back gives 635.
			return ColorDescriptor.this.getTint() * 635;
		}

		/**
		 * Stores the given value divided by 635 as the tint.
		 */
		public void setTintValue(int value) 
		{
			ColorDescriptor.this.setTint(value / 635);
		}

		public void assignColor(RGBColor value) 
		{
			ColorDescriptor.this.setColor(value);
		}

    }
    

	public ColorDescriptor()
	{
		setAuto(true);
	}
	
	/**
	 * Accepts 0 through 9 and 255; any other value, e.g. 10 or -1, throws BadRefException.
	 */
	public static void validateIndex(int newValue) throws BadRefException
	{
		if (newValue < 0 || newValue > 9){
			if (newValue != 255){
				throw new BadRefException("InvalidArgument");
			}
		}
	}

	public void copyFrom(ColorDescriptor from) 
	{
		// The RGBColor reference is shared with the source, not duplicated.
		color = from.color;
		index = from.index;
		tint = from.tint;
		auto = from.auto;
	}
	
    public int compare(Const source, CopyInfo copyInfo) 
    {
		if (source == this)
			return 0;
		
		if (!(source instanceof ColorDescriptor))
			return 1;

		ColorDescriptor that = (ColorDescriptor) source;

		// Yields only 0 or 1, never a negative value, so it works as an equality test, not an
		// ordering; the color is compared with sameAs here.
		return (this.color.sameAs(that.color) &&
			this.index == that.index &&
			this.tint == that.tint &&
			this.auto == that.auto) ? 0 : 1;
	}
	
	public RGBColor getColor()
	{
		return color;
	}

	public int getIndex()
	{
		return index;
	}

	public int getTint()
	{
		return tint;
	}

	public boolean isAuto()
	{
		return auto;
	}

	public boolean isNone()
	{
		return index == ((-1) & 0xFF);
	}
	public boolean isIndexOne()
	{
		return index == 1;
	}

	public boolean update(int newIndex, RGBColor newColor, int newTint, boolean newAuto)
	{
		// Colors are compared by reference here, so an equal but distinct RGBColor still counts as
		// a change.
		boolean changed = (index != newIndex) || (color != newColor) || (tint != newTint) || (auto != newAuto);
		if (changed)
		{
			index = newIndex;
			color = newColor;
			tint = newTint;
			auto = newAuto;
		}

		return changed;
	}

	public void setAuto(boolean newValue)
	{
		// Passing false only clears the flag and leaves index, color and tint as they were.
		auto = newValue;
		if (auto)
		{
			update(1, new RGBColor(0), 0, auto);
		}
	}
	
	public void setColor(RGBColor newColor)
	{
		color = newColor;
		auto = false;
	}

	public void setIndex(int newIndex)
	{
		index = newIndex;
		auto = false;
	}
	
	public void setTint(int newTint)
	{
		tint = newTint;
		auto = false;
	}
	
	public String toString()
	{
		return super.toString();
	}	
	
	private RGBColor color = new RGBColor(0);
	private int index;
	private int tint;
	private boolean auto;
	
	public ColorHandle newAccessor()
	{
		return new ColorAccessor();
	}

}
