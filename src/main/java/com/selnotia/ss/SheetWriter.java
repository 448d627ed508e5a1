/*
 * Declares cell reads and writes addressed by column then row, along with string, blob, flag and
 * record writes, record and node reading and writing, a finish step and a position query.
 * SheetContainer.openWriter returns null instead of an instance.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.util.FormulaException;

import java.io.IOException;

/**
 * Common interface providing access to a very low-level interface for cell-block data.
 */
public interface SheetWriter {
    CellHit readCell(int col, int row) throws Exception;

    void writeString(String text, boolean unicode, int size);

    void writeCell(int col, int row, int flagA, int flagB, int xfCode);

    CellHit writeBlob(byte[] data, int eyMode, int size, int existWider, SheetContext node, int col, int row, int shift);

    void writeRecord(RecordReader br) throws Exception;

    void writeFlags(boolean mergeAll, boolean includeUsed, String flagDesc, String[] options);

    FormulaRef readRecord(RecordReader br, boolean cloneRef) throws FormulaException, IOException;

    void finish() throws FormulaException;

    void writeNode(SheetContext node) throws FormulaException;

    int getPosition();
}
