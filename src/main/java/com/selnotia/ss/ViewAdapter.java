package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.util.TextBuffer;

/**
 * Receives the events of the view of a spreadsheet component. Each method does what the view
 * does when nobody listens: a link is left unhandled, and an edit, a page change or a cell
 * format goes through as it is.
 */
public abstract class ViewAdapter
{
	/**
	 * A link in a cell is followed; anchor is -1 for a link to a file or address. Returns
	 * whether the link was handled.
	 */
	public boolean handleLink(String href, int anchor)
	{
		return false;
	}

	/**
	 * The text of the edited cell changes; finish is set when the edit ends. Returns whether
	 * the edit ends.
	 */
	public boolean onCellEdit(TextBuffer value, boolean finish)
	{
		return finish;
	}

	public void onRecalc(boolean all)
	{
	}

	public void onUpdate()
	{
	}

	public void onSave()
	{
	}

	public void onPrint()
	{
	}

	/**
	 * The page shown changes. Returns whether the page text is trimmed.
	 */
	public boolean onPageChange(TextBuffer page, boolean trim)
	{
		return trim;
	}

	public void onScroll()
	{
	}

	/**
	 * A cell of the sheet is formatted for display. Returns the format to show it with.
	 */
	public short onCellFormat(Sheet sheet, int row, int col, short format, TextBuffer value, TextBuffer text)
	{
		return format;
	}

	public void onPrintEvent()
	{
	}

	public void onLoad()
	{
	}
}
