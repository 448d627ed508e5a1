package com.selnotia.ss.filter;

import com.selnotia.Sheet;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.RuleBasedCollator;
import com.selnotia.util.CellValue;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/** 
 * A simple class that implements copy and paste of filter results between
 * ranges of a sheet.
 */
public class RangePaster implements Pastable {
    /** 
     * Scratch range on the paste sheet
     */
    private final CellRange2 sourceRange;

    /** 
     * Scratch range on the target sheet
     */
    private final CellRange2 targetRange;

    private RangeSet sourceCells;

    /** 
     * The range being filtered
     */
    private RangeSet targetCells;

    /** 
     * The range receiving the pasted rows
     */
    private RangeSet pasteCells;

    /** 
     * The cached handler used for the paste
     */
    private FilterVisitor cache;

    /**
     * The state of the copy-and-paste operation
     */
    private FilterCriteria state = new FilterCriteria();

    /** 
     * The text of the range being filtered
     */
    private String rangeText;

    private String label;

    private String tag;

    /** 
     * The target column of each column of the paste range
     */
    private int[] cellIndexes;

    /** 
     * The cached capacity of the column indexes
     */
    private int capacity;

    /** 
     * The length of the run starting at each column of the paste range
     */
    private int[] runLengths;

    private int rowIndex;

    /**
     * The number of rows given to the last paste
     */
    private int pastedRows;

    /**
     * Null means no columns, so getColumnCount returns 0.
     */
    private RuleBasedCollator[] cellValues = null;

    /**
     * Value kept unchanged across pasteWith
     */
    private int pasteRowCount;

    /**
     * If true, the header row is copied when the first paste row is empty
     */
    private boolean copyFormats;

    private boolean firstPaste;

    private boolean filtered;

    public RangePaster() {
        rangeText = null;
        label = null;
        tag = null;
        targetCells = new RangeSet();
        sourceCells = new RangeSet();
        pasteCells = new RangeSet();
        cellIndexes = null;
        capacity = 0;
        runLengths = null;
        sourceRange = new CellRange2();
        targetRange = new CellRange2();
        copyFormats = false;
        firstPaste = false;
    }

    public RangePaster(boolean aValid) {
        this();
        copyFormats = aValid;
    }

    /** 
     * Check that both ranges of the criteria are on sheets of the same engine.
     */
    protected void validate(FilterCriteria s)
        throws XlsException {
        // Both sheets must be present and share one engine; otherwise this throws InvalidArgument.
        firstPaste = false;

        RangeSet _old = s.getValues1();
        RangeSet _new = s.getValues2();
        EngineContext ec = (_old.sheet == null) ? null : _old.sheet.workbook.getEngine();

        if ((_old.sheet == null) || (_new.sheet == null) || (ec == null) || (ec != _new.sheet.workbook.getEngine())) {
            throw new XlsException("InvalidArgument");
        }
    }

    /**
     * Validate the criteria and let the handler apply them to this object.
     * The paste row is kept unchanged.
     *
     * @param s   A FilterCriteria on which paste is to be performed
     * @throws XlsException Thrown if paste cannot be performed
     */
    public void pasteWith(FilterCriteria s)
        throws XlsException {
        validate(s);

        // The handler may change the paste row during apply. It is restored only when apply
        // returns normally.
        int nSaved = pasteRowCount;

        getHandler().apply(this, s);

        pasteRowCount = nSaved;
    }

    /**
     * Return the current value of the paste row in this object
     */
    public int getPasteRow() {
        return pasteRowCount;
    }

    /**
     * Set the paste row for this object.
     */
    public void setPasteRow(int nRow) {
        pasteRowCount = nRow;
    }

    /**
     * Return the number of columns contained in this object.
     *
     * @return	the number of columns, or 0 if no columns have been added
     */
    public int getColumnCount() {
        return (cellValues == null) ? (0) : (cellValues.length);
    }

    /**
     * Return the column at the specified index in this object.
     *
     * @return	the column at the given index
     */
    public RuleBasedCollator getColumnAt(int n) {
        return cellValues[n];
    }

