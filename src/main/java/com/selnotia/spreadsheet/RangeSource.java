package com.selnotia.spreadsheet;

import com.selnotia.util.SpreadsheetException;

/**
 * The cells a view of a selection covers: their bounds, their text, and text applied to them.
 */
public interface RangeSource
{
    int getMinRow();

    int getMaxRow();

    int getMinColumn();

    int getMaxColumn();

    /**
     * The text of the single cell the view covers.
     */
    String getText() throws SpreadsheetException;

    /**
     * Applies the text; the result is bit flags of what changed.
     */
    int applyFromString(String text) throws SpreadsheetException;
}
