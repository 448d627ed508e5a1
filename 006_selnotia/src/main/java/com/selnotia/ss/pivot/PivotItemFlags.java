package com.selnotia.ss.pivot;

public interface PivotItemFlags extends PivotFunction
{
	int getCount();
	
	boolean isEnabled(int index);
		
	void setEnabled(int index, boolean enable);	
	
	String[] getNames();
}
