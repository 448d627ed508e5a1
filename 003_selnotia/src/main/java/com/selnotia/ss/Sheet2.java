package com.selnotia.ss;
import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SheetBase;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.XlsException;
import com.selnotia.opc.Relationships;
import com.selnotia.rules.querytable.ConnectionInfo;
import com.selnotia.style.DrawingStore;

public class Sheet2 extends SheetBase implements Sheet {
    private SheetData sheetData;

    public CellRange2 selection;
    public TextRunBuilder textBuffer;
    public CharBuffer formatStore;

    public DrawingStore drawingStore;

    CellData[] cellFormats;

    CellData[] cachedColumns;

    CellData[] rowStyles;

    CellRange2 lastRange;
    boolean dirty;

    int[] rowHeights;
    short[] colFlags;

    int rowCount;
    int colCount;
    public final Workbook workbook;
    int sheetIndex;
    boolean hidden;
    boolean dirty2;

    public RowIndex rowInfo;
    public RowIndex colInfo;
    public CellRow.RowList rowTable;

    public final MergeList.Notifier changeNotifier;
    CalcState calcState;
    public final RangeBuilder cellIndex;

    private class ChangeNotifier extends Selection.SelectionGroup {

        @Override
        protected void refreshAll() {
            // The size is read before super.refreshAll, so the check reflects the entries present
            // on entry. fireChanged runs only when there was at least one.
            boolean has = size() > 0;
            super.refreshAll();
            if(has) {
                    Sheet2.this.changeNotifier.fireChanged();
            }
        }
    }

    public class SheetCopier extends com.selnotia.util.CopyableRef {

        public final Sheet2 getSheet() {
            return Sheet2.this;
        }

        @Override
        public Mutable createCopy(CopyInfo _copyInfo) {
            Sheet2 sheet = (Sheet2) getSheet().newInstance(_copyInfo);

            return sheet.new SheetCopier(this, _copyInfo);
        }

        @Override
        public void copyFrom(Const src, CopyInfo _copyInfo) {
            // A fresh context is built for this destination and source pair. Only the flag is
            // carried over from the incoming context.
            CopyContext context = (CopyContext) _copyInfo;
            SheetCopier srcSheet = (SheetCopier) src;
            CopyContext copyContext = new CopyContext(getSheet(), srcSheet.getSheet());
            if (context.hasFlag()) copyContext.setFlag();

            getSheet().copy(((SheetCopier) src).getSheet(), copyContext);
        }

        @Override
        public int compare(Const _other) {
            // This returns 0 only for the very same instance and 1 for anything else. It is an
            // identity test, not an ordering.
            return (_other != this) ? 1 : 0;
        }

        protected SheetCopier(SheetCopier src, CopyInfo _copyInfo) {
            super(src, _copyInfo);
        }
    }

    static public class CellSetter {
        /**
         * A selection that does not cover the target's rectangle receives onLeave. The visit
         * always returns true.
         */
        protected boolean visit(Selection ele, Selection.Target target) throws XlsException {
            if (!ele.contains(target.getRow(), target.getCol(),
                    target.getWidth(), target.getHeight())) {
                ele.onLeave(target);
            }

            return true;
        }
    }

    public Relationships colRefs;
    public String caption;
    public ConnectionInfo annotationStore;

    /**
     * 
     * CellWalker is used to shift cells.
     */
    private class CellWalker {

        private final boolean isNoop;
        private int startRow;
        private int startCol;
        private int endRow;
        private int endCol;
        private int colDelta;
        private int rowDelta;
        private boolean insertMode;
        private boolean deleteMode;
        private boolean updateFormulas;
        private boolean adjustBorders;

        private int shiftFlags;

        // Linked lists of the references touched by the shift, sorted by how they are affected.
        private Selection leftRefs;
        private Selection movedRefs;
        private Selection insertedRefs;
        private Selection shiftedRefs;
        private Selection deletedRefs;
        private Selection rightRefs;
        private Selection bottomRefs;
        private Selection topRefs;
        private Selection fullRefs;
        private Selection.Target refContext;

        private final Selection.SelectionGroup refBuffer;

