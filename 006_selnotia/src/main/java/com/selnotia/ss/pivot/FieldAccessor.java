package com.selnotia.ss.pivot;

import com.selnotia.util.NoValueException;

/**
 * Handle-based access to the fields of one pivot area; valid indices are 0..count()-1.
 */
public interface FieldAccessor
{
	void addField(CopyStrategyContext sourceField) throws NoValueException;

	CopyStrategyContext getField(int index) throws NoValueException;

	int count();
}
