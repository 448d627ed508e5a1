package com.selnotia.ss;

import com.selnotia.format.NumberType;

/**
 *  Row and column properties.
 * 
 */
public interface RowProperties extends NumberType {

	public boolean isCustomHeight();
	
	/**
	 * Indicates whether current row is hidden.
	 * 
	 * @return
	 */
	boolean isHidden();
	
	public void setCustomHeight(boolean b);

	/**
	 * Gets the current column's (row's) outline level.
	 * 
	 * @return int
	 */
	public int getOutlineLevel();

	/**
	 * Sets the current column's (row's) outline level.
	 * 
	 * @param r the outline level
	 */
	public void setOutlineLevel(int r);
	
	
	/**
	 * Interface fields are implicitly public static final, so every implementation shares these
	 * single instances.
	 */
	FlagSet defaultFlags = new FlagSet();

	FlagSet emptyFlags = new FlagSet();

	Align alignNone = new Align((short) 0);

	Align alignCenter = new Align((short) 4);

	Align alignJustify = new Align((short) 6);

}
