package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 9, the first group (1 to 10).
 */
public class FilterType9 extends PivotFilter
{
	public FilterType9(PivotFieldFilter owner)
	{
		super(owner, (short) 9);
	}
}