    /**
     * Return the columns of this object.
     *
     * @return	the columns
     */
    public RuleBasedCollator[] getColumns() {
        return cellValues;
    }

    /**
     * Set the columns of this object.
     *
     * @param items  The new columns
     */
    public void setColumns(RuleBasedCollator[] items) {
        cellValues = items;
    }

    /**
     * Get the range being filtered.
     *
     * @return	the target RangeSet
     */
    protected final RangeSet getTargetCells() {
        return targetCells;
    }

    /**
     * Get the source RangeSet.
     *
     * @return	the source RangeSet
     */
    protected final RangeSet getSourceCells() {
        return sourceCells;
    }

    /**
     * Return the row index
     *
     * @return	the row index
     */
    protected final int getRowIndex() {
        return rowIndex;
    }

    /**
     * Assign a new value to the row index and return it.
     *
     * @return	the new row index
     */
    protected final int setRowIndex(int n) {
        rowIndex = n;

        return rowIndex;
    }

    /**
     * Set the label of this object.
     *
     * @param title   The new label
     */
    protected final void setLabel(String title) {
        label = title;
    }

    /**
     * Set the text representing the range being operated on.
     */
    protected final void setRangeText(String rangeText) {
        this.rangeText = rangeText;
    }

    /** 
     * Return a FilterCriteria that holds the state of the filter.
     */
    protected FilterCriteria getState() {
        return state;
    }

    /**
     * Prepare the criteria from the target, source and paste ranges.
     *
     * @return The prepared criteria
     */
    public FilterCriteria prepare(boolean depth, boolean formula) {
        // Overwrites and returns the same criteria object on every call.
        state.setRanges(this, targetCells, sourceCells, pasteCells, depth, formula);

        return state;
    }

    /**
     * Prepare the criteria from the target range and the given conditions.
     *
     * @return The prepared criteria
     */
    public FilterCriteria prepareRange(CellValue item1, CellValue item2, int column, boolean type) {
        state.setConditionRanges(this, targetCells, item1, item2, column, type);

        return state;
    }

    /**
     * Return the handler that applies the criteria, taken from the context of
     * the target sheet's workbook.
     *
     * @return	the handler
     */
    public FilterVisitor getHandler() {
        // Taken from the target sheet's workbook on the first call and kept afterwards, even if
        // targetCells changes later.
        if (cache == null) {
            cache = targetCells.sheet.workbook.calcEngine().createHelper();
        }

        return cache;
    }

    /**
     * Set the number of rows given to the last paste.
     */
    protected void setPasteCount(int count) {
        pastedRows = count;
    }

    protected void setFirstPaste(boolean f) {
        firstPaste = f;
    }

    /**
     * Adds count to the rows given to the last paste.
     */
    protected void addRows(int count) {
        pastedRows += count;
    }

    /**
     * Marks whether the filtered range hides some of its rows.
     */
    protected void markFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public boolean isFiltered() {
        return filtered;
    }

    /**
     * Parse the given reference as the range to be filtered.
     *
     * @param owner		The sheet the reference belongs to
     * @param range	The reference to parse
     * @throw Exception	Thrown if the range is unacceptable
     */
    public void pasteIntoSheet(Sheet owner, String range)
        throws XlsException {
        FormatOptions fo = owner.getBook().getEngine().configFor(536870912);
        loadRange((SheetImpl) owner, range, fo);
    }

    /**
     * Parse the given reference as the range to be filtered. An empty
     * reference clears the range; a reference must name exactly one area.
     *
     * @param owner		The sheet the reference belongs to
     * @param range	The reference to parse
     * @throw Exception	Thrown if the range is unacceptable
     */
    private void loadRange(SheetImpl owner, String range, FormatOptions fo)
        throws XlsException {
        // The target sheet is cleared first. A null or empty reference therefore leaves no target,
        // and a failed parse leaves the text empty.
        targetCells.sheet = null;
        rangeText = "";

        if ((range == null) || (range.length() == 0)) {
            return;
        }

        targetCells = parseRange(owner, range, fo);

        // A reference that names more than one area, or none, is rejected with code 14.
        if (targetCells.size() != 1) {
            throw new XlsException((short) 14);
        }

        rangeText = range;
    }

