package com.selnotia.ss;

import com.selnotia.ss.layout.LayoutInfo;
import com.selnotia.util.BookHandle;
import com.selnotia.util.DataException;
import com.selnotia.util.HitSpec;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NameKey;
import com.selnotia.util.ParsedRef;
import com.selnotia.util.RefCursor;
import com.selnotia.util.SheetRange;
import com.selnotia.util.Shared;

/**
 * Interface implemented by classes which perform the sheet work of a {@link SheetContainer}.
 */
public interface SheetEngine extends Shared {
    /**
     * Evaluated once, when the interface is initialized, from CopyContext.initialFlags().
     */
    int defaultFlags = CopyContext.initialFlags();

    /**
     * Pair each lock with unlockSheet using the same flags; SheetContainer's own implementations
     * of both do nothing.
     */
    void lockSheet(Worksheet subject, boolean forWrite, boolean forUpdate) throws InterruptedException;

    void pauseRecalc();

    void resumeRecalc();

    /**
     * May block, so callers must handle InterruptedException.
     */
    void setRecalcPending(boolean pending) throws InterruptedException;

    void onSheetChanged(Worksheet subject);

    RenderHandle createBoundHit(CellHit scratch, SheetContext node, int rowIndex, int offset, boolean format);

    RenderHandle createBoundHitEx(CellHit scratch, SheetContext node, int rowIndex, int offset, boolean format, boolean writable);

    RenderHandle createNamedHit(String name, SheetContext node, int rowIndex, int offset, boolean inclusive, RefCursor refCursor) throws BiffException;

    RenderHandle createEyHit(CellHit scratch, SheetContext node, CellRangeRef ref);

    void layoutSheetRange(Worksheet from, int fx, int fy, int w, int h, int x, int y,
                          Worksheet to, int tox, int toy, int dist, int gap,
                          int direction, int flags, int blockMax);

    void notifyChange(ChangeEvent change);

    void applyIndices(Worksheet changeTarget, int[] cellIndices);

    void applyRange(Worksheet ws, int bits1, int bits2, int bits3);

    void copyBetween(Worksheet from, Worksheet to, SheetContext[] padding);

    void flushPending();

    CellBlock.Builder newBuilder();

    CellBlock createBlock(SheetContext node, CellSource baseIndex, int fixedMask, int dataLimit, CellHit result);

    String nameForCode(int errorCode, short flags);

    SheetWriter openWriter(Worksheet subject, short flags, boolean fromStream);

    SheetNode createSheetNode(Worksheet subject);

    RenderHandle createDefaultHit();

    CellEntry createCellEntry(Worksheet target, short col, boolean format);

    /**
     * SheetContainer.getDelegate calls this once, right after creating the engine, passing itself
     * and its book.
     */
    void attachOwner(SheetContainer newOwner, BookHandle newContainer);

    /**
     * beforeRemove and afterRemove bracket the removal of a sheet.
     */
    void beforeRemove(Worksheet ws);

    void afterRemove(Worksheet ws);

    void invalidateAll();

    CellHit createCursor(RangeBounds ref);

    CellHit createCursorAt(SheetContext node, Worksheet subject, RangeBounds ref);

    CellHit createCursorFor(ChangeEvent change);

    CellHit createCursorBetween(Worksheet from, Worksheet to, ChangeEvent change);

    /**
     * SheetContainer's own open methods always throw; callers need the engine from getDelegate for
     * a usable result.
     */
    CellHit openRange(HitSpec hitRef) throws BiffException;

    /**
     * This open variant declares DataException, not BiffException.
     */
    CellHit openRangeByRef(SheetRange sheetRange) throws DataException;

    CellHit openNamedRange(String rangeName, Worksheet subject, SheetContext node, int start,
                           int wholeCount, int slotCount, short[] cookie, RefCursor refCursor)
            throws BiffException;

    CellHit openRangeByKey(NameKey key, Worksheet subject, SheetContext node,
                           int start, int wholeCount, int slotCount, short[] cookie,
                           RefCursor refCursor) throws BiffException;

    CellHit openRangeByKeyEx(NameKey key, Worksheet subject, SheetContext node,
                             int start, int wholeCount, int slotCount, short[] cookie,
                             RefCursor refCursor, boolean format) throws BiffException;

    CellHit openRangeWithHv(NameKey baseKey, ViewRef hv, Worksheet subject, SheetContext node,
                            int start, int wholeCount, int slotCount, short[] cookie,
                            RefCursor refCursor) throws BiffException;

    CellHit openRangeByN(ParsedRef eyRef, Worksheet subject, SheetContext node,
                         int start, int wholeCount, int slotCount, short[] cookie,
                         RefCursor refCursor) throws BiffException;

    CellHit openRangeByNEy(ParsedRef eyRef, Worksheet subject, CellRangeRef rangeRef,
                           short[] cookie, RefCursor cursor) throws BiffException;

    void unlockSheet(Worksheet sheet, boolean readLock, boolean multiLock) throws InterruptedException;

    void applyPosition(SheetContext node, int builderSeed, int lineNumber);

    void flushCache();

    ParsedRef createResult(CellHit hit, Worksheet subject, SheetContext node, int rowCount, int colCount, RefCursor cursor);

    ParsedRef createResultEx(CellHit hit, Worksheet subject, SheetContext node, int rowCount,
            int colCount, RefCursor cursor, int maxNext, boolean singleRow);

    ParsedRef createResultForEy(CellHit hit, Worksheet subject, CellRangeRef ref, RefCursor cursor);

    FormulaRef openSubCursor(SheetContext node, CellHit bounds, boolean checkVolatile, boolean flag) throws InvalidArgumentException, RefException;

    FormulaRef openNamedCursor(Worksheet subject, String name, RangeBounds ref);

    Renderable getRenderer(Worksheet subject);

    Renderable getRendererFor(Worksheet subject, StyleKey key);

    LayoutInfo getLayout();

    /**
     * SheetContainer's own implementation returns null, as does attachContext.
     */
    public com.selnotia.engine.EngineContext getContext();

    public com.selnotia.engine.EngineContext attachContext(com.selnotia.engine.EngineContext context, Worksheet subject);
}
