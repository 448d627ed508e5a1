package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 19, the second group (11 to 20).
 */
public class FilterType19 extends PivotFilter
{
	public FilterType19(PivotFieldFilter owner)
	{
		super(owner, (short) 19);
	}
}