    /**
     * Parse a reference that must point into the owner's workbook.
     *
     * @param owner		The sheet the reference belongs to
     * @param source	The reference to parse
     * @return the new RangeSet
     * @throw Exception	Thrown if the range is unacceptable
     */
    RangeSet parseRange(SheetImpl owner, String source, FormatOptions fo)
        throws XlsException {
        ChartRange r = owner.workbook.calcEngine().parseAndEval(source, owner, 0, 0, false, fo);
        RangeSet target = new RangeSet();

        // The reference must resolve to cells on a sheet of the owner's own workbook; otherwise
        // code 7 is thrown.
        if (!(r.containsLayout(target)) || (target.sheet == null) || (target.sheet.getBook() != owner.getBook())) {
            throw new XlsException((short) 7);
        }

        return target;
    }

    /**
     * Find the column of the first row of a range whose value equals the label.
     *
     * @param   aLabel    The label to check for a match
     * @param   aSheet The sheet to be checked
     * @param   aRange  The range in which to perform the check
     * @return  the matching column, or -1 if there is none
     */
    public static int findMatchingColumn(TextBuffer aLabel, SheetImpl aSheet, CellRange2 aRange) {
        // Scans only the first row of the range, left to right. Empty cells are skipped and the
        // first equal value wins.
        int column = aRange.getFirstCol();
        int row = aRange.getFirstRow();
        int last = aRange.getLastCol();
        CellRecord cell;

        while (column <= last) {
            cell = aSheet.getCell(row, column);

            if ((cell != null) && cell.hasValue() && (aLabel.compareIgnoreCase(aSheet.getBook().getEngine(), cell.value) == 0)) {
                return column;
            }

            ++column;
        }

        return -1;
    }

