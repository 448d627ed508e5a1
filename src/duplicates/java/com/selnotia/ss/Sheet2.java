/*
 * Implements a worksheet that keeps cells as CellRecord objects inside the CellRow rows of
 * rowTable, row and column sizing in rowInfo and colInfo, conditional-format lists in
 * changeNotifier, ConditionalFormat entries in chartRegistry, pivot ranges, drawings and
 * protection bits. Cell writes parse text through the workbook's calc engine, attach the parsed
 * object to a CellRecord, mark the workbook modified and, when automatic calculation is off,
 * notify the changed cell. Block inserts, deletes and plain moves go through the inner CellWalker:
 * its constructor sorts the Selection entries of cellIndex into lists, and applyShift then moves
 * cells, repositions each list and rewrites formula references. Several getters share scratch
 * fields such as selection, textBuffer, anchorRange and bufferRange, so each call overwrites what
 * the previous call left in them.
 */
package com.selnotia.ss;
import com.selnotia.Sheet;
import com.selnotia.spreadsheet.Value;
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
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeHost;
import com.selnotia.drawing.ShapeList;
import com.selnotia.drawing.TextShape;
import com.selnotia.io.LoadContext;
import com.selnotia.util.CachedConst;
import com.selnotia.spreadsheet.ObjectList;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.Selection;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.CellIterator;
import com.selnotia.spreadsheet.StyleSheet;
import com.selnotia.spreadsheet.RangeBuilder;
import com.selnotia.spreadsheet.SheetEditor;
import com.selnotia.spreadsheet.ControlAnchor;
import com.selnotia.spreadsheet.CellStyleApplier;
import com.selnotia.spreadsheet.RecalcState;
import com.selnotia.spreadsheet.SpreadsheetTable;
import com.selnotia.spreadsheet.WorkbookViewInfo;
import com.selnotia.spreadsheet.MergeList;
import com.selnotia.spreadsheet.ConditionalFormat;
import com.selnotia.spreadsheet.RowIndex;
import com.selnotia.spreadsheet.Options;
import com.selnotia.spreadsheet.Comment;
import com.selnotia.spreadsheet.SheetOptions;
import com.selnotia.spreadsheet.TextRun;
import com.selnotia.spreadsheet.RowInfo;
import com.selnotia.spreadsheet.PageSetup;
import com.selnotia.spreadsheet.SheetInfo;
import com.selnotia.spreadsheet.ShapeKind;
import com.selnotia.spreadsheet.StyleSource;
import com.selnotia.spreadsheet.SheetViewInfo;
import com.selnotia.util.TextBuffer;
import com.selnotia.drawing.DrawingGroup;
import com.selnotia.drawing.ShapeContainer;
import com.selnotia.io.TextOutput;
import com.selnotia.layout.TextLayout;
import com.selnotia.layout.TextMeasurer;
import com.selnotia.ss.cells.CellMoveTracker;
import com.selnotia.spreadsheet.EntryList;
import com.selnotia.spreadsheet.SheetObject;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.ss.view.SheetView;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedHolder;
import com.selnotia.util.SharedItem;
import com.selnotia.util.TypedList;
import java.util.HashMap;
import com.selnotia.AutoFilter;
import com.selnotia.RangeArea;
import com.selnotia.SheetVarType;
import com.selnotia.drawing.ShapeRef;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.iter.Filters;
import com.selnotia.props.PropertyMap;
import com.selnotia.rules.CellBucketMap;
import com.selnotia.rules.RuleSet;
import com.selnotia.rules.data.DataEntry;
import com.selnotia.rules.formatting.FormatConfig;
import com.selnotia.rules.formatting.FormatEntry;
import com.selnotia.l.slicer.SlicerStyle;
import com.selnotia.ss.area.AreaEntry;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.style.FontFormat;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.RangeTree;
import com.selnotia.style.RgbColor;
import com.selnotia.util.MutableArray;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The main {@link com.selnotia.Sheet Sheet} implementation: cells, row and column
 * layout, conditional formats, drawings and sheet protection.
 */
public class Sheet2 extends SheetBase implements Sheet {
    private SheetData sheetData;

    /**
     * Scratch range refilled by getActiveRange, getLastRow, getLastCol, getLastDataRow and
     * getLastDataCol through computeUsedRange or computeDataRange, so its contents belong to
     * whichever of these ran last.
     */
    public CellRange2 selection;
    /**
     * Shared output buffer for getText, getEntry and getFormattedText; each fills it and returns
     * its toString, so the buffer contents are replaced by the next such call.
     */
    public TextRunBuilder textBuffer;
    /**
     * Created in initCaches from the workbook's engine, so it exists only after the workbook has
     * been stored.
     */
    public CharBuffer formatStore;

    public DrawingStore drawingStore;

    /**
     * Three-slot caches set up in initCaches; only cellFormats gets its three CellData objects
     * there, while cachedColumns and rowStyles start as arrays of null.
     */
    CellData[] cellFormats;

    CellData[] cachedColumns;

    CellData[] rowStyles;

    /**
     * Set to the sort rectangle for the duration of sortRangeByKeys and put back to null in its
     * finally block.
     */
    CellRange2 lastRange;
    /**
     * Holds the byRow argument of the last sortRangeByKeys call that got past its key-count check.
     */
    boolean dirty;

    /**
     * Only non-null while sortRangeByKeys runs, where it is reused as the permutation index: after
     * sorting, slot k names the source row or column whose cells land at position start + k.
     */
    int[] rowHeights;
    /**
     * One-element out-parameter handed to the calc engine's parse call; setCellParsed puts -1 in
     * slot 0 first, and a value of 0 or more left there afterwards is used as a workbook fill
     * index.
     */
    short[] colFlags = new short[1];

    int rowCount;
    int colCount;
    public final Workbook workbook;
    /**
     * Position of the sheet in its workbook; refreshRangeFull sends no notification while it is
     * negative.
     */
    int sheetIndex;
    boolean hidden;
    boolean dirty2;

    public RowIndex rowInfo;
    public RowIndex colInfo;
    public CellRow.Table rowTable = new CellRow.Table();

    /**
     * Holds the conditional-format lists (MergeList) by position, so an index returned by
     * countRange or passed to findListener is a position here, from 0 to countRows() - 1.
     */
    public final RangeListener.Dispatcher changeNotifier = new RangeListener.Dispatcher();
    CalcState calcState;
    /**
     * Spatial index of the sheet's Selection entries; CellWalker, applyRangeFormat,
     * clearRangeFormat, getCellAt and forEachCellWith all query it by rectangle.
     */
    public final RangeBuilder cellIndex;

    /**
     * Group used as CellWalker's refBuffer. The size is read before super.refreshAll runs, so the
     * sheet-level changed event fires when entries had been queued, whatever refreshAll leaves
     * behind.
     */
    private class ChangeNotifier extends Selection.SelectionGroup {

        @Override
        protected void refreshAll() {
            boolean has = size() > 0;
            super.refreshAll();
            if(has) {
                    Sheet2.this.changeNotifier.fireChanged();
            }
        }
    }

    /**
     * Copy support: createCopy builds a blank sheet through newInstance and wraps it in a new
     * SheetCopier, and copyFrom then fills that sheet from the source copier's sheet.
     */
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
            // A CopyContext bound to the destination and source sheets is built here, and only the
            // flag of the incoming context is carried over to it before copy runs.
            CopyContext context = (CopyContext) _copyInfo;
            SheetCopier srcSheet = (SheetCopier) src;
            CopyContext copyContext = new CopyContext(getSheet(), srcSheet.getSheet());
            if (context.hasFlag()) copyContext.setFlag();

