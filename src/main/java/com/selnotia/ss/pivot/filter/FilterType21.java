package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 21, the special type, in neither group.
 */
public class FilterType21 extends PivotFilter
{
	public FilterType21(PivotFieldFilter owner)
	{
		super(owner, (short) 21);
	}
}
