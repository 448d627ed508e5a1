package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 20, the second group (11 to 20).
 */
public class FilterType20 extends PivotFilter
{
	public FilterType20(PivotFieldFilter owner)
	{
		super(owner, (short) 20);
	}
}
