package com.selnotia.ss.pivot;

/**
 * This interface represents the items in fields
 * 
 */

public interface IndexedItem {

	/**
	 * Note the declared types: isPrinted returns an int, getWidth a boolean and setWidth an int.
	 */
	int isPrinted();

	boolean getWidth();

	int setWidth(int index);

	void setFormat(int freeze);

	void setIndex(int i);
	
	int getRank();

	int getLevel();

}
