package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 18, the second group (11 to 20).
 */
public class FilterType18 extends PivotFilter
{
	public FilterType18(PivotFieldFilter owner)
	{
		super(owner, (short) 18);
	}
}
