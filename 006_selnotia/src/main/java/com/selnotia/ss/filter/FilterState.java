package com.selnotia.ss.filter;

import com.selnotia.ss.AreaRef;
import com.selnotia.util.BaseObject;
import com.selnotia.util.CellValue;

public class FilterState extends BaseObject  
{
	private AreaRef firstRange = new AreaRef();

	private AreaRef secondRange = new AreaRef();

	private AreaRef thirdRange = new AreaRef();

	private CellValue firstCell = new CellValue();

	private CellValue secondCell = new CellValue();

	private boolean usesCells;

	private boolean negated;

	private boolean caseSensitive;

	private boolean wholeWord;

	private int columnIndex;

	private FilterBase parent;

	FilterState()
	{
	}

	/**
	 * Destination, criteria and exclusion ranges go into the first, second and third ranges.
	 * Cells, column index and wholeWord are left as a previous setCells set them.
	 */
	protected void setRanges(FilterBase parent, AreaRef destinationRange, AreaRef conditionRange,
			AreaRef exclusionRange, boolean negated, boolean caseSensitive)
	{
		usesCells = false;
		firstRange.assign(destinationRange);
		secondRange.assign(conditionRange);
		thirdRange.assign(exclusionRange);
		this.negated = negated;
		this.caseSensitive = caseSensitive;
		this.parent = parent;
	}

	/**
	 * All three ranges take the same area. negated and caseSensitive are always cleared in this
	 * mode.
	 */
	protected void setCells(FilterBase parent, AreaRef range,
			CellValue firstCell, CellValue secondCell, int columnIndexValue, boolean wholeWord)
	{
		usesCells = true;
		firstRange.assign(range);
		secondRange.assign(range);
		thirdRange.assign(range);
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

	public final FilterBase getParent()
	{
		return parent;
	}

	public final AreaRef getFirstRange()
	{
		return firstRange;
	}

	public final AreaRef getSecondRange()
	{
		return secondRange;
	}

	public final AreaRef getThirdRange()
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
