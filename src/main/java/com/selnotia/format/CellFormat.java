package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SortableBase;

/**
 * Represents the formatting that is applied to a cell.
 * 
 */
public class CellFormat extends SortableBase
{
	/**
	 * Sets the CellFormat.TextRuns for this CellFormat object.
	 * @param runs the FontRuns for this new CellFormat.
	 */
	public void setTextRuns(FontRuns runs)
	{
		textRuns = runs;
	}

	/**
	 * Retrieves the FontRuns for this CellFormat object.
	 * @return the FontRuns for this CellFormat object.
	 */
	public FontRuns getTextRuns()
	{
		// Never returns null. Calling it creates an empty FontRuns, which still counts as empty.
		if(textRuns == null){
			textRuns = new FontRuns();
		}
		return textRuns;
	}

	/**
	 * Constructor for this CellFormat class
	 */
	public CellFormat()
	{
		// Zeroed flags would read as rotation -90, so setting orientation 0 is what stores
		// rotation 0 (field value 90).
		this.setHorizontalAlign(1);
		this.setVAlign(0);
		this.setOrientation(0);
		this.setPattern(0);
	}
	
    protected CellFormat(CellFormat source, CopyInfo copyInfo)
    {
        super(source, copyInfo);
    }
    
    public Mutable newInstance(CopyInfo copyInfo)
    {
    	return new CellFormat(this, copyInfo);
    }
    
    public void copy(Const source, CopyInfo copyInfo) 
    {
    	CellFormat tmp = (CellFormat)source;
    	// Copies the runs, flags and indent only; prefix and suffix are not copied.
    	textRuns = (FontRuns) FormatHelper.copyOf(tmp.textRuns, copyInfo);
    	flags = tmp.flags;
    	indent = tmp.indent;

    }
    
    public boolean isWrapText()
    {
		return (flags & 0x000008) != 0;
    }
    
	public boolean setWrapText(boolean newWrapText)
	{
		if (newWrapText == isWrapText())
			return false;
		if (newWrapText)
			flags |= 0x000008;
		else
			flags &= ~0x000008;
		return true;
	}
	
	/**
	 * Retrieves the horizontal alignment setting for this CellFormat
	 * @return the horizontal alignment setting for this CellFormat
	 */
	public int getHorizontalAlign()
	{
		return (flags & 0x000f00) >>> 8;
	}

	public boolean setHorizontalAlign(int newHorzAlign)
	{
		if (getHorizontalAlign() != newHorzAlign){
			flags &= ~0x000f00;
			// Values must be 0..15; wider values would spill into the vertical-align bits.
			flags |= (newHorzAlign << 8);
			return true;
		}
		
		return false;
	}

	/**
	 * Retrieves the pattern for the cell
	 * @return the pattern for the cell
	 */
	public int getPattern()
	{
		return (flags & 0x03000000) >>> 24;
	}

	public boolean setPattern(int newPattern)
	{
		if (getPattern() != newPattern){
			flags &= ~0x03000000;
			// Values must be 0..3 to stay within bits 24-25.
			flags |= (newPattern << 24);
			return true;
		}
		
		return false;
	}
	
    /**
     * Retrieves the italic status of this CellFormat
     * @return the italic status of this CellFormat
     */
    public boolean isItalic()
    {
		return (flags & 0x000040) != 0;
    }

    /**
     * Sets the italic status of this CellFormat
     * @param newItalic the new italic status of the CellFormat
     * @return true if the italic status of this CellFormat was changed, false if the new italic setting is the same as the old italic setting
     */
    public boolean setItalic(boolean newItalic)
    {
    	if (newItalic == isItalic())
    		return false;
    	if (newItalic)
    		flags |= 0x000040;
    	else
    		flags &= ~0x000040;
    	return true;
    }

    /**
     * Retrieves the hidden flag of this CellFormat
     * @return true if the hidden flag is set
     */
    public boolean isHidden()
    {
		return (flags & 0x4000000) != 0;
    }
    
    /**
     * Sets the hidden flag of this CellFormat
     * @param hidden the new hidden flag
     * @return true if the hidden flag was changed
     */
    public boolean setHidden(boolean hidden)
    {
    	if (hidden == isHidden())
    		return false;
    	if (hidden)
    		flags |= 0x4000000;
    	else
    		flags &= ~0x4000000;
    	return true;
    }
    
