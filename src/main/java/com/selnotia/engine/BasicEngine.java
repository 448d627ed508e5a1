package com.selnotia.engine;

import com.selnotia.calc.SheetRefEntry;
import com.selnotia.spreadsheet.CellRange;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.EvalTask;
import com.selnotia.spreadsheet.FormulaTokens;
import com.selnotia.spreadsheet.FormulaType;
import com.selnotia.ss.BiffException;
import com.selnotia.ss.CellBlock;
import com.selnotia.ss.CellEntry;
import com.selnotia.ss.CellHit;
import com.selnotia.ss.CellSource;
import com.selnotia.ss.FormulaRef;
import com.selnotia.ss.Renderable;
import com.selnotia.ss.SheetContainer;
import com.selnotia.ss.SheetContext;
import com.selnotia.ss.SheetEngine;
import com.selnotia.ss.SheetNode;
import com.selnotia.ss.SheetWriter;
import com.selnotia.ss.StyleKey;
import com.selnotia.ss.Worksheet;
import com.selnotia.ss.metrics.SheetMetrics;
import com.selnotia.util.BookHandle;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EvalOptions;
import com.selnotia.util.FormulaInput;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.NameRef;
import com.selnotia.util.SharedBase;
import com.selnotia.util.ValueBase;

/**
 * A plain stand-in for the sheet engine that a sheet container hands its work to. It keeps its
 * container and book, the recalculation state it is told and the layout metrics, makes cell
 * blocks and sheet nodes, and opens and evaluates no ranges or formulas: those calls fail with
 * BiffException.INVALIDBITS or give null.
 */
public class BasicEngine extends SharedBase implements SheetEngine {
    private final SheetMetrics layout = new SheetMetrics();
    private SheetContainer container;
    private BookHandle book;
    private int pauseDepth;
    private boolean recalcPending;

    @Override
    protected Mutable newCopy(CopyInfo copyinfo) {
        return new BasicEngine();
    }

    @Override
    protected void copyState(Const c, CopyInfo copyinfo) {
        BasicEngine other = (BasicEngine) c;
        pauseDepth = other.pauseDepth;
        recalcPending = other.recalcPending;
    }

    public void attachOwner(SheetContainer newOwner, BookHandle newContainer) {
        container = newOwner;
        book = newContainer;
    }

    public SheetContainer getContainer() {
        return container;
    }

    public BookHandle getBook() {
        return book;
    }

    public void lockSheet(Worksheet subject, boolean forWrite, boolean forUpdate) throws InterruptedException {}

    public void unlockSheet(Worksheet sheet, boolean readLock, boolean multiLock) throws InterruptedException {}

    public void pauseRecalc() {
        pauseDepth++;
    }

    public void resumeRecalc() {
        if (pauseDepth > 0) pauseDepth--;
    }

    public boolean isRecalcPaused() {
        return pauseDepth > 0;
    }

    public void setRecalcPending(boolean pending) throws InterruptedException {
        recalcPending = pending;
    }

    public boolean isRecalcPending() {
        return recalcPending;
    }

    public void onSheetChanged(Worksheet subject) {}

    public CellRange createBoundHit(CellHit scratch, SheetContext node, int rowIndex, int offset, boolean format) { return null; }

    public CellRange createBoundHitEx(CellHit scratch, SheetContext node, int rowIndex, int offset, boolean format, boolean writable) { return null; }

    public CellRange createNamedHit(String name, SheetContext node, int rowIndex, int offset, boolean inclusive, EvalOptions refCursor) { return null; }

    public CellRange createEyHit(CellHit scratch, SheetContext node, EvalTask ref) { return null; }

    public void layoutSheetRange(Worksheet from, int fx, int fy, int w, int h, int x, int y,
                                 Worksheet to, int tox, int toy, int dist, int gap,
                                 int direction, int flags, int blockMax) {}

    public void notifyChange(FormulaTokens change) {}

    public void applyIndices(Worksheet changeTarget, int[] cellIndices) {}

    public void applyRange(Worksheet ws, int bits1, int bits2, int bits3) {}

    public void copyBetween(Worksheet from, Worksheet to, SheetContext[] padding) {}

    public void flushPending() {}

    public CellBlock.Builder newBuilder() { return new CellBlock.Builder(); }

    public CellBlock createBlock(SheetContext node, CellSource baseIndex, int fixedMask, int dataLimit, CellHit result) {
        return new CellBlock(node, baseIndex);
    }

    public String nameForCode(int errorCode, short flags) { return null; }

    public SheetWriter openWriter(Worksheet subject, short flags, boolean fromStream) { return null; }

    public SheetNode createSheetNode(Worksheet subject) { return new SheetNode(subject); }

    public CellRange createDefaultHit() { return null; }

    public CellEntry createCellEntry(Worksheet target, short col, boolean format) { return null; }

    public void beforeRemove(Worksheet ws) {}

    public void afterRemove(Worksheet ws) {}

    public void invalidateAll() {}

    public CellHit createCursor(CellRange3 ref) { throw new UnsupportedOperationException(); }

    public CellHit createCursorAt(SheetContext node, Worksheet subject, CellRange3 ref) { throw new UnsupportedOperationException(); }

    public CellHit createCursorFor(FormulaTokens change) { throw new UnsupportedOperationException(); }

    public CellHit createCursorBetween(Worksheet from, Worksheet to, FormulaTokens change) { throw new UnsupportedOperationException(); }

    public CellHit openRange(ValueBase hitRef) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeByRef(FormulaInput sheetRange) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openNamedRange(String rangeName, Worksheet subject, SheetContext node, int start, int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeByKey(NameRef key, Worksheet subject, SheetContext node, int start, int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeByKeyEx(NameRef key, Worksheet subject, SheetContext node, int start, int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor, boolean format) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeWithHv(NameRef baseKey, FormulaType hv, Worksheet subject, SheetContext node, int start, int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeByN(MutableCharBuffer eyRef, Worksheet subject, SheetContext node, int start, int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeByNEy(MutableCharBuffer eyRef, Worksheet subject, EvalTask rangeRef, short[] cookie, EvalOptions cursor) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public void applyPosition(SheetContext node, int builderSeed, int lineNumber) {}

    public void flushCache() {}

    public MutableCharBuffer createResult(CellHit hit, Worksheet subject, SheetContext node, int rowCount, int colCount, EvalOptions cursor) { return null; }

    public MutableCharBuffer createResultEx(CellHit hit, Worksheet subject, SheetContext node, int rowCount, int colCount, EvalOptions cursor, int maxNext, boolean singleRow) { return null; }

    public MutableCharBuffer createResultForEy(CellHit hit, Worksheet subject, EvalTask ref, EvalOptions cursor) { return null; }

    public FormulaRef openSubCursor(SheetContext node, CellHit bounds, boolean checkVolatile, boolean flag) { throw new UnsupportedOperationException(); }

    public FormulaRef openNamedCursor(Worksheet subject, String name, CellRange3 ref) { throw new UnsupportedOperationException(); }

    public Renderable getRenderer(Worksheet subject) { return null; }

    public Renderable getRendererFor(Worksheet subject, StyleKey key) { return null; }

    public SheetMetrics getLayout() { return layout; }

    public SheetRefEntry getContext() { return null; }

    public SheetRefEntry attachContext(SheetRefEntry context, Worksheet subject) { return null; }
}
