package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 14, the second group (11 to 20).
 */
public class FilterType14 extends PivotFilter
{
	public FilterType14(PivotFieldFilter owner)
	{
		super(owner, (short) 14);
	}
}