        /**
         * This may only be called for an insert or delete along exactly one axis: one of colDelta
         * or rowDelta, never both or neither. It returns NONE for a column shift (colDelta == 0)
         * and ALL for a row shift.
         */
        private ShapeKind shiftSide() {
            if (!insertMode && !deleteMode) {
                throw new AssertionError();
            }
            if ((colDelta != 0) == (rowDelta != 0)) {
                throw new AssertionError();
            }

            return colDelta == 0 ? ShapeKind.NONE : ShapeKind.ALL;
        }

        private void clearRefLists() {
            if (leftRefs != null) {
                leftRefs.release();
                leftRefs = null;
            }

            if (movedRefs != null) {
                movedRefs.release();
                movedRefs = null;
            }

            if (insertedRefs != null) {
                insertedRefs.release();
                insertedRefs = null;
            }

            if (shiftedRefs != null) {
                shiftedRefs.release();
                shiftedRefs = null;
            }

            if (deletedRefs != null) {
                deletedRefs.release();
                deletedRefs = null;
            }

            if (rightRefs != null) {
                rightRefs.release();
                rightRefs = null;
            }

            if (bottomRefs != null) {
                bottomRefs.release();
                bottomRefs = null;
            }

            if (topRefs != null) {
                topRefs.release();
                topRefs = null;
            }

            if (fullRefs != null) {
                fullRefs.release();
                fullRefs = null;
            }
        }

        /**
         * onWheel is called first. The ref is then queued for refresh only if isPrintable holds.
         * releaseRef follows the same pattern with onLeave.
         */
        private void queueRef(Selection e) throws XlsException {
            e.onWheel(refContext);
            if (e.isPrintable()) {
                refBuffer.add(e);
            }
        }

        private void releaseRef(Selection e) throws XlsException {
            e.onLeave(refContext);
            if (e.isPrintable()) {
                refBuffer.add(e);
            }
        }

