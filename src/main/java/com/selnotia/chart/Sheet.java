package com.selnotia.chart;

import com.selnotia.util.TypedList;

/**
 * The chart sheet as the workbook facade reads and changes it: its series and plot area, the
 * row that its cursor stands on, and its marked, dirty and recalculation state.
 */
public class Sheet
{
	private final TypedList seriesList;
	private final PlotAreaOptions plotAreaOptions;
	private int rowIndex;
	private boolean marked;
	private boolean dirty;
	private boolean recalculating;

	public Sheet(TypedList seriesList, PlotAreaOptions plotAreaOptions)
	{
		this.seriesList = seriesList;
		this.plotAreaOptions = plotAreaOptions;
	}

	public TypedList getSeriesList()
	{
		return seriesList;
	}

	public PlotAreaOptions getPlotAreaOptions()
	{
		return plotAreaOptions;
	}

	public int getRowIndex()
	{
		return rowIndex;
	}

	/**
	 * Moves the cursor to the row at the index.
	 */
	public void setRowAt(int index)
	{
		this.rowIndex = index;
	}

	public boolean isMarked()
	{
		return marked;
	}

	public void setMarked(boolean marked)
	{
		this.marked = marked;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public boolean isRecalculating()
	{
		return recalculating;
	}

	/**
	 * Turns automatic recalculation on or off; dirty also marks the sheet changed.
	 */
	public void setAutoCalc(boolean recalc, boolean dirty)
	{
		this.recalculating = recalc;
		if (dirty)
			this.dirty = true;
	}
}
