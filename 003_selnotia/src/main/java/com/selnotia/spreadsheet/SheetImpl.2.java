package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.core.ConnectionInfo;
import com.selnotia.core.RichText;
import com.selnotia.core.collections.RangeIterator;
import com.selnotia.drawing.DrawingStore;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableObject;
import com.selnotia.util.CopyableRef;
import com.selnotia.util.Mutable;
import com.selnotia.opc.Relationships;
import com.selnotia.util.XlsException;

/**
 * <p/>
 * SheetImpl represents an Excel sheet.
 */
public class SheetImpl extends CopyableObject implements Sheet {
    private CopyPasteOp colStore;
    public CellRange2 selection;
    public Relationships colRefs;
    public CharBuffer formatStore;
    public ConnectionInfo annotationStore;
    CellData[] cellFormats;
    CellData[] cachedColumns;
    CellData[] rowStyles;
    CellRange2 lastRange;
    boolean dirty2;
    int[] rowHeights;
    short[] colFlags;
    private final CellRange2 anchorRange;
    private final CellRange2 bufferRange;
    int firstRowIndex;
    int lastRowIndex;
    public final Workbook workbook;
    CellWalker walker;
    int firstColumnIdx;
    int lastColumnIdx;
    public boolean dirty;
    boolean hidden;
    int defaultHeight;
    boolean autoRecalc;
    public short sheetType;
    String codeName;
    String caption;
    public RowIndex rowInfo;
    public RowIndex colInfo;
    public CellRow.CellRowList rowTable;
    int changeSeq;
    public final MergeList.Notifier changeNotifier;
    public final RangeBuilder cellIndex;
    public byte[] extraData;

    public class SheetCopier extends CopyableRef {

        public final SheetImpl getSheet() {
            return SheetImpl.this;
        }

        protected SheetCopier(SheetCopier source, CopyInfo copyInfo) {
            super(source, copyInfo);
        }

        @Override
        public Mutable newCopy(CopyInfo copyInfo) {
            return ((SheetImpl) getSheet().newInstance(copyInfo)).new SheetCopier(this, copyInfo);
        }

        @Override
        public void copyBase(Const source, CopyInfo copyInfo) {
            CopyContext context = (CopyContext) copyInfo;
            SheetCopier copier = (SheetCopier) source;
            CopyContext ctx = new CopyContext(getSheet(), copier.getSheet());
            // A recording context closes the fresh context before the copy runs.
            if (context.isRecording()) {
                ctx.close();
            }
            SheetImpl.this.copy(((SheetCopier) source).getSheet(), ctx);
        }

        @Override
        public int compare(Const other) {
            // Equality here is identity: only the same instance compares as 0.
            return other != this ? 1 : 0;
        }
    }

    public static class LeaveHandler {
        /**
         * onLeave is called only when the selection does not fully contain the target. The method
         * always returns true.
         */
        protected boolean handle(Selection selection, Selection.Target target) throws XlsException {
            if (!selection.contains(target.top(), target.left(), target.bottom(), target.right())) {
                selection.onLeave(target);
            }
            return true;
        }
    }

    public DrawingStore drawingStore;
    public String sheetName;
    public TextRunBuilder textBuffer;

    private class CopyPasteOp {

        Sheet srcSheet;
        Sheet dstSheet;
        private final Selection.SelectionGroup group;
        short flags;
        boolean fillFlag;
        short mode;
        boolean linked;
        private final boolean keepFormats;
        private final boolean useStyles;
        CellRange2 srcRange;
        CellRange2 destRange;
        Selection.Target target;
        Selection srcList;
        Selection dstList;
        Selection bothList;

        private void releaseEntries() {
            if (dstList != null) {
                dstList.release();
                dstList = null;
            }
            if (srcList != null) {
                srcList.release();
                srcList = null;
            }
            if (bothList != null) {
                bothList.release();
                bothList = null;
            }
        }

        /**
         * Printable entries are queued in the group so that refreshAll later notifies listeners.
         */
        private void processEntry(Selection la) throws XlsException {
            la.onLeave(target);
            if (la.isPrintable()) {
                group.add(la);
            }
        }

