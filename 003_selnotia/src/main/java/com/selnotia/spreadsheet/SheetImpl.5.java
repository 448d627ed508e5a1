package com.selnotia.spreadsheet;

import com.selnotia.HyperLink;
import com.selnotia.Sheet;
import com.selnotia.common.CharSource;
import com.selnotia.common.Iterators;
import com.selnotia.data.ranges.RangeList;
import com.selnotia.ss.link.LinkData;
import com.selnotia.ss.link.LinkRange;
import com.selnotia.util.CellFormat;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.ObjectList;
import com.selnotia.util.RecordStore;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextBuilder;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.util.Iterator;

public class SheetImpl extends RecordStore implements Sheet
{
    private SheetSettings settings;
    public CellRange2 selection;
    public TextBuffer textBuffer;
    CellData[] cachedRowStyles;
    CellData[] cachedColStyles;
    CellRange2 lastRange;
    boolean pendingUpdate;
    private CellRecord lastReplaced;
    private final CellRange2 anchorRange;
    private final CellRange2 bufferRange;
    private CellWalker pendingEdit;

    int changeSeq;
    public final BookImpl workbook;
    Value lastFormula;
    int sheetId;
    int sheetIndex;
    public boolean autoRecalc;
    int defaultHeight;
    short sheetType;
    private int extraFlags;
    short displayFlags;
    public short optionFlags;
    String sheetName;
    String codeName;
    public RowIndex rowInfo;
    public RowIndex colInfo;
    public CellRow.RowList rowTable;
    private final CellRecord.Factory cellFactory;
    int layoutVersion;

    public final SheetObject.Notifier changeNotifier;
    private final ObjectList annotationList;
    CalcState calcState;
    SheetLayout layout;
    public final RangeBuilder cellIndex;
    /** When set, changes do not mark the book dirty. */
    boolean isReadOnly;

    public class SheetCopier extends MutableBase
    {
        public final SheetImpl getSheet()
        {
            return SheetImpl.this;
        }

        @Override
        public Mutable newCopy(CopyInfo copyInfo)
        {
            return ((SheetImpl)getSheet().newInstance(copyInfo)).new SheetCopier(this, copyInfo);
        }

        @Override
        public void copyFrom(Const Mutable, CopyInfo copyInfo)
        {
            CopyContext context = (CopyContext)copyInfo;
            CopyContext newContext = new CopyContext(this.getSheet(), ((SheetCopier)Mutable).getSheet());
            // The linked flag is the only setting carried into the new copy context.
            if (context.isLinked() == true)
                newContext.setLinked();
            this.getSheet().copy(((SheetCopier)Mutable).getSheet(), newContext);
        }

        @Override
        public int compare(Const other)
        {
            int result = 0;
            // Only the same instance compares equal; every other object gives 1.
            if (other == this)
                result = 0;
            else
                result = 1;
            return result;
        }

        protected SheetCopier(SheetCopier sc, CopyInfo copyInfo)
        {
            super(sc, copyInfo);
        }

    }

    private class ChangeNotifier extends Selection.Group
    {
        @Override
        protected void flush()
        {
            // The size is read before super.flush() so the notification depends on the entries
            // present before flushing. An empty flush sends nothing.
            boolean changed = size() > 0;
            super.flush();
            if (changed)
                changeNotifier.notifyChanged();
        }
    }

    public static class CellSetter
    {
        /** Adds the target unless the selection already covers its range. */
        protected boolean applyEdit(Selection sel, Selection.Target target) throws XlsException
        {
            if (sel.containsRange(target.getFirstRow(), target.getFirstCol(), target.getLastRow(), target.getLastCol()) == false)
            {
                sel.addTarget(target);
            }
            // Always returns true, whether or not the target was added.
            return true;
        }
    }
    public String name2;

    public void resetSheet() {
        setSheetType((short) 1);
        getObjectList().reset();
    }

    /**
     * Clears this sheet's data.
     */
    private void clearSheet(boolean resetAll) {
        super.clear();

        if (resetAll) {
            rowInfo.clear();
            colInfo.clear();

            clearFormats();
            getObjectList().clear();

            calcState.clear();

            codeName = "";
            sheetName = "";
            annotationList.clear();
        }
    }

    /**
     * Stores a row in the row table.
     * @param orig row to store.
     */
    void setRowData(int row, CellRow orig) {
        rowTable.setRow(row, orig);
    }


    /**
     * Puts a cell into an existing row.
     */
    public void setCellAt(int r, int col, CellRecord cell) {
        rowTable.get(r).cells[col] = cell;
    }


