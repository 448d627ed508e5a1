/*
 * Declares what a range result of an evaluation offers: reading and setting its number and text,
 * testing its flags and state, counting and writing its parts, and checking it against CellRange3
 * spans. It holds no state or behaviour of its own.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.FormulaException;
import com.selnotia.util.FormulaInput;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.TypedList;
import com.selnotia.util.ValueBase;

/**
 * Result type of the SheetHandler evaluate methods. SheetContainer's own versions return null, so
 * callers there must allow null.
 */
public interface CellRange {
    void appendTo(MutableCharBuffer buffer);

    void attach(CellRange other);

    void clearAll();

    /**
     * countCells, formatPart and writeTo take the same two boolean arguments in the same order, so
     * a caller passing them through keeps them matched.
     */
    int countCells(boolean visibleOnly, boolean valuesOnly);

    ValueBase formatPart(int index, boolean visibleOnly, boolean valuesOnly);

    int getCount();

    int getFirstRow();

    int getFlags();

    int getLastRow();

    RangeList getList();

    /**
     * Returns a CellRange3, the same type that isCellRef and containsRange take.
     */
    CellRange3 getSpan();

    FormulaInput getText();

    SheetDrawing getSheetDrawing();

    FormulaInput getValueType();

    boolean isBlank();

    boolean isCellRef(CellRange3 range);

    boolean isEmpty();

    boolean isFlagged(boolean flag);

    boolean isHidden();

    boolean isLinked();

    boolean isNumeric();

    boolean isWrapped();

    boolean isMarked();

    boolean hasFlag(int flag);

    /**
     * Setting a number can fail with FormulaException.
     */
    void setNumber(double value) throws FormulaException;

    void setText(String text);

    void setTextBuffer(MutableCharBuffer buffer);

    void writeTo(TypedList list, int index, boolean visibleOnly, boolean valuesOnly);

    boolean containsRange(CellRange3 span);
}