        void applyShift() throws XlsException {
            if (isNoop) {
                return;
            }
            if (startRow > endRow || startCol > endCol) {
                return;
            }

            boolean hadCol = colDelta != 0;
            boolean hadRow = rowDelta != 0;

            // The unclamped bounds are saved here because updateReferences receives these values,
            // not the clamped ones.
            int oldStartRow = startRow;
            int oldEndRow = endRow;
            int oldStartCol = startCol;
            int oldEndCol = endCol;

            // colDelta offsets rows and rowDelta offsets columns throughout this class. For
            // example, startRow 5 with colDelta 3 gives newStartRow 8. The target bounds come from
            // the unclamped fields.
            int newStartRow = startRow + colDelta;
            int newEndRow = endRow + colDelta;
            int newStartCol = startCol + rowDelta;
            int newEndCol = endCol + rowDelta;

            // Clamp to the sheet grid of 1048576 rows by 16384 columns (indexes 0..1048575 and
            // 0..16383).
            if (startRow < 0) {
                startRow = 0;
            }
            if (endRow > 1048575) {
                endRow = 1048575;
            }
            if (startCol < 0) {
                startCol = 0;
            }
            if (endCol > 16383) {
                endCol = 16383;
            }

            boolean completed = false;

            CellRange2 sourceRange = new CellRange2(startRow, startCol, endRow, endCol);
            CellRange2 targetRange = new CellRange2(newStartRow, newStartCol, newEndRow, newEndCol);

            int rowCount = Sheet2.this.getRowCount();
            // When a whole-height column span shifts sideways (packCols), or a whole-width row
            // span shifts vertically (packRows), row and column info are moved in bulk. Layout is
            // then rebuilt instead of refreshing row by row.
            boolean packCols = startRow == 0 && endRow == 1048575
                    && rowDelta != 0;
            boolean packRows = startCol == 0 && endCol == 16383
                    && colDelta != 0;
            try {
                // All beginMove calls run before any cell moves, and the matching endMove calls
                // run after, so tracked refs see both the old and the new position.
                for (Selection p1 = fullRefs; p1 != null; p1 = p1.next()) {
                    p1.beginMove(hadCol, hadRow, colDelta >= 0 ? startRow : startRow + colDelta,
                            rowDelta >= 0 ? startCol : startCol + rowDelta);
                }

                for (Selection o = bottomRefs; o != null; o = o.next()) {
                    if (!o.isTracked())
                        continue;
                    o.beginMove(hadCol, hadRow, startRow + colDelta,
                            startCol + rowDelta);
                }

                for (Selection o = leftRefs; o != null; o = o.next()) {
                    if (!o.isTracked())
                        continue;
                    if ((hadCol && !o.spans(false))
                            || (hadRow && !o.spans(true))) {
                        o.beginMove(hadCol, hadRow, startRow, startCol);
                    }
                }

                // Target cells outside the source are cleared first. The moved cells then land on
                // empty slots, and no stale content remains where the source does not overlap.
                CellRange2[] xbl = targetRange.subtract(sourceRange);
                for (int i = 0; i < xbl.length; ++i) {
                    CellRange2 pRgn = xbl[i];
                    Sheet2.this.clearRegionOp(pRgn.getFirstRow(), pRgn.getFirstCol(), pRgn.getLastRow(),
                            pRgn.getLastCol(), pRgn.getType(), (short) 6,
                            (short) 7, false, false, true, false);
                }

                // Rows past the current row count hold no cells, so the walk stops at the last
                // existing row. If no rows remain, no cells move.
                if (sourceRange.getLastRow() >= rowCount) {
                    sourceRange.setLastRow(rowCount - 1);
                }
                if (sourceRange.getLastRow() >= sourceRange.getFirstRow()) {
                    Sheet2.this.setRowCount(sourceRange.getLastRow() + colDelta);

                    // Cells are copied in place, so the walk must start at the far end when moving
                    // forward. When shifting down (colDelta > 0) rows run last to first, and when
                    // shifting right (rowDelta > 0) cells run right to left. Otherwise a cell
                    // would overwrite a source cell that has not been moved yet.
                    int stepY = 1;
                    int stepX = 1;
                    if (rowDelta > 0) {
                        sourceRange.flipCols();
                        stepX = -1;
                    }
                    if (colDelta > 0) {
                        sourceRange.flipRows();
                        stepY = -1;
                    }

                    int y = sourceRange.getFirstRow();
                    while (true) {
                        CellRow row = Sheet2.this.findRow(y);
                        int x;
                        // For full-width row shifts the whole CellRow object is moved in one step.
                        // This leaves the source slot null.
                        if (packRows) {
                            Sheet2.this.putRow(y, (CellRow) null);
                            Sheet2.this.putRow(y + colDelta, row);
                        } else {
                            if (colDelta == 0) {
                                if (row != null) {
                                    row.moveCells(startCol, startCol + rowDelta,
                                            endCol - startCol + 1);
                                    row.shrink();
                                }
                            } else {
                                int xmax = -1;
                                // A row that is null or shorter than startCol gives xmax <
                                // startCol. The destination span is then just cleared, and nothing
                                // is copied.
                                if (row != null
                                        && (xmax = endCol) > row.getLastCol()) {
                                    xmax = row.getLastCol();
                                }
                                if (xmax < startCol) {
                                    CellRow dest = Sheet2.this.findRow(y + colDelta);
                                    if (dest != null) {
                                        dest.clearCells(startCol + rowDelta,
                                                endCol - startCol + 1);
                                    }
                                } else {
                                    CellRow dest = Sheet2.this.ensureRow(y
                                            + colDelta);
                                    // The destination row grows to the last column that will be
                                    // written, xmax + rowDelta.
                                    dest.ensureCapacity(xmax + rowDelta);
                                    x = sourceRange.getFirstCol();
                                    int ex = sourceRange.getLastCol();
                                    while (true) {
                                        CellRecord r = row
                                                .getCell(x);
                                        if (r != null) {
                                            row.setCell(x, null);
                                            dest.setCell(x
                                                    + rowDelta, r);
                                        } else {
                                            dest.clearCell(x
                                                    + rowDelta);
                                        }

                                        // The loop ends on reaching ex exactly, so stepX must
                                        // point from the first column toward ex. flipCols keeps
                                        // the two in agreement.
                                        if (x == ex) {
                                            break;
                                        }

                                        x += stepX;
                                    }
                                }

                                Sheet2.this.rowTable.markDirty(y);
                                Sheet2.this.rowTable.markDirty(y + colDelta);
                            }
                        }

                        if (y == sourceRange.getLastRow()) {
                            Sheet2.this.shrink();
                            break;
                        }

                        y += stepY;
                    }
                }

                if (packRows) {
                    rowInfo.move(startRow + colDelta, startRow,
                            endRow - startRow + 1);
                }
                if (packCols) {
                    colInfo.move(startCol + rowDelta, startCol,
                            endCol - startCol + 1);
                }

                sourceRange.setBounds(startRow, startCol, endRow, endCol);

                if (insertMode) {

                    boolean needUpdate = false;
                    {
                        CellRange2 fromRng = new CellRange2(startRow,
                                startCol, endRow, endCol);
                        CellRange2 toRng = new CellRange2(fromRng);

                        if (colDelta != 0) {
                            // A newly inserted block takes its formatting from the line just
                            // before it. For example, inserting 3 rows at 10 pairs row 9 with rows
                            // 10..12. No line precedes row or column 0, so nothing is copied for
                            // an insert there.
                            if (startRow != 0) {
                                needUpdate = true;

                                toRng.setRows(startRow - 1, startRow - 1);
                                fromRng.setLastRow(startRow + colDelta - 1);
                            }
                        } else {
                            if (startCol != 0) {
                                needUpdate = true;
                                toRng.setCols(startCol - 1, startCol - 1);
                                fromRng.setLastCol(startCol + rowDelta - 1);
                            }
                        }

                        if (needUpdate) {
                            try {
                                Sheet2.this.copyRegion(fromRng, Sheet2.this, toRng, null,
                                        (short) 0, false, (short) 4, false,
                                        true);
                            } catch (XlsException te) {
                                throw new com.selnotia.util.XlsRuntimeException(te);
                            }

                            new RangeFormatter(Sheet2.this, fromRng,
                                    colDelta != 0).apply(false);
                        }
                    }

                } else if (!deleteMode && Sheet2.this.hidden && adjustBorders) {
                    CellRange2[] xbl2 = sourceRange.subtract(targetRange);
                    for (int i = 0; i < xbl2.length; ++i) {
                        CellRange2 pRgn = xbl2[i];

                        Sheet2.this.clearRegionOp(pRgn.getFirstRow(), pRgn.getFirstCol(), pRgn.getLastRow(),
                                pRgn.getLastCol(), pRgn.getType(), (short) 0,
                                (short) 7, true, false, true, false);
                    }
                }

                for (Selection q = leftRefs; q != null; q = q.next()) {
                    q.detach(Sheet2.this, true);
                    q.offset(colDelta, rowDelta);
                    if (q.isTracked()
                            && ((hadCol && !q.spans(false))
                                    || (hadRow && !q.spans(true)))) {
                        q.endMove(hadCol, hadRow, newStartRow, newStartCol);
                    }
                    q.attach(Sheet2.this, true);
                }

                for (Selection q = movedRefs; q != null; q = q.next()) {
                    if (q.matches(shiftSide())) {
                        throw new AssertionError();
                    }
                    q.detach(Sheet2.this, true);
                    // The condition parses as (deleteMode && hadRow) ? A : B. A ref that ends
                    // before the start line is truncated to end just before the new start. Any
                    // other ref is moved by the full delta.
                    if (deleteMode && hadRow ? q.getLastCol() < startCol
                            : q.getLastRow() < startRow) {
                        if (hadRow) {
                            q.setLastCol(newStartCol - 1);
                        } else {
                            q.setLastRow(newStartRow - 1);
                        }
                    } else {
                        q.moveBy(colDelta, rowDelta);
                    }

                    q.attach(Sheet2.this, true);
                }

                if (insertedRefs != null && !insertMode) {
                    throw new AssertionError();
                }
                for (Selection q = insertedRefs; q != null; q = q.next()) {
                    if (hadRow ? (q.getLastCol() != q.getFirstCol())
                            : (q.getLastRow() != q.getFirstRow())) {
                        throw new AssertionError();
                    }
                    int i;
                    // Each single-line ref is duplicated once per inserted line, at offsets N down
                    // to 1. For example, rowDelta 3 gives copies 3, 2 and 1 columns to the right,
                    // filling the inserted columns.
                    int N = hadRow ? rowDelta : colDelta;
                    for (i = N; i > 0; i--) {
                        Selection e = q.duplicate(shiftSide(),
                                false);
                        e.offset(hadRow ? 0 : i, hadRow ? i : 0);
                        e.attach(Sheet2.this, false);
                    }
                }

                if (shiftedRefs != null && !insertMode) {
                    throw new AssertionError();
                }
                for (Selection q = shiftedRefs; q != null; q = q.next()) {
                    if (hadRow ? (q.getLastCol() != q.getFirstCol())
                            : (q.getLastRow() != q.getFirstRow())) {
                        throw new AssertionError();
                    }
                    if (q.isTracked()) {
                        throw new AssertionError();
                    }

                    // The ref is moved by the full delta first. Copies at offsets -N..-1 then fill
                    // the gap it leaves. For example, colDelta 2 moves it down 2 and adds copies
                    // at -2 and -1.
                    q.offset(colDelta, rowDelta);
                    int i;
                    int N = hadRow ? -rowDelta : -colDelta;
                    for (i = N; i < 0; i++) {
                        Selection e = q.duplicate(shiftSide(), true);
                        e.offset(hadRow ? 0 : i, hadRow ? i : 0);
                        e.attach(Sheet2.this, false);
                    }
                }

                for (Selection r = rightRefs; r != null; r = r.next()) {
                    r.detach(Sheet2.this, true);
                    if (hadRow) {
                        r.setFirstCol(newStartCol);
                        // The span is collapsed by setting last = first - 1. For example,
                        // newStartCol 5 gives columns 5..4, so the ref covers no cells.
                        r.setLastCol(newStartCol - 1);
                    } else {
                        r.setFirstRow(newStartRow);
                        r.setLastRow(newStartRow - 1);
                    }
                    r.attach(Sheet2.this, true);
                }

                for (Selection w = bottomRefs; w != null; w = w.next()) {
                    // A ref that straddles the shift line keeps its far end. Its near edge is
                    // pinned to the new start line.
                    w.detach(Sheet2.this, true);
                    if (hadRow) {
                        w.setFirstCol(newStartCol);
                    } else {
                        w.setFirstRow(newStartRow);
                    }
                    if (w.isTracked()) {
                        w.endMove(hadCol, hadRow, newStartRow, newStartCol);
                    }
                    w.attach(Sheet2.this, true);
                }

                for (Selection w = topRefs; w != null; w = w.next()) {
                    w.detach(Sheet2.this, true);
                    w.offset(colDelta, rowDelta);
                    if (hadRow) {
                        w.setFirstCol(newStartCol);
                    } else {
                        w.setFirstRow(newStartRow);
                    }
                    w.attach(Sheet2.this, true);
                }

                for (Selection o = fullRefs; o != null; o = o.next()) {
                    o.detach(Sheet2.this, true);
                    o.endMove(hadCol, hadRow, newStartRow, newStartCol);
                    o.attach(Sheet2.this, true);
                }

                for (Selection q = deletedRefs; q != null; q = q.next()) {
                    // Deleted refs are detached with false and are never reattached.
                    q.detach(Sheet2.this, false);
                }

                // Formulas are remapped from the old rectangle to the old one plus the deltas. Bit
                // 1 is set for a delete and bit 128 for an insert, OR'd with shiftFlags.
                if (updateFormulas && (colDelta | rowDelta) != 0) {
                    Sheet2.this.updateReferences(Sheet2.this.workbook,
                            Sheet2.this.sheetIndex, oldStartRow,
                            oldStartCol, Sheet2.this.sheetIndex,
                            oldEndRow, oldEndCol, Sheet2.this.workbook,
                            Sheet2.this.sheetIndex, oldStartRow
                                    + colDelta, oldStartCol + rowDelta, Sheet2.this.sheetIndex,
                            oldEndRow + colDelta, oldEndCol + rowDelta, (deleteMode ? 1 : 0)
                                    | (insertMode ? 128 : 0) | shiftFlags,
                            true);
                }

                completed = true;
            } finally {
                // This always runs so queued refs get refreshed even when the shift throws. On
                // failure the lists are also released and the workbook's finishLoad is called.
                refBuffer.refreshAll();

                if (!completed) {
                    releaseLists();
                    Sheet2.this.workbook.finishLoad();
                }
            }

            if (packRows | packCols) {
                Sheet2.this.updateLayout(false, true);
            } else {
                // Both the rows the block left and the rows it moved to are redrawn.
                Sheet2.this.refreshRange(sourceRange.getFirstRow(), sourceRange.getLastRow(), false, true);

                sourceRange.offset(colDelta, rowDelta);
                sourceRange.normalize();
                Sheet2.this.refreshRange(sourceRange.getFirstRow(), sourceRange.getLastRow(), false, true);
            }

            Sheet2.this.markLayoutDirty();

            Sheet2.this.workbook.viewManager.update();

            Sheet2.this.workbook.notifyViewsSaved();
        }

