package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 15, the second group (11 to 20).
 */
public class FilterType15 extends PivotFilter
{
	public FilterType15(PivotFieldFilter owner)
	{
		super(owner, (short) 15);
	}
}
