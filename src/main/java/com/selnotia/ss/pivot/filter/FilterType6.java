package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 6, the first group (1 to 10).
 */
public class FilterType6 extends PivotFilter
{
	public FilterType6(PivotFieldFilter owner)
	{
		super(owner, (short) 6);
	}
}
