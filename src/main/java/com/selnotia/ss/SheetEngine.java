/*
 * Groups what an engine offers: sheet locking and recalc control; factories for hits, cursors,
 * blocks, writers, nodes, entries and results; range opening from names, keys, buffers and raw
 * references; and access and view calls. SheetContainer implements it directly and forwards a
 * subset of calls to a separately built engine of this type. attachOwner ties such an engine to
 * its container and book before SheetContainer publishes it.
 */
package com.selnotia.ss;

import com.selnotia.calc.SheetRefEntry;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.CellRange;
import com.selnotia.spreadsheet.EvalTask;
import com.selnotia.spreadsheet.FormulaTokens;
import com.selnotia.spreadsheet.FormulaType;
import com.selnotia.ss.metrics.SheetMetrics;
import com.selnotia.util.BookHandle;
import com.selnotia.util.EvalOptions;
import com.selnotia.util.FormatException;
import com.selnotia.util.FormulaException;
import com.selnotia.util.FormulaInput;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.NameRef;
import com.selnotia.util.Shared;
import com.selnotia.util.ValueBase;

/**
 * Interface implemented by classes which perform the sheet work of a {@link SheetContainer}.
 */
public interface SheetEngine extends Shared {
    /**
     * An interface field, so it is implicitly public static final, computed once from
     * CopyContext.initialFlags() when the interface is initialised.
     */
    int defaultFlags = CopyContext.initialFlags();

    /**
     * Declares InterruptedException, as do unlockSheet and setRecalcPending, so callers must
     * handle interruption.
     */
    void lockSheet(Worksheet subject, boolean forWrite, boolean forUpdate) throws InterruptedException;

    /**
     * SheetContainer forwards this and resumeRecalc only after its engine exists.
     */
    void pauseRecalc();

    void resumeRecalc();

    void setRecalcPending(boolean pending) throws InterruptedException;

    void onSheetChanged(Worksheet subject);

    /**
     * These hit factories return a CellRange rather than a CellHit; SheetContainer returns null
     * from each.
     */
    CellRange createBoundHit(CellHit scratch, SheetContext node, int rowIndex, int offset, boolean format);

    CellRange createBoundHitEx(CellHit scratch, SheetContext node, int rowIndex, int offset, boolean format, boolean writable);

    CellRange createNamedHit(String name, SheetContext node, int rowIndex, int offset, boolean inclusive, EvalOptions refCursor) throws BiffException;

    CellRange createEyHit(CellHit scratch, SheetContext node, EvalTask ref);

    void layoutSheetRange(Worksheet from, int fx, int fy, int w, int h, int x, int y,
                          Worksheet to, int tox, int toy, int dist, int gap,
                          int direction, int flags, int blockMax);

    void notifyChange(FormulaTokens change);

    void applyIndices(Worksheet changeTarget, int[] cellIndices);

    void applyRange(Worksheet ws, int bits1, int bits2, int bits3);

    void copyBetween(Worksheet from, Worksheet to, SheetContext[] padding);

    void flushPending();

    CellBlock.Builder newBuilder();

    /**
     * SheetContainer builds the block from node and source and ignores the remaining arguments.
     */
    CellBlock createBlock(SheetContext node, CellSource baseIndex, int fixedMask, int dataLimit, CellHit result);

    String nameForCode(int errorCode, short flags);

    SheetWriter openWriter(Worksheet subject, short flags, boolean fromStream);

    SheetNode createSheetNode(Worksheet subject);

    CellRange createDefaultHit();

    CellEntry createCellEntry(Worksheet target, short col, boolean format);

    /**
     * Called by SheetContainer.getDelegate on a newly created engine before that engine is stored.
     */
    void attachOwner(SheetContainer newOwner, BookHandle newContainer);

    void beforeRemove(Worksheet ws);

    void afterRemove(Worksheet ws);

    void invalidateAll();

