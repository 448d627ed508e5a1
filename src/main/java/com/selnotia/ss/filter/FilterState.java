/*
 * Holds the inputs of one filter run, loaded by one of two setters: setRanges for separate
 * destination, condition and exclusion ranges, or setCells for one range with two cell values, a
 * column index and a whole-word flag. usesCells records which setter ran last, so readers should
 * check it before trusting the cell fields, which setRanges leaves stale. The getters return the
 * held range and cell objects themselves, not copies.
 */
package com.selnotia.ss.filter;

import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.util.BaseObject;
import com.selnotia.util.CellValue;

public class FilterState extends BaseObject  
{
	/**
	 * These range fields are never reassigned; both setters load them through assignFrom.
	 */
	private RangeSet firstRange = new RangeSet();

	private RangeSet secondRange = new RangeSet();

	private RangeSet thirdRange = new RangeSet();

	private CellValue firstCell = new CellValue();

	private CellValue secondCell = new CellValue();

	/**
	 * True after setCells, false after setRanges, and false on a new object.
	 */
	private boolean usesCells;

	private boolean negated;

	private boolean caseSensitive;

	private boolean wholeWord;

	/**
	 * Set only by setCells, so it stays zero until setCells first runs.
	 */
	private int columnIndex;

	/**
	 * The paster that loaded this state, null until either setter runs.
	 */
	private RangePaster parent;

	/**
	 * Package-private, so only code in the filter package can create instances.
	 */
	FilterState()
	{
	}

	/**
	 * Destination, criteria and exclusion ranges go into the first, second and third ranges.
	 * Cells, column index and wholeWord are left as a previous setCells set them.
	 */
	protected void setRanges(RangePaster parent, RangeSet destinationRange, RangeSet conditionRange,
			RangeSet exclusionRange, boolean negated, boolean caseSensitive)
	{
		usesCells = false;
		firstRange.assignFrom(destinationRange);
		secondRange.assignFrom(conditionRange);
		thirdRange.assignFrom(exclusionRange);
		this.negated = negated;
		this.caseSensitive = caseSensitive;
		this.parent = parent;
	}

	/**
	 * All three ranges take the same area. negated and caseSensitive are always cleared in this
	 * mode.
	 */
	protected void setCells(RangePaster parent, RangeSet range,
			CellValue firstCell, CellValue secondCell, int columnIndexValue, boolean wholeWord)
	{
		usesCells = true;
		firstRange.assignFrom(range);
		secondRange.assignFrom(range);
		thirdRange.assignFrom(range);
		this.firstCell.assignFrom(firstCell);
		this.secondCell.assignFrom(secondCell);
		columnIndex = columnIndexValue;
		this.wholeWord = wholeWord;
		negated = false;
		caseSensitive = false;
		this.parent = parent;
	}

	public final boolean isNegated()
	{
		return negated;
	}

	public final boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public final boolean isWholeWord()
	{
		return wholeWord;
	}

	public final int getColumnIndex()
	{
		return columnIndex;
	}

	public final RangePaster getParent()
	{
		return parent;
	}

	public final RangeSet getFirstRange()
	{
		return firstRange;
	}

	public final RangeSet getSecondRange()
	{
		return secondRange;
	}

	public final RangeSet getThirdRange()
	{
		return thirdRange;
	}

	public final CellValue getFirstCell()
	{
		return firstCell;
	}

	public final CellValue getSecondCell()
	{
		return secondCell;
	}

	public final boolean usesCells()
	{
		return usesCells;
	}
}
