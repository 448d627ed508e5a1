package com.selnotia.spreadsheet;

/**
 * The sheets selected in a window. The window hands it in.
 */
public interface SheetSelection
{
	boolean isSelected(int sheetIndex);

	/**
	 * Whether more than one sheet is selected.
	 */
	boolean isMultiSelect();

	/**
	 * Which sheets are selected, by sheet index: a copy that setSelectionState takes back.
	 */
	boolean[] getSelectionState();

	void setSelectionState(boolean[] state);
}
