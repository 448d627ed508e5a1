package com.selnotia.ss.pivot.filter;

import com.selnotia.ss.pivot.FieldFilter;
import com.selnotia.ss.pivot.PivotFieldFilter;

/**
 * The filter that a PivotFieldFilter makes for its filter type: FilterType1 to FilterType21 for
 * types 1 to 21, DefaultFilter for any other. Each filter holds its own state.
 */
public abstract class PivotFilter implements FieldFilter
{
	/**
	 * The state of one filter: the filter type it was made for.
	 */
	public static class State
	{
		private final short filterType;

		State(short filterType)
		{
			this.filterType = filterType;
		}

		public short getFilterType()
		{
			return this.filterType;
		}
	}

	private final PivotFieldFilter owner;
	private final State state;

	protected PivotFilter(PivotFieldFilter owner, short filterType)
	{
		this.owner = owner;
		this.state = new State(filterType);
	}

	public State getState()
	{
		return this.state;
	}
}