    /**
     * The cursor factories return CellHit views; SheetContainer throws
     * UnsupportedOperationException from each of them.
     */
    CellHit createCursor(CellRange3 ref);

    CellHit createCursorAt(SheetContext node, Worksheet subject, CellRange3 ref);

    CellHit createCursorFor(FormulaTokens change);

    CellHit createCursorBetween(Worksheet from, Worksheet to, FormulaTokens change);

    /**
     * The open methods report failure through BiffException; SheetContainer's versions all throw
     * it with INVALIDBITS.
     */
    CellHit openRange(ValueBase hitRef) throws BiffException;

    /**
     * This open variant declares FormulaException, not BiffException.
     */
    CellHit openRangeByRef(FormulaInput sheetRange) throws FormulaException;

    CellHit openNamedRange(String rangeName, Worksheet subject, SheetContext node, int start,
                           int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor)
            throws BiffException;

    CellHit openRangeByKey(NameRef key, Worksheet subject, SheetContext node,
                           int start, int wholeCount, int slotCount, short[] cookie,
                           EvalOptions refCursor) throws BiffException;

    CellHit openRangeByKeyEx(NameRef key, Worksheet subject, SheetContext node,
                             int start, int wholeCount, int slotCount, short[] cookie,
                             EvalOptions refCursor, boolean format) throws BiffException;

    CellHit openRangeWithHv(NameRef baseKey, FormulaType hv, Worksheet subject, SheetContext node,
                            int start, int wholeCount, int slotCount, short[] cookie,
                            EvalOptions refCursor) throws BiffException;

    CellHit openRangeByN(MutableCharBuffer eyRef, Worksheet subject, SheetContext node,
                         int start, int wholeCount, int slotCount, short[] cookie,
                         EvalOptions refCursor) throws BiffException;

    CellHit openRangeByNEy(MutableCharBuffer eyRef, Worksheet subject, EvalTask rangeRef,
                           short[] cookie, EvalOptions cursor) throws BiffException;

    void unlockSheet(Worksheet sheet, boolean readLock, boolean multiLock) throws InterruptedException;

    void applyPosition(SheetContext node, int builderSeed, int lineNumber);

    void flushCache();

    /**
     * The result factories fill a MutableCharBuffer; SheetContainer returns null from all three.
     */
    MutableCharBuffer createResult(CellHit hit, Worksheet subject, SheetContext node, int rowCount, int colCount, EvalOptions cursor);

    MutableCharBuffer createResultEx(CellHit hit, Worksheet subject, SheetContext node, int rowCount,
            int colCount, EvalOptions cursor, int maxNext, boolean singleRow);

    MutableCharBuffer createResultForEy(CellHit hit, Worksheet subject, EvalTask ref, EvalOptions cursor);

    /**
     * The only method here that declares FormatException.
     */
    FormulaRef openSubCursor(SheetContext node, CellHit bounds, boolean checkVolatile, boolean flag) throws FormatException, FormulaException;

    FormulaRef openNamedCursor(Worksheet subject, String name, CellRange3 ref);

    Renderable getRenderer(Worksheet subject);

    Renderable getRendererFor(Worksheet subject, StyleKey key);

    SheetMetrics getLayout();

    /**
     * SheetContainer returns null from this and from attachContext.
     */
    public SheetRefEntry getContext();

    public SheetRefEntry attachContext(SheetRefEntry context, Worksheet subject);

    /**
     * Holds the engine while the caller reads or writes the formats of a book; each call is paired
     * with endAccess.
     */
    void beginAccess();

    /**
     * Brings the engine up to date before the caller reads from it.
     */
    void prepare();

    void endAccess();

    /**
     * The workbook the engine works for, or null when it has none.
     */
    Workbook getWorkbook();

    /**
     * The formatters of the sheet views the engine serves.
     */
    com.selnotia.layout.FormatterTable getFormatTable();

    /**
     * Brings the view of the active formatter up to date.
     */
    void refreshView();

    /**
     * Repaints the view of the active formatter.
     */
    void repaintView();
}