        private void checkOverlap() throws XlsException {
            // Overlapping ranges on the same sheet are allowed only when the two ranges have the
            // same shape, or when the destination's offset is a whole multiple of the source span
            // in both directions. Because && binds tighter than ||, the test reads (same cols and
            // same rows) or (row-aligned and col-aligned). For example, source rows 0..2 (span 3)
            // pasted to top 6 passes, since 6 % 3 == 0. Any other overlap throws
            // "CopyPasteOverlap".
            if (srcSheet == SheetImpl.this && srcRange.overlaps(destRange)) {
                if (srcRange.colSpan() == destRange.colSpan() &&
                        srcRange.rowSpan() == destRange.rowSpan() ||
                        (destRange.top() - srcRange.top()) % srcRange.rowSpan() == 0 &&
                                (destRange.left() - srcRange.left()) % srcRange.colSpan() == 0) {
                    if (containsPartialArray(srcRange.top(), srcRange.left(),
                            srcRange.bottom(), srcRange.right())) {
                        throw new XlsException("PartialArrayFormula");
                    }
                } else {
                    throw new XlsException("CopyPasteOverlap");
                }
            }
        }

        private void applyCopy() throws XlsException {
            SheetImpl source = (SheetImpl) srcSheet;
            SheetImpl target = (SheetImpl) dstSheet;
            boolean forPaste = false;

            // Mode bits: 0x01 copies formulas, 0x02 keeps values, 0x04 copies styles. Copying
            // formulas always forces 0x02 as well.
            boolean copyFormulas = (mode & (short) 0x01) != 0;
            if (copyFormulas) {
                mode |= (short) 0x02;
            }
            boolean keepValues = (mode & (short) 0x02) != 0;
            boolean copyStyles = (mode & (short) 0x04) != 0;
            CopyContext ctx = new CopyContext(SheetImpl.this, source);
            // One calc id is shared by every cell this paste touches.
            int modSeq = workbook.calcTracker.nextCalcId();
            // The source engine is made ready before any formula cell is read from it.
            if (copyFormulas && ctx.needsFlush()) {
                source.workbook.getRecalcEngine().ensureReady();
            }
            // A single-cell destination with fill set grows to the source's size, clamped to row
            // 0xfffff (1048575) and column 0x3fff (16383), the same limits ClearOp treats as whole
            // columns and whole rows. For example, a dest at (10,5) with a 3x2 source becomes
            // (10,5)-(12,6).
            if (destRange.rowSpan() == 1 && destRange.colSpan() == 1 && fillFlag) {
                int bb = destRange.top() + srcRange.rowSpan() - 1;
                if (bb > 0xfffff) {
                    bb = 0xfffff;
                }
                destRange.setBottom(bb);
                bb = destRange.left() + srcRange.colSpan() - 1;
                if (bb > 0x3fff) {
                    bb = 0x3fff;
                }
                destRange.setRight(bb);
            }
            int destRowSpan = destRange.rowSpan();
            int destColSpan = destRange.colSpan();
            int srcRowSpan = srcRange.rowSpan();
            int srcColSpan = srcRange.colSpan();
            bufferRange.assign(srcRange);
            anchorRange.assign(destRange);
            int row = destRange.top();
            // Each tile steps by the source span. For source top 0 with span 2 and destination
            // rows 4..7, the tiles start at rows 4 and 6, and each gets shifted copies of srcList
            // with dy 4 and then dy 6.
            while (row <= destRange.bottom()) {
                int col = destRange.left();
                while (col <= destRange.right()) {
                    ctx.beginRow();
                    for (Selection sel = srcList; sel != null; sel = sel.duplicate()) {
                        int dy = row - srcRange.top();
                        int dx = col - srcRange.left();
                        sel.shiftedCopy(ctx, dy, dx).attachSheet(SheetImpl.this, false);
                    }
                    ctx.endRow();
                    col += srcRange.colSpan();
                }
                row += srcRange.rowSpan();
            }
            // Entries in bothList are copied once, shifted by the destination's offset, and then
            // detached from the source, so they move rather than repeat per tile.
            for (Selection sel = bothList; sel != null; sel = sel.duplicate()) {
                int dy = destRange.top() - srcRange.top();
                int dx = destRange.left() - srcRange.left();
                sel.shiftedCopy(ctx, dy, dx).attachSheet(SheetImpl.this, false);
                sel.detachSheet(source, false);
            }
            // Entries that covered only the destination are removed, since the paste replaces that
            // area.
            for (Selection sel = dstList; sel != null; sel = sel.duplicate()) {
                sel.detachSheet(SheetImpl.this, false);
            }
            updateUsedRange();
            fireSheetChanged();
            refreshRange(destRange.top(), destRange.bottom(), false, true);
            int destRows = destRowSpan;
            // Trailing rows are trimmed only when the destination has exactly the source's height.
            // Rows past both sheets' last used rows need no work. For example, source 0..9 with
            // last row 4, and destination 20..29 with last row 22, gives min(5, 7) = 5, so 5 rows
            // remain. An excess equal to or above destRows leaves 0.
            if (destRows == srcRowSpan) {
                int rowExcess = Math.min(srcRange.bottom() - source.getLastRowIndex(),
                        destRange.bottom() - getLastRowIndex());
                if (rowExcess > destRows) {
                    destRows = 0;
                } else if (rowExcess > 0) {
                    destRows -= rowExcess;
                }
            }
            if (destRows > 0) {
                ensureRowWithFlag(destRange.top() + destRows - 1, true);
            }
            RecalcEngine engine = workbook.getRecalcEngine();
            int dr = -1;
            boolean colsDesc = false;
            // On the same sheet, when the destination starts at or above the source bottom and
            // ends at or below it, rows are walked from last to first so that source rows are read
            // before they are overwritten. For example, source 0..4 pasted to 2..6: going forward
            // would write row 2 before row 4 reads it.
            boolean rowsDesc = srcSheet == SheetImpl.this && destRange.top() <= srcRange.bottom() && destRange.bottom() >= srcRange.bottom();
            int startRowOffset = rowsDesc ? destRows - 1 : 0;
            int endRowOffset = rowsDesc ? -1 : destRows;
            int rowInc = rowsDesc ? dr : 1;
            for (int rr = startRowOffset; rr != endRowOffset; rr += rowInc) {
                // rr % srcRowSpan maps each destination offset back into the source, so a larger
                // destination repeats the source as tiles. With span 3, offset 4 reads source row
                // top+1.
                CellRow srcRow = source.findRow(srcRange.top() + rr % srcRowSpan);
                int destRowIndex = destRange.top() + rr;
                CellRow dstRow = getOrCreateRow(destRowIndex);
                int destCols = destColSpan;
                // This trims trailing columns per row, the same way as the rows: it uses the
                // source row size (0 when the row is absent) and the destination row size.
                if (destCols == srcColSpan) {
                    int colExcess = Math.min(srcRange.right() - ((srcRow == null ? 0 : srcRow.getSize()) - 1),
                            destRange.right() - (dstRow.getSize() - 1));
                    if (colExcess > destCols) {
                        destCols = 0;
                    } else if (colExcess > 0) {
                        destCols -= colExcess;
                    }
                }
                if (destCols > 0) {
                    dstRow.ensureSize(destRange.left() + destCols - 1, true);
                }
                // This is the column counterpart of rowsDesc; the result does not depend on the
                // current row.
                colsDesc = srcSheet == SheetImpl.this && destRange.left() <= srcRange.right() && destRange.right() >= srcRange.right();
                int startColOffset = colsDesc ? destCols - 1 : 0;
                int endColOffset = colsDesc ? -1 : destCols;
                int colInc = colsDesc ? dr : 1;
                for (int cc = startColOffset; cc != endColOffset; cc += colInc) {
                    CellRecord srcCell;
                    int sc = srcRange.left() + cc % srcColSpan;
                    srcCell = srcRow == null ? null : srcRow.getCell(sc);
                    int dc = destRange.left() + cc;
                    // Despite its name, this holds the existing destination cell, and it may be
                    // null.
                    CellRecord srcStyleCell = dstRow.cells[dc];
                    CellData destStyle;
                    // srcStyle starts as the destination's current style, or the default. It is
                    // replaced only when styles are copied, so comparing it with destStyle shows
                    // whether the style would change.
                    CellData srcStyle = destStyle = srcStyleCell == null ? workbook.getStyleDefault() : srcStyleCell.getStyle();
                    RichText rt = null;
                    boolean forcePlain = keepFormats;
                    if (copyStyles) {
                        srcStyle = source.workbook.getStyleDefault();
                        if (srcCell != null) {
                            srcStyle = srcCell.getStyle();
                            if (keepValues) {
                                rt = srcCell.getRichText();
                            }
                        }
                        if (ctx.isActive()) {
                            srcStyle = (CellData) srcStyle.copyFor(ctx);
                        }
                        if (forcePlain) {
                            srcStyle = workbook.xfTable.adapt(srcStyle, false);
                        }
                        if (hidden && useStyles) {
                            srcStyle = workbook.xfTable.derive(srcStyle);
                        }
                    }
                    boolean hiddenSrc = srcCell != null && srcCell.isHidden();
                    boolean hiddenDest = srcStyleCell != null && srcStyleCell.isHidden();
                    // This is the isHidden state the destination cell must end with. It follows
                    // the source when formulas are copied. Otherwise the destination keeps its own
                    // state, unless values are being overwritten, in which case it is false.
                    boolean dstFormula = copyFormulas ? hiddenSrc : !keepValues && hiddenDest;
                    if (copyFormulas && hiddenSrc || hiddenDest != dstFormula || (copyStyles && destStyle != srcStyle) ||
                            (keepValues && srcCell != null && srcCell.hasContent())) {
                        // When the existing cell already has the required isHidden state, it is
                        // updated in place. Otherwise a new record replaces it: the engine creates
                        // one when dstFormula is true, or a plain CellRecord is made.
                        if (srcStyleCell != null && hiddenDest == dstFormula) {
                            if (copyFormulas && hiddenSrc) {
                                srcStyleCell.setValue(resolveCellBlock(destRowIndex, dc, srcCell, ctx));
                            }
                            if (copyStyles) {
                                srcStyleCell.setStyle(srcStyle);
                            }
                            if (keepValues) {
                                if (srcCell != null) {
                                    srcStyleCell.copyContent(srcCell);
                                    if (rt != null) {
                                        srcStyleCell.setRichText(rt, ctx);
                                    }
                                } else {
                                    srcStyleCell.reset2();
                                }
                            }
                        } else {
                            CellRecord destStyleCell;
                            if (dstFormula) {
                                destStyleCell = engine.createCell(SheetImpl.this,
                                        copyStyles ? srcStyle : destStyle, destRowIndex, dc, resolveCellBlock(destRowIndex, dc, srcCell, ctx));
                            } else {
                                destStyleCell = new CellRecord(SheetImpl.this, copyStyles ? srcStyle : destStyle);
                            }
                            if (keepValues) {
                                if (srcCell != null) {
                                    destStyleCell.copyContent(srcCell);
                                    if (rt != null) {
                                        destStyleCell.setRichText(rt, ctx);
                                    }
                                }
                            } else if (srcStyleCell != null) {
                                destStyleCell.copyContent(srcStyleCell);
                            }
                            srcStyleCell = destStyleCell;
                            dstRow.cells[dc] = destStyleCell;
                        }
                        if (srcStyleCell != null) {
                            srcStyleCell.setCalcId(modSeq);
                            // A cell left with no content, not isNotEmpty, and the default style
                            // is dropped from the row, and the tracker is told a cell was removed.
                            if (!srcStyleCell.hasContent() && !srcStyleCell.isNotEmpty() &&
                                    srcStyleCell.getStyle() == workbook.getStyleDefault()) {
                                dstRow.cells[dc] = null;
                                workbook.calcTracker.cellRemoved();
                            }
                        }
                    } else if (srcStyleCell != null) {
                        if (srcCell == null) {
                            // With mode 7 (formulas, values and styles all set), a destination
                            // cell that has no source cell is removed entirely.
                            if (mode == 7) {
                                dstRow.cells[dc] = null;
                                workbook.calcTracker.cellRemoved();
                                continue;
                            }
                            if (copyStyles) {
                                srcStyleCell.setStyle(workbook.getStyleDefault());
                            }
                        }
                        if (keepValues && srcStyleCell.hasContent()) {
                            srcStyleCell.reset2();
                            srcStyleCell.setCalcId(modSeq);
                        }
                        boolean unused = !srcStyleCell.hasContent() && srcStyleCell.getStyle() == workbook.getStyleDefault();
                        if (srcStyleCell.isHidden()) {
                            if (copyFormulas) {
                                if (unused) {
                                    dstRow.cells[dc] = null;
                                    workbook.calcTracker.cellRemoved();
                                    continue;
                                }
                                CellRecord newCell = new CellRecord(SheetImpl.this, srcStyleCell.getStyle());
                                newCell.copyContent(srcStyleCell);
                                dstRow.cells[dc] = newCell;
                                newCell.setCalcId(modSeq);
                            } else {
                                srcStyleCell.setCalcId(modSeq);
                            }
                        } else if (unused) {
                            dstRow.cells[dc] = null;
                            workbook.calcTracker.cellRemoved();
                        }
                    }
                    // The wrap flag is carried over only in a full copy (all three mode bits) from
                    // a wrapped source cell.
                    if (copyFormulas && keepValues && copyStyles && srcCell != null && srcCell.isWrapped() && srcStyleCell != null) {
                        srcStyleCell.setWrapFlag(true);
                    }
                }
                rowTable.rowChanged(destRowIndex);
            }
            shrink();
            int numGroups = 0;
            // Row and column info are copied only when both ranges pass the bounds test. A layout
            // refresh follows only if at least one of these passes ran.
            if (!srcRange.hasRowBounds() || !destRange.hasRowBounds()) {
            } else {
                if (copyStyles) {
                    rowInfo.copyRange(destRange.top(), destRange.rowSpan(), srcRange.top(), srcRange.rowSpan(),
                            source.rowInfo, keepFormats, ctx);
                }
                numGroups++;
            }
            if (!srcRange.hasColBounds() || !destRange.hasColBounds()) {
            } else {
                if (copyStyles) {
                    colInfo.copyRange(destRange.left(), destRange.colSpan(), srcRange.left(), srcRange.colSpan(),
                            source.colInfo, keepFormats, ctx);
                }
                numGroups++;
            }
            if (numGroups != 0) {
                refreshLayout(false, true);
            }
            if (!keepValues && !copyFormulas) {
            } else {
                boolean reflow = target != null || linked || keepFormats;
                SheetImpl targetSheet = target == null ? source : target;
            }
            boolean completed = true;

            group.refreshAll();

            if (!completed) {
                workbook.finishLoad();
            }
            fireSheetChanged();
            if (forPaste) {
                workbook.notifyViewsSaved();
            }
        }

