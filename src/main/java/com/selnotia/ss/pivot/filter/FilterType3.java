package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 3, the first group (1 to 10).
 */
public class FilterType3 extends PivotFilter
{
	public FilterType3(PivotFieldFilter owner)
	{
		super(owner, (short) 3);
	}
}