    void ensureRowCapacity(int row) {
        // Grows the table so that index row is valid, that is, to size row + 1.
        if (row >= rowTable.size())
            rowTable.ensureSize(row + 1, true);
    }

    void ensureRowWithFlagCapacity(int row, boolean copyRowHeader) {
        if (row >= rowTable.size())
            rowTable.ensureSize(row + 1, copyRowHeader);
    }

    /**
     * Raises the recorded value to col if col is larger.
     */
    void invalidateColumn(int col) {
        // extraFlags only ever increases here; it keeps the largest column passed.
        if (col > extraFlags) extraFlags = col;
    }

    boolean matchesRowTitle(String sName)
    {
        return getBook().getNameComparator().matches(sheetName, sName);
    }

    boolean isValidSheetName(String sName)
    {
        return getBook().getNameComparator().matches(codeName, sName);
    }

/**
 * Sets the sheet name and, if requested, notifies the book.
 * @param sName new name.
 */
    void setRowTitle(String sName, boolean global, boolean notify) {
        // This comparison also handles null, so changing between null and a name counts as a
        // change.
        if (((sheetName == null) != (sName == null)) ||
            ((sName != null) && !sName.equals(sheetName))) {
            this.sheetName = sName;
            if (global) {
                workbook.invalidateLayout(false);
                if (sheetIndex >= 0) {
                    // Notify the book that the sheet name has changed.
                    workbook.notifyChange(4,
                        32, sheetIndex, 1048575, 16383,
                        sheetIndex, -2, -2);
                }
                if (notify) {
                    markDirtyFlag();
                    markLayoutDirty();
                }
            }
        }
    }
/**
 * Combines an inherited style with a style. When the style is the book's
 * default, the inherited style is returned; otherwise a merged style is
 * registered with the book if needed.
 */
    CellData resolveStyle(CellData inherentStyle, CellData Style)
    {
        // Rules: a column style equal to the book default yields the row style. A row style equal
        // to the default, or the same object as the column style, yields the column style. Only
        // two different non-default styles produce a merged, registered style.
        if (Style != workbook.getDefaultStyle())
        {
            if(inherentStyle != workbook.getDefaultStyle())
            {
                if(inherentStyle != Style)
                {
                    CellData mergedStyle = (CellData)Style.clone(workbook.getStyleContext());
                    mergedStyle.inheritFrom(inherentStyle);
                    Style = workbook.registerStyle(mergedStyle);
                }
            }
        }
        else
        {
            Style = inherentStyle;
        }
        return Style;
    }
/**
 * Returns the style at r/c resolved from the row and column styles.
 */
    CellData getStyleAt(int r, int c) {
        CellData rowFormat = rowInfo.getNode(r).getStyle();
        CellData colFormat = colInfo.getNode(c).getStyle();
        return resolveStyle(rowFormat, colFormat);
    }

    /**
     * Returns the cell at r/c, creating or replacing it through the factory when needed.
     */
    public CellRecord getOrCreateCell(int r, int c, boolean retValue, boolean probeStyle,
                                      boolean doMerge, CellRecord.Factory factory) {
        CellRow row = getOrCreateRow(r);
        CellRecord cell = row.getCell(c);
        CellRecord realCell = cell;
        lastReplaced = null;

        ChangeTracker tempBuffer = workbook.changeTracker;
        // A new mark is started when the existing cell's mark, or the base mark for a missing
        // cell, is at most 1. The cell then receives the current mark below.
        if ((cell == null ? tempBuffer.baseMark : cell.getChangeMark()) <= 1)
            tempBuffer.nextMark();

        // With retValue, a replaceable cell is recorded in lastReplaced and always recreated. Its
        // slot is later set to null rather than removed.
        if (cell != null && retValue && cell.isReplaceable()) {
            lastReplaced = cell;
            cell = null;
        }

        if (cell == null || factory.accepts(cell) == false) {
            // Style order: an existing cell keeps its own style. A new cell gets the resolved
            // row/column style when probeStyle is set, else the book default.
            cell = factory.create(this, (realCell == null) ?
                (probeStyle ? getStyleAt(r, c) : workbook.getDefaultStyle()) :
                realCell.getStyle(), r, c);

            if (realCell != null) {
                if (lastReplaced != null)
                    row.setCell(c, null);
                else
                    row.removeCell(c);

                markLayoutDirty();
            } else
                row.growIfNeededInternal(c);

            // Replace the cell.
            row.setCell(c, cell);
        }

        cell.setChangeMark(tempBuffer.currentMark());

        if (doMerge)
            applyMergeCell(r, c, cell);

        // The flagged state is carried from the old cell to its replacement.
        if (realCell != null && realCell.isFlagged()) {
            cell.setFlagged(true);
        }
        markDirty();

        return cell;
    }

/**
 * Gets or creates a cell using the sheet's default cell factory.
 */
    public CellRecord getCellWithDefaults(int r, int c, boolean retValue, boolean probeStyle, boolean doMerge) {
        return getOrCreateCell(r, c, retValue, probeStyle, doMerge, cellFactory);
    }

/**
 * Gets or creates a cell using the calculator's cell factory.
 */
    public CellRecord getCellUsingFactory(int r, int c, boolean retValue, boolean probeStyle, boolean doMerge) {
        return getOrCreateCell(r, c, retValue, probeStyle, doMerge, workbook.getCalculator().getCellFactory());
    }