        void clearBuffers() {
            RangeBuilder.release(dstList);
            RangeBuilder.release(srcList);
            RangeBuilder.release(bothList);
            target = null;
        }

        CopyPasteOp(CellRange2 dest, Sheet source, CellRange2 src, Sheet destSheet, short flags, boolean fill, short mode,
                    boolean linked, boolean keepFormats, boolean useStyles) throws XlsException {
            group = new ChangeNotifier();
            destRange = new CellRange2(dest);
            srcSheet = source;
            srcRange = src;
            dstSheet = destSheet;
            this.flags = flags;
            fillFlag = fill;
            this.mode = mode;
            this.linked = linked;
            this.keepFormats = keepFormats;
            this.useStyles = useStyles;
            // Mode 4 means styles only; that case adds flag 0x4000 before the lock check.
            if (this.mode == 4) {
                this.flags |= 0x4000;
            }
            // If any check or collection step throws, the finally block releases every list
            // collected so far.
            boolean success = false;
            try {
                checkOverlap();
                checkLocked(dest.top(), dest.left(), dest.bottom(), dest.right(), flags);
                SheetImpl srcImpl = (SheetImpl) source;
                short styleMask = 0;
                // If the first and last destination cells are both locked and the first sheet
                // object found covers the whole destination, style copying is turned off for this
                // paste.
                if ((this.mode & (short) 0x04) != 0) {
                    styleMask |= (short) 0x01;
                    if (src.hasFormats()) {
                        CellRecord fc = getCell(dest.top(), dest.left());
                        CellRecord lc = getCell(dest.bottom(), dest.right());
                        if (fc != null && lc != null && fc.style.locked && lc.style.locked) {
                            RangeIterator objects = getSheetObjects(dest.top(), dest.left(), dest.bottom(), dest.right());
                            SheetObject h2 = (SheetObject) objects.first();
                            if (h2 != null && h2.covers(dest)) {
                                this.mode &= (short) ~0x04;
                                styleMask &= (short) ~0x01;
                            }
                            objects.close();
                        }
                    }
                }
                // Copying formulas or values adds bits 0x06 to the mask used to pick destination
                // entries.
                if ((this.mode & (short) 0x03) != 0) {
                    styleMask |= (short) 0x06;
                }
                if (!keepFormats) {
                    target = Selection.Target.create(this.mode, srcImpl, src.top(), src.left(), src.bottom(), src.right(), SheetImpl.this, dest.top(), dest.left(), linked);
                    // The lists are rebuilt from scratch on each pass for as long as the group
                    // reports a change between src and dest, so entries from an earlier pass never
                    // stack up.
                    do {
                        releaseEntries();
                        RangeIterator iter = cellIndex.createRange(null, src, dest);
                        if (srcImpl == SheetImpl.this) {
                            while (iter.hasNext()) {
                                Selection la = (Selection) iter.next();
                                boolean contSrc = la.contains(src.top(), src.left(), src.bottom(), src.right());
                                boolean contDest = la.contains(dest.top(), dest.left(), dest.bottom(), dest.right());
                                // Entries that only partly intersect the source or the destination
                                // are left through processEntry.
                                if ((contSrc || !la.intersects(src.top(), src.left(), src.bottom(), src.right())) &&
                                        (contDest || !la.intersects(dest.top(), dest.left(), dest.bottom(), dest.right()))) {
                                } else {
                                    processEntry(la);
                                }
                                if (!la.isDirty()) {
                                    boolean sameModeSrc = contSrc && la.matchesMode(this.mode);
                                    boolean sameStyleDest = la.hasStyleFlag(styleMask) && contDest;
                                    // Non-dirty entries fully inside the source that match the
                                    // mode go to srcList, or to bothList when they also fully
                                    // cover the destination with a matching style flag. Entries
                                    // that only cover the destination go to dstList. Each list is
                                    // a chain: attach links the new entry in front of the old
                                    // head.
                                    if (sameModeSrc) {
                                        la.onRelease(target);
                                        if (sameStyleDest) {
                                            la.onEnter(target);
                                            la.attach(bothList);
                                            bothList = la;
                                        } else {
                                            la.attach(srcList);
                                            srcList = la;
                                        }
                                    } else if (sameStyleDest) {
                                        la.onEnter(target);
                                        la.attach(dstList);
                                        dstList = la;
                                    }
                                }
                            }
                            iter.close();
                        } else {
                            RangeIterator srcIter = srcImpl.cellIndex.createSingleRange(null, src);
                            while (srcIter.hasNext()) {
                                Selection la = (Selection) srcIter.next();
                                if (la.contains(src.top(), src.left(), src.bottom(), src.right())) {
                                    // With linked set, only visible source entries are taken, and
                                    // each is also linked to the target.
                                    if (!la.isDirty() && la.matchesMode(this.mode) && (!linked || la.isVisible())) {
                                        la.onRelease(target);
                                        if (linked) {
                                            la.onLink(target);
                                        }
                                        la.attach(srcList);
                                        srcList = la;
                                    }
                                } else {
                                    processEntry(la);
                                }
                            }
                            srcIter.close();
                            RangeIterator destIter = cellIndex.createSingleRange(null, dest);
                            while (destIter.hasNext()) {
                                Selection entry = (Selection) destIter.next();
                                if (!entry.isDirty() && entry.contains(dest.top(), dest.left(), dest.bottom(), dest.right()) &&
                                        entry.hasStyleFlag(styleMask)) {
                                    entry.onEnter(target);
                                    entry.attach(dstList);
                                    dstList = entry;
                                }
                            }
                            destIter.close();
                        }
                    } while (group.refreshBetween(src, dest));
                }
                success = true;
            } finally {
                if (!success) {
                    clearBuffers();
                }
            }
        }
    }

