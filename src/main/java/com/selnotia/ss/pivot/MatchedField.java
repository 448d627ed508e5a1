package com.selnotia.ss.pivot;

import com.selnotia.ss.PivotRecords;

/**
 * A field of a pivot area found for a record's field reference: the handle of the field and the
 * reference it answers.
 */
public class MatchedField
{
	private final PivotTable field;
	private final PivotRecords.FieldRef reference;

	public MatchedField(PivotTable field, PivotRecords.FieldRef reference)
	{
		this.field = field;
		this.reference = reference;
	}
}
