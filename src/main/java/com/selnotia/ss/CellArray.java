package com.selnotia.ss;

import com.selnotia.spreadsheet.CellData;
import com.selnotia.util.IndexArray;

/**
 * The cell formats of a workbook, distinct and referred to by index. The format at index 15 is
 * the default format of the cells.
 */
public class CellArray extends IndexArray
{
	/**
	 * The index of the default cell format.
	 */
	static final int DEFAULT_INDEX = 15;

	private final Workbook book;

	public CellArray(Workbook book)
	{
		super(CellData.class);
		this.book = book;
	}

	public Workbook getBook()
	{
		return book;
	}

	@Override
	public CellData get(int index)
	{
		return (CellData) getOrNull(index);
	}

	/**
	 * The format at index; an index with bit 0x8000 set gives the format at index 0.
	 */
	public CellData resolve(int index)
	{
		return get((index & 0x8000) == 0 ? index : 0);
	}

	/**
	 * The default cell format, or null while the table has none yet.
	 */
	public CellData getDefault()
	{
		return get(DEFAULT_INDEX);
	}

	/**
	 * The format of the table equal to style but for its merged flag, which takes the given value;
	 * style itself when its flag already has that value.
	 */
	public CellData withMerged(CellData style, boolean merged)
	{
		if (style.merged == merged)
			return style;
		CellData copy = new CellData();
		copy.copy(style, null);
		copy.merged = merged;
		return (CellData) getSlot(copy);
	}

	/**
	 * The format of the table equal to style but unlocked, as cells that a protected sheet lets
	 * the user edit keep it; style itself when it is unlocked already.
	 */
	public CellData derive(CellData style)
	{
		if (!style.locked)
			return style;
		CellData copy = new CellData();
		copy.copy(style, null);
		copy.locked = false;
		return (CellData) getSlot(copy);
	}
}
