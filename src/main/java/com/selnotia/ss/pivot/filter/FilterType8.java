package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 8, the first group (1 to 10).
 */
public class FilterType8 extends PivotFilter
{
	public FilterType8(PivotFieldFilter owner)
	{
		super(owner, (short) 8);
	}
}