            getSheet().copy(((SheetCopier) src).getSheet(), copyContext);
        }

        @Override
        public int compare(Const _other) {
            // Two copiers compare equal only when they are the same object; any other argument,
            // including null, gives 1.
            return (_other != this) ? 1 : 0;
        }

        protected SheetCopier(SheetCopier src, CopyInfo _copyInfo) {
            super(src, _copyInfo);
        }
    }

	/**
	 * Per-selection callback for forEachCellWith. applyEdit calls onLeave on every selection that
	 * does not contain the whole target rectangle and returns true, so the walk visits every
	 * entry; a subclass returning false ends the walk early.
	 */
	public static class CellSetter {
		protected boolean applyEdit(Selection cellStyle, Selection.Target target)
				throws com.selnotia.util.SheetException {
			if (!cellStyle.contains(target.getRow(), target.getCol(),
					target.getWidth(), target.getHeight())) {
				cellStyle.onLeave(target);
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

        /**
         * True when both deltas are zero; the constructor then stops before filling any field, and
         * applyShift returns at once.
         */
        private final boolean isNoop;
        private int startRow;
        private int startCol;
        private int endRow;
        private int endCol;
        /**
         * The arithmetic in applyShift and the constructor adds colDelta to row indexes and
         * rowDelta to column indexes, so a nonzero colDelta moves rows and a nonzero rowDelta
         * moves columns.
         */
        private int colDelta;
        private int rowDelta;
        private boolean insertMode;
        private boolean deleteMode;
        private boolean updateFormulas;
        private boolean adjustBorders;

        /**
         * Bit 16 is read as isFormat and bit 32 as isBorder while selections are classified; the
         * whole value is also ORed into the flags passed to updateReferences.
         */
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
        /**
         * Target built once in the constructor and handed to every onInsert, onMove, onShift,
         * onDelete, onWheel and onLeave call; releaseLists sets it back to null.
         */
        private Selection.Target refContext;

        /**
         * Collects printable selections whose display must be refreshed; applyShift calls
         * refreshAll on it in its finally block, and the constructor keeps classifying while its
         * process call returns true.
         */
        private final Selection.SelectionGroup refBuffer;

        /**
         * Valid only in insert or delete mode with exactly one nonzero delta, otherwise it raises
         * AssertionError. A row move such as colDelta = 3, rowDelta = 0 gives ALL; a column move
         * such as colDelta = 0, rowDelta = 2 gives NONE.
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

        /**
         * Releases and empties all nine lists; the constructor calls it at the top of every
         * classification pass, so a repeated pass starts from empty lists instead of appending to
         * the previous pass's results.
         */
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
         * Used for selections lying wholly past the shifted block: onWheel is told about the
         * shift, and printable ones are queued in refBuffer for redisplay.
         */
        private void queueRef(Selection e) throws XlsException {
            e.onWheel(refContext);
            if (e.isPrintable()) {
                refBuffer.add(e);
            }
        }

        /**
         * Used for selections the shift leaves where they are: onLeave is called, and printable
         * ones are still queued in refBuffer for redisplay.
         */
        private void releaseRef(Selection e) throws XlsException {
            e.onLeave(refContext);
            if (e.isPrintable()) {
                refBuffer.add(e);
            }
        }

        /**
         * Carries out the shift prepared by the constructor in stages: tracked selections get
         * beginMove, cells left behind in the target are cleared, cells are moved row by row, row
         * or column info is moved for full-width blocks, inserted areas take neighbouring
         * formatting, each selection list is repositioned, and formula references are rewritten.
         * Screen refresh and view updates follow the try block.
         */
        void applyShift() throws XlsException {
            if (isNoop) {
                return;
            }
            if (startRow > endRow || startCol > endCol) {
                return;
            }

            // hadCol is true when rows move (colDelta nonzero), hadRow when columns move (rowDelta
            // nonzero).
            boolean hadCol = colDelta != 0;
            boolean hadRow = rowDelta != 0;

            // The requested bounds are saved before clamping, because updateReferences at the end
            // must see the original rectangle, not the clipped one.
            int oldStartRow = startRow;
            int oldEndRow = endRow;
            int oldStartCol = startCol;
            int oldEndCol = endCol;

            // Target bounds come from the unclamped fields, so clipping the source does not change
            // where it lands. For example startRow = -1 with colDelta = 2 gives newStartRow = 1
            // while startRow itself is then clamped to 0.
            int newStartRow = startRow + colDelta;
            int newEndRow = endRow + colDelta;
            int newStartCol = startCol + rowDelta;
            int newEndCol = endCol + rowDelta;

            // Source bounds are clipped to the grid, rows 0 to 1048575 and columns 0 to 16383, the
            // same limits the constructor applied to its local copies.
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
            // packCols means the block covers every row and moves sideways, so colInfo can be
            // moved as a whole; packRows means it covers every column and moves up or down, so
            // whole CellRow objects are reassigned instead of single cells.
            boolean packCols = startRow == 0 && endRow == 1048575
                    && rowDelta != 0;
            boolean packRows = startCol == 0 && endCol == 16383
                    && colDelta != 0;
            try {
                // Each fully tracked selection gets beginMove at the lower of the old and new
                // starts; for example startRow = 10 with colDelta = -3 passes row 7, while
                // colDelta = 4 passes row 10.
                for (Selection p1 = fullRefs; p1 != null; p1 = p1.next()) {
                    p1.beginMove(hadCol, hadRow, colDelta >= 0 ? startRow : startRow + colDelta,
                            rowDelta >= 0 ? startCol : startCol + rowDelta);
                }

                // Tracked bottomRefs start their move at the new start position, since their first
                // edge is set there later.
                for (Selection o = bottomRefs; o != null; o = o.next()) {
                    if (!o.isTracked())
                        continue;
                    o.beginMove(hadCol, hadRow, startRow + colDelta,
                            startCol + rowDelta);
                }

                // leftRefs that span the whole moving axis are skipped here, mirroring the same
                // test before endMove further down.
                for (Selection o = leftRefs; o != null; o = o.next()) {
                    if (!o.isTracked())
                        continue;
                    if ((hadCol && !o.spans(false))
                            || (hadRow && !o.spans(true))) {
                        o.beginMove(hadCol, hadRow, startRow, startCol);
                    }
                }

                // Parts of the target not covered by the source are cleared first. Moving rows 5
                // to 9 down by 2 gives target rows 7 to 11; the subtraction leaves rows 10 and 11,
                // whose old contents would otherwise survive the move.
                CellRange2[] xbl = targetRange.subtract(sourceRange);
                for (int i = 0; i < xbl.length; ++i) {
                    CellRange2 pRgn = xbl[i];
                    Sheet2.this.clearRegionOp(pRgn.getFirstRow(), pRgn.getFirstCol(), pRgn.getLastRow(),
                            pRgn.getLastCol(), pRgn.getType(), (short) 6,
                            (short) 7, false, false, true, false);
                }

                // Rows at or past getRowCount hold no cells, so the row loop is limited to
                // existing rows; if nothing is left the cell move is skipped.
                if (sourceRange.getLastRow() >= rowCount) {
                    sourceRange.setLastRow(rowCount - 1);
                }
                if (sourceRange.getLastRow() >= sourceRange.getFirstRow()) {
                    // The row table is sized to the last destination row before any row is looked
                    // up or created there.
                    Sheet2.this.setRowCount(sourceRange.getLastRow() + colDelta);

                    int stepY = 1;
                    int stepX = 1;
                    // When moving forward the loops run from the far end so no cell is overwritten
                    // before it is moved. Moving rows 5 to 9 down by 2 handles row 9 first (into
                    // 11), then 8 (into 10); going upward from row 5 would place row 5 onto row 7
                    // before row 7 had been moved.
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
                        // The source slot is emptied before the row object is placed at its
                        // destination.
                        if (packRows) {
                            Sheet2.this.putRow(y, (CellRow) null);
                            Sheet2.this.putRow(y + colDelta, row);
                        } else {
                            // A sideways move stays inside each row: moveCells shifts endCol -
                            // startCol + 1 cells by rowDelta and shrink trims the row afterwards.
                            if (colDelta == 0) {
                                if (row != null) {
                                    row.moveCells(startCol, startCol + rowDelta,
                                            endCol - startCol + 1);
                                    row.shrink();
                                }
                            } else {
                                // xmax is the last column that can hold a cell to move. For a null
                                // row the short-circuit leaves it at -1, which is always below
                                // startCol, so only the destination cells are cleared.
                                int xmax = -1;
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
                                    // The destination row is created if needed and grown to the
                                    // last target column before cells are written; each cell is
                                    // taken out of the source row, and empty sources clear the
                                    // destination so stale cells do not remain.
                                    CellRow dest = Sheet2.this.ensureRow(y
                                            + colDelta);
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

                                        if (x == ex) {
                                            break;
                                        }

                                        x += stepX;
                                    }
                                }

                                // Both the source and destination rows are marked dirty because
                                // both changed.
                                Sheet2.this.rowTable.markDirty(y);
                                Sheet2.this.rowTable.markDirty(y + colDelta);
                            }
                        }

                        // sourceRange may have been flipped, so its last row is the final row in
                        // walking order; the sheet is trimmed once the loop reaches it.
                        if (y == sourceRange.getLastRow()) {
                            Sheet2.this.shrink();
                            break;
                        }

                        y += stepY;
                    }
                }

                // For full-width blocks the row (or column) info is moved as a whole, with the
                // destination start as the first argument and the source start as the second.
                if (packRows) {
                    rowInfo.move(startRow + colDelta, startRow,
                            endRow - startRow + 1);
                }
                if (packCols) {
                    colInfo.move(startCol + rowDelta, startCol,
                            endCol - startCol + 1);
                }

                // sourceRange is reset to the clamped original bounds, undoing any flip and the
                // earlier row clipping, before it is reused for clearing and refreshing.
                sourceRange.setBounds(startRow, startCol, endRow, endCol);

                // After an insert, the row or column just before the insertion point is paired
                // with the new cells so they pick up its formatting. For example inserting 3 rows
                // at row 10 gives toRng = row 9 and fromRng = rows 10 to 12; an insert at row 0 or
                // column 0 has no such neighbour and is skipped.
                if (insertMode) {

                    boolean needUpdate = false;
                    {
                        CellRange2 fromRng = new CellRange2(startRow,
                                startCol, endRow, endCol);
                        CellRange2 toRng = new CellRange2(fromRng);

                        if (colDelta != 0) {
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
                                // copyRegion's checked exception cannot leave this block as it
                                // stands, so it is rethrown unchecked.
                                throw new com.selnotia.util.XlsRuntimeException(te);
                            }

                            new RangeFormatter(Sheet2.this, fromRng,
                                    colDelta != 0).apply(false);
                        }
                    }

                } else if (!deleteMode && Sheet2.this.hidden && adjustBorders) {
                    // For a plain move with hidden and adjustBorders set, the cells of the source
                    // no longer covered by the target are cleared.
                    CellRange2[] xbl2 = sourceRange.subtract(targetRange);
                    for (int i = 0; i < xbl2.length; ++i) {
                        CellRange2 pRgn = xbl2[i];

                        Sheet2.this.clearRegionOp(pRgn.getFirstRow(), pRgn.getFirstCol(), pRgn.getLastRow(),
                                pRgn.getLastCol(), pRgn.getType(), (short) 0,
                                (short) 7, true, false, true, false);
                    }
                }

                // Every repositioning below changes bounds only between detach and attach, the
                // same pattern clearRangeFormat uses with remove and insert around shiftEnd, so
                // the index holds the new coordinates. leftRefs are offset by the full move;
                // tracked ones not spanning the moving axis get endMove.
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

                // A movedRefs entry matching shiftSide would be an error, so it raises
                // AssertionError.
                for (Selection q = movedRefs; q != null; q = q.next()) {
                    if (q.matches(shiftSide())) {
                        throw new AssertionError();
                    }
                    q.detach(Sheet2.this, true);
                    // The condition groups as (deleteMode && hadRow) ? lastCol < startCol :
                    // lastRow < startRow. An entry ending before the block is cut to end just
                    // before the new start, for example newStartRow = 4 gives last row 3; other
                    // entries move with the block.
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
                // Each inserted entry must be one row (or one column) thick, else AssertionError.
                // It is copied once per inserted line at offsets N down to 1; with colDelta = 3
                // copies land 3, 2 and 1 rows below it.
                for (Selection q = insertedRefs; q != null; q = q.next()) {
                    if (hadRow ? (q.getLastCol() != q.getFirstCol())
                            : (q.getLastRow() != q.getFirstRow())) {
                        throw new AssertionError();
                    }
                    int i;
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
                // Shifted entries must be one line thick and untracked. The entry moves with the
                // block first, then copies are made at offsets -N to -1 from its new place; with
                // colDelta = 3 the copies fill the three rows just above it, which are the
                // inserted rows.
                for (Selection q = shiftedRefs; q != null; q = q.next()) {
                    if (hadRow ? (q.getLastCol() != q.getFirstCol())
                            : (q.getLastRow() != q.getFirstRow())) {
                        throw new AssertionError();
                    }
                    if (q.isTracked()) {
                        throw new AssertionError();
                    }

                    q.offset(colDelta, rowDelta);
                    int i;
                    int N = hadRow ? -rowDelta : -colDelta;
                    for (i = N; i < 0; i++) {
                        Selection e = q.duplicate(shiftSide(), true);
                        e.offset(hadRow ? 0 : i, hadRow ? i : 0);
                        e.attach(Sheet2.this, false);
                    }
                }

                // rightRefs become empty along the moving axis: first = newStart and last =
                // newStart - 1, so newStartRow = 4 gives rows 4 to 3.
                for (Selection r = rightRefs; r != null; r = r.next()) {
                    r.detach(Sheet2.this, true);
                    if (hadRow) {
                        r.setFirstCol(newStartCol);
                        r.setLastCol(newStartCol - 1);
                    } else {
                        r.setFirstRow(newStartRow);
                        r.setLastRow(newStartRow - 1);
                    }
                    r.attach(Sheet2.this, true);
                }

                // Only the first edge of bottomRefs is moved to the new start; their last edge
                // stays, and tracked ones then get endMove.
                for (Selection w = bottomRefs; w != null; w = w.next()) {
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

                // topRefs are moved with the block, then their first edge is pinned to the new
                // start.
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

                // Fully tracked entries end the move started for them before the cell move, at the
                // new start position.
                for (Selection o = fullRefs; o != null; o = o.next()) {
                    o.detach(Sheet2.this, true);
                    o.endMove(hadCol, hadRow, newStartRow, newStartCol);
                    o.attach(Sheet2.this, true);
                }

                // Deleted entries are detached and not attached again.
                for (Selection q = deletedRefs; q != null; q = q.next()) {
                    q.detach(Sheet2.this, false);
                }

                // References are rewritten from the original rectangle to the same rectangle
                // offset by the deltas; bit 1 marks a delete, bit 128 an insert, and shiftFlags
                // adds the caller's bits.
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
                refBuffer.refreshAll();

                if (!completed) {
                    releaseLists();
                    Sheet2.this.workbook.finishLoad();
                }
            }

            // A full-width move refreshes the whole layout; otherwise the old row span and the
            // moved row span are refreshed, with normalize keeping first and last in order after
            // the offset.
            if (packRows | packCols) {
                Sheet2.this.updateLayout(false, true);
            } else {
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
         * Hands each list to RangeBuilder.release and drops refContext; called when the
         * constructor finds an empty rectangle and when applyShift fails.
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

        /**
         * Classifies every Selection touching the source or target rectangle into the lists
         * applyShift processes, calling the matching on* callback for each. Arguments are the
         * source rectangle, the deltas, the insert and delete modes, whether formulas are updated,
         * adjustBorders and shiftFlags. Throws XlsException "InsertShiftOffWorkbook" when an
         * insert would push an entry past the grid edge.
         */
        CellWalker(int _startRow, int _startCol, int _endRow, int _endCol,
                int _colDelta, int _rowDelta, boolean _isInsert,
                boolean _isDelete, boolean _adjustFormulas, boolean _shiftBorder, int _shiftFlags)
                throws XlsException {
            // refBuffer is final, so it is assigned before the no-op return.
            refBuffer = new ChangeNotifier();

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
            boolean isFormat = (_shiftFlags & 16) != 0;
            boolean isBorder = (_shiftFlags & 32) != 0;
            boolean hadRow = _rowDelta != 0;

            // Only the local copies are clamped; the fields keep the requested values and
            // applyShift clamps them again itself.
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

            // After clamping, an empty rectangle leaves nothing to classify.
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

            // create is called through an expression of type Selection.Target whose value is null,
            // which Java evaluates without a receiver only when create is static.
            refContext = ((Selection.Target) null).create(Sheet2.this, _startRow, _startCol, _endRow, _endCol, Sheet2.this, newStartRow, newStartCol, _isInsert, _isDelete);
            // Classification repeats while refBuffer.process returns true for the two rectangles;
            // clearRefLists at the top of each pass empties the lists first.
            do {
                clearRefLists();

                // The cursor covers entries touching the source or target rectangle and must be
                // closed, which happens after the loop and before the overflow exception.
                com.selnotia.style.RangeIndex.Cursor iter = Sheet2.this.cellIndex.createRange(null,
                        sourceRange, targetRange);
                while (iter.hasNext()) {
                    Selection e = (Selection) iter.next();

                    // f1 tells whether the entry passes contains for the source rectangle, f2
                    // whether it passes for the target.
                    boolean f1 = e.contains(_startRow, _startCol, _endRow, _endCol);
                    boolean f2 = e.contains(newStartRow, newStartCol, newEndRow, newEndCol);

                    // Insert mode. An entry passing contains for the strip from the source start
                    // to the sheet edge (last column for a column shift, last row for a row shift)
                    // is sorted into shiftedRefs, movedRefs, leftRefs or fullRefs in that order of
                    // preference.
                    if (_isInsert) {
                        if (f1 || f2) {
                            if (e
                                    .contains(_startRow, _startCol,
                                            hadRow ? newEndRow : 1048575,
                                            hadRow ? 16383 : newEndCol)) {
                                // f3 is true when isFormat is set, or when isBorder is clear and
                                // the entry starts on an edge; f4 is then reused to mean the entry
                                // starts exactly at the source start. Both are needed for the
                                // shifted and moved groups.
                                boolean f4 = !isBorder && e.isEdgeStart(hadRow);
                                boolean f3 = isFormat || f4;
                                f4 = hadRow ? e.getFirstCol() == _startCol
                                        : e.getFirstRow() == _startRow;
                                if (f4 && f3
                                        && e.matches(shiftSide())) {
                                    e.onInsert(refContext);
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
                            // An entry touching neither rectangle that starts at or after the
                            // source start along the moving axis is only told about the shift and
                            // queued for redisplay.
                            if (hadRow ? e.getFirstCol() >= _startCol : e
                                    .getFirstRow() >= _startRow) {
                                queueRef(e);
                            } else if (hadRow ? (e.getFirstCol() < _startCol
                                    && e.getFirstRow() >= _startRow && e.getLastRow() <= _endRow)
                                    : (e.getFirstRow() < _startRow
                                            && e.getFirstCol() >= _startCol && e.getLastCol() <= _endCol)) {
                                // Entries before the start but within the block's other span
                                // either grow with the insert (movedRefs) when they span the
                                // moving axis and are not printable, or stay put (released, and
                                // kept in fullRefs if tracked).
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

                        // Entries moving with the block must still fit. With rowDelta = 5 and an
                        // entry ending at column 16380, 16383 - 5 = 16378 is below 16380, so the
                        // cursor is closed and the insert is refused.
                        if (leftRefs == e || movedRefs == e) {
                            if (hadRow ? (16383 - _rowDelta < e.getLastCol())
                                    : (1048575 - _colDelta < e.getLastRow())) {
                                iter.close();
                                throw new XlsException("InsertShiftOffWorkbook");
                            }
                        }
                    } else if (_isDelete) {
                        // Delete mode. Entries containing the source move in whole (leftRefs) or
                        // stay tracked (fullRefs); entries touching only the target are sorted by
                        // where their last edge falls relative to the deleted block.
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
                                // An entry whose last edge reaches the block start goes to topRefs
                                // when it spans the moving axis; otherwise untracked ones are
                                // released, and tracked ones go to bottomRefs if movable or
                                // fullRefs if not.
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
                            // Outside both rectangles, delete mode measures against the new start
                            // instead of the old one, since the block closes up toward it.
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
                        // Plain move. Unlocked entries containing the source move with it if
                        // movable; unlocked entries of type 7 touching only the target are
                        // deleted; all others are released in place.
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

                // Second pass for inserts: entries on the line just before the insertion (column
                // startCol - 1 for a column shift, row startRow - 1 for a row shift) may have to
                // extend into the inserted cells.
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
                        // Such an entry is taken when isBorder is set, or when isFormat is clear
                        // and it ends on an edge; matching shiftSide sends it to insertedRefs to
                        // be copied into each new line, and canExtend sends it to movedRefs.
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

    private CellWalker cellWalker;
    CellData[] rowCells;
    CellData[] colCells;
    Bounds scratchRange;
    private final Bounds bufferRange;
    private final Bounds anchorRange;
    private EditState editState;
    SheetSettings settings;
    int topRow;
    int leftCol;
    public boolean lotusEvaluation;
    boolean sheetProtected;
    /**
     * Bit set means the action is forbidden; the bits only take effect while sheetProtected is
     * true, as isAllowed shows, and SheetFlags maps each bit to an action.
     */
    int protectionFlags;
    boolean frozen;
    /**
     * A value of 0 makes isPasswordProtected false even when the sheet is protected.
     */
    short passwordHash;
    /**
     * setHiddenState accepts only 0, 1 or 2, and 0 counts as visible when it looks for another
     * visible sheet.
     */
    short hiddenState;
    public short sheetType;
    String sheetName;
    String codeName;
    /**
     * cachedA holds the drawing container returned by getDrawingContainer and cachedB the group
     * returned by formatGroup; hasDrawing and hasAnyCells report whether each is present.
     */
    private final CachedConst cachedA;
    private final CachedConst cachedB;
    PageSetup pageSetup;

    public String label;
    public Integer zoomScale;
    public String description;

    /**
     * Groups worksheet-level protection and layout flags (what a user is allowed to do).
     */
    public class SheetFlags {
        private SheetFlags() {
        }

        public void setZoomScale(int value) {
            zoomScale = value;
        }

        /**
         * The new width is stored as the column default and then pushed into the default RowInfo
         * with its existing flags and options, so both stay in step.
         */
        public void setDefaultColWidth(int width) {
            colInfo.setDefaultSize(width, false);
            RowInfo info = colInfo.getDefaultInfo();
            info.apply(width, info.flags, info.getOptions());
        }

        /**
         * Same steps as setDefaultColWidth, but the row default is written straight into the
         * defaultSize field.
         */
        public void setDefaultRowHeight(int height) {
            rowInfo.defaultSize = height;
            RowInfo info = rowInfo.getDefaultInfo();
            info.apply(height, info.flags, info.getOptions());
        }

        public void setCustomRowHeight(boolean custom) {
            rowInfo.customDefault = custom;
        }

        /**
         * The workbook is marked modified before the column range changes; the trailing arguments
         * false and 0.0 distinguish this call from setRowInfo, which passes a custom width.
         */
        public void setColInfo(int firstIndex, int lastIndex, boolean hidden, boolean collapsed, int outlineLevel, CellData format, int size, boolean customSize, boolean bestFit) {
            workbook.markModified(false);
            colInfo.setRange(firstIndex, lastIndex, hidden, collapsed, outlineLevel, format, size, customSize, bestFit, false, 0.0D);
        }

        public void setRowInfo(int firstIndex, int lastIndex, boolean hidden, boolean collapsed, int outlineLevel, CellData format, int size, boolean customSize, boolean bestFit, double customWidth) {
            workbook.markModified(false);
            rowInfo.setRange(firstIndex, lastIndex, hidden, collapsed, outlineLevel, format, size, customSize, bestFit, false, customWidth);
        }

        /**
         * Each is/set pair below maps one bit of protectionFlags: allowed means the bit is clear.
         * For example setSelectLockedCells(false) sets bit 1, after which isAllowed(1) is false
         * while the sheet is protected.
         */
        public boolean isSelectLockedCells() {
            return (protectionFlags & 1) == 0;
        }

        public void setSelectLockedCells(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~1;
            } else {
                protectionFlags |= 1;
            }

        }

        public boolean isSelectUnlockedCells() {
            return (protectionFlags & 2) == 0;
        }

        public void setSelectUnlockedCells(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~2;
            } else {
                protectionFlags |= 2;
            }

        }

        public boolean isFormatCells() {
            return (protectionFlags & 4096) == 0;
        }

        public void setFormatCells(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~4096;
            } else {
                protectionFlags |= 4096;
            }

        }

        public boolean isFormatColumns() {
            return (protectionFlags & 256) == 0;
        }

        public void setFormatColumns(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~256;
            } else {
                protectionFlags |= 256;
            }

        }

        public boolean isFormatRows() {
            return (protectionFlags & 512) == 0;
        }

        public void setFormatRows(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~512;
            } else {
                protectionFlags |= 512;
            }

        }

        public boolean isInsertColumns() {
            return (protectionFlags & 4) == 0;
        }

        public void setInsertColumns(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~4;
            } else {
                protectionFlags |= 4;
            }

        }

        public boolean isInsertRows() {
            return (protectionFlags & 8) == 0;
        }

        public void setInsertRows(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~8;
            } else {
                protectionFlags |= 8;
            }

        }

        public boolean isInsertHyperlinks() {
            return (protectionFlags & 16) == 0;
        }

        public void setInsertHyperlinks(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~16;
            } else {
                protectionFlags |= 16;
            }

        }

        public boolean isDeleteColumns() {
            return (protectionFlags & 32) == 0;
        }

        public void setDeleteColumns(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~32;
            } else {
                protectionFlags |= 32;
            }

        }

        public boolean isDeleteRows() {
            return (protectionFlags & 128) == 0;
        }

        public void setDeleteRows(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~128;
            } else {
                protectionFlags |= 128;
            }

        }

        /**
         * Use the 'sort' commands
         */
        public boolean isSort() {
            // Bit 64 of protectionFlags; clear means sorting is allowed.
            return (protectionFlags & 64) == 0;
        }


        public void setSort(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~64;
            } else {
                protectionFlags |= 64;
            }

        }

        public boolean isAutoFilter() {
            return (protectionFlags & 8192) == 0;
        }

        public void setAutoFilter(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~8192;
            } else {
                protectionFlags |= 8192;
            }

        }

        public boolean isPivotTables() {
            return (protectionFlags & 1024) == 0;
        }

        public void setPivotTables(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~1024;
            } else {
                protectionFlags |= 1024;
            }

        }

        public boolean isObjects() {
            return (protectionFlags & 16384) == 0;
        }

        public void setObjects(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~16384;
            } else {
                protectionFlags |= 16384;
            }

        }

        /**
         * Separate from the bit mask: sheetProtected decides whether the bits are checked at all.
         */
        public boolean isProtectedFlag() {
            return sheetProtected;
        }

        public void setProtectedFlag(boolean value) {
            sheetProtected = value;
        }

        public boolean isScenarios() {
            return (protectionFlags & 2048) == 0;
        }

        public void setScenarios(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~2048;
            } else {
                protectionFlags |= 2048;
            }

        }

        /**
         * 16-bit password hash
         */
        public short getPasswordHash() {
            return passwordHash;
        }

        /**
         * 16-bit password hash
         */
        public void setPasswordHash(short hash) {
            passwordHash = hash;
        }

        public boolean isChartSheetFlag() {
            return isChartSheet();
        }

        /**
         * Reflects rowInfo.isSizeSet, while setRowHeightSet writes the sizeSet field directly.
         */
        public boolean isRowHeightSet() {
            return rowInfo.isSizeSet();
        }

        public void setRowHeightSet(boolean value) {
            rowInfo.sizeSet = value;
        }

        public boolean isColWidthSet() {
            return colInfo.isSizeSet();
        }

        public void setColWidthSet(boolean value) {
            colInfo.sizeSet = value;
        }

    }

    public final ShapeHost getOwner() {
        return this.layoutCache;
    }

    /**
     * The reference must be a SheetModel; any other ShapeHost makes the cast throw
     * ClassCastException.
     */
    public static Sheet2 fromRef(ShapeHost ref) {
        return ((SheetModel) ref).getSheet();
    }

    public static byte getMaxLevel() {
        return 64;
    }

    @Override
    public void addColPageBreak(int col) {
        this.pageSetup.getColBreaks().add(col);
    }

    /**
     * True for 0 through 13 and false for anything else, such as 14 or -1; cases 0 to 13 fall
     * through into default, which returns the value set.
     */
    private boolean hasFlag(short flag) {
        boolean flags = false;
        switch (flag) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                flags = true;
            default:
                return flags;
        }
    }

    /**
     * Only types 0, 1, 2, 4, 5 and 7 create a shape; other values from 0 to 13 throw "Unsupported"
     * and values outside that range throw error 37. The requested type is remapped to a container
     * kind: 0 gives 2, 1 gives 0, 2 gives 1, 5 gives 3, 4 uses createShapeOfKind(5) and 7
     * createBasicShape.
     */
    public Shape addShape(short sType, double x1, double y1, double x2, double y2) throws XlsException {
        if (!this.hasFlag(sType)) {
            throw new XlsException((short) 37);
        } else {
            ControlAnchor ctr = new ControlAnchor();
            ctr.setPosition(x1, y1, x2, y2);
            Shape shp;

            switch (sType) {
                case 0:
                    shp = this.getDrawingContainer().createShape((short) 2, ctr);
                    break;
                case 1:
                    shp = this.getDrawingContainer().createShape((short) 0, ctr);
                    break;
                case 2:
                    shp = this.getDrawingContainer().createShape((short) 1, ctr);
                    break;
                case 4:
                    shp = this.getDrawingContainer().createShapeOfKind(5, ctr);
                    break;
                case 5:
                    shp = this.getDrawingContainer().createShape((short) 3, ctr);
                    break;
                case 7:
                    shp = this.getDrawingContainer().createBasicShape(ctr);
                    break;
                case 3:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                default:
                    throw new XlsException("Unsupported");
            }
            return shp;
        }
    }

    @Override
    public void addRowPageBreak(int row) {
        this.pageSetup.getRowBreaks().add(row);
    }

    @Override
    public void clearRange(int row1, int col1, int row2, int col2, short clearType) throws XlsException {
        // Delegates to clear with the rectangle and clearType; the remaining arguments are fixed.
        this.clear(row1, col1, row2, col2, false, (short) 0, clearType, true);
    }

    /**
     * array is read relative to the rectangle: array[row - firtRow][col - firstCol]. Filling rows
     * 2 to 3 and columns 1 to 4 needs a 2 by 4 array or larger, else
     * ArrayIndexOutOfBoundsException. Rows are created and reserved up to lastCol before any value
     * is written.
     */
    @Override
    public void copyDataFromArray(int firtRow, int firstCol, int lastRow, int lastCol, double[][] array) throws XlsException {
        ensureRowCapacity(lastRow);

        for (int row = firtRow; row <= lastRow; ++row) {
            this.getOrCreateRow(row).reserve(lastCol);

            for (int col = firstCol; col <= lastCol; ++col) {
                this.setNumber(row, col, array[row - firtRow][col - firstCol]);
            }
        }
    }

    /**
     * Same relative indexing as copyDataFromArray; values come from getCellNumber with its last
     * argument true.
     */
    @Override
    public void copyDataToArray(int firtRow, int firstCol, int lastRow, int lastCol, double[][] array) throws XlsException {
        for (int row = firtRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                array[row - firtRow][col - firstCol] = this.getCellNumber(row, col, true);
            }
        }
    }

    /**
     * The two rectangles are written into the shared anchorRange (source) and bufferRange
     * (destination) fields, and any RuntimeException is wrapped in XlsException.
     */
    @Override
    public void copyRange(int firstRowDest, int firstColDest, int lastRowDest, int lastColDest, Sheet sheetSrc, int firstRowSrc, int firstColSrc, int lastRowSrc, int lastColSrc, short options) throws XlsException {
        try {
            this.anchorRange.set(firstRowSrc, firstColSrc, lastRowSrc, lastColSrc);
            this.bufferRange.set(firstRowDest, firstColDest, lastRowDest, lastColDest);
            this.copyRange(this.bufferRange, sheetSrc, this.anchorRange, null, (short) 0, false, options, false);
        } catch (RuntimeException ex) {
            throw new XlsException(ex);
        }
    }

    @Override
    public StyleSource getActiveRange() {
        // The used range is recomputed into the shared selection field before it is wrapped.
        this.computeUsedRange(this.selection);
        return new StyleSource(this.selection, this);
    }

    /**
     * Returns null when the cell is empty, is not part of an array formula, or its array formula
     * reports invalid.
     */
    @Override
    public StyleSource getArrayFormulaRange(int aRow, int aCol) {
        CellRecord cell = this.getCell(aRow, aCol);
        ArrayFormula owner = cell == null ? null : cell.getArrayFormula();
        return owner != null && owner.isValid() ? new StyleSource(owner.getFirstRow(), owner.getFirstCol(), owner.getLastRow(), owner.getLastCol(), this) : null;
    }

    @Override
    public SheetBook getBook() {
        return this.workbook;
    }

    @Override
    public int getColOutlineLevel(int col) {
        return this.colInfo.getOutlineLevel(col);
    }

    @Override
    public short getColOutlineType(int col) {
        return this.colInfo.getOutlineType(col);
    }

    @Override
    public int getColWidth(int col) {
        return this.colInfo.getSize(col);
    }

    @Override
    public CellFormat[] getConditionalFormats(int arow, int acol) {
        return this.getConditionalFormats(new Bounds[]{new Bounds(arow, acol)});
    }

    /**
     * Every area must map to the same list index through countRange. If all give index 3, list 3's
     * formats are returned; if none touch any list, an empty array; if one area gives -2 or two
     * areas disagree (say 3 and 1), one CellFormat with type 0 and operator 0 marks the mix.
     */
    @Override
    public CellFormat[] getConditionalFormats(Bounds[] areas) {
        int bounds = -1;

        for (int cfs = 0; cfs < areas.length; ++cfs) {
            Bounds area = areas[cfs];
            int index = this.countRange(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
            if (index == -2 || cfs > 0 && index != bounds) {
                bounds = -2;
                break;
            }

            bounds = index;
        }

        if (bounds >= 0) {
            MergeList formats = this.findListener(bounds);
            return formats.getFormats(this.getBook().getFormatTable());
        } else if (bounds == -1) {
            return new CellFormat[0];
        } else {
            CellFormat mixed = new CellFormat(this);
            mixed.setType((short) 0);
            mixed.setOperator((short) 0);
            return new CellFormat[]{mixed};
        }
    }

    /**
     * Returns the index of the conditional format covering the whole range, -1 if none
     * touches it, or -2 if the range is covered only partly or by several formats.
     */
    public int countRange(int aRow, int aCol, int lastRow, int lastCol) {
        // Lists are scanned from the last to the first. Within each list only the last
        // intersecting range is checked: it must contain both corners of the query, and no earlier
        // list may have matched, else -2. For A2:B3 inside list 4's range A1:C5 with no other list
        // touching, the result is 4.
        int id = -1;
        int cnt = this.countRows();

        label46:
        do {
            while (true) {
                MergeList mf;
                do {
                    if (cnt-- <= 0) {
                        return id;
                    }

                    mf = this.findListener(cnt);
                } while (!mf.intersects(aRow, aCol, lastRow, lastCol));

                int i = mf.getRangeCount();

                Bounds ma;
                do {
                    if (i-- <= 0) {
                        continue label46;
                    }

                    ma = mf.getRange(i);
                } while (!ma.intersects(aRow, aCol, lastRow, lastCol));

                if (id != -1 || !ma.contains(aRow, aCol) || !ma.contains(lastRow, lastCol)) {
                    return -2;
                }

                id = cnt;
            }
        } while (true);
    }

    /**
     * The list is appended, so its index is the previous countRows().
     */
    public void addConditionalFormat(MergeList info) {
        this.changeNotifier.add((Object) info);
    }

    public MergeList findListener(int index) {
        return this.changeNotifier.get(index);
    }

    /**
     * Returns the lowest-indexed list whose matches accepts the range, or null.
     */
    public MergeList findFormatByRange(Bounds range) {
        int cnt = this.countRows();

        for (int i = 0; i < cnt; ++i) {
            MergeList mf = this.findListener(i);
            if (mf.matches(range)) {
                return mf;
            }
        }

        return null;
    }

    /**
     * Returns the lowest-indexed list with a range found for the given bounds, or null.
     */
    public MergeList findFormatByCell(Bounds cell) {
        int cnt = this.countRows();

        for (int i = 0; i < cnt; ++i) {
            MergeList mf = this.findListener(i);
            if (mf.findRange(cell) != null) {
                return mf;
            }
        }

        return null;
    }

    public int countRows() {
        return this.changeNotifier.size();
    }

    /**
     * Each area of the list is invalidated by its row span only, from the last area to the first.
     */
    void invalidateFormatRows(MergeList mf, boolean markChanged) {
        MergeList mf2 = mf;
        int rCnt = mf2.getRangeCount();

        while (rCnt-- > 0) {
            Bounds mr = mf2.getArea(rCnt);
            this.invalidateRows(mr.getFirstRow(), mr.getLastRow(), false, false, markChanged);
        }

    }

    @Override
    public void setConditionalFormats(CellFormat[] formats, Bounds[] areas) {
        // Existing formats are cleared from the areas first, so the new formats replace rather
        // than add to them.
        this.clearConditionalFormats(areas);
        this.addConditionalFormats(formats, areas);
    }

    @Override
    public void setConditionalFormats(CellFormat[] formats, int row, int col) {
        this.setConditionalFormats(formats, new Bounds[]{new Bounds(row, col)});
    }

    /**
     * Does nothing when cf is null or empty or areas is null. The first list whose hasFormats
     * accepts cf is reused; otherwise a new list gets the formats in order and is appended. Either
     * way the list's ranges are set from all areas.
     */
    public void addConditionalFormats(CellFormat[] cf, Bounds[] areas) {
        if (cf != null && cf.length != 0 && areas != null) {
            MergeList mf = null;
            int cnt = this.countRows();

            int i;
            MergeList candidate;
            for (i = 0; i < cnt; ++i) {
                candidate = this.findListener(i);
                if (candidate.hasFormats(cf)) {
                    mf = candidate;
                    break;
                }
            }

            if (mf == null) {
                mf = MergeList.create(this);

                for (i = 0; i < cf.length; ++i) {
                    mf.addFormat(cf[i]);
                }

                this.changeNotifier.add((Object) mf);
            }

            RangeSet ranges = new RangeSet();

            for (i = 0; i < areas.length; ++i) {
                ranges.add(areas[i]);
            }

            mf.setRanges(ranges);
        }
    }

    /**
     * Always appends a new list, even if an equal one exists. With wholeSheet true, areas may be
     * null and the range set is left empty; the wholeSheet field is only written when true.
     */
    public void appendConditionalFormats(CellFormat[] cf, Bounds[] areas, boolean wholeSheet) {
        if (cf != null && cf.length != 0 && (areas != null || wholeSheet)) {
            MergeList mf = MergeList.create(this);

            int mr;
            for (mr = 0; mr < cf.length; ++mr) {
                mf.addFormat(cf[mr]);
            }

            this.changeNotifier.add((Object) mf);
            RangeSet ranges = new RangeSet();
            if (areas != null) {
                for (mr = 0; mr < areas.length; ++mr) {
                    ranges.add(areas[mr]);
                }
            }

            mf.setRanges(ranges);
            if (wholeSheet) {
                mf.wholeSheet = wholeSheet;
            }
        }
    }

    public void removeConditionalFormat(MergeList info) {
        this.changeNotifier.remove(info);
    }

    public void clearConditionalFormats(Bounds[] ranges) {
        for (int i = 0; i < ranges.length; ++i) {
            this.setRangeStyle(ranges[i]);
        }

    }

    public void setRangeStyle(Bounds range) {
        this.clearRange4(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    /**
     * Rows are repainted before the rectangle is taken out of every intersecting list, walking
     * from the last index to the first.
     */
    public void clearRange4(int startRow, int startCol, int endRow, int endCol) {
        this.repaintRows(startRow, endRow, false, true);
        int idx = this.countRows();

        while (idx-- > 0) {
            MergeList mf = this.findListener(idx);
            if (mf.intersects(startRow, startCol, endRow, endCol)) {
                mf.removeRange(startRow, startCol, endRow, endCol);
            }
        }

    }

    @Override
    public void setColWidthAuto(int firstRow, int firstCol, int lastRow, int lastCol, boolean autoSize) throws XlsException {
        // Auto-fitters are asked in order and the first one returning true ends the loop; if none
        // accepts, nothing changes.
        int cnt = this.workbook.getAutoFitterCount();

        for (int i = 0; i < cnt; ++i) {
            if (this.workbook.getAutoFitter(i).fitColumns(this, firstRow, firstCol, lastRow, lastCol, autoSize)) {
                return;
            }
        }

    }

    public void autoFitRows(int startRow, int startCol, int endRow, int endCol, boolean uniformHeight) throws XlsException {
        // Same order and stopping rule as setColWidthAuto, asking for row heights instead.
        int cnt = this.workbook.getAutoFitterCount();

        for (int i = 0; i < cnt; ++i) {
            if (this.workbook.getAutoFitter(i).fitRows(this, startRow, startCol, endRow, endCol, uniformHeight)) {
                return;
            }
        }

    }

    @Override
    public int getDefaultColWidth() {
        return this.colInfo.getDefaultSize();
    }

    @Override
    public int getDefaultRowHeight() {
        return this.rowInfo.getDefaultSize();
    }

    @Override
    public ShapeGroup getDrawing() {
        return this.getDrawingContainer();
    }

    public final ShapeGroup getDrawingContainer() {
        return (ShapeGroup) this.cachedA.get();
    }

    public final ShapeGroup formatGroup() {
        return (ShapeGroup) this.cachedB.get();
    }

    @Override
    public boolean hasDrawing() {
        return this.cachedA.isPresent();
    }

    public boolean hasAnyCells() {
        return this.cachedB.isPresent();
    }

    public void setDrawing(ShapeGroup shading, LoadContext context) {
        this.cachedA.set(shading);
    }

    public final void clearDrawings() {
        this.cachedA.clear();
        this.cachedB.clear();
    }

    /**
     * When the group belongs to a sheet, each TextShape in it is registered under its own name in
     * the sheet's shape names.
     */
    public final void setFormatGroup(ShapeGroup comments, LoadContext context, boolean isSheet) {
        this.cachedB.set(comments);
        ShapeList shapes = comments.getShapeList();
        if (isSheet && shapes != null) {
            for (int i = 0; i < shapes.size(); ++i) {
                Shape shp = shapes.get(i);
                if (shp instanceof TextShape) {
                    TextShape tctr = (TextShape) shp;
                    String name = tctr.getName();
                    this.getShapeNames().register(name, tctr);
                }
            }
        }

    }

    @Override
    public String getEntry(int aRow, int aCol) {
        this.getEntryText(aRow, aCol, true, (TextBuffer) this.textBuffer);
        return this.textBuffer.toString();
    }

    /**
     * Skips null and deleted slots and returns null when none is live.
     */
    public Shape getFirstShape() {
        for (int i = 0; i < this.cellList.size(); ++i) {
            Shape shp = this.getShapeAt(i);
            if (shp != null && !shp.isDeleted()) {
                return shp;
            }
        }

        return null;
    }

    /**
     * Starts looking at index + 1 and returns the first live shape after index, or null at the end
     * of cellList.
     */
    public Shape createShapeAt(int index) {
        Shape shp;
        do {
            index++;
            if (index >= this.cellList.size()) {
                return null;
            }
            shp = this.getShapeAt(index);
        } while (shp == null || shp.isDeleted());
        return shp;
    }

    @Override
    public String getFormattedText(int row, int col) throws XlsException {
        this.formatCellText(row, col, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    @Override
    public String getFormula(int aRow, int aCol) throws XlsException {
        // The workbook's formula options are used with one extra flag bit added.
        return this.getCellFormula(aRow, aCol, this.workbook.getFormulaOptions().withFlags(536870912));
    }

    @Override
    public short getHiddenState() {
        return hiddenState;
    }

    @Override
    public int getLastCol() {
        this.computeUsedRange(this.selection);
        return this.selection.getLastCol();
    }

    @Override
    public int getLastColForRow(int row) {
        // -1 when the row has no Row object.
        Row rw = this.getRow(row);
        return rw != null ? rw.getLastIndex() : -1;
    }

    @Override
    public int getLastRow() {
        this.computeUsedRange(this.selection);
        return this.selection.getLastRow();
    }

    @Override
    public int getLastDataCol() {
        this.computeDataRange(this.selection, true);
        return this.selection.getLastCol();
    }

    @Override
    public int getLastDataColForRow(int row) {
        // -1 when the row has no Row object; otherwise findLastCell decides.
        Row rw = this.getRow(row);
        return rw != null ? rw.findLastCell() : -1;
    }

    @Override
    public int getLastDataRow() {
        this.computeDataRange(this.selection, true);
        return this.selection.getLastRow();
    }

    @Override
    public boolean getLogical(int aRow, int aCol) throws XlsException {
        return this.getCellLogical(aRow, aCol, true);
    }

    @Override
    public String getName() {
        return this.sheetName;
    }

    @Override
    public String getCodeName() {
        return this.codeName;
    }

    @Override
    public String getNextAvailableSheetName(boolean exclude, boolean findInDrawings) {
        // Candidates are "Sheet" plus a number, starting at 1 when exclude is true or sheetIndex +
        // 1 otherwise, wrapping from 32768 back to 1. For sheetIndex 2 with Sheet3 taken the
        // result is Sheet4. findInDrawings chooses findAnySheet instead of findSheet for the
        // check.
        int number = exclude ? 1 : this.sheetIndex + 1;

        while (true) {
            String candidate = "Sheet" + number;
            if (findInDrawings ? this.workbook.findAnySheet(candidate) == null : this.workbook.findSheet(candidate) == null) {
                return candidate;
            }

            ++number;
            if (number > 32768) {
                number = 1;
            }
        }
    }

    @Override
    public double getNumber(int aRow, int aCol) {
        return this.getCellNumber(aRow, aCol, true);
    }

    @Override
    public int getProtectionFlags() {
        return this.protectionFlags;
    }

    @Override
    public int getRowHeight(int row) {
        return this.rowInfo.getSize(row);
    }

    @Override
    public int getRowOutlineLevel(int row) {
        return this.rowInfo.getOutlineLevel(row);
    }

    @Override
    public short getRowOutlineType(int row) {
        return this.rowInfo.getOutlineType(row);
    }

    @Override
    public int getSheetNumber() {
        return this.sheetIndex;
    }

    @Override
    public short getSheetType() {
        return this.sheetType;
    }

    /**
     * Stores the value as loaded, without the validation, visibility check and refresh done by
     * setHiddenState.
     */
    public void loadHiddenState(short sHidden, LoadContext context) {
        this.hiddenState = sHidden;
    }

    @Override
    public void setHiddenState(short sType) throws XlsException {
        // Setting the current value does nothing. Any other value than 0, 1 or 2 gives error 2.
        if (this.hiddenState != sType) {
            if (sType != 0) {
                if (sType != 1 && sType != 2) {
                    throw new XlsException((short) 2);
                }

                // at least one other sheet has to stay visible
                int cnt = this.workbook.getSheetCount();
                // Searches the sheets from the end for one that is not this sheet and has state 0;
                // with three sheets where sheets 1 and 2 are hidden, hiding sheet 0 runs out of
                // candidates and gives error 56.
                Sheet2 ms;
                do {
                    if (cnt-- == 0) {
                        throw new XlsException((short) 56);
                    }
                    ms = this.workbook.getSheet(cnt);
                } while (ms == this || ms.getHiddenState() != 0);
            }

            // The sheet tabs and this sheet's view are refreshed after the new state is stored.
            this.hiddenState = sType;
            this.workbook.updateSheetTabs();
            this.refreshView(false, false);
        }

    }

    @Override
    public String getText(int aRow, int aCol) {
        this.getCellText(aRow, aCol, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    @Override
    public short getType(int row, int col) {
        // Returns 0 for no cell, 1 number, 2 text, 3 logical and 4 error, negated for formulas, so
        // a formula showing text gives -2. A dirty cell also sets the workbook's
        // calculation-pending flag.
        CellRecord cell = this.getCell(row, col);
        short tp = 0;
        if (cell != null) {
            if (cell.isDirty()) {
                this.workbook.setCalcPending(true);
            }

            if (cell.isNumber()) {
                tp = 1;
            } else if (cell.isText()) {
                tp = 2;
            } else if (cell.isLogical()) {
                tp = 3;
            } else if (cell.isError()) {
                tp = 4;
            }

            if (cell.isFormula()) {
                tp = (short) (-tp);
            }
        }

        return tp;
    }

    @Override
    public boolean isAllowed(int flags) {
        // An unprotected sheet allows everything. When protected, each requested bit must be clear
        // in protectionFlags or be one of the three bits always let through. For example,
        // isAllowed(1) is true only when bit 1 is clear in protectionFlags.
        int allow = flags;
        if (this.sheetProtected) {
            allow &= ~this.getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000;
        }

        return allow == flags;
    }

    @Override
    public boolean isArrayFormula(int row, int col) {
        CellRecord cell = this.getCell(row, col);
        return cell == null ? false : cell.isArrayFormula();
    }

    private boolean containsPartialArray(int aRow, int aCol, int lastRow, int lastCol) {
        for (int i = aRow; i <= lastRow; ++i) {
            for (int j = aCol; j <= lastCol; ++j) {
                CellRecord cell = this.getCell(i, j);
                if (cell != null && cell.isArrayFormula()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Chart sheets are those with sheetType 1.
     */
    @Override
    public boolean isChartSheet() {
        return (short) 1 == this.sheetType;
    }

    @Override
    public boolean isEnableProtection() {
        return this.isProtected();
    }

    @Override
    public boolean isProtected() {
        return this.sheetProtected;
    }

    @Override
    public boolean isPasswordProtected() {
        return this.sheetProtected && this.passwordHash != 0;
    }

    @Override
    public boolean isLotusEvaluation() {
        return this.lotusEvaluation;
    }

    /**
     * Form controls are refused on chart sheets before the shape is added to the drawing
     * container.
     */
    public void insertShape(Shape shp) throws XlsException {
        if (this.isChartSheet() && shp instanceof FormControl) {
            this.throwGeneralException();
        }

        this.getDrawingContainer().addShape(shp);
    }

    private SheetInfo sheetInfo;
    public CellRange2 workRange = new CellRange2();
    public TextRunBuilder textBuilder = new TextRunBuilder();
    public TextMeasurer textMeasurer = new TextMeasurer();
    public TextLayout textLayout = new TextLayout();
    /**
     * Filled only while sortRangeByKeys runs; sortKeys is cleared in its finally block, while
     * sortKeyCount keeps the last count.
     */
    int[] sortKeys;
    int sortKeyCount;
    private final CellRange2 auxRange = new CellRange2();
    private final CellRange2 spareRange = new CellRange2();
    int viewOptions;
    int charWidth = 7;
    int horizontalDpi = 96;
    int verticalDpi = 96;
    private final SheetOptions options = new SheetOptions();
    public boolean selected;
    int displayFlags;
    boolean panesFrozen;
    short defaultHeight;
    private int tabColorIndex = 255;
    short activeCellCol;
    private final CellRecord.Factory cellFactory = new CellRecord.Factory();
    int activeCellRow;
    /**
     * Supplies a SheetDrawing owned by getDrawingOwner, marked as a chart sheet when the sheet is
     * one, and registered with the workbook's drawing group before it is returned.
     */
    private final SharedHolder drawingHolder = new SharedHolder()
    {
        @Override
        protected SharedItem create()
        {
            DrawingGroup group = Sheet2.this.workbook.getDrawingGroup();
            SheetDrawing drawing = new SheetDrawing(Sheet2.this.getDrawingOwner(), group);
            if (Sheet2.this.isChartSheet())
            {
                drawing.setChartSheet(true);
            }
            group.addDrawing(drawing);
            return drawing;
        }

        @Override
        protected SharedConst getOwner()
        {
            return Sheet2.this.getDrawingOwner();
        }
    };
    /**
     * Same as drawingHolder, but the SheetDrawing is registered with the workbook's chart group.
     */
    private final SharedHolder chartHolder = new SharedHolder()
    {
        @Override
        protected SharedItem create()
        {
            DrawingGroup group = Sheet2.this.workbook.getChartGroup();
            SheetDrawing drawing = new SheetDrawing(Sheet2.this.getDrawingOwner(), group);
            if (Sheet2.this.isChartSheet())
            {
                drawing.setChartSheet(true);
            }
            group.addDrawing(drawing);
            return drawing;
        }

        @Override
        protected SharedConst getOwner()
        {
            return Sheet2.this.getDrawingOwner();
        }
    };
    private final TypedList entryList = new EntryList();
    private final TypedList sheetObjects = new TypedList(SheetObject.class);
    private final SharedHolder viewHolder = new SharedHolder()
    {
        @Override
        protected SharedItem create()
        {
            return new SheetView(Sheet2.this);
        }
    };
    private final LayoutCache layoutCache;
    public final TypedList shapeList = new TypedList(Shape.class);
    public final BreakList rowBreaks = new BreakList();
    public final BreakList columnBreaks = new BreakList();
    boolean isReadOnly;
    public final MergeRegion.Index mergeIndex = new MergeRegion.Index();

    public String customName;
    public String customText;

    /**
     * The text is copied into an engine buffer for parsing, and the buffer is released in finally
     * even when parsing or validation throws. applyFlag is false, so no fill found while parsing
     * is applied.
     */
    public void setCellText(final int row, final int col, final boolean isFormula,
                            final String text, final FormatOptions formatOptions) throws XlsException
    {
        final EngineContext engine = workbook.getEngine();

        final CharBuffer p = engine.obtainString(text);
        try
        {
            setCellParsed(row, col, isFormula, p, false, formatOptions);
        } finally
        {
            engine.releaseBuffer(p);
        }
    }

    /**
     * Writes the given parsed value to a cell.
     *
     * @param row        0-based row index
     * @param col        0-based column index
     * @param drawObject parsed value to set
     * @return change hints
     */
    public int setCellData(final int row, final int col, final DrawObject drawObject) throws XlsException
    {
        // Hint bits returned to the caller: 0x10 marks that cell attributes were copied for a
        // floating object.
        int hint = 0;
        CellRecord cell = getCell(row, col);
        // An existing cell with isHidden true is kept and given the next calc revision, and the
        // workbook formula cache is cleared; any other cell, or a missing one, is fetched through
        // the factory.
        if (cell == null || !cell.isHidden())
        {
            cell = getCellUsingFactory(row, col, false, true, false);
        } else
        {
            cell.setHAlign(workbook.calcEngine.nextRevision());
            workbook.clearFormulaCache();
        }

        if (drawObject.isFloating())
        {
            copyCellAttributes(row, col, row, col);
            hint |= 0x10;
        }
        cell.attach(drawObject);
        workbook.markModified(false);
        markLayoutDirty();
        // With automatic calculation on, no range-change notice is sent here.
        if (!workbook.autoCalc)
        {
            notifyRangeChange(row, col);
        }
        return hint;
    }

    private int setCellDataWithFormat(final int row, final int col, final DrawObject drawObject, final int fill) throws XlsException
    {
        // Starts with hint 0x40; 0x20 is added when a fill style is applied and 0x10 when
        // attributes are copied for a floating object.
        int hint = 0x40;

        CellRecord cell = getCell(row, col);
        if (cell == null || !cell.isHidden())
        {
            cell = getCellUsingFactory(row, col, false, true, false);
        } else
        {
            cell.setHAlign(workbook.calcEngine.nextRevision());
            workbook.clearFormulaCache();
        }

        final NumberFormatCode p = cell.getFormatCode();

        // A negative fill skips styling. Otherwise the workbook fill is applied only when it
        // differs from the cell's format, has a different type, and the cell's format type is not
        // 1.
        if (fill >= 0)
        {
            final NumberFormatCode style = workbook.getFill(fill);

            if (style != p && style.getType() != p.getType() && p.getType() != 1)
            {
                applyRangeEffect(new CellRange2(row, col, row, col), style);
                hint |= 0x20;
            }
        }

        if (drawObject.isFloating())
        {
            copyCellAttributes(row, col, row, col);
            hint |= 0x10;
        }
        cell.attach(drawObject);
        workbook.markModified(false);
        markLayoutDirty();
        if (!workbook.autoCalc)
        {
            notifyRangeChange(row, col);
        }
        return hint;
    }

    /**
     * Parses cell data given as a string and writes it to a cell.
     *
     * @param row        0-based row index
     * @param col        0-based column index
     * @param useFormula parse flag; when false, validation rules are applied first
     * @param text       text to parse
     * @param applyFlag  true to apply the format found while parsing
     */
    public int setCellParsed(final int row, final int col, final boolean useFormula, final CharBuffer text,
            final boolean applyFlag, final FormatOptions formatOptions)
            throws XlsException
    {
        // The lock check comes first and may throw before anything is parsed or written.
        checkLocked(row, col, row, col, (short) 8);
        colFlags[0] = -1;
        // Parse flags are 0x3000, plus 16384 when useFormula is set.
        final DrawObject parsedObject = workbook.calcEngine().parse(text, workbook, this, row, col, 0x3000
                            | (useFormula ? 16384 : 0), colFlags, formatOptions);

        // Validation runs only for non-formula input and only when the sheet has rules; a copy of
        // the parsed value goes through the rules, and when they return true the cell is left
        // unchanged and 0 is returned.
        if ((useFormula == false) && hasValidationRules())
        {
            final Value value = getTempBuffer();
            value.applyCopy(parsedObject);
            if (applyValidationRules(row, col, value, true))
            {
                return 0;
            }
        }

        return setCellDataWithFormat(row, col, parsedObject, applyFlag ? colFlags[0] : -1);
    }

    /**
     * Updates cell with given string.
     *
     * @param row       0-based row index
     * @param col       0-based column index
     * @param newBuffer string value to set, must be not null
     * @throws XlsException if the text is longer than 32767 characters
     */
    public final void setCellObject(final int row, final int col, final TextBuffer newBuffer) throws XlsException
    {
        // 0x7fff is 32767, so a text of exactly 32767 characters is accepted and one more is
        // rejected.
        if (newBuffer.length() > 0x7fff)
        {
            throwSXException((short) 25);
        }
        putCellObject(row, col, newBuffer);
    }

    /**
     * No length check, unlike setCellObject.
     */
    public void putCellObject(final int row, final int col, final TextBuffer newBuffer)
    {
        getCellWithDefaults(row, col, false, true, true).setText(newBuffer);
    }

    /**
     * Puts a text (if present) and a format into a cell.
     *
     * @param textBuffer text, or null to keep the cell text
     * @param format     format of the cell
     * @param writeXF    passed on when the cell is looked up
     */
    public void setCellObjectStyled(final int row, final int col,
            final TextBuffer textBuffer, final CellData format, final boolean writeXF)
    {
        // The text is replaced only when one is given; the format is always set.
        final CellRecord c = getCellWithDefaults(row, col, false, false, writeXF);
        if (textBuffer != null)
        {
            c.setText(textBuffer);
        }
        c.setStyle(format);
    }

    public void setCellNumber(final int row, final int col,
            final double data, final CellData format, final boolean writeXF)
    {
        final CellRecord c = getCellWithDefaults(row, col, false, false, writeXF);
        c.setNumber(data);
        c.setStyle(format);
    }

    public void setCellShort(final int row, final int col,
            final short data, final CellData format, final boolean writeXF)
    {
        final CellRecord c = getCellWithDefaults(row, col, false, false, writeXF);
        c.setShort(data);
        c.setStyle(format);
    }

    /**
     * Formats range cells using given visual attributes.
     *
     * @param range range of cells to format
     */
    public void applyRangeEffect(final CellRange2 range, final NumberFormatCode format)
    {
        new CellStyleApplier(this, range, format).apply(false);
    }

    @Override
    public void shrink()
    {
        super.shrink();
        rowTable.trim();
    }

    /**
     * Sorts given data range.
     *
     * @param rowFirst 0-based index of the first row
     * @param colFirst 0-based index of the first column
     * @param rowLast  0-based index of the last row, inclusive
     * @param colLast  0-based index of the last column, inclusive
     * @param row      true if sorting by rows
     * @param keys     array containing sort specification
     */
    @Override
    public void sort(final int rowFirst, final int colFirst, final int rowLast, final int colLast, final boolean row, final int[] keys)
    throws XlsException
    {
        // Uses every entry of keys; a null array throws NullPointerException here.
        sortRangeByKeys(rowFirst, colFirst, rowLast, colLast, row, keys, keys.length);
    }

    public void sortRangeByKeys(final int firstRow, final int firstCol, final int lastRow, final int lastCol, final boolean byRow,
            final int[] sortKeys, final int sortKeyCount) throws XlsException
    {
        // The count is stored even when the method returns straight away for a count of zero or
        // less.
        this.sortKeyCount = sortKeyCount;
        if (sortKeyCount <= 0)
        {
            return;
        }
        // Selections that do not contain the rectangle get onLeave through CellSetter before
        // anything moves.
        clearFormatting(firstRow, firstCol, lastRow, lastCol);
        this.sortKeys = sortKeys;
        final CellRange2 dimension = new CellRange2(firstRow, firstCol, lastRow, lastCol);
        lastRange = dimension;
        dirty = byRow;
        final boolean wholeRow = dimension.isWholeRow();
        // When byRow, keys number columns from 1 to the width; otherwise rows from 1 to the
        // height. The sign is ignored for the check, so on B2:D10 by row keys {2, -3} pass with
        // maxKey 3, while 4 calls throwBadArgument.
        final int keyLimit = byRow ? dimension.width() : dimension.height();
        int maxKey = 1;
        for (int k = 0; k < sortKeyCount; k++)
        {
            int key = sortKeys[k];
            if (key < 0)
            {
                key = -key;
            }
            if (key > maxKey)
            {
                maxKey = key;
            }
            if (key < 1 || key > keyLimit)
            {
                throwBadArgument();
            }
        }
        // For a whole-row range the last column is cut to the used range but kept at least at
        // column maxKey - 1; with the used range ending at column 5 and maxKey 8 it becomes 7.
        if (wholeRow)
        {
            final CellRange2 used = new CellRange2();
            copyFrom(used);
            if (byRow && maxKey - 1 > used.lastColumn())
            {
                used.setLastColumn(maxKey - 1);
            }
            dimension.setLastColumn(used.lastColumn());
        }
        // For a whole-column range the last row is cut to the last used row, kept at least at row
        // maxKey - 1 when sorting columns.
        if (dimension.isWholeColumn())
        {
            int lastRowIndex = getLastRowIndex();
            if (!byRow && maxKey - 1 > lastRowIndex)
            {
                lastRowIndex = maxKey - 1;
            }
            dimension.setLastRow(lastRowIndex);
        }
        // a formula in a key row or column forces a recalculation before sorting
        boolean keyHasFormula = false;
        final CellIterator iterator = new CellIterator(this, dimension);
        if (iterator.hasCells())
        {
            do
            {
                // A locked cell anywhere in the range aborts with error 62, an array member with
                // isHidden set with error 63, before anything is moved.
                if (iterator.cell.style.locked)
                {
                    throw new XlsException((short) 62);
                }
                if (iterator.cell.isHidden())
                {
                    if (iterator.cell.isArrayMember())
                    {
                        throw new XlsException((short) 63);
                    }
                    if (!keyHasFormula)
                    {
                        final int keyIndex = (byRow ? iterator.col - firstCol : iterator.row - firstRow) + 1;
                        for (int k = 0; k < sortKeyCount; k++)
                        {
                            if (Math.abs(sortKeys[k]) == keyIndex)
                            {
                                keyHasFormula = true;
                                break;
                            }
                        }
                    }
                }
            } while (iterator.advance());
        }
        if (keyHasFormula)
        {
            workbook.recalcNow(true);
        }
        // count is the number of lines being reordered: rows when byRow, columns otherwise.
        int count = dimension.height();
        final int width = dimension.width();
        if (!byRow)
        {
            count = width;
        }
        try
        {
            // Every row of the range is created and grown to the last column first, so the writes
            // below always find a row.
            rowHeights = new int[count];
            final CellRecord[] cells = new CellRecord[count];
            ensureRowCapacity(dimension.lastRow());
            for (int row = dimension.firstRow(); row <= dimension.lastRow(); row++)
            {
                getOrCreateRow(row).growIfNeeded(dimension.lastColumn());
            }
            final int start = byRow ? dimension.firstRow() : dimension.firstColumn();
            for (int k = 0; k < count; k++)
            {
                rowHeights[k] = start + k;
            }
            // mergeSortIndex reads the cloned identity order and writes the result into
            // rowHeights. With start 5 and result [7, 5, 6], row 5 receives row 7's cells, row 6
            // row 5's and row 7 row 6's.
            if (count > 1)
            {
                mergeSortIndex((int[]) rowHeights.clone(), rowHeights, 0, count);
            }
            final RecalcState calcEngine = workbook.calcEngine;
            // Either tracker or map may be null; each moved cell is recorded with its new position
            // in whichever exists.
            final CellMoveTracker tracker = CellMoveTracker.forRange(this, dimension);
            final HashMap map = CellMoveTracker.mapFor(this, dimension);
            final int nextRevision = calcEngine.nextRevision();
            boolean sawEmpty = false;
            boolean needFreeze = false;
            // Empty cells only force a freeze when the engine's saved revision is 1 or less.
            final boolean freezeOnEmpty = calcEngine.savedRevision <= 1;
            if (byRow)
            {
                for (int col = dimension.firstColumn(); col <= dimension.lastColumn(); col++)
                {
                    // All source cells of the column are read into cells before any write, so
                    // writes cannot overwrite a source not yet read.
                    for (int k = 0; k < count; k++)
                    {
                        cells[k] = getCell(rowHeights[k], col);
                    }
                    if (col < dimension.lastColumn())
                    {
                        for (int k = 0; k < count; k++)
                        {
                            // Positions whose source is themselves are left alone.
                            if (start + k != rowHeights[k])
                            {
                                final CellRecord cell = cells[k];
                                if (cell != null)
                                {
                                    // getHAlign holds the cell's revision here; a value of 1 or
                                    // less forces a freeze, and each moved cell then gets its new
                                    // position and the next revision.
                                    if (cell.getHAlign() <= 1)
                                    {
                                        needFreeze = true;
                                    }
                                    cell.adjustRange(start + k, col);
                                    cell.setHAlign(nextRevision);
                                } else
                                {
                                    sawEmpty = true;
                                    needFreeze |= freezeOnEmpty;
                                }
                                setCellAt(start + k, col, cell);
                                if (tracker != null)
                                {
                                    tracker.record(cell, start + k, col);
                                }
                                if (map != null)
                                {
                                    CellMoveTracker.put(map, cell, start + k, col);
                                }
                            }
                        }
                    } else
                    {
                        // Same as the other columns, except a row that now ends in an empty cell
                        // is shrunk, since this is the last column touched for that row.
                        for (int k = 0; k < count; k++)
                        {
                            if (start + k != rowHeights[k])
                            {
                                final CellRecord cell = cells[k];
                                if (cell != null)
                                {
                                    if (cell.getHAlign() <= 1)
                                    {
                                        needFreeze = true;
                                    }
                                    cell.adjustRange(start + k, col);
                                    cell.setHAlign(nextRevision);
                                } else
                                {
                                    sawEmpty = true;
                                    needFreeze |= freezeOnEmpty;
                                }
                                setCellAt(start + k, col, cell);
                                if (cell == null)
                                {
                                    getCellStyle(start + k).shrink();
                                }
                                if (tracker != null)
                                {
                                    tracker.record(cell, start + k, col);
                                }
                                if (map != null)
                                {
                                    CellMoveTracker.put(map, cell, start + k, col);
                                }
                            }
                        }
                    }
                }
            } else
            {
                for (int row = dimension.firstRow(); row <= dimension.lastRow(); row++)
                {
                    // Sorting columns works row by row: the row's cells are read in the permuted
                    // order first, then written back and the row shrunk.
                    final CellRow cellRow = getCellStyle(row);
                    for (int k = 0; k < count; k++)
                    {
                        cells[k] = cellRow.getCell(rowHeights[k]);
                    }
                    for (int k = 0; k < count; k++)
                    {
                        if (start + k != rowHeights[k])
                        {
                            final CellRecord cell = cells[k];
                            if (cell != null)
                            {
                                if (cell.getHAlign() <= 1)
                                {
                                    needFreeze = true;
                                }
                                cell.adjustRange(row, start + k);
                                cell.setHAlign(nextRevision);
                            } else
                            {
                                sawEmpty = true;
                                needFreeze |= freezeOnEmpty;
                            }
                            cellRow.setCell(start + k, cell);
                            if (tracker != null)
                            {
                                tracker.record(cell, row, start + k);
                            }
                            if (map != null)
                            {
                                CellMoveTracker.put(map, cell, row, start + k);
                            }
                        }
                    }
                    cellRow.shrink();
                }
            }
            // After the move the rows are trimmed and the sorted rows refreshed; a freeze or saved
            // revision follows only when the loops asked for it.
            super.shrink();
            refreshRange(dimension.firstRow(), dimension.lastRow(), false, true);
            if (needFreeze)
            {
                calcEngine.freeze();
            }
            if (sawEmpty)
            {
                calcEngine.saveRevision();
            }
        } catch (OutOfMemoryError e)
        {
            // finishLoad runs before the error is rethrown; the finally block still resets the
            // sort fields.
            workbook.finishLoad();
            throw e;
        } finally
        {
            lastRange = null;
            this.sortKeys = null;
            rowHeights = null;
        }
    }

    /**
     * Converts given cell into a text buffer.
     *
     * @param t cell to convert
     * @param r row of the cell
     * @param c column of the cell
     * @return generated text
     */
    public TextBuffer toCellObject(final CellRecord t, final int r, final int c, final FormatOptions formatOptions)
    {
        // Text comes from the calc engine, built from the cell's owner and its position.
        return workbook.calcEngine().createCellObject(t.getOwner(), workbook, this, r, c, formatOptions);
    }

    public void refreshRange(final int firstRow, final int lastRow, final boolean deep, final boolean partial)
    {
        // Uses change type 32 and hints 3 and marks the workbook modified, through
        // refreshRangeDeep.
        refreshRangeDeep(firstRow, lastRow, deep, partial, true);
    }

    public void refreshRangeArea(final int firstRow, final int lastRow, final int changeType, final int hints, final boolean deep, final boolean partial)
    {
        refreshRangeFull(firstRow, lastRow, changeType, hints, deep, partial, true);
    }

    public void refreshRangeDeep(final int firstRow, final int lastRow, final boolean deep, final boolean partial, final boolean clear)
    {
        refreshRangeFull(firstRow, lastRow, 32, 3, deep, partial, clear);
    }

    /**
     * Refreshes the rows of a range and notifies the workbook.
     *
     * @param firstRow first row of the range
     * @param lastRow  last row of the range
     * @param deep     adds the 0x10 hint
     * @param partial  clears the cell range first
     * @param clear    marks the workbook modified
     */
    public void refreshRangeFull(final int firstRow, final int lastRow, final int changeType, final int hints,
            final boolean deep, final boolean partial, final boolean clear)
    {
        if (partial)
        {
            clearCellRange(firstRow, lastRow);
        }

        if (clear)
        {
            workbook.markModified(false);
        }

        // Rows are reported across columns 0 to 16383; nothing is sent while sheetIndex is
        // negative.
        if (sheetIndex >= 0)
        {
            int hint = hints;

            if (deep)
            {
                hint |= 0x10;
            }

            workbook.notifyFlags(changeType, hint, sheetIndex, firstRow, 0, sheetIndex, lastRow, 16383);
        }
    }

    /**
     * Writes the rectangle as delimited text, either appended to textBuffer with '\n' line ends or
     * sent piece by piece to textExport with "\r\n". Empty cells add nothing, so a row holding
     * "a", nothing and "b,c" comes out as a,,"b,c". rawValues chooses the raw cell rendering over
     * the style's formatted text.
     */
    public void writeRangeText(final int firstRow, final int firstCol, final int lastRow, final int lastCol, final boolean rawValues,
            final TextOutput textExport, final TextBuffer textBuffer, final char nDelimiter, final boolean bQuote) throws Exception
    {
        final char delimiter = nDelimiter;
        final CellRange2 cellRange2 = new CellRange2(firstRow, firstCol, lastRow, lastCol);
        final TextRunBuilder textBuffer2 = new TextRunBuilder();
        final byte[] array = new byte[48];
        final boolean wholeRow = cellRange2.isWholeRow();
        final boolean wholeColumn = cellRange2.isWholeColumn();
        // i is the last row scanned: the lower of the last row in rowTable and the range's last
        // row.
        int i = rowTable.count() - 1;
        if (i > cellRange2.lastRow())
        {
            i = cellRange2.lastRow();
        }
        // A range covering all rows and all columns is replaced by the used range; a whole-row
        // range has its last column grown to the largest getLastIndex among rows up to i.
        if (wholeRow)
        {
            if (wholeColumn)
            {
                copyFrom(cellRange2);
            } else
            {
                cellRange2.shift(0, -1);
                for (int j = cellRange2.firstRow(); j <= i; ++j)
                {
                    final CellRow cellRow = getCellStyle(j);
                    if (cellRow != null)
                    {
                        final int lastIndex = cellRow.getLastIndex();
                        if (lastIndex > cellRange2.lastColumn())
                        {
                            cellRange2.setLastColumn(lastIndex);
                        }
                    }
                }
            }
        } else if (wholeColumn)
        {
            // drop trailing rows without cells in the range
            for (; i > cellRange2.firstRow(); i--)
            {
                final CellRow cellRow2 = getCellStyle(i);
                if (cellRow2 != null)
                {
                    CellRecord cell = null;
                    for (int col = cellRange2.firstColumn(); col <= cellRange2.lastColumn() && (cell = cellRow2.getCell(col)) == null; col++)
                    {
                    }
                    if (cell != null)
                    {
                        break;
                    }
                }
            }
            cellRange2.setLastRow(i);
        }
        // Each row emits one value per column, a delimiter between columns and a line end after
        // the last one, even when the row has no cells.
        int row = cellRange2.firstRow();
        while (row <= cellRange2.lastRow())
        {
            final CellRow cellRow = getCellStyle(row);
            int col = cellRange2.firstColumn();
            while (true)
            {
                if (cellRow != null)
                {
                    final CellRecord cell2 = cellRow.getCell(col);
                    if (cell2 != null)
                    {
                        if (rawValues)
                        {
                            cell2.renderTo((TextBuffer) textBuffer2, getCellPool());
                        } else
                        {
                            cell2.style.styleRef.write(getCellPool(), cell2, textBuffer2);
                        }
                        // double every quote
                        int pos = 0;
                        while (true)
                        {
                            pos = textBuffer2.indexOf(pos, '"');
                            if (pos++ == -1)
                            {
                                break;
                            }
                            textBuffer2.replace("\"", pos++);
                        }
                        // quote the value if it holds the delimiter, a quote or a break
                        int found = textBuffer2.indexOf(0, delimiter);
                        if (found == -1)
                        {
                            found = textBuffer2.indexOf(0, '"');
                        }
                        if (found == -1)
                        {
                            found = textBuffer2.find(0);
                        }
                        if (found != -1)
                        {
                            textBuffer2.replace("\"", 0);
                            textBuffer2.appendText("\"");
                        }
                        if (textBuffer != null)
                        {
                            textBuffer.setCharArray(textBuffer2.chars);
                            textBuffer.appendRuns(textBuffer2);
                        } else
                        {
                            textExport.write(textBuffer2);
                        }
                    }
                }
                if (col == cellRange2.lastColumn())
                {
                    if (textBuffer != null)
                    {
                        textBuffer.append('\n');
                    } else
                    {
                        textBuffer2.clear();
                        textBuffer2.append('\r');
                        textBuffer2.append('\n');
                        textExport.write(textBuffer2);
                    }
                    row++;
                    break;
                }
                col++;
                if (textBuffer != null)
                {
                    textBuffer.append(delimiter);
                    continue;
                }
                textBuffer2.clear();
                textBuffer2.append(delimiter);
                textExport.write(textBuffer2);
            }
        }
    }

    private void initCaches()
    {
        // Needs the workbook's engine, so the workbook field must be set before this runs.
        formatStore = new CharBuffer(workbook.getEngine());
        cellFormats = new CellData[3];
        cachedColumns = new CellData[3];
        rowStyles = new CellData[3];
        for (int i = 0; i < 3; i++)
        {
            cellFormats[i] = new CellData();
        }
    }

    protected Sheet2(final Workbook workbook, final int index, final boolean isReadOnly)
    {
        // The order matters: the workbook must be stored before initCaches, and rowInfo and
        // colInfo must exist before clearFormats initializes them.
        this.workbook = workbook;
        layoutCache = new LayoutCache();

        initCaches();

        this.isReadOnly = isReadOnly;
        sheetIndex = index;
        codeName = "";
        sheetName = "";

        rowInfo = new RowIndex(this, false);
        colInfo = new RowIndex(this, true);

        clearFormats();
        calcState = new CalcState(this);
        markDirtyFlag();
        markLayoutDirty();
    }

    protected Sheet2(final Sheet2 sheet2, final CopyInfo copyInfo)
    {
        super(sheet2, copyInfo);
        // The workbook is mapped through copyInfo and read-only comes from its headless flag;
        // names are copied, but row info and other state are left to the base constructor and
        // later copy calls.
        workbook = (Workbook) sheet2.workbook.copyFor(copyInfo);
        layoutCache = new LayoutCache();

        initCaches();

        isReadOnly = workbook.headless;

        sheetName = sheet2.sheetName;
        codeName = sheet2.codeName;
    }

    /**
     * Applies flags to formula cells and, when markUsed is set, marks the styles in use.
     *
     * @param markUsed true to resolve XF dependencies
     */
    void finishEditing(final boolean markUsed, final boolean mid, final boolean checkInterrupted, final short bitVector)
    throws InterruptedException
    {
        // Without an engine nothing is done.
        final EngineContext engineContext = workbook.getEngine();
        if (engineContext == null)
        {
            return;
        }
        final int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++)
        {
            final CellRow row = rowTable.getRow(i);
            if (row != null)
            {
                // With checkInterrupted set, each non-empty row checks the engine for
                // interruption, which can throw InterruptedException partway through.
                if (checkInterrupted && engineContext != null)
                {
                    engineContext.checkInterrupted();
                }
                final int size = row.getSize();
                final CellRecord[] cells = row.cells;
                for (int j = 0; j < size; j++)
                {
                    final CellRecord cellRecord = cells[j];
                    // Only cells with isHidden set get applyFlags.
                    if (cellRecord != null && cellRecord.isHidden())
                    {
                        cellRecord.applyFlags(markUsed, mid);
                    }
                }
            }
        }
        // markUsed also marks styles used by shape contents, releases every conditional-format
        // list, applies each ConditionalFormat entry and marks hyperlink styles, skipping the
        // hyperlinks when none were ever created.
        if (markUsed)
        {
            if (hasDrawing())
            {
                final ShapeContainer container = getDrawingContainer();
                for (int i = 0; i < container.getShapeCount(); i++)
                {
                    final Shape shape = container.getShape(i);
                    if (shape.content != null)
                    {
                        shape.content.markUsedStyles(bitVector);
                    }
                }
            }
            int count = countRows();
            while (count-- > 0)
            {
                findListener(count).release();
            }
            for (int i = 0; i < getMergeCount(); i++)
            {
                getMerge(i).apply();
            }
            if (hyperlinks != null)
            {
                hyperlinks.markStylesUsed();
            }
        }
    }

    /**
     * Marks every cell referenced, refreshes every shape's content, marks every row and column
     * info entry used, finishes each pivot table and applies each ConditionalFormat entry.
     */
    public void reclaimResources()
    {
        final CellIterator iterator = new CellIterator(this);
        if (iterator.hasCells())
        {
            do
            {
                iterator.cell.markReferenced();
            } while (iterator.advance());
        }
        if (hasDrawing())
        {
            final ShapeContainer container = getDrawingContainer();
            for (int i = 0; i < container.getShapeCount(); i++)
            {
                final Shape shape = container.getShape(i);
                if (shape.content != null)
                {
                    shape.content.refreshShape();
                }
            }
        }
        rowInfo.reset();
        // reset places the cursor on the first entry and the do-while marks it before advance is
        // first called, so at least one entry is always marked.
        do
        {
            rowInfo.current.getRow().setUsed();
        } while (rowInfo.advance());
        colInfo.reset();
        do
        {
            colInfo.current.getRow().setUsed();
        } while (colInfo.advance());
        for (int i = 0; i < getPivotRangeCount(); i++)
        {
            getColumnStyle(i).finish();
        }
        for (int j = 0; j < getMergeCount(); j++)
        {
            getMerge(j).apply();
        }
    }

    /**
     * Initializes layout information.
     */
    void clearFormats()
    {
        // Fixed defaults for rows and columns, then every row from 0 to 1048575 is cleared.
        rowInfo.init(1073741823, 255, 255, true);
        colInfo.init(32767, 2342, 1600, false);
        clearCellRange(0, 1048575);
    }

    /**
     * Initializes sheet structures.
     */
    void resetLayout()
    {
        // The annotation list is fetched before clearFormats and reset along with the calc state.
        final ObjectList annotationList = getAnnotationList();
        clearFormats();

        activeCellRow = 0;
        activeCellCol = 0;
        hidden = false;
        displayFlags = 0x4400;
        panesFrozen = false;
        defaultHeight = 0;
        annotationList.reset();
        calcState.reset();

        // The code name is checked against drawings as well (findAnySheet); the title only against
        // sheets.
        codeName = getNextAvailableSheetName(false, true);
        setRowTitle(getNextAvailableSheetName(false, false), true, false);

        // The first four annotation entries are moved back to origin 0, 0 when they are empty.
        for (int i = 0; i < 4; i++)
        {
            if (annotationList.get(i).size() == 0)
            {
                annotationList.get(i).setOrigin(0, 0);
            }
        }
    }

	private CopyPasteOp colStore;
	private CellWalker pendingEdit;
	/**
	 * Nesting depth for applyRangeFormat and clearRangeFormat: only the outermost apply and its
	 * matching clear do work, so every apply must be paired with exactly one clear.
	 */
	private int changeCount;
	Value lastFormula;
	int firstRowIndex;
	int activeRow;
	public boolean autoRecalc;
	private final MutableArray annotationList;
	private final MutableArray comments;
	private final EntryList cellIndex2;
	Options autoFilter;
	public final MutableArray cellList;
	public final RangeBuilder colSpanIndex;
	public final ConditionalFormat.FormatList chartRegistry;
	public String extraText;
	public byte[] extraData;
	public int dataCount;
	public byte[] extraData2;
	private byte[] extraBytes;

	/**
	 * With checkAdj, the ranges of equal entries in annotationList are merged with this one. If
	 * normalizing the union changes the range count, the entry itself is not added: ranges that
	 * stayed unmerged are refreshed, and each merged range is written back through setCell with
	 * the entry's value, type and style, ignoring SheetException. Otherwise the entry's range is
	 * refreshed and the entry added.
	 */
	private void removeCell(AreaEntry cell, boolean checkAdj) {
		AreaEntry cellToRemove = cell;

		if (checkAdj) {
			Iterator iterator = Filters.filter(
					annotationList.items(),
					new Filters.Predicate() {
						@Override
						public boolean accept(Object o) {
							return cell
									.equals((AreaEntry) o);
						}
					});
			RangeSet adjRang = new RangeSet(cell.getRange());
			while (iterator.hasNext()) {
				AreaEntry next = (AreaEntry) iterator
						.next();
				adjRang.add(next.getRange());
			}
			final int rCount = adjRang.size();
			RangeSet cut = (RangeSet) adjRang.clone(new CopyContext());
			cut.normalize();
			if (rCount != cut.size()) {
				cellToRemove = null;
				for (int i = 0; i < rCount; i++) {
					final CellRange2 range = adjRang.get(i);
					if (cut.contains(range)) {
						cut.remove(range, true);
					} else {
						refreshRange(false, range);
					}
				}
				final int cutCount = cut.size();
				for (int i = 0; i < cutCount; i++) {
					final CellRange2 r = cut.get(i);
					try {
						setCell(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), cell.getValue(),
								cell.getType(), cell.getStyle());
					} catch (com.selnotia.util.SheetException ex) {
					}
				}
			}
		}
		if (cellToRemove != null) {
			refreshRange(false, cellToRemove.getRange());
			annotationList.add((Object) cellToRemove);
		}
	}

	public void removeEntry(AreaEntry cell) {
		removeCell(cell, false);
	}

	/**
	 * The Options are built once and kept in autoFilter: a copy of the default font with a color
	 * taken from the palette and superscript on, not hidden. Later calls reuse them for each
	 * rectangle.
	 */
	private void copyCellAttributes(int r1, int c1, int r2, int c2)
			throws com.selnotia.util.SheetException {
		if (autoFilter == null) {
			FontFormat f = new FontFormat(workbook.getFontTable());
			f.copyFrom(workbook.getDefaultFont());
			IndexedPalette pal = workbook.getPalette();
			f.setColor(new RgbColor(pal.findNearestIndex(
					pal.getColor(64), 8)));
			f.superscript = true;
			autoFilter = new Options(workbook);
			autoFilter.setHidden(false);
			autoFilter.setFont(f);
		}

		autoFilter.applyTo(this, r1, c1, r2, c2);
	}

	@Override
	public void setSizingInfo(int charWidth, int xpi, int ypi) {
		this.charWidth = charWidth;
		firstRowIndex = xpi;
		activeRow = ypi;
	}

	public void resetCharWidth() {
		charWidth = workbook.getDefaultCharWidth();
	}

	/**
	 * Only the outermost call walks every selection from the anchor to past the grid edge and
	 * starts shifting those that can shift and are not pinned in a moving direction.
	 */
	void applyRangeFormat(boolean byRow, boolean byCol, int anchorRow,
			int anchorCol) throws com.selnotia.util.SheetException {

		if (changeCount == 0) {// only outter call
			RangeTree.Cursor cursor = cellIndex.query(null,
					anchorRow, anchorCol, 1048576, 16384);
			while (cursor.hasNext()) {
				Selection cell = (Selection) cursor.next();
				if (cell.isShiftable() && (byRow && !cell.isPinned(false)
						|| byCol && !cell.isPinned(true))) {
					cell.shiftStart(byRow, byCol, anchorRow, anchorCol);
				}
			}
			cursor.close();
		}
		changeCount++;
	}

	/**
	 * Runs the matching end step only when the count is back at 1: each matching selection is
	 * removed from the index, shifted and inserted again, so the index holds its new bounds.
	 */
	void clearRangeFormat(boolean byRow, boolean byCol, int anchorRow,
			int anchorCol) {

		if (changeCount == 1) {// only outter call
			RangeTree.ReverseCursor cursor = cellIndex.queryReverse(null, anchorCol,
					anchorRow, 32767L, 1048575L);
			Selection cell = null;
			while (cursor.hasNext()) {
				cell = (Selection) cursor.next();
				if (cell.isShiftable() && (byRow && !cell.isPinned(false)
						|| byCol && !cell.isPinned(true))) {
					cellIndex.remove(cell);
					cell.shiftEnd(byRow, byCol, anchorRow, anchorCol);
					cellIndex.insert((RangeTree.Entry) cell);
				}
			}
		}
		changeCount--;
	}

	/**
	 * Scales by charWidth / 256 against firstRowIndex / 1440 and rounds half up. With charWidth
	 * 512 and firstRowIndex 1440, v = 10 gives 20 when dyn is true and 5 when false.
	 */
	public long convertUnits(long v, boolean dyn) {
		return dyn ? (long) (charWidth / 256.0 / (firstRowIndex / 1440.0) * v + 0.5)
				: (long) (firstRowIndex / 1440.0 / (charWidth / 256.0) * v + 0.5);
	}

	public void setAnchor(ClientAnchor anchor, long x1, long y1, long x2,
			long y2) {
		// locate leaves its result in the index and offset fields, so each is read before the next
		// locate overwrites it; offsets are cut to short.
		rowInfo.locate(y1);
		anchor.setFirstRow(rowInfo.index);
		anchor.firstRowOffset = (short) rowInfo.offset;
		rowInfo.locate(y2);
		anchor.setLastRow(rowInfo.index);
		anchor.lastRowOffset = (short) rowInfo.offset;

		colInfo.locate(x1);
		anchor.setFirstCol(colInfo.index);
		anchor.firstColOffset = (short) colInfo.offset;
		colInfo.locate(x2);
		anchor.setLastCol(colInfo.index);
		anchor.lastColOffset = (short) colInfo.offset;
	}

	public void setAnchorFromTwips(ClientAnchor anchor, long x1, long y1, long x2,
			long y2) {
		// Each coordinate is divided by 635 and rounded half up before lookup, so 6350 becomes 10.
		x1 = (long) (x1 / 635.0 + 0.5);
		x2 = (long) (x2 / 635.0 + 0.5);
		y1 = (long) (y1 / 635.0 + 0.5);
		y2 = (long) (y2 / 635.0 + 0.5);
		rowInfo.locateTwips(y1);
		anchor.setFirstRow(rowInfo.index);
		anchor.firstRowOffset = (short) rowInfo.offset;
		rowInfo.locateTwips(y2);
		anchor.setLastRow(rowInfo.index);
		anchor.lastRowOffset = (short) rowInfo.offset;

		colInfo.locateTwips(x1);
		anchor.setFirstCol(colInfo.index);
		anchor.firstColOffset = (short) colInfo.offset;
		colInfo.locateTwips(x2);
		anchor.setLastCol(colInfo.index);
		anchor.lastColOffset = (short) colInfo.offset;
	}

	public Shape getDrawing2(int idx) {
		return (Shape) cellList.get(idx);
	}

	public void refreshCommentLayouts() {
		if (hasDrawing()) {
			ShapeContainer container = getDrawingContainer();
			for (int i = 0; i < container.getShapeCount(); i++) {
				Shape shape = container.getShape(i);
				if (shape instanceof Comment) {
					((Comment) shape).updateLayout();
				}
			}
		}
	}

	@Override
	public Options getCellFormat(int row1, int col1, int row2, int col2)
			throws com.selnotia.util.SheetException {
		return getCellFormat(new CellRange2(row1, col1, row2, col2));
	}

	@Override
	public Options getCellFormat(CellRange2 range)
			throws com.selnotia.util.SheetException {
		// The same sheet index is passed for both corners, so the range stays on this sheet.
		return workbook.getRangeFormat(this.sheetIndex, range.getFirstRow(),
				range.getFirstCol(), this.sheetIndex, range.getLastRow(),
				range.getLastCol());
	}

	/**
	 * The chart is the first shape of a chart sheet's drawing; any exception reading or casting it
	 * gives null.
	 */
	public TextRun getChartSheetChart() {
		if (isChartSheet() && hasDrawing()) {
			try {
				return (TextRun) getDrawingContainer().getShape(0);
			} catch (Exception e) {
			}
		}
		return null;
	}

	public void addPivotRange(PivotTable2 pivotRange) {
		// Pivot ranges are kept in the comments array, in the order added.
		comments.add((Object) pivotRange);
	}

	public void removePivotRange(PivotTable2 pivotRange) {
		comments.remove(pivotRange);
	}

	public PivotTable2 getColumnStyle(int idx) {
		return (PivotTable2) comments.get(idx);
	}

	/**
	 * Null names give null; the search runs from the last added and compares with sameAs.
	 */
	public PivotTable2 findPivotRange(TextBuffer rangeName) {
		if (rangeName == null) {
			return null;
		}
		int i = comments.size();
		while (--i >= 0) {
			PivotTable2 pr = (PivotTable2) comments.get(i);
			if (pr.getName().sameAs(rangeName)) {
				return pr;
			}
		}
		return null;
	}

	@Override
	public int getPivotRangeCount() {
		return comments.size();
	}

	/**
	 * The cell index is asked first; when it gives nothing, the stored pivot ranges are searched
	 * from the last added for one containing the range.
	 */
	public PivotTable2 findPivotRangeAt(CellRange2 range) {
		PivotTable2 pt = PivotTable2.fromSelection((Selection) cellIndex
				.findAt(range, Selection.PIVOT));
		if (pt != null) {
			return pt;
		}

		int i = comments.size();
		while (--i >= 0) {
			PivotTable2 pr = (PivotTable2) comments.get(i);
			if (pr.contains(range)) {
				return pr;
			}
		}
		return null;
	}

	/**
	 * Pivot ranges are appended to dest in reverse order of adding.
	 */
	public void collectPivotRanges(MutableArray dest) {
		int i = comments.size();
		while (--i >= 0) {
			dest.add((Object) (PivotTable2) comments.get(i));
		}
	}

	/**
	 * A name that is free is returned unchanged; a taken or null one gives "PivotRange1",
	 * "PivotRange2" and so on, the first that findPivotRange does not know.
	 */
	public TextBuffer uniquePivotName(
			TextBuffer nm) {
		if (nm != null) {
			if (findPivotRange(nm) == null) {
				return nm;
			}
		}

		TextBuffer tmp = new TextBuffer(
				"PivotRange");
		TextBuffer name = new TextBuffer(tmp);
		int n = 1;
		do {
			name.set(tmp);
			name.append(n++);
		} while (findPivotRange(name) != null);
		return name;
	}

	/**
	 * Cells that are null or report isEmpty count as blank, and the ex cell, when given, is
	 * skipped.
	 */
	private boolean isRangeEmpty(CellRange2 range, CellRef2 ex) {
		int lastrow = range.getLastRow();
		int lastcol = range.getLastCol(), startcol = range.getFirstCol();
		for (int i = range.getFirstRow(); i <= lastrow; i++) {
			for (int j = startcol; j <= lastcol; j++) {
				if (ex == null || ((i != ex.row) || j != ex.col)) {
					CellRecord r = getCell(i, j);
					if (r != null && !r.isEmpty()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public boolean isRangeBlank(CellRange2 range) {
		return isRangeEmpty(range, null);
	}

	/**
	 * Checks the 3 by 3 block around the cell, clipped at the grid edges and skipping the cell
	 * itself; for A1 that is rows 0 to 1 and columns 0 to 1.
	 */
	public boolean isCellBlankAround(CellRef2 ref) {
		int startRow = ref.row != 0 ? ref.row - 1 : ref.row;
		int startCol = ref.col != 0 ? ref.col - 1 : ref.col;
		int endRow = ref.row != 1048575 ? ref.row + 1
				: ref.row;
		int endCol = ref.col != 16383 ? ref.col + 1
				: ref.col;
		return isRangeEmpty(new CellRange2(startRow, startCol, endRow, endCol), ref);
	}

	/**
	 * Grows the range until no non-empty cell touches it, never going above startRow. The end is
	 * first cut back to the used range when that still lies inside it. From B2 with data at C3 and
	 * D4, one pass grows to B2:C3, the next to B2:D4, and a third finds nothing new.
	 */
	public void expandRange(CellRange2 range, int startRow) {
		boolean fChanged;
		int row, col;
		CellRecord r;
		int savSr = range.getFirstRow(), savEr;
		int savSc = range.getFirstCol(), savEc;
		int lastrow = getLastRow(), lastcol = getLastCol();

		savEr = (range.getLastRow() > lastrow && lastrow >= savSr) ? lastrow : range
				.getLastRow();
		savEc = (range.getLastCol() > lastcol && lastcol >= savSc) ? lastcol : range
				.getLastCol();
		do {
			fChanged = false;
			int sr = savSr, sc = savSc, er = savEr, ec = savEc;
			// Each pass scans from one row above and one column left of the current range, never
			// above startRow or left of column 0, through one row below and one column right of
			// the current range, never past the grid edge.
			for (row = sr > startRow ? sr - 1 : startRow; row <= (er < 1048575 ? er + 1 : er); row++) {
				for (col = sc > 0 ? sc - 1 : 0; col <= (ec < 16383 ? ec + 1 : ec); col++) {
					if (row >= savSr && row <= savEr && col >= savSc && col <= savEc) {
						continue;// skip current range
					}
					r = getCell(row, col);
					if (r != null && !r.isEmpty()) {
						if (row < savSr) {
							savSr = row;
							fChanged = true;
						} else if (row > savEr) {
							savEr = row;
							fChanged = true;
						}
						if (col < savSc) {
							savSc = col;
							fChanged = true;
						} else if (col > savEc) {
							savEc = col;
							fChanged = true;
						}
					}
				}
			}
		} while (fChanged);
		range.setFirstRow(savSr);
		range.setFirstCol(savSc);
		range.setLastRow(savEr);
		range.setLastCol(savEc);
	}

	@Override
	public AutoFilter getAutoFilter() {
		// Without pending changes, or when the view has no entries, there is no filter.
		if (hasPendingChanges()) {
			AutoFilter view = getFormatInfo().getView();
			return (view.getCount() != 0) ? view : null;
		}
		return null;
	}

	@Override
	public boolean hasAutoFilter() {
		return getAutoFilter() != null;
	}

	@Override
	public boolean isFiltering() {
		return hasPendingChanges() && getFormatInfo().hasPendingRows();
	}

	@Override
	public void showAllData() throws com.selnotia.util.SheetException {
		if (hasPendingChanges()) {
			getFormatInfo().refreshSheet(true);
		}
	}

	public Comment getCellAt(int row, int col) {
		// Returns the first comment from the index that covers the cell; the cursor is closed on
		// both return paths.
		RangeTree.Cursor cursor = cellIndex.query(null,
				row, col, row, col);
		while (cursor.hasNext()) {
			Selection cellFormat = (Selection) cursor.next();
			Comment cmt = cellFormat.getComment();
			if (cmt != null && cmt.covers(row, col)) {
				cursor.close();
				return cmt;
			}
		}
		cursor.close();
		return null;
	}

	/**
	 * Only tables with a header row count, and the column must lie from the first column up to,
	 * not including, the last column of the table's range.
	 */
	public boolean hasHyperlink(int row, int col) {
		if (hyperlinks == null) {
			return false;
		}

		int total = hyperlinks.size();
		for (int idx = 0; idx < total; idx++) {
			SpreadsheetTable table = hyperlinks.getTable(idx);
			CellRange2 anchor = table.refreshRange();
			if (table.isHeaderRow() && anchor.getFirstRow() == row
					&& anchor.getFirstCol() <= col && col < anchor.getLastCol()) {
				return true;
			}
		}
		return false;
	}

	public void clearFormatting(int startRow, int startCol, int width, int height)
			throws com.selnotia.util.SheetException {
		forEachCellIn(
				new CellSetter(), startRow, startCol, width, height);
	}

	/**
	 * The target is built with type 6 for the given rectangle.
	 */
	public void forEachCellIn(CellSetter setter, int row, int col,
							  int width, int height) throws com.selnotia.util.SheetException {
		forEachCellWith(setter, ((Selection.Target) null).create(
				(short) 6, this, row, col, width, height));
	}

	public void forEachCellWith(CellSetter setter, Selection.Target target)
			throws com.selnotia.util.SheetException {
		// Stops as soon as applyEdit returns false, then closes the cursor.
		RangeTree.Cursor iter = cellIndex.query(null,
				target.getRow(), target.getCol(), target.getWidth(), target.getHeight());
		while (iter.hasNext()) {
			if (!setter.applyEdit((Selection) iter.next(), target)) {
				break;
			}
		}
		iter.close();
	}

	/**
	 * Sheet-scoped names are copied first, then the sheet; the sheet's own name is restored
	 * afterwards. With copyValue, values are copied with a sheet map whose only non-null slot maps
	 * the source sheet's index to this sheet.
	 */
	public void copyFrom(Sheet2 src, boolean copyValue) {
		CopyContext ctx = new CopyContext();
		workbook.definedNames.copySheetNames(src, this, null);
		String sn = sheetName;

		copy(src, ctx);
		sheetName = sn;
		workbook.refreshSheets();
		if (copyValue) {
			workbook.calcEngine().clear();
			Workbook srcBook = src.workbook;
			Sheet2[] sheets = new Sheet2[srcBook.getSheetCount()];
			sheets[src.getSheetNumber()] = this;

			workbook.calcEngine().copyValues(srcBook, this.workbook, sheets);
		}
	}

	@Override
	public boolean isRowOutlineSummaryBeforeDetail() {
		return rowInfo.summaryBeforeDetail;
	}

	@Override
	public boolean isColOutlineSummaryBeforeDetail() {
		return colInfo.summaryBeforeDetail;
	}

	/**
	 * The new view entry inherits from the annotation list before it is stored.
	 */
	SheetViewInfo addCellEntry(WorkbookViewInfo view) {
		SheetViewInfo ent = new SheetViewInfo(
				this, view);
		ent.inheritFrom(getAnnotationList());
		return cellIndex2.addEntry(ent);
	}

	public SheetViewInfo getCellEntry(
			WorkbookViewInfo view) {
		return cellIndex2
				.getEntry2(view.getKey());
	}

	/**
	 * Falls back to the annotation list when the view has no entry of its own.
	 */
	SheetViewInfo findCellEntry(
			WorkbookViewInfo view) {
		SheetViewInfo ent = cellIndex2
				.getEntry2(view.getKey());
		if (ent != null) {
			return ent;
		}
		return getAnnotationList();
	}

	public ConditionalFormat getMerge(int idx) {
		return chartRegistry.getFormat(idx);
	}

	public void addMerge(ConditionalFormat cr) {
		chartRegistry.remove(cr);
	}

	/**
	 * Searches from the last entry and returns the first containing the cell.
	 */
	public ConditionalFormat findMergedRegion(int row, int col) {
		int i = -1, n = getMergeCount();
		ConditionalFormat cr;
		while (n-- > 0) {
			cr = getMerge(n);
			if (cr.containsCell(row, col)) {
				return cr;
			}
		}
		return null;
	}

	public void removeMerge(ConditionalFormat cr) {
		chartRegistry.add((Object) cr);
	}

	public void removeRanges(CellRange2[] rng) {
		for (int i = 0; i < rng.length; i++) {
			clearRange3(rng[i]);
		}
	}

	public void clearRange3(CellRange2 r) {
		clearCells(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
	}

	/**
	 * The rectangle is taken out of every intersecting entry, then entries left with no ranges and
	 * no users are disposed.
	 */
	public void clearCells(int startRow, int startCol, int endRow, int endCol) {
		refreshRows(startRow, endRow, false, true);
		int n = getMergeCount() - 1;
		while (n >= 0) {
			ConditionalFormat cr = getMerge(n);
			if (cr.intersects(startRow, startCol, endRow, endCol)) {
				cr.subtract(startRow, startCol, endRow, endCol);
			}
			n--;
		}
		removeEmptyMerges();
	}

	public void removeEmptyMerges() {
		int n = getMergeCount() - 1;
		while (n >= 0) {
			ConditionalFormat cr = getMerge(n);
			if (cr.getRangeCount() == 0 && cr.getUseCount() == 0) {
				chartRegistry.remove(cr);
				cr.dispose();
			}
			n--;
		}
	}

	/**
	 * The ranges are first removed from every entry. An equal entry with fewer than 432 ranges is
	 * reused, otherwise rc itself is registered; an equal entry already holding 432 ranges is not
	 * reused. Empty entries are pruned at the end.
	 */
	public void setMergeRanges(ConditionalFormat rc, CellRange2[] rng) {
		ConditionalFormat cr = null;
		removeRanges(rng);
		if (rc != null && rng != null) {
			int n = getMergeCount();
			for (int i = 0; i < n; i++) {
				ConditionalFormat existing = getMerge(i);
				if (existing.equals(rc) && existing.getRangeCount() < 432) {
					cr = existing;
					break;
				}
			}
			if (cr == null) {
				cr = rc;
				chartRegistry.add((Object) rc);
			}

			RangeSet rs = new RangeSet();
			for (int i = 0; i < rng.length; i++) {
				rs.add(rng[i]);
			}

			cr.addRanges(rs);
		}
		removeEmptyMerges();
	}

	/**
	 * Registers the entry and gives it the single cell as a range.
	 */
	public void setMergeStart(ConditionalFormat cr, int row, int col) {
		chartRegistry.add((Object) cr);
		RangeSet rs = new RangeSet();
		rs.add(new CellRange2(row, col));
		cr.addRanges(rs);
	}

	public int getMergeCount() {
		return chartRegistry.size();
	}

	/**
	 * Returns the lowest-indexed entry whose contains accepts the range, or null.
	 */
	public ConditionalFormat findMergeContaining(CellRange2 r) {
		int n = getMergeCount();
		ConditionalFormat cf;
		for (int i = 0; i < n; i++) {
			cf = getMerge(i);
			if (cf.contains(r)) {
				return cf;
			}
		}
		return null;
	}

	public void setRowOutlineLevel3(int n) {
		rowInfo.level = n;
	}

	public void setColOutlineLevel3(int n) {
		colInfo.setLevel(n, false);
	}

	public PivotTable2 newPivotTable() {
		return new PivotTable2(workbook, this);
	}

	private RgbColor printSettings = new RgbColor(
			true);

	private ArrayList objects;
	private ShapeList validations;
	private ArrayList<RangeArea> rangeAreas;
	public String extraTag;
	private ArrayList<RuleSet> listObjects;
	private List<FormatEntry> formatEntries;
	private CellBucketMap sortState;

	public byte[] getRawBytes() {
		return extraBytes;
	}
	public void setExtraBytes(byte[] b) {
		this.extraBytes = b;
	}

	public RgbColor getPrintSettings() {
		return printSettings;
	}

	public void setPrintSettings(RgbColor printSettings) {
		this.printSettings = printSettings;
	}

	public SheetEditor createFormatter() {
		return new SheetEditor();

	}

	/**
	 * Created on first use, so the getter never returns null.
	 */
	public ArrayList getObjects() {
		if (objects == null) {
			objects = new ArrayList();
		}
		return objects;
	}

	public ShapeList getValidations() {
		if (validations == null) {
			validations = new ShapeList(this);
		}
		return validations;
	}

	/**
	 * Counts ThreadedCommentThread shapes with kind 4.
	 */
	public int countChartObjects() {
		int n = 0;
		int total = getDrawingContainer().getShapeCount();
		for (int i = 0; i < total; i++) {
			Shape cc = getDrawingContainer()
					.getShape(i);
			if ((cc instanceof ThreadedCommentThread)) {
				if (cc.kind == 4) {
					n++;
				}
			}
		}
		return n;
	}
	/**
	 * Counts matches from the end of the container: idx 0 returns the last match and idx 1 the one
	 * before it; null when there are fewer.
	 */
	public ThreadedCommentThread getNthChartObject(int idx) {
		int samecnt=idx;ThreadedCommentThread t=null;
		int objectCount =getDrawingContainer().getShapeCount();
        for (int j = objectCount; j > 0; j--){
           Shape tmp = getDrawingContainer().getShape(j - 1);
           if(tmp instanceof ThreadedCommentThread && tmp.kind ==4){
        	   if (samecnt-- <= 0){
        		  return  (ThreadedCommentThread) tmp;
        	   }
           }
         }
	    return t;
	}

	/**
	 * Walking from the end means a removal does not shift the indexes still to be visited.
	 */
	public void removeChartObjects() throws com.selnotia.util.SheetException {
		int objectCount =getDrawingContainer().getShapeCount();
        for (int j = objectCount; j > 0; j--){
           Shape obj = getDrawingContainer().getShape(j - 1);
           if(obj instanceof ThreadedCommentThread && obj.kind ==4){
        	   getDrawingContainer().removeShape(obj);
           }
         }
	
	}
	public ArrayList<RangeArea> getRangeAreas() {
		if (rangeAreas == null) {
			rangeAreas = new ArrayList<RangeArea>();
		}
		return rangeAreas;
	}
	public ArrayList<RuleSet> getListObjects() {
		if (listObjects == null) {
			listObjects = new ArrayList<>();
		}
		return listObjects;
	}
	public List<FormatEntry> getFormatEntries() {
		if (formatEntries == null) {
			formatEntries = new ArrayList<>();
		}
		return formatEntries;
	}
	public CellBucketMap getSortState() {
		if (sortState == null) {
			sortState = new CellBucketMap();
		}
		return sortState;
	}

	/**
	 * Only ignoredError_numberStoredAsText returns something, the range-area list; every other
	 * name gives null.
	 */
	public Object getSheetVar(SheetVarType name) {
		switch (name) {
			case ignoredError_numberStoredAsText:
					return getRangeAreas();
		}
		return null;
	}

	private final HashMap<String, String> customProperties = new HashMap<>();
	private StyleSheet hyperlinks;
	private boolean locked;
	public String extraLabel;
	private ArrayList scenarios;
	private List<SlicerStyle> pictures;
	public PropertyMap sheetProperties;

	/**
	 * Returns the map itself, so changes made by callers change the sheet's properties.
	 */
	public HashMap<String, String> getCustomProperties() {
		return customProperties;
	}

	/**
	 * Created on first use; finishEditing and hasHyperlink read the field directly and skip it
	 * while it is still null.
	 */
	public StyleSheet getHyperlinks3() {
		if (hyperlinks==null){
			hyperlinks = new StyleSheet(this);
		}
		return hyperlinks;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public boolean isLocked() {
		return this.locked;
	}

	public ArrayList getScenarios() {
		if (scenarios == null) {
			scenarios = new ArrayList();
		}
		return scenarios;
	}
	public List<SlicerStyle> getPictures() {
		if (pictures == null) {
			pictures = new ArrayList<SlicerStyle>();
		}
		return pictures;
	}

	public HashMap<String, ShapeRef> namedShapes = new HashMap<>();
	public PropertyMap customData;
	public PropertyMap extensionData;
	public String defaultName;
	public Integer defaultIndex;
	public Integer defaultCount;
	public Boolean defaultFlag;
	public Double defaultValue;
	public FormatConfig formatConfig;
	public DataEntry dataEntry;
	public String defaultText;
	public String auxText;
	public String extraInfo;

	/**
	 * Created on first use, so callers always get a map to write into.
	 */
	public PropertyMap getCustomData() {
		if (customData == null) {
			customData = new PropertyMap();
		}
		return customData;
	}

	public PropertyMap getExtensionData() {
		if (extensionData == null) {
			extensionData = new PropertyMap();
		}
		return extensionData;
	}

}
