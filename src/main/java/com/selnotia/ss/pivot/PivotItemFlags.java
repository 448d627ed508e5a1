/*
 * Declares a counted, named set of entries whose enabled flags are read and set by index.
 */
package com.selnotia.ss.pivot;

public interface PivotItemFlags
{
	int getCount();
	
	boolean isEnabled(int index);
		
	void setEnabled(int index, boolean enable);	
	
	String[] getNames();
}