    /**
     * Copy the given rows of the target range into the paste range, matching
     * the columns by the header labels of the paste range.
     *
     * @param setSize     The number of rows to copy
     * @param newFilter   The rows to copy
     * @throw  Exception  Thrown if paste cannot be performed
     */
    @Override
    public void paste(int setSize, int newFilter[])
        throws XlsException {
        // Both targetCells and pasteCells must hold at least one range; only the first of each is
        // used.
        CellRange2 t = targetCells.getRangeAt(0);
        SheetImpl sheet = targetCells.sheet;
        EngineContext ec = (sheet == null) ? null : sheet.getBook().getEngine();

        int targetFirstRow = t.getFirstRow();
        int targetFirstCol = t.getFirstCol();
        int targetLastCol = t.getLastCol();

        CellRange2 s = pasteCells.getRangeAt(0);
        SheetImpl src = pasteCells.sheet;

        if ((sheet == null) || (src == null) || (sheet.getBook().getEngine() == null) || (ec != src.workbook.getEngine())) {
            throw new XlsException("InvalidArgument");
        }

        int sourceFirstRow = s.getFirstRow();
        int sourceLastRow = s.getLastRow();
        int sourceFirstCol = s.getFirstCol();
        int sourceLastCol = s.getLastCol();
        CellRecord source;
        int aWidth;

        // An expandable paste range takes the width of the target range
        if (s.isSingle()) {
            // For example, a target over columns 2 to 5 and a paste range starting at column 10
            // give a last column of 13.
            sourceLastCol = sourceFirstCol + targetLastCol - targetFirstCol;
        }

        aWidth = sourceLastCol + 1 - sourceFirstCol;

        // A single-row paste range reaches down to the last row of the sheet
        if (sourceLastRow == sourceFirstRow) {
            // 1048575 is the last zero-based row of a sheet with 1,048,576 rows.
            sourceLastRow = 1048575;
        }

        if (copyFormats) {
            /* The header rows are copied only if the first row of the paste
               range is empty */
            boolean empty = true;

            for (int j = sourceFirstCol; j <= sourceLastCol; ++j) {
                source = src.getCell(sourceFirstRow, j);

                if (source != null) {
                    empty = false;

                    break;
                }
            }

            if (empty) {
                sourceRange.set(sourceFirstRow, sourceFirstCol, sourceFirstRow, sourceLastCol);
                targetRange.set(targetFirstRow, targetFirstCol, targetFirstRow, targetLastCol);
                src.copyRange(sourceRange, sheet, targetRange, null, (short) 0, false, (short) 6, false);
            }
        }

        // Clear everything below the first row of the paste range
        src.clear(sourceFirstRow + 1, sourceFirstCol, sourceLastRow, sourceLastCol, false, (short) 0, (short) 7, false);

        // Grow the cached arrays when the paste range is wider than before
        if (aWidth > capacity) {
            // The arrays only grow. Entries past aWidth are left over from earlier pastes and are
            // never read.
            cellIndexes = new int[aWidth];
            runLengths = new int[aWidth];
            capacity = aWidth;
        }

        // Find the target column of each header cell of the paste range
        int ix = 0;

        // A blank header, or one with no matching label, maps to -1.
        for (int k = sourceFirstCol; k <= sourceLastCol; ++k) {
            source = src.getCell(sourceFirstRow, k);

            if ((source != null) && source.hasValue()) {
                cellIndexes[ix] = findMatchingColumn(source.value, sheet, t);
            } else {
                cellIndexes[ix] = -1;
            }

            ++ix;
        }

        // Group neighbouring columns that map to consecutive target columns
        // into runs; the length is kept at the first column of each run
        int runner = 0;

        // For example, cellIndexes {4,5,-1,7} gives runLengths {2,0,0,1}. The first run copies two
        // columns into target columns 4 and 5, and the last copies one into column 7.
        for (int k = 0; k < aWidth; ++k) {
            if (k == runner) {
                if (cellIndexes[k] == -1) {
                    runLengths[runner] = 0;
                } else {
                    runLengths[runner] = 1;
                }
            } else if ((cellIndexes[k] >= 0) && (cellIndexes[k - 1] >= 0) && (cellIndexes[k] == (cellIndexes[k - 1] + 1))) {
                ++(runLengths[runner]);
                runLengths[k] = 0;
            } else if (cellIndexes[k] == -1) {
                ++runner;

                for (; runner <= k; ++runner) {
                    runLengths[runner] = 0;
                    cellIndexes[runner] = -1;
                }
            } else {
                ++runner;

                for (; runner < k; ++runner) {
                    runLengths[runner] = 0;
                    cellIndexes[runner] = -1;
                }

                runLengths[runner] = 1;
            }
        }

        // The last paste row used. For example, a header in row 3 and five rows give rows 4 to 8,
        // so curRow starts at 8.
        int curRow = sourceFirstRow + setSize;
        int remaining = setSize;

        // Drop the rows that would go past the end of the paste range
        if (curRow > sourceLastRow) {
            // Rows past the end of the paste range are dropped from the end of newFilter, so the
            // first indices are kept.
            remaining -= curRow - sourceLastRow;
            curRow = sourceLastRow;
        }

        // Copy the runs row by row, from the last row upwards
        while (remaining-- > 0) {
            // Columns are walked from right to left. leftCol stays aligned with destCol, so a run
            // starts at the paste column of its first entry.
            int leftCol = sourceLastCol;
            int destCol = aWidth;

            while (destCol-- > 0) {
                if (runLengths[destCol] > 0) {
                    sourceRange.set(curRow, leftCol, curRow, leftCol + runLengths[destCol] - 1);
                    // Paste row curRow pairs with target row newFilter[remaining]. Both move
                    // upward together.
                    targetRange.set(newFilter[remaining], cellIndexes[destCol], newFilter[remaining], cellIndexes[destCol] + runLengths[destCol] - 1);
                    src.copyRange(sourceRange, sheet, targetRange, null, (short) 0, false, (short) 6, false);
                }

                --leftCol;
            }

            --curRow;
        }

        if (curRow > sourceLastRow) {
            throw new XlsException("PasteOverflowsSheet");
        }

        // Records setSize, not the count left after dropping rows.
        pastedRows = setSize;

        return;
    }
}
