package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 7, the first group (1 to 10).
 */
public class FilterType7 extends PivotFilter
{
	public FilterType7(PivotFieldFilter owner)
	{
		super(owner, (short) 7);
	}
}
