package com.selnotia;

import com.selnotia.ss.pivot.PivotFieldBase;

/**
 * PivotArea represents the area defined of Rows/Columns/Data/Filter.
 */
public class BookPivotArea
{
	private PivotFieldBase pivotArea;

	/**
	 * getField builds a new BookPivotField on every call, so == between two results compares
	 * wrappers, not fields.
	 */
	BookPivotArea(PivotFieldBase area)
	{
		pivotArea = area;
	}

	PivotFieldBase getPivotArea()
	{
		return pivotArea;
	}

	/**
	 * Adds a new field to the PivotArea
	 *
	 * @param field BookPivotField the new field to be added
	 */
	public void addField(BookPivotField field) throws Exception
	{
		// Only the wrapped engine field is handed on, not the BookPivotField itself.
		pivotArea.getAccessor().addField(field.getPivotField());
	}

	/**
	 * Returns the pivot filed by index
	 *
	 * @param index
	 * @return pivot field
	 */
	public BookPivotField getField(int index) throws Exception
	{
		return new BookPivotField(pivotArea.getAccessor().getField(index));
	}

	/**
	 * Returns the count of pivot file in the area
	 *
	 * @return the count of pivot field
	 */
	public int getFieldCount()
	{
		return pivotArea.getAccessor().count();
	}
}