        /**
         * This releases the heads of all nine lists and drops refContext. It may be called when
         * some lists are already null.
         */
        void releaseLists() {
            RangeBuilder.release(leftRefs);
            RangeBuilder.release(movedRefs);
            RangeBuilder.release(insertedRefs);
            RangeBuilder.release(shiftedRefs);
            RangeBuilder.release(deletedRefs);
            RangeBuilder.release(rightRefs);

            RangeBuilder.release(bottomRefs);
            RangeBuilder.release(topRefs);
            RangeBuilder.release(fullRefs);

            refContext = null;
        }

        CellWalker(int _startRow, int _startCol, int _endRow, int _endCol,
                int _colDelta, int _rowDelta, boolean _isInsert,
                boolean _isDelete, boolean _adjustFormulas, boolean _shiftBorder, int _shiftFlags)
                throws XlsException {
            refBuffer = new ChangeNotifier();

            // A zero shift returns before any field is set, so applyShift must test isNoop first.
            // refBuffer is created before this return so it is never null.
            isNoop = (_colDelta == 0 && _rowDelta == 0);
            if (isNoop) {
                return;
            }

            startRow = _startRow;
            startCol = _startCol;
            endRow = _endRow;
            endCol = _endCol;
            colDelta = _colDelta;
            rowDelta = _rowDelta;
            insertMode = _isInsert;
            deleteMode = _isDelete;
            updateFormulas = _adjustFormulas;
            adjustBorders = _shiftBorder;

            shiftFlags = _shiftFlags;
            // Bits 16 and 32 of _shiftFlags are read here. The full value is also passed on
            // unchanged to updateReferences.
            boolean isFormat = (_shiftFlags & 16) != 0;
            boolean isBorder = (_shiftFlags & 32) != 0;
            boolean hadRow = _rowDelta != 0;

            // Only the parameters are clamped here, not the fields. applyShift clamps the fields
            // itself.
            if (_startRow < 0) {
                _startRow = 0;
            }
            if (_endRow > 1048575) {
                _endRow = 1048575;
            }
            if (_startCol < 0) {
                _startCol = 0;
            }
            if (_endCol > 16383) {
                _endCol = 16383;
            }

            // An empty range after clamping leaves every list and refContext null, so applyShift
            // does nothing.
            if (_startRow > _endRow || _startCol > _endCol) {
                releaseLists();
                return;
            }

            int newStartRow = _startRow + _colDelta;
            int newEndRow = _endRow + _colDelta;
            int newStartCol = _startCol + _rowDelta;
            int newEndCol = _endCol + _rowDelta;

            CellRange2 sourceRange = new CellRange2(_startRow, _startCol, _endRow, _endCol);
            CellRange2 targetRange = new CellRange2(newStartRow, newStartCol, newEndRow, newEndCol);

            refContext = ((Selection.Target) null).create(Sheet2.this, _startRow, _startCol, _endRow, _endCol, Sheet2.this, newStartRow, newStartCol, _isInsert, _isDelete);
            // Classification is rebuilt from scratch on every pass: clearRefLists empties all
            // lists first. The loop repeats for as long as refBuffer.process reports that it
            // changed something for these two ranges.
            do {
                clearRefLists();

                com.selnotia.style.RangeIndex.Cursor iter = Sheet2.this.cellIndex.createRange(null,
                        sourceRange, targetRange);
                while (iter.hasNext()) {
                    Selection e = (Selection) iter.next();

                    boolean f1 = e.contains(_startRow, _startCol, _endRow, _endCol);
                    boolean f2 = e.contains(newStartRow, newStartCol, newEndRow, newEndCol);

                    if (_isInsert) {
                        if (f1 || f2) {
                            if (e
                                    .contains(_startRow, _startCol,
                                            hadRow ? newEndRow : 1048575,
                                            hadRow ? 16383 : newEndCol)) {
                                // f4 is used twice. First it means "not a border shift and the ref
                                // starts on the edge", which feeds f3. Then it is reassigned to
                                // whether the ref starts exactly on the insertion line.
                                boolean f4 = !isBorder && e.isEdgeStart(hadRow);
                                boolean f3 = isFormat || f4;
                                f4 = hadRow ? e.getFirstCol() == _startCol
                                        : e.getFirstRow() == _startRow;
                                if (f4 && f3
                                        && e.matches(shiftSide())) {
                                    e.onInsert(refContext);
                                    // Every list is built by prepending, so each chain is in
                                    // reverse discovery order.
                                    e.setNext(shiftedRefs);
                                    shiftedRefs = e;
                                } else if (f4 && f3
                                        && e.canMove(hadRow)) {
                                    e.onMove(refContext);
                                    e.setNext(movedRefs);
                                    movedRefs = e;
                                } else if (e.isMovable()) {
                                    e.onShift(refContext);
                                    e.setNext(leftRefs);
                                    leftRefs = e;
                                } else if (e.isTracked()) {
                                    e.setNext(fullRefs);
                                    fullRefs = e;
                                }
                            }
                        } else {
                            if (hadRow ? e.getFirstCol() >= _startCol : e
                                    .getFirstRow() >= _startRow) {
                                queueRef(e);
                            } else if (hadRow ? (e.getFirstCol() < _startCol
                                    && e.getFirstRow() >= _startRow && e.getLastRow() <= _endRow)
                                    : (e.getFirstRow() < _startRow
                                            && e.getFirstCol() >= _startCol && e.getLastCol() <= _endCol)) {
                                if (e.spans(hadRow)) {
                                    if (e.isPrintable()) {
                                        refBuffer.add(e);
                                    } else {
                                        e.onMove(refContext);
                                        e.setNext(movedRefs);
                                        movedRefs = e;
                                    }
                                } else {
                                    releaseRef(e);
                                    if (e.isTracked()) {
                                        e.setNext(fullRefs);
                                        fullRefs = e;
                                    }
                                }
                            } else {
                                releaseRef(e);
                            }
                        }

                        // A ref that will move must still fit on the grid afterwards. For example,
                        // with a row insert of colDelta 10, any ref whose last row exceeds 1048575
                        // - 10 = 1048565 aborts the whole shift before anything is changed.
                        if (leftRefs == e || movedRefs == e) {
                            if (hadRow ? (16383 - _rowDelta < e.getLastCol())
                                    : (1048575 - _colDelta < e.getLastRow())) {
                                throw new XlsException("InsertShiftOffWorkbook");
                            }
                        }
                    } else if (_isDelete) {
                        if (f1 || f2) {
                            if (f1) {
                                if (e.isMovable()) {
                                    e.onShift(refContext);
                                    e.setNext(leftRefs);
                                    leftRefs = e;
                                } else if (e.isTracked()) {
                                    e.setNext(fullRefs);
                                    fullRefs = e;
                                }
                            } else {
                                if (hadRow ? (e.getLastCol() >= _startCol)
                                        : (e.getLastRow() >= _startRow)) {
                                    if (e.spans(hadRow)) {
                                        e.onMove(refContext);
                                        e.onShift(refContext);
                                        e.setNext(topRefs);
                                        topRefs = e;
                                    } else if (!e.isTracked()) {
                                        releaseRef(e);
                                    } else {
                                        if (e.isMovable()) {
                                            e.onShift(refContext);
                                            e.setNext(bottomRefs);
                                            bottomRefs = e;
                                        } else {
                                            e.setNext(fullRefs);
                                            fullRefs = e;
                                        }
                                    }
                                } else if (e.matches(shiftSide())) {
                                    e.onDelete(refContext);
                                    e.setNext(deletedRefs);
                                    deletedRefs = e;
                                } else if (e.hasType((short) 7)) {
                                    e.onDelete(refContext);
                                    e.setNext(deletedRefs);
                                    deletedRefs = e;
                                } else if (e.spans(hadRow)) {
                                    e.onShift(refContext);
                                    e.onMove(refContext);
                                    e.setNext(rightRefs);
                                    rightRefs = e;
                                } else {
                                    if (e.isMovable()) {
                                        e.onShift(refContext);
                                        e.setNext(bottomRefs);
                                        bottomRefs = e;
                                    } else if (e.isTracked()) {
                                        e.setNext(fullRefs);
                                        fullRefs = e;
                                    }
                                }

                            }
                        } else {
                            if (hadRow ? e.getFirstCol() >= newStartCol
                                    : e.getFirstRow() >= newStartRow) {
                                queueRef(e);
                            } else if (hadRow ? (e.getFirstCol() < newStartCol
                                    && e.getFirstRow() >= newStartRow && e.getLastRow() <= newEndRow)
                                    : (e.getFirstRow() < newStartRow
                                            && e.getFirstCol() >= newStartCol && e.getLastCol() <= newEndCol)) {
                                if (e.spans(hadRow)) {
                                    e.onMove(refContext);
                                    e.setNext(movedRefs);
                                    movedRefs = e;
                                } else {
                                    releaseRef(e);
                                    if (e.isTracked()) {
                                        e.setNext(fullRefs);
                                        fullRefs = e;
                                    }
                                }
                            } else {
                                releaseRef(e);
                            }
                        }
                    } else {
                        // Neither insert nor delete: unlocked movable refs inside the source are
                        // shifted. Unlocked refs in the target with type 7 are deleted.
                        if (f1) {
                            if (!e.isLocked()) {
                                if (e.isMovable()) {
                                    e.onShift(refContext);
                                    e.setNext(leftRefs);
                                    leftRefs = e;
                                }
                            }
                        } else if (f2) {
                            if (!e.isLocked()) {
                                if (e.hasType((short) 7)) {
                                    e.onDelete(refContext);
                                    e.setNext(deletedRefs);
                                    deletedRefs = e;
                                }
                            }
                        } else {
                            releaseRef(e);
                        }
                    }
                }
                iter.close();

                // Second scan for inserts only: the single line just before the insertion (column
                // startCol - 1 or row startRow - 1). Refs ending there may be duplicated or
                // extended into the new cells. The border flag (bit 32) or an edge end decides
                // this.
                if (_isInsert) {
                    iter = hadRow ? Sheet2.this.cellIndex.createRange(null, _startRow,
                            _startCol - 1, _endRow, _startCol - 1)
                            : Sheet2.this.cellIndex.createRange(null, _startRow - 1,
                                    _startCol, _startRow - 1, _endCol);
                    while (iter.hasNext()) {
                        Selection e = (Selection) iter.next();
                        boolean visible = hadRow ? e.contains(_startRow, 0, _endRow,
                                _startCol - 1) : e.contains(0, _startCol,
                                _startRow - 1, _endCol);
                        if (!visible) {
                            continue;
                        }
                        boolean f4 = !isFormat && e.isEdgeEnd(hadRow);
                        if (isBorder || f4) {
                            if (e.matches(shiftSide())) {
                                e.onInsert(refContext);
                                e.setNext(insertedRefs);
                                insertedRefs = e;
                            } else if (e.canExtend(hadRow)) {
                                e.onMove(refContext);
                                e.setNext(movedRefs);
                                movedRefs = e;
                            }
                        }
                    }

                    iter.close();
                }

            } while (refBuffer.process(sourceRange, targetRange));
        }
    }
}
