package com.selnotia.ss;

import com.selnotia.util.StreamException;

import java.io.IOException;

/**
 * Common interface providing access to a very low-level interface for cell-block data.
 */
public interface SheetWriter {
    /**
     * Column comes before row here and in writeCell and writeBlob; swapping them addresses a
     * different cell.
     */
    CellHit readCell(int col, int row) throws Exception;

    void writeString(String text, boolean unicode, int size);

    void writeCell(int col, int row, int flagA, int flagB, int xfCode);

    CellHit writeBlob(byte[] data, int eyMode, int size, int existWider, SheetContext node, int col, int row, int shift);

    void writeRecord(BiffRecord br) throws Exception;

    void writeFlags(boolean mergeAll, boolean includeUsed, String flagDesc, String[] options);

    FormulaRef readRecord(BiffRecord br, boolean cloneRef) throws StreamException, IOException;

    void finish() throws StreamException;

    void writeNode(SheetContext node) throws StreamException;

    int getPosition();
}
