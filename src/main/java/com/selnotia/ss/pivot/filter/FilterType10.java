package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 10, the first group (1 to 10).
 */
public class FilterType10 extends PivotFilter
{
	public FilterType10(PivotFieldFilter owner)
	{
		super(owner, (short) 10);
	}
}
