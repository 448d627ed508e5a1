package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 13, the second group (11 to 20).
 */
public class FilterType13 extends PivotFilter
{
	public FilterType13(PivotFieldFilter owner)
	{
		super(owner, (short) 13);
	}
}