    private int indent = 0;
        
	/**
	 * Returns the amount of indentation.
	 */
	public int getIndent()
	{
		return indent;
	}
	
	public void setIndent(int indent)
	{
		this.indent = indent;
	}

	/**
	 * Returns the locked flag of this CellFormat.
	 */
	public boolean isLocked()
	{
		return (flags & 0x000080) != 0;		
	}
	
	public boolean setLocked(boolean locked)
	{
		if (locked == isLocked())
			return false;
		if (locked)
			flags |= 0x000080;
		else
			flags &= ~0x000080;
		return true;
	}
	
	public boolean isStrikeout()
	{
		return (flags & 0x000010) != 0;		
	}
	
	public boolean setStrikeout(boolean strikeout)
	{
		if (strikeout == isStrikeout())
			return false;
		if (strikeout)
			flags |= 0x000010;
		else
			flags &= ~0x000010;
		return true;
	}
	
	public int getVAlign()
	{
		return (flags & 0x00f000) >>> 12;
	}
	
	public boolean setVAlign(int vAlign)
	{
		if (getVAlign() != vAlign){
			flags &= ~0x00f000;
			// Values must be 0..15 to stay within bits 12-15.
			flags |= vAlign << 12;
			return true;
		}
		return false;
	}

    /**
     * Check to see if this CellFormat has valid orientation
     * @return true if the orientation of this CellFormat is valid, false if it is not valid
     */
    public boolean isValidOrientation()
    {
    	// Valid only when the rotation is one of the four values getOrientation maps to 0..3.
    	int orient = getOrientation();
    	return orient == 0 || 
    		orient == 1 || 
    		orient == 2 || 
    		orient == 3;
    }
    
    public boolean isShrinkToFit()
    {
		return (flags & 0x000020) != 0;		
    }
    
    public boolean setShrinkToFit(boolean shrink)
    {
    	if (shrink == isShrinkToFit())
    		return false;
    	if (shrink)
    		flags |= 0x000020;
    	else
    		flags &= ~0x000020;
    	return true;
    }
    
    public int getRotation()
    {
    	// The field stores rotation + 90, so values 0..255 read as -90..165. For example, 45 is
    	// stored as 135.
    	return ((flags & 0xff0000) >>> 16) - 90;
    }
    
	public boolean setRotation(int rot)
	{
		// Only values above 255 are rejected. rot + 90 must still fit in 8 bits (rot -90..165) to
		// leave the neighbouring fields intact.
		if (rot > 255)
			return false;
		if (rot != getRotation()){
			rot += 90;
			flags &= ~0xff0000;
			flags |= rot << 16;
			return true;
		}
		return false;
	}
	
	// orientation codes: rotation 0 -> 0, 91 -> 1, 90 -> 2, -90 -> 3, any other -> 4
	public int getOrientation()
	{
		switch (getRotation())
		{
		case -90: return 3;
		case 0: return 0;
		case 90: return 2;
		case 91: return 1;
		default: return 4;
		}
	}
	
	public boolean setOrientation(int orientation)
	{
		switch (orientation)
		{
		case 0: return setRotation(0);
		case 1: return setRotation(91);
		case 2: return setRotation(90);
		case 3: return setRotation(-90);
		default: return false;
		}
	}
	
    /**
     * Sets the bold status of this CellFormat
     * @param newBold the new bold status of this CellFormat
     * @return true if this CellFormat's bold status was changed, false if the new bold setting is the same as the old bold setting
     */
    public boolean setBold(boolean newBold)
    {
    	if (isBold() == newBold)
    		return false;
    	if (newBold)
    		flags |= 0x000001;
    	else
    		flags &= ~0x000001;
    	return true;
    }
    
    /**
     * Retrieves the bold status of this CellFormat
     * @return the bold status of this CellFormat
     */
    public boolean isBold()
    {
		return (flags & 0x000001) != 0;
    }
    
