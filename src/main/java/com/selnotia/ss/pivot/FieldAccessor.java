/*
 * Interface for adding a field to a pivot area, fetching one by index, and counting the area's
 * fields.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.NoValueException;
import com.selnotia.util.XlsException;

public interface FieldAccessor
{
	void addField(PivotTable sourceField) throws XlsException;

	PivotTable getField(int index) throws NoValueException;

	int count();
}