    /**
     * Refreshes the rows covered by the cell, including its merged area.
     */
    private void applyMergeCell(int r, int c, CellRecord cell) {
        int fromRow = r;
        int toRow = r;

        // For a merged cell, the refresh extends down to the last row of its merge area.
        if (cell.style.merged) {
            toRow = getMergedCell(r, c).getLastRow();
        }

        refreshRange(fromRow, toRow, false, true);
    }

    /**
     * Get temporary value.
     * This returns the same cleared value on every call, so it is not thread-safe.
     */
    Value getTempValue() {
        // One Value is reused and cleared on every call, so a previous result is overwritten.
        if (lastFormula == null)
            lastFormula = new Value();
        lastFormula.clear();
        return lastFormula;
    }

    public void refreshLayout() {
        workbook.invalidateLayout(false);
    }

    public void updateLayout(boolean updateLayout, boolean markDirty) {
        updateLayoutFull(updateLayout, markDirty, true);
    }

    void updateLayoutFull(boolean rows, boolean cols, boolean markDirty) {
        if (cols)
            clearCellRange(0, 1048575);
        if (markDirty)
            workbook.invalidateLayout(false);

        int style = 4;
        int wflags = 0;

        // Without rows, only flag 4 is sent with wflags 0.
        if (rows) {
            style |= 8;
            wflags = 128;
        }

        if (sheetIndex >= 0) {
            workbook.notifyChange(style, wflags, sheetIndex, 1048575, 16383,
                sheetIndex, -2, -2);
        }
    }

    /**
     * Only orders the bounds locally; nothing else is changed.
     */
    void clearCellRange(int fromRow, int toRow) {
        if (fromRow > toRow) {
            int tmp = fromRow;
            int low = toRow;
            int high = tmp;
        }
    }

    void notifyRangeChange(int top, int bottom)
    {
        this.workbook.getCalculator().rowsChanged(this, top, bottom);
    }

    void setColStyleRange(int firstCol, int lastCol, boolean forceHidden, int flags,
                           CellData style, int xfSize, boolean updateBook, boolean forStore)
                            throws XlsException {
        workbook.invalidateLayout(false);
        colInfo.setFormat(firstCol, lastCol, forceHidden, false, flags,
            style, xfSize, updateBook, forStore, 0.0);
    }

    @Override
    public void setColWidth(int firstCol, int lastCol, int width, boolean updateBook) throws XlsException {
        // Each size or visibility change is bracketed by updateRowsBefore and updateRowsAfter,
        // with the layout updated in between.
        updateRowsBefore(false, true, 0, firstCol);
        colInfo.setSize(firstCol, lastCol, width, updateBook, false);
        updateLayout(false, true);
        updateRowsAfter(false, true, 0, firstCol);
    }

    public void hideColumn(int col) throws XlsException {
        updateRowsBefore(false, true, 0, 0);
        colInfo.setFlag(col, false);
        updateLayout(false, true);
        updateRowsAfter(false, true, 0, 0);
    }

    @Override
    public void setColHidden(int firstCol, int lastCol, boolean hide) throws XlsException {
        updateRowsBefore(false, true, 0, firstCol);
        colInfo.setHidden(firstCol, lastCol, hide);
        updateLayout(false, true);
        updateRowsAfter(false, true, 0, firstCol);
    }

    public void setRowStyleRange(int fromRow, int toRow, boolean unhide, boolean hide,
        int flags, CellData format, int xfSize, boolean updateBook, boolean forStore, double rowHeight) throws XlsException {

        workbook.invalidateLayout(false);
        rowInfo.setFormat(fromRow, toRow, unhide, hide, flags,
            format, xfSize, updateBook, forStore, rowHeight);
    }

