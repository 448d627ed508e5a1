package com.selnotia.ss;

/**
 * What a sheet is drawn with when it is painted or printed: the background, grid lines, row and
 * column headings, page breaks and the lines of row and column groups and outlines.
 */
public class RenderSettings
{
	private boolean background;
	private boolean gridLines;
	private boolean rowColHeadings;
	private boolean pageBreak;
	private boolean rowGroupLines;
	private boolean colGroupLines;
	private boolean outlineLines;

	public boolean isBackground()
	{
		return background;
	}

	public void setBackground(boolean background)
	{
		this.background = background;
	}

	public boolean isGridLines()
	{
		return gridLines;
	}

	public void setGridLines(boolean gridLines)
	{
		this.gridLines = gridLines;
	}

	public boolean isRowColHeadings()
	{
		return rowColHeadings;
	}

	public void setRowColHeadings(boolean rowColHeadings)
	{
		this.rowColHeadings = rowColHeadings;
	}

	public boolean isPageBreak()
	{
		return pageBreak;
	}

	public void setPageBreak(boolean pageBreak)
	{
		this.pageBreak = pageBreak;
	}

	public boolean isRowGroupLines()
	{
		return rowGroupLines;
	}

	public void setRowGroupLines(boolean rowGroupLines)
	{
		this.rowGroupLines = rowGroupLines;
	}

	public boolean isColGroupLines()
	{
		return colGroupLines;
	}

	public void setColGroupLines(boolean colGroupLines)
	{
		this.colGroupLines = colGroupLines;
	}

	public boolean isOutlineLines()
	{
		return outlineLines;
	}

	public void setOutlineLines(boolean outlineLines)
	{
		this.outlineLines = outlineLines;
	}
}
