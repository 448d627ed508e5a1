package com.selnotia.chart;

/**
 * The cells of a range that a chart layer reads, such as its category labels: rows of values.
 */
public class SeriesRange
{
	/**
	 * The cell data of the layer; values.getCellFor(row, col) is the value of a cell.
	 */
	public final AbstractCell values;

	public SeriesRange(AbstractCell values)
	{
		this.values = values;
	}

	/**
	 * True when the range has no cells.
	 */
	public boolean isEmpty()
	{
		return values == null || values.getEntryCount() == 0;
	}
}