    public void setColWidthRange(int fromCol, int toCol, int width, boolean updateBook, boolean store) throws XlsException {
        updateRowsBefore(true, false, fromCol, 0);
        rowInfo.setSize(fromCol, toCol, width, updateBook, store);
        updateLayout(false, store);
        updateRowsAfter(true, false, fromCol, 0);
    }

    void setRowHiddenFlag(int row, boolean flag) throws XlsException {
        updateRowsBefore(true, false, 0, 0);
        rowInfo.setFlag(row, flag);
        updateLayout(false, flag);
        updateRowsAfter(true, false, 0, 0);
    }

/**
 * Sets the hidden state for rows unless the sheet's protection forbids it.
 */
    public void setHiddenIfVisible(int r, int flags, boolean updateBook) throws XlsException {
        // Applied when updateBook is set, when isRowHidden() is false, or when the protection does
        // not allow it. Otherwise the call does nothing.
        if (updateBook || (isRowHidden() == false) || (getProtection().isAllowed()) == false)
            applyFormatTo(r, flags, updateBook);
    }

    /**
     * Sets the hidden state for rows and updates cells and layout.
     */
    public void applyFormatTo(int r, int flags, boolean updateBook) throws XlsException {
        updateRowsBefore(true, false, r, 0);
        rowInfo.setHidden(r, flags, updateBook);
        updateLayout(false, !updateBook);
        updateRowsAfter(true, false, r, 0);
    }

    /**
     * Only sets the row height.
     * @param fromRow first row to set.
     * @param toRow last row to set.
     * @param height new height.
     */
    public void setRowHeightRange(int fromRow, int toRow, double height) {
        rowInfo.setHeight(fromRow, toRow, height);
    }

    /**
     * Resolve the block for a cell.
     */
    private Span resolveCellBlock(int r, int c, CellRecord cell, CopyContext context) {
        Span block = cell.getBlock();
        if (block.isShared() == false)
        {
            Span range = block.copy(context);
            return range;
        }

        int oldref_r1 = block.getFirstRow();
        int oldref_c1 = block.getFirstCol();
        int oldref_r2 = block.getLastRow();
        int oldref_c2 = block.getLastCol();
        // A cell inside its own block on this sheet keeps the block.
        if ((r >= oldref_r1) && (r <= oldref_r2) && (c >= oldref_c1) && (c <= oldref_c2) &&
            (cell.sheet == this)) {
            return block;
        }

        if (oldref_r1 < bufferRange.getFirstRow())
            oldref_r1 = bufferRange.getFirstRow();
        if (oldref_r2 > bufferRange.getLastRow())
            oldref_r2 = bufferRange.getLastRow();
        if (oldref_c1 < bufferRange.getFirstCol())
            oldref_c1 = bufferRange.getFirstCol();
        if (oldref_c2 > bufferRange.getLastCol())
            oldref_c2 = bufferRange.getLastCol();

        int orig_r = cell.getRow();
        int orig_c = cell.getCol();

        // The copied cell is the top-left of its shared block, clamped to bufferRange, so it gets
        // a new block of the same size at (r, c), clamped to anchorRange. For example, rows 5..8
        // and cols 2..3, moved to (10, 4), become rows 10..13 and cols 4..5.
        if (orig_r == oldref_r1 && orig_c == oldref_c1)
        {
            Span range = block.copy(context);
            int newref_r = r;
            int newref_c = c;
            int r2 = r + (oldref_r2 - oldref_r1);
            int c2 = c + (oldref_c2 - oldref_c1);
            if (newref_r < anchorRange.getFirstRow())
                newref_r = anchorRange.getFirstRow();
            if (r2 > anchorRange.getLastRow())
                r2 = anchorRange.getLastRow();
            if (newref_c < anchorRange.getFirstCol())
                newref_c = anchorRange.getFirstCol();
            if (c2 > anchorRange.getLastCol())
                c2 = anchorRange.getLastCol();
            range.setBounds(workbook.getCalculator(), newref_r, newref_c, r2, c2);

            return range;
        }
        else
        {
            // Any other cell reuses the block of the cell at the same offset from the new
            // position. For example, an original cell at (7, 3) in a block anchored at (5, 2),
            // placed at (12, 6), takes the block of cell (10, 5). That cell must already exist, or
            // getBlock fails on null.
            CellRecord crn = getCell(r - (orig_r - oldref_r1), c - (orig_c - oldref_c1));
            return crn.getBlock();
        }
    }

