package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.FieldFilter;
import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * A list filter over the fields of the pivot table of a PivotFieldFilter.
 */
public class ListFilter implements FieldFilter
{
	private final PivotFieldFilter owner;

	public ListFilter(PivotFieldFilter owner)
	{
		this.owner = owner;
	}
}
