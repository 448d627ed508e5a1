package com.selnotia.spreadsheet;

/**
 * Hands out the sequence numbers that edits stamp on the cells they touch: change marks, and the
 * calc ids that group the cells of one edit. It also counts the cells that edits removed.
 */
public class ChangeTracker
{
	/**
	 * The mark that a missing cell counts as having.
	 */
	public int baseMark;

	private int mark = 1;

	private int calcId;

	private int removedCells;

	/**
	 * Starts a new mark, higher than every mark handed out before.
	 */
	public int nextMark()
	{
		return ++mark;
	}

	public int currentMark()
	{
		return mark;
	}

	public int nextCalcId()
	{
		return ++calcId;
	}

	public void cellRemoved()
	{
		removedCells++;
	}
}