    /**
     * Fills empty cells in the range with blank cells of the given style.
     */
    public void fillFormats(int r1, int c1, int r2, int c2, CellData xf) {
        int null_changemark = workbook.changeTracker.currentMark();
        // Only empty slots are filled; existing cells keep their style. All new cells share the
        // current change mark without advancing it.
        ensureRowCapacity(r2);
        for (int r = r1; r <= r2; r += 1) {
            CellRow row = getOrCreateRow(r);
            row.growIfNeeded(c2);
            CellRecord[] cells = row.cells;
            for (int c = c1; c <= c2; c += 1) {
                if (cells[c] == null) {
                    cells[c] = new CellRecord(this, xf);
                    cells[c].setChangeMark(null_changemark);
                }
            }
        }
    }

    void clearCellAt(int r) {
        // Rows beyond the last row index or already empty are left alone.
        if ((r <= getLastRowIndex()) &&
            (getRowAt(r) != null))
            setRowData(r, (CellRow)null);
    }

    boolean usesStyle(CellData cf) {
        RowIndexNode node = colInfo.getFirstNode();
        if (cf != node.getStyle()) return true;
        while ((node = node.next) != null)
            if (cf != node.getStyle()) return true;
        return false;
    }

    public void setEditState(int tr, int tc, int firstRow, int firstCol, int lastRow,
        int lastCol, boolean rowRange, boolean global,
        boolean ignoreFilter, boolean batch, int flags) throws XlsException {
        pendingEdit = new CellWalker(tr, tc, firstRow, firstCol, lastRow, lastCol,
            rowRange, global, ignoreFilter, batch, flags);
    }

    public void releaseEdit() {
        if (pendingEdit != null) {
            pendingEdit.release();
            pendingEdit = null;
        }
    }

    public void commitEdit() throws XlsException {
        // Requires setEditState to have been called first. If apply() throws, releaseEdit is not
        // reached and the edit stays pending.
        pendingEdit.apply();
        releaseEdit();
    }

