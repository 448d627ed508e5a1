package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 11, the second group (11 to 20).
 */
public class FilterType11 extends PivotFilter
{
	public FilterType11(PivotFieldFilter owner)
	{
		super(owner, (short) 11);
	}
}