    /**
     * Sets the underline status of this CellFormat
     * @param newUnderline new underline status of this CellFormat
     * @return true if this CellFormat's underline status was changed, false if the new underline setting is the same as the old underline setting
     */
    public boolean setUnderline(boolean newUnderline)
    {
    	if (isUnderline() == newUnderline)
    		return false;
    	if (newUnderline)
    		flags |= 0x000002;
    	else
    		flags &= ~0x000002;
    	return true;
    }
    
    /**
     * Retrieves the underline status of this CellFormat
     * @return the underline status of this CellFormat
     */
    public boolean isUnderline()
    {
		return (flags & 0x000002) != 0;
    }
	
	int runIndexAt(int index)
	{
		return getTextRuns().runIndexAt(index);
	}
	
	public boolean setFont(FontSpec font)
	{
		return getTextRuns().setFont(font);
	}
	
	public boolean setFontRange(FontSpec font, int offset, int length, int textLength)
	{
		return getTextRuns().setFontRange(font, offset, length, textLength);		
	}
	
	public boolean setRuns(FontSpec[] font, int[] offsets)
	{
		return getTextRuns().setRuns(font, offsets);
	}
    
    /*
	 * 	Compare with format.
	 */
	public boolean isSameAs(CellFormat cfmt){
		// Compares flags and text runs only; indent, prefix and suffix do not count. Identical
		// runs references, including both null, compare equal.
		if (this.flags != cfmt.flags){
			return false;
		}
		
		if (textRuns == cfmt.textRuns){
			return true;
		}
		
		if (textRuns == null || cfmt.textRuns == null){
			return false;
		}
		
		return textRuns.sameRuns(cfmt.textRuns);
	}
	
	
    public boolean equals(Const source) 
    {
        return isSameAs((CellFormat)source);
    }

    
    public boolean equals(Const source, CopyInfo copyInfo) 
    {
        return isSameAs((CellFormat)source);
    }
    
	public void clear() 
	{
		if (textRuns != null){
			textRuns.clear();
			textRuns = null;
		}
	}

	public boolean isEmpty() 
	{
		// Looks only at the text runs; flags have no effect.
		return textRuns == null || textRuns.isEmpty();
	}
	
	/**
	 * Returns the count of text runs of this CellFormat
	 * @return the count of text runs of this CellFormat
	 */
	public int getRunCount()
	{
		return (textRuns != null) ? textRuns.runCount() : 0; 
	}
	
	/**
	 * Returns the FontSpec at a given index run
	 * @param run the index run
	 * @return the FontSpec at a given index run
	 */
	public FontSpec getFontAt(int run)
	{
		return getTextRuns().fontAt(run);
	}
	
	/**
	 * Returns the offset of a given run's first character in the text string.
	 * @param run the run to get the offset of
	 * @return the offset of the given run's first character in the text string
	 */
	public int getRunStart(int run)
	{
		return getTextRuns().runStart(run);
	}
	
	public String toString()
	{
		return super.toString();
	}	
	
	private FontRuns textRuns;
	/**
	 * Bit layout: 0 bold, 1 underline, 3 wrap, 4 strikeout, 5 shrink, 6 italic, 7 locked, 8-11
	 * horizontal align, 12-15 vertical align, 16-23 rotation + 90, 24-25 pattern, 26 hidden.
	 */
	private int flags;
	public String prefix,suffix;
	
	// 	border mapping
	public static int mapBorder(int type)
	{
		// Any type not listed maps to 1.
		switch (type){
			case 1 : return 1;
			case 2 : return 2;
			case 3 : return 3;
			case 4 : return 5;
		}
		return 1;
	}
	
	public static int mapPattern(int type)
	{
		switch (type){
			case 0 :
			case 1 :
			case 4 : return 1;
			case 2 :
			case 6 : return 2;
			case 3 : return 3;
			case 5 : return 4;
		}
		return 1;
	}
	
	public static int toZeroBased(int tb)
	{
		// Maps 1..4 to 0..3; anything else gives 0.
		switch(tb){
			case 1 : return 0;
			case 2 : return 1;
			case 3 : return 2;
			case 4 : return 3;
		}
		return 0;
	}
	
	public static int toOneBased(int b)
	{
		// Maps 0..3 to 1..4; anything else gives 1.
		switch(b){
			case 0 : return 1;
			case 1 : return 2;
			case 2 : return 3;
			case 3 : return 4;
		}
		return 1;
	}

}