    /**
     * Reads delimited text into the sheet.
     * @param ctx target area; its last row and column are set from the data.
     * @param df data feed to read from.
     * @param rawText true to store the text without applying detected formats.
     * @param fastLoad true to create the cells directly in the rows.
     * @param clear true if the target area should be cleared first.
     */
    public void importCsvData(CellArea ctx, CharSource df,
        boolean rawText, boolean fastLoad, boolean clear)
        throws XlsException, IOException
    {
        char delim = '\t';

        char CSVSperator = workbook.csvSeparator;
        // A separator of 0 means none has been set, so it is detected from the data. Each tab
        // counts +1 and each comma -1 over the whole feed, ignoring quotes. For example,
        // "a,b\tc,d" gives -1 and selects a comma. A tie or a tab majority keeps the tab.
        if(CSVSperator == 0) //okay,we try to detect the separator automatically
        {

        int sawDelim=0;
        char c = df.read();
        char lastChar;

        // Count tabs against commas to pick the separator.
        while (c != 0) {
            while ((c != '\r') && (c != '\n')) {
                if (c == '\t')
                    ++sawDelim;
                if(c==',')
                    --sawDelim;
                if ((c = df.read()) == 0)
                    break;
            }

            if ((c == '\r') || (c == '\n')) {
                lastChar = c;
                c = df.read();

                if (lastChar == '\r') {
                    if (c == '\n')
                        c = df.read();
                }
            } else
                break;
        }

        if (sawDelim < 0)
            delim = ',';

        df.reset();

        }
        else
            delim = CSVSperator; //respect to separator set by user

        int maxRows = 0;
        // Starts at 1 because a line with no separator still has one column. A quote toggles
        // inQuote, so a doubled quote toggles it twice and leaves the state unchanged.
        int maxCols = 1;
        char c = df.read();
        // First pass: only counts rows and columns so the target area can be sized and checked
        // before anything is written. CRLF, a lone CR or a lone LF each end one row. A final line
        // break does not add an empty row, because reading then returns 0.
        while (c != 0) {
            ++maxRows;
            int col = 1;
            boolean inQuote = false;

            while ((c != '\r') && (c != '\n')) {
                inQuote = (c == '"') != inQuote;

                if ((c == delim) && (inQuote == false))
                    ++col;

                if ((c = df.read()) == 0) {
                    break;
                }
            }

            if (col > maxCols)
                maxCols = col;

            if ((c == '\r') || (c == '\n')) {
                char cc = c;
                c = df.read();

                if (cc == '\r') {
                    if (c == '\n')
                        c = df.read();
                }

                continue;
            }

            break;
        }

        // ctx is updated before the checks below, so it is changed even when nothing is read or
        // the limit is exceeded. With no rows, the last row becomes firstRow - 1.
        ctx.setLastRow(ctx.getFirstRow() + maxRows - 1);
        ctx.setLastCol(ctx.getFirstCol() + maxCols - 1);

        if (maxRows == 0) {
            return;
        }

        // The limit check runs before any clearing or writing, so nothing is changed when it
        // fails.
        if ((ctx.getLastRow() > 1073741823) || (ctx.getLastCol() > 32767))
        {
       throw new XlsException("exceed the max row/col(0xfffff/0x3fff) limitations");
        }

        df.reset();

        if(clear)
            clear(ctx.getFirstRow(), ctx.getFirstCol(), ctx.getLastRow(), ctx.getLastCol(), false, (short) 7, fastLoad ? (short) 7 : (short) 6, rawText);
        ensureRowCapacity(ctx.getLastRow());

        final char[] buf = new char[32768];
        final short[] formatUsed = new short[1];
        boolean finished = false;

        TextBuilder cbs = getCellPool().acquireBuilder();

        BookImpl book = workbook;
        int null_changemark = book.changeTracker.currentMark();
        try {
        int r = ctx.getFirstRow();
        c = df.read();

        while (c != 0) {
            CellRow workingrow = getOrCreateRow(r);
            int col = ctx.getFirstCol();
            while ((c != 0) && (c != '\r') && (c != '\n')) {
                int ptr = 0;
                boolean inQuote = false;
                boolean onlyOneQuoteinCell=false;
                int quoteCountinCell = 0;
                while (true) {
                    boolean isQuote = (c == '"');
                    inQuote = isQuote != inQuote;
                    if (isQuote)
                        ++quoteCountinCell;
                    else
                        quoteCountinCell =0;
                    if (((c == '\r') || (c == '\n') || (c == delim)) && (inQuote == false)) {
                        break;
                    }

                    if (ptr == 32767)
                        throwSXException((short) 25);

                    // Skip an opening quote and a closing quote; of two quotes in a row one is kept.
                    if (((inQuote == false) || (quoteCountinCell != 1)) && ((inQuote == true) || (isQuote == false)))
                        buf[ptr++] = c;

                    if ((c = df.read()) == 0)
                        break;
                }

                // An empty field creates no cell, so an existing cell there keeps its value unless
                // clear was requested.
                if (ptr != 0) {
                    final boolean isDigitString = isNumericText(buf, ptr);
                    cbs.set(buf, 0, ptr);
                    formatUsed[0] = -1;

                    CellRecord xCell;
                    // fastLoad builds the cell directly with the row and column style. This skips
                    // getOrCreateCell, so no change mark is advanced, no merge refresh happens and
                    // the book is not marked dirty. All such cells share the mark read before the
                    // loop.
                    if (fastLoad)
                    {// the cell is created directly in the row
                        workingrow.growIfNeededInternal(ctx.getLastCol());
                        xCell = new CellRecord(this, getStyleAt(r, col));
                        xCell.setChangeMark(null_changemark);
                        // Text stays text when isNumericText says so or when the cell's format
                        // type is 8. Otherwise parsing is tried, and text is the fallback when
                        // parsing fails. With rawText, no format detection is asked for.
                        if (isDigitString || (xCell.style.format.getType() == 8) || !(xCell.parseValue(book.parseContext, cbs, rawText ? null : formatUsed)))
                            xCell.setText(cbs);
                        workingrow.setCell(col, xCell);
                    }
                    else
                    {
                        xCell = getCellWithDefaults(r, col, false, true, false);
                        if (isDigitString || xCell.style.format.getType() == 8 || !(xCell.parseValue(book.parseContext, cbs, rawText ? null : formatUsed)))
                            xCell.setText(cbs);
                    }
                    // A format detected while parsing is applied only when it differs from the
                    // cell's current one.
                    if ((rawText == false) && (formatUsed[0] >= 0)) {
                        CellFormat cbFormat = book.getFormat(formatUsed[0]);
                        if (cbFormat != xCell.style.format)
                            applyFormat(new CellRange2(r, col), cbFormat);
                    }
                }

                if (c == delim) {
                    ++col;
                    c = df.read();
                }
            }

            rowTable.compactRow(r);

            if ((c != '\r') && (c != '\n'))
               break;

            char cc = c;
            c = df.read();

            if (cc == '\r') {
                if (c == '\n')
                    c = df.read();
            }

            ++r;
        }
        finished = true;
        } finally {
            book.parseContext.releaseBuilder(cbs);
            if (finished == false)
                book.abortChanges();
        }

        // Reached only after a full read; an exception skips the shrink.
        rowTable.shrink();
    }

