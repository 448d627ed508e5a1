package com.selnotia.spreadsheet;

/**
 * The display settings that the painter reads either from the sheet's view or, when printing,
 * from its page setup: gridlines and headings.
 */
public interface SheetPrintInfo {

	boolean isGridlinesHidden();

	boolean isRowHeadingVisible(int pane);

	boolean isColumnHeadingVisible(int pane);
}
