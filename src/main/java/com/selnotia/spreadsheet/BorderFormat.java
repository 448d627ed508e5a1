package com.selnotia.spreadsheet;

/**
 * The border that {@link SheetEditor#setCellBorder} puts on a cell range.
 */
public interface BorderFormat {
}
