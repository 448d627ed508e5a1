package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 12, the second group (11 to 20).
 */
public class FilterType12 extends PivotFilter
{
	public FilterType12(PivotFieldFilter owner)
	{
		super(owner, (short) 12);
	}
}
