package com.selnotia.spreadsheet;

/**
 * An area of merged cells of a sheet: an object of kind MERGED in the sheet's cell index, which
 * moves and is copied with its cells.
 */
public class MergeArea extends SheetObject
{
	public MergeArea(SheetImpl sheet, int r1, int c1, int r2, int c2)
	{
		super(sheet, r1, c1, r2, c2, Selection.MERGED, 0);
	}

	/**
	 * Puts the area into the cell index of sheet; notify runs the object's attach hook. An area
	 * that the index already holds with the same bounds is not put in again, so a table that
	 * merges its labels on each layout, or over the merges read from its file, keeps one of each.
	 */
	public void apply(SheetImpl sheet, boolean notify)
	{
		com.selnotia.style.GridIndex.Region held = sheet.cellIndex.createRange(Selection.MERGED, getFirstRow(), getFirstCol(), getFirstRow(), getFirstCol());
		while (held.hasNext()) {
			if (equals(held.next()))
				return;
		}
		attachSheet(sheet, notify);
	}
}
