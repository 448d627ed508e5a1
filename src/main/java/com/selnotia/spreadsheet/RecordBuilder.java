package com.selnotia.spreadsheet;

import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;

/**
 * Takes the records of a pivot cache source, row by row, from a reference to a range of cells
 * (ExternalReference.fillSource): first the columns, by their field names and number formats or
 * by their count, then each row, optionally with its field name, and the value of each column.
 */
public interface RecordBuilder
{
    /**
     * Whether the first column of the range holds the names of the rows.
     */
    boolean hasRowFieldNames();

    /**
     * Whether the first row of the range holds the names of the columns.
     */
    boolean hasColFieldNames();

    /**
     * Whether every field must have a name that is not empty.
     */
    boolean requiresFieldNames();

    /**
     * Whether the columns are given with their number formats.
     */
    boolean wantsColumnFormats();

    /**
     * The columns by their names; formats is null unless wantsColumnFormats.
     */
    void setColumns(TextBuffer[] names, NumberFormatCode[] formats);

    void setColumnCount(int count);

    void addRow();

    void addRow(TextBuffer name);

    void setEmpty(int col);

    void setValue(int col, boolean value);

    /**
     * A date, as its serial number.
     */
    void setValue(int col, double value);

    /**
     * An error, by its code in the file.
     */
    void setValue(int col, byte error);

    void setValue(int col, TextBuffer text);

    void setNumber(int col, double value);

    /**
     * Ends the records.
     */
    void finish(boolean flag);
}
