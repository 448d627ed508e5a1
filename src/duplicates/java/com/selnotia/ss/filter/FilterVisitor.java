/*
 * Single callback applying a filter context to a filter state.
 */
package com.selnotia.ss.filter;

import com.selnotia.util.NoValueException;

public interface FilterVisitor 
{
	public void apply(FilterContext filter, FilterState state) throws NoValueException;
}
