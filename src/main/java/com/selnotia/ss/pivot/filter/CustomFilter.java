package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.FieldFilter;
import com.selnotia.ss.pivot.PivotFieldFilter;
import com.selnotia.ss.pivot.PivotState;
import com.selnotia.util.EngineContext;

/**
 * A custom filter of a PivotFieldFilter, made with the settings and the engine context of its
 * pivot table.
 */
public class CustomFilter implements FieldFilter
{
	private final PivotFieldFilter owner;
	private final PivotState settings;
	private final EngineContext context;

	public CustomFilter(PivotFieldFilter owner, PivotState settings, EngineContext context)
	{
		this.owner = owner;
		this.settings = settings;
		this.context = context;
	}
}
