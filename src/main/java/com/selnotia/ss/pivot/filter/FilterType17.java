package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 17, the second group (11 to 20).
 */
public class FilterType17 extends PivotFilter
{
	public FilterType17(PivotFieldFilter owner)
	{
		super(owner, (short) 17);
	}
}
