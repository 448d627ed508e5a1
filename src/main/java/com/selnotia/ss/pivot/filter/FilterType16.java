package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 16, the second group (11 to 20).
 */
public class FilterType16 extends PivotFilter
{
	public FilterType16(PivotFieldFilter owner)
	{
		super(owner, (short) 16);
	}
}
