package com.selnotia.data;

/**
 * The columns of a query result.
 */
public class RowMetaData
{
	private final ColumnInfo[] columns;

	/**
	 * columns may be null for a result without columns.
	 */
	public RowMetaData(ColumnInfo[] columns)
	{
		this.columns = columns;
	}

	public int getColumnCount()
	{
		return this.columns == null ? 0 : this.columns.length;
	}

	/** Column index from 0. */
	public ColumnInfo getColumn(int index)
	{
		return this.columns[index];
	}

	/** The unique label of the column index from 0. */
	public String getColumnName(int index)
	{
		return this.columns[index].getLabel();
	}
}
