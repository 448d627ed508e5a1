package com.selnotia.ss;

import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.util.CopyInfo;

/**
 * A range placed on a sheet: it is told when it is attached to the sheet and when it is cleared
 * from it. The flags decide which styles it accepts; bit 0x80 refuses them all.
 */
public abstract class SheetRange extends SheetElement
{
	private final SheetContext sheet;
	private final CellRange3 bounds;
	private final CellHit hit;
	private final int flags;
	private SheetContext attachedTo;

	protected SheetRange(SheetContext sheet, int firstRow, int firstCol, int lastRow, int lastCol, CellHit hit, int flags)
	{
		this.sheet = sheet;
		this.bounds = new CellRange3(firstRow, firstCol, lastRow, lastCol);
		this.hit = hit;
		this.flags = flags;
	}

	public SheetContext getSheetContext()
	{
		return sheet;
	}

	/**
	 * The hit the range was placed with, or null.
	 */
	public CellHit getHit()
	{
		return hit;
	}

	public int getFirstRow()
	{
		return bounds.getFirstRow();
	}

	public int getFirstColumn()
	{
		return bounds.getFirstColumn();
	}

	public int getLastRow()
	{
		return bounds.getLastRow();
	}

	public int getLastColumn()
	{
		return bounds.getLastColumn();
	}

	public void setBounds(CellRange3 range)
	{
		bounds.set(range);
	}

	/**
	 * Takes over the bounds of source.
	 */
	public void copy(SheetRange source, CopyInfo copyInfo)
	{
		bounds.set(source.bounds);
	}

	/**
	 * Places the range on the sheet; it is told it has changed.
	 */
	public void attach(SheetContext sheet, boolean keepOld)
	{
		attachedTo = sheet;
		onChanged();
	}

	/**
	 * Takes the range off the sheet it is attached to; it is told it is cleared.
	 */
	public void detach(SheetContext sheet, boolean keepOld)
	{
		if (attachedTo != null && attachedTo == sheet)
		{
			attachedTo = null;
			onCleared();
		}
	}

	public boolean isAttached()
	{
		return attachedTo != null;
	}

	/**
	 * Whether the range takes the style flag.
	 */
	public boolean accepts(short flag)
	{
		return (flags & 0x80) == 0;
	}

	protected abstract void onChanged();

	protected abstract void onCleared();
}
