package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 1, the first group (1 to 10).
 */
public class FilterType1 extends PivotFilter
{
	public FilterType1(PivotFieldFilter owner)
	{
		super(owner, (short) 1);
	}
}
