package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 4, the first group (1 to 10).
 */
public class FilterType4 extends PivotFilter
{
	public FilterType4(PivotFieldFilter owner)
	{
		super(owner, (short) 4);
	}
}
