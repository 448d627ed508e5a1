package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 2, the first group (1 to 10).
 */
public class FilterType2 extends PivotFilter
{
	public FilterType2(PivotFieldFilter owner)
	{
		super(owner, (short) 2);
	}
}