    private class ClearOp {
        int top;
        int left;
        int bottom;
        int right;
        boolean removeRows;
        short flags;
        short mode;
        boolean fillInfos;
        boolean trackSelections;
        boolean protect;
        private final Selection.SelectionGroup group;
        Selection cleared;
        Selection.Target target;

        private void processEntry(Selection selection) throws XlsException {
            selection.onLeave(target);
            if (trackSelections && selection.isPrintable()) {
                group.add(selection);
            }
        }

        void apply() {
            int lastRow = this.bottom;
            // The row loop stops at the last used row. Format filling further down still uses the
            // full bottom.
            if (lastRow > getLastRowIndex()) {
                lastRow = getLastRowIndex();
            }
            boolean fillRows = false;
            boolean fillCols = false;
            boolean clearStyles = (mode & 1) != 0;
            // With protect and hidden both set, the style is derived from the default rather than
            // taken as the default itself.
            CellData style = protect && hidden ? workbook.xfTable.derive(workbook.getStyleDefault()) : workbook.getStyleDefault();
            if (clearStyles) {
                // Clearing styles over a whole column (rows 0..1048575) or a whole row (columns
                // 0..16383) sets column or row info directly. Other areas are filled per run
                // further down.
                if (top == 0 && this.bottom == 1048575) {
                    colInfo.fillStyle(left, right, style);
                } else {
                    fillCols = true;
                }
                if (left == 0 && right == 16383) {
                    rowInfo.fillStyle(top, this.bottom, style);
                } else {
                    fillRows = true;
                }
            }
            int calcId = workbook.calcTracker.nextCalcId();
            for (int row = top; row <= lastRow; row++) {
                if (removeRows) {
                    removeRow(row);
                } else {
                    CellRow cellRow = rowTable.getRow(row);
                    if (cellRow != null) {
                        // When both low mode bits are set and the style is the default, or no info
                        // filling is asked for, the whole span is cleared in one call.
                        if ((mode & 3) == 3 && (style == workbook.getStyleDefault() || !fillInfos)) {
                            cellRow.clearRange(left, right - left + 1);
                        } else {
                            int last = cellRow.getLastIndex();
                            if (last > right) {
                                last = right;
                            }
                            for (int col = left; col <= last; col++) {
                                CellRecord cell = cellRow.cells[col];
                                if (cell != null) {
                                    cell.setCalcId(calcId);
                                    // When bit 1 is set, only the style changes. Otherwise content
                                    // is dropped but the style is kept: a cell already in the
                                    // target style is removed, an isNotEmpty cell is replaced by a
                                    // fresh record with its style, and any other cell is reset.
                                    if ((mode & 1) != 0) {
                                        cell.setStyle(style);
                                    } else {
                                        CellData cellStyle = cell.getStyle();
                                        if (cellStyle == style) {
                                            cellRow.removeCell(col);
                                        } else if (cell.isNotEmpty()) {
                                            cellRow.removeCell(col);
                                            cellRow.setCell(col, cell = new CellRecord(SheetImpl.this, cellStyle));
                                        } else {
                                            cell.reset2();
                                        }
                                    }
                                    cell.setWrapFlag(false);
                                }
                            }
                        }
                        rowTable.rowChanged(row);
                    }
                }
            }
            if (fillInfos) {
                if (fillRows) {
                    RowInfo info;
                    // This walks row-info runs, jumping to each run's end + 1, and fills only runs
                    // whose style differs. For example, runs 0..9 and 10..99 cleared over rows
                    // 5..20 fill 5..9 and then 10..20.
                    for (int row = top; row <= this.bottom; row = info.getEnd() + 1) {
                        info = getRowInfo(row);
                        if (info.getStyle() != style) {
                            int end = info.getEnd();
                            if (end > this.bottom) {
                                end = this.bottom;
                            }
                            fillFormats(row, left, end, right, style);
                        }
                    }
                }
                if (fillCols) {
                    RowInfo info;
                    // This is the column counterpart of the row-run walk, clamped to right.
                    for (int col = left; col <= right; col = info.getEnd() + 1) {
                        info = getColInfo(col);
                        if (info.getStyle() != style) {
                            int end = info.getEnd();
                            if (end > right) {
                                end = right;
                            }
                            fillFormats(top, col, this.bottom, end, style);
                        }
                    }
                }
            }
            for (Selection sel = cleared; sel != null; sel = sel.duplicate()) {
                sel.detachSheet(SheetImpl.this, false);
            }
            group.refreshAll();
            shrink();
            workbook.calcTracker.cellRemoved();
            fireSheetChanged();
            workbook.notifyViewsSaved();
            refreshRange(top, this.bottom, false, true);
        }

