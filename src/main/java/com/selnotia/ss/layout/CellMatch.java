package com.selnotia.ss.layout;

import com.selnotia.ss.CellSpan;
import com.selnotia.ss.Criteria;

/**
 * The entry of a row collection found for a field of a filter.
 */
public class CellMatch extends CellSpan
{
	private final Row row;
	private final Criteria.Field field;

	public CellMatch(Row row, Criteria.Field field)
	{
		this.row = row;
		this.field = field;
	}

	public Row getRow()
	{
		return row;
	}

	public Criteria.Field getField()
	{
		return field;
	}
}
