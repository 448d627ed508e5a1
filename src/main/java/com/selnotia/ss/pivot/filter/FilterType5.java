package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 5, the first group (1 to 10).
 */
public class FilterType5 extends PivotFilter
{
	public FilterType5(PivotFieldFilter owner)
	{
		super(owner, (short) 5);
	}
}