        void discardSelections() {
            RangeBuilder.release(cleared);
            target = null;
        }

        ClearOp(int top, int left, int bottom, int right, boolean removeRows, short flags, short mode, boolean fillInfos,
                boolean trackSelections, boolean protect, boolean visibleOnly) throws XlsException {
            group = new ChangeNotifier();
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.removeRows = removeRows;
            this.flags = flags;
            this.mode = mode;
            this.fillInfos = fillInfos;
            this.trackSelections = trackSelections;
            this.protect = protect;
            // Mode 1 adds flag 0x4000 before the lock check.
            if (this.mode == 1) {
                this.flags |= 0x4000;
            }
            boolean success = false;
            try {
                if (trackSelections) {
                    target = Selection.Target.createForArea(mode, SheetImpl.this, top, left, bottom, right);
                    do {
                        if (cleared != null) {
                            cleared.release();
                            cleared = null;
                        }
                        RangeIterator iter = cellIndex.createAreaRange(null, top, left, bottom, right);
                        while (iter.hasNext()) {
                            Selection sel = (Selection) iter.next();
                            // Under protect, selections of SKIPPED_TYPE are left untouched.
                            if (this.protect && sel.getType() == Selection.SKIPPED_TYPE) {
                                continue;
                            }
                            if (sel.contains(top, left, bottom, right)) {
                                // Contained selections are chosen by visibility when visibleOnly
                                // is set, and entered only when it is not; otherwise they are
                                // chosen by the mode's style flag. Selections that only partly
                                // overlap are left.
                                if (visibleOnly ? sel.isVisible() : sel.hasStyleFlag(mode)) {
                                    if (!visibleOnly) {
                                        sel.onEnter(target);
                                    }
                                    sel.attach(cleared);
                                    cleared = sel;
                                }
                                continue;
                            }
                            processEntry(sel);
                        }
                        iter.close();
                    } while (group.refreshArea(top, left, bottom, right));
                }
                // Locks are checked after selections are collected. On failure, the finally block
                // releases them.
                checkLocked(top, left, bottom, right, flags);
                success = true;
            } finally {
                if (!success) {
                    discardSelections();
                }
            }
        }
    }

    private class ChangeNotifier extends Selection.SelectionGroup {
        @Override
        protected void refreshAll() {
            // The size is read before super.refreshAll, so listeners are notified exactly when the
            // group held entries on entry.
            boolean changed = size() > 0;

            super.refreshAll();
            if (changed) {
                changeNotifier.fireChanged();
            }
        }
    }
}