    /**
     * Returns true when the field should be stored as text. For example, "012" and "05" give true,
     * while "0.5", "0,5" and "7" give false. Only a field of two or more characters starting with
     * '0' can give true.
     */
    private boolean isNumericText(char[] buf, int ptr) {
        boolean loadasstring=false;

        // Text such as 012 is kept as text; a '.' or ',' after the first
        // character, or any non-digit after that, keeps it numeric.
        if(ptr > 1)
            loadasstring = buf[0] == '0';
        if(ptr > 2)
        {
            if(buf[1] == '.' || buf[1] == ',')
                loadasstring = false;
        }
        for (int i = 2; i < ptr; i++) {
            if (buf[i] < '0')
                loadasstring = false;
            else if (buf[i] > '9')
                loadasstring = false;
        }

        return loadasstring;
    }

    /**
     * Returns the book's engine context.
     */
    public final EngineContext getCellPool() {
        return workbook.getEngineContext();
    }

/**
 * Compacts rows r1..r2 and shrinks the storage.
 */
    void moveRange(int r1, int r2) {
        // r2 is clamped to the last row; r1 beyond that compacts nothing, but the storage is still
        // shrunk.
        if (r2 > getLastRowIndex())
            r2 = getLastRowIndex();

        while (r1 <= r2)
            rowTable.compactRow(r1++);

        super.shrink();
    }

