package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter of type 0, also made for any type outside 1 to 21.
 */
public class DefaultFilter extends PivotFilter
{
	public DefaultFilter(PivotFieldFilter owner)
	{
		super(owner, (short) 0);
	}
}
