/*
 * Declares what a sheet loader offers: reading single cells, byte ranges and whole sheets into
 * formula values, taking a sheet's name, size, flags and drawing, loading from a record reader,
 * and finishing.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.FormulaException;
import java.io.IOException;

/**
 * Obtained from SheetHandler.newSheetCursor. SheetContainer itself returns null there.
 */
public interface SheetLoader {
    /**
     * Any exception may escape while reading a cell.
     */
    Formula readCell(int row, int col) throws Exception;

    void setName(String name, boolean hidden, int index);

    void setSize(int firstRow, int lastRow, int firstCol, int lastCol, int flags);

    Formula readRange(byte[] data, int offset, int length, int type, SheetDrawing drawing, int row, int col, int flags);

    void loadFrom(RecordReader source) throws Exception;

    void setFlags(boolean enabled, boolean visible, String name, String[] names);

    FormulaNode readSheet(RecordReader source, boolean named) throws FormulaException, IOException;

    /**
     * Only finish, setDrawing and readSheet declare FormulaException; readSheet also declares
     * IOException.
     */
    void finish() throws FormulaException;

    void setDrawing(SheetDrawing drawing) throws FormulaException;

    int getLevel();
}