    /**
     * src and dest must hold the same values in [pos1, pos2). Each level sorts halves of dest into
     * src, then merges them back into dest, so the arrays swap roles with depth. Ranges shorter
     * than 7 use insertion sort. Ties take the left element first, so equal cells keep their
     * order.
     */
    private void mergeSortIndex(int[] src, int[] dest, int pos1, int pos2) {
        int len = pos2 - pos1;

        if (len < 7) {
            // Use insertion sort on smallest arrays.
            for (int i = pos1; i < pos2; i++) {
                for (int j = i; (j > pos1) && (compareCells(dest[j - 1],
                    dest[j]) > 0); j--) {
                    int t = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = t;
                }
            }

            return;
        }

        // Recursively sort halves of dest into src
        int mid = (pos1 + pos2) / 2;
        mergeSortIndex(dest, src, pos1, mid);
        mergeSortIndex(dest, src, mid, pos2);

        // When the halves are already in order, a plain copy replaces the merge.
        if (compareCells(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, pos1, dest, pos1, len);

            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = pos1, p = pos1, q = mid; i < pos2; i++) {
            if ((q >= pos2) ||
                ((p < mid) &&
                (compareCells(src[p], src[q]) <= 0)))
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }


    /** Marks the book as changed. */
    void markDirty() {
        // A read-only sheet never marks the book as changed; the same applies to the layout and
        // structure flags below.
        if (isReadOnly == false)
            workbook.markChanged();
    }

    /** Marks the visual layout as dirty. */
    void markLayoutDirty() {
        if (isReadOnly == false)
            workbook.markLayoutChanged();
    }

    void reserveRows() {
        workbook.addFlags(32768);
    }

    void markDirtyFlag() {
        if (isReadOnly == false)
            workbook.markStructureChanged();
    }

    @Override
    public CellRange2 getMergedCell(int i, int j) {
        return (CellRange2) cellIndex.find(i, j, Selection.MERGED);
    }

    public void mergeCells(int r1, int c1, int r2, int c2, boolean refresh) {
        int count = 0;
        // When the area spans whole rows or columns, individual cells are not created or flagged
        // as merged; only the merge area is recorded. Otherwise every cell in the area is created
        // if missing and its style is marked merged.
        boolean wholeLines = r2 - r1 == 1048575 || r2 - r1 == 1048575 || c2 - c1 == 16383 || c2 - c1 == 255;
        if (!wholeLines) {
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    CellRecord cell = getCell(r, c);
                    if (cell == null) {
                        cell = getCellWithDefaults(r, c, false, true, false);
                    }
                    cell.style = workbook.styleCache.withMerged(cell.style, true);
                }
            }
        }
        new MergeArea(this, r1, c1, r2, c2).apply(this, false);
        if (refresh) {
            repaintRange(r1, c1, r2, c2, false, false);
        }
    }

    @Override
    public boolean hasMergedCells() {
        return hasMergedCellsIn(0, 0, 1048575, 16383);
    }

    public boolean hasMergedCellsIn(int r1, int c1, int r2, int c2) {
        return cellIndex.findIntersecting(r1, c1, r2, c2, Selection.MERGED) != null;
    }

    public RangeList getMergedAreas() {
        return cellIndex.listAll(Selection.MERGED);
    }

    public RangeList getMergedAreasIn(int r1, int c1, int r2, int c2) {
        return cellIndex.listIn(Selection.MERGED, r1, c1, r2, c2);
    }

    public LinkData addHyperlink(int r1, int c1, int r2, int c2, String address, int type, String label,
            boolean refresh, boolean flag) throws XlsException {
        RangeValidator.validate(r1, c1, r2, c2);
        // Types outside -1..5 throw IllegalArgumentException. Types 3 and 4 also need an address
        // that resolveTarget resolves, or XlsException is thrown. The range is validated before
        // either check.
        if (type >= -1 && type <= 5) {
            if (type != 3 && type != 4 || LinkData.resolveTarget(address) != null) {
                LinkData link = new LinkData(this, r1, c1, r2, c2, type, address, label);
                insertHyperlink(link, flag);
                if (refresh) {
                    updateHyperlinkCells(r1, c1, r2, c2);
                }
                return link;
            }
            throw new XlsException("InvalidArgument");
        }
        throw new IllegalArgumentException();
    }

    public LinkData addHyperlink(int r1, int c1, int r2, int c2, String address, int type, String label)
            throws XlsException {
        return addHyperlink(r1, c1, r2, c2, address, type, label, true, false);
    }

    public int getHyperlinkCount() {
        return annotationList.size();
    }

    public LinkData getHyperlink(int index) {
        return (LinkData) annotationList.get(index);
    }

    @Override
    public HyperLink[] getHyperlinks() {
        // Returns null rather than an empty array when there are no hyperlinks.
        HyperLink[] links = null;
        int count = getHyperlinkCount();
        if (count > 0) {
            links = new HyperLink[count];
            for (int i = 0; i < count; i++) {
                links[i] = new HyperLink(getHyperlink(i));
            }
        }
        return links;
    }

    public LinkRange getLinkRange(int r1, int c1, int r2, int c2) {
        return LinkRange.create(this, r1, c1, r2, c2);
    }

    public LinkRange getLinkRange(CellRange2 range) {
        return getLinkRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    /**
     * Removes the hyperlinks touching the range; with keepOutside, the parts
     * of each link outside the range are added again.
     */
    private void removeHyperlinks(boolean keepOutside, final int r1, final int c1, final int r2, final int c2) {
        // The iterator filters annotationList while matching links are removed from it during the
        // same loop.
        Iterator iterator = Iterators.filter(annotationList.elements(), new Iterators.Predicate() {
            @Override
            public boolean accept(Object o) {
                return ((LinkData) o).getArea().intersects(r1, c1, r2, c2);
            }
        });
        CellRange2 range = new CellRange2(r1, c1, r2, c2);
        while (iterator.hasNext()) {
            LinkData link = (LinkData) iterator.next();
            removeHyperlink(link);
            // The parts of the link outside the range are added as new links with the same
            // address, type and label, and with a cell refresh. The old link's anchor is released
            // only when keepOutside is false.
            if (keepOutside) {
                RangeSet remaining = new RangeSet(link.getArea());
                remaining.subtract(range);
                int count = remaining.size();
                for (int i = 0; i < count; i++) {
                    CellRange2 part = remaining.get(i);
                    try {
                        addHyperlink(part.getFirstRow(), part.getFirstCol(), part.getLastRow(), part.getLastCol(),
                            link.getAddress(), link.getLinkType(), link.getLabel());
                    } catch (XlsException ignored) {
                        // a part that cannot be added again is dropped
                    }
                }
                continue;
            }
            link.getAnchor().release(this, false);
        }
    }

    public void removeHyperlinks(boolean keepOutside, CellRange2 range) {
        removeHyperlinks(keepOutside, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    public void removeHyperlink(LinkData link) {
        // Removing a link that is not in the list does nothing.
        if (annotationList.indexOf(link) >= 0) {
            annotationList.remove(link);
        }
    }
}
