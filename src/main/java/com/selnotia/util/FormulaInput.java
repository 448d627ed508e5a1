package com.selnotia.util;

/**
 * A formula to compile as it was entered: its text and the cell it is relative to.
 */
public class FormulaInput
{
	private final String text;
	private final int row;
	private final int col;

	public FormulaInput(String text, int row, int col)
	{
		this.text = text;
		this.row = row;
		this.col = col;
	}

	public String getText()
	{
		return text;
	}

	public int getRow()
	{
		return row;
	}

	public int getCol()
	{
		return col;
	}
}
