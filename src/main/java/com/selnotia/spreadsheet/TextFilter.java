package com.selnotia.spreadsheet;

import com.selnotia.util.MutableCharBuffer;

/**
 * A check that the text of a cell edit goes through: it may keep an edit from starting or an
 * entry from being taken, and it may handle what the user types.
 */
public interface TextFilter
{
	/**
	 * Whether the edit of the text may not start.
	 *
	 * @param quiet whether the filter tells the user nothing
	 */
	boolean blocksEdit(MutableCharBuffer text, boolean quiet);

	/**
	 * Whether the text may not be taken as the entry of the cell.
	 */
	boolean blocksCommit(MutableCharBuffer text, boolean quiet);

	/**
	 * Handles the text typed with the key code.
	 *
	 * @return whether the filter handled it
	 */
	boolean handleInput(String text, int keyCode);
}
