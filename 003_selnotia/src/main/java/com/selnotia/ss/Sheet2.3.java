package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.drawing.DrawingGroup;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeContainer;
import com.selnotia.io.TextOutput;
import com.selnotia.layout.TextLayout;
import com.selnotia.layout.TextMeasurer;
import com.selnotia.ss.cells.CellMoveTracker;
import com.selnotia.spreadsheet.EntryList;
import com.selnotia.spreadsheet.SheetObject;
import com.selnotia.ss.view.SheetView;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedHolder;
import com.selnotia.util.SharedItem;
import com.selnotia.util.SharedObject;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.TypedList;
import com.selnotia.util.XlsException;
import java.util.HashMap;

/**
 * spreadsheet sheet
 */
public class Sheet2 extends SharedObject implements Sheet
{
    private SheetInfo sheetInfo;
    public CellRange2 workRange = new CellRange2();
    public TextRunBuilder textBuilder = new TextRunBuilder();
    public CharBuffer formatStore;
    public TextMeasurer textMeasurer = new TextMeasurer();
    public TextLayout textLayout = new TextLayout();
    CellData[] cellFormats;
    CellData[] cachedColumns;
    CellData[] rowStyles;
    CellRange2 lastRange;
    boolean dirty;
    int[] sortKeys;
    int[] rowHeights;
    int sortKeyCount;
    short[] colFlags = new short[1];
    private final CellRange2 auxRange = new CellRange2();
    private final CellRange2 spareRange = new CellRange2();
    int viewOptions;
    public final Workbook workbook;
    int charWidth = 7;
    int horizontalDpi = 96;
    int verticalDpi = 96;
    private final SheetOptions options = new SheetOptions();
    int sheetIndex;
    public boolean selected;
    boolean hidden;
    int displayFlags;
    boolean panesFrozen;
    short defaultHeight;
    private int tabColorIndex = 255;
    short activeCellCol;
    String sheetName;
    String codeName;
    public RowIndex rowInfo;
    public RowIndex colInfo;
    public CellRow.Table rowTable = new CellRow.Table();
    private final CellRecord.Factory cellFactory = new CellRecord.Factory();
    int activeCellRow;
    public final RangeListener.Dispatcher changeNotifier = new RangeListener.Dispatcher();
    private final SharedHolder drawingHolder = new SharedHolder()
    {
        @Override
        protected SharedItem create()
        {
            DrawingGroup group = Sheet2.this.workbook.getDrawingGroup();
            SheetDrawing drawing = new SheetDrawing(Sheet2.this.getDrawingOwner(), group);
            // The chart-sheet flag is set before the drawing is added to the workbook group.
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
    private final SharedHolder chartHolder = new SharedHolder()
    {
        @Override
        protected SharedItem create()
        {
            // This holder differs from drawingHolder only in that it registers the drawing in the
            // workbook's chart group.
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
    CalcState calcState;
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

    public class SheetCopier extends MutableBase
    {
        public Sheet2 getSheet()
        {
            return Sheet2.this;
        }

        @Override
        public Mutable duplicate(final CopyInfo copyInfo)
        {
            // A new sheet is created for the copy info, and the duplicate is that sheet's own
            // copier.
            return ((Sheet2) (Sheet2.this.newInstance(copyInfo))).new SheetCopier(this, copyInfo);
        }

        @Override
        public void copyContent(final Const const1, final CopyInfo copyInfo)
        {
            // A fresh context is built for the pair of sheets. Only the linked flag is carried
            // over from the incoming copy info.
            final CopyContext copyContext = (CopyContext) copyInfo;
            final SheetCopier the_other_sheet = (SheetCopier) const1;
            final CopyContext copyContext2 = new CopyContext(this.getSheet(), the_other_sheet.getSheet());
            if (copyContext.isLinked())
            {
                copyContext2.setLinked();
            }
            this.getSheet().copy(((SheetCopier) const1).getSheet(), copyContext2);
        }

        @Override
        public int compare(final Const const1)
        {
            // Only the same instance compares equal (0); any other instance gives 1.
            return const1 != this ? 1 : 0;
        }

        protected SheetCopier(final SheetCopier sharedConst, final CopyInfo copyInfo)
        {
            super(sharedConst, copyInfo);
        }
    }

    /**
     * Hands a target range on to the selection when the selection does not already contain it.
     */
    public static class CellSetter
    {
        protected boolean applyEdit(final Selection selection, final Selection.Target target) throws XlsException
        {
            // The selection's onLeave is called only when the target is not already contained. The
            // method returns true in every case.
            if (!selection.contains(
                    target.getRow(), target.getCol(),
                    target.getWidth(), target.getHeight()))
            {
                selection.onLeave(target);
            }

            return true;
        }
    }

    private class ChangeNotifier extends Selection.Group
    {
        @Override
        protected void refreshAll()
        {
            // The size is captured before super.refreshAll, and listeners fire only if the group
            // was non-empty beforehand.
            final boolean active = size() > 0;

            super.refreshAll();

            if (active)
            {
                Sheet2.this.changeNotifier.fireChanged();
            }
        }
    }

    private HyperlinkList hyperlinks;
    public String customName;
    public String customText;
    public String customData;

    public void setCellText(final int row, final int col, final boolean isFormula,
                            final String text, final FormatOptions formatOptions) throws XlsException
    {
        final EngineContext engine = workbook.getEngine();

        final CharBuffer p = engine.obtainString(text);
        setCellParsed(row, col, isFormula, p, false, formatOptions);
        engine.releaseBuffer(p);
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
        int hint = 0;
        CellRecord cell = getCell(row, col);
        // A missing cell, or one that is not hidden, is fetched or created through the factory. A
        // hidden cell is kept; it gets a new revision and the formula cache is cleared.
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
            // The hint 0x10 marks a floating object. Cell attributes are copied onto the same
            // single cell before the object is attached.
            hint |= 0x10;
        }
        cell.attach(drawObject);
        workbook.markModified(false);
        markLayoutDirty();
        // Range listeners are notified directly only when auto-calculation is off.
        if (!workbook.autoCalc)
        {
            notifyRangeChange(row, col);
        }
        return hint;
    }

    private int setCellDataWithFormat(final int row, final int col, final DrawObject drawObject, final int fill) throws XlsException
    {
        // Hints always include 0x40. 0x20 is added when a fill style was applied, and 0x10 when
        // the object is floating.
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

        if (fill >= 0)
        {
            final NumberFormatCode style = workbook.getFill(fill);

            // The fill is applied only when it differs from the cell's current format in type, and
            // only when the current type is not 1.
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
        // The lock check runs before parsing, so a locked cell throws before any parse work is
        // done.
        checkLocked(row, col, row, col, (short) 8);
        // colFlags is a one-slot out-parameter. It is reset to -1 so that a parse that finds no
        // format leaves -1, which setCellDataWithFormat treats as "no fill".
        colFlags[0] = -1;
        final DrawObject parsedObject = workbook.calcEngine().parse(text, workbook, this, row, col, 0x3000
                            | (useFormula ? 16384 : 0), colFlags, formatOptions);

        // Validation applies only when useFormula is false. When the rules reject the value, 0 is
        // returned and the cell is not written.
        if ((useFormula == false) && hasValidationRules())
        {
            final Value value = getTempBuffer();
            value.applyCopy(parsedObject);
            if (applyValidationRules(row, col, value, true))
            {
                return 0;
            }
        }

        // When applyFlag is false, -1 is passed, so the format found by the parser is ignored.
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
        // 0x7fff is 32767 characters. putCellObject writes without this length check.
        if (newBuffer.length() > 0x7fff)
        {
            throwSXException((short) 25);
        }
        putCellObject(row, col, newBuffer);
    }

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
        // The cell is fetched with the writeXF flag passed on from the caller.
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
        sortRangeByKeys(rowFirst, colFirst, rowLast, colLast, row, keys, keys.length);
    }

    public void sortRangeByKeys(final int firstRow, final int firstCol, final int lastRow, final int lastCol, final boolean byRow,
            final int[] sortKeys, final int sortKeyCount) throws XlsException
    {
        // A key count of zero or less returns right away. Only the stored count changes in that
        // case.
        this.sortKeyCount = sortKeyCount;
        if (sortKeyCount <= 0)
        {
            return;
        }
        clearFormatting(firstRow, firstCol, lastRow, lastCol);
        this.sortKeys = sortKeys;
        final CellRange2 dimension = new CellRange2(firstRow, firstCol, lastRow, lastCol);
        lastRange = dimension;
        // dirty records the sort direction for the current sort.
        dirty = byRow;
        final boolean wholeRow = dimension.isWholeRow();
        // Keys are 1-based, and a key's sign does not affect this range check. When byRow is true,
        // keys index columns, so they must not exceed the width. Otherwise they index rows. For
        // example, a 4-wide range sorted by row accepts keys from -4 to -1 and from 1 to 4.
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
        // For a whole-row range, the last column is cut to the used range. It is widened again
        // when a key points past that range, so every key column is included.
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
        // For a whole-column range, the last row is cut to the last row in use. It is widened to
        // the largest key when sorting by column.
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
        // All checks run before any cell is moved, so a locked cell (error 62) or an array member
        // (error 63) leaves the range unchanged.
        final CellIterator iterator = new CellIterator(this, dimension);
        if (iterator.hasCells())
        {
            do
            {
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
                        // This is the 1-based key index of the current cell, compared with the
                        // absolute value of each key.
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
        int count = dimension.height();
        final int width = dimension.width();
        if (!byRow)
        {
            count = width;
        }
        try
        {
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
            if (count > 1)
            {
                // rowHeights starts as the identity order, then mergeSortIndex turns it into a
                // permutation: after sorting, slot k of the result takes the row or column at
                // rowHeights[k]. For example, with start 5 and count 3 it begins as {5, 6, 7}, and
                // may become {7, 5, 6} once sorted. The clone gives the merge sort a scratch copy
                // of the same length.
                mergeSortIndex((int[]) rowHeights.clone(), rowHeights, 0, count);
            }
            final RecalcState calcEngine = workbook.calcEngine;
            final CellMoveTracker tracker = CellMoveTracker.forRange(this, dimension);
            final HashMap map = CellMoveTracker.mapFor(this, dimension);
            final int nextRevision = calcEngine.nextRevision();
            boolean sawEmpty = false;
            boolean needFreeze = false;
            final boolean freezeOnEmpty = calcEngine.savedRevision <= 1;
            if (byRow)
            {
                // For each column, every source cell is read into cells[] before any target is
                // written. Reading and writing in the same pass would overwrite a cell that a
                // later slot still needs to read.
                for (int col = dimension.firstColumn(); col <= dimension.lastColumn(); col++)
                {
                    for (int k = 0; k < count; k++)
                    {
                        cells[k] = getCell(rowHeights[k], col);
                    }
                    if (col < dimension.lastColumn())
                    {
                        for (int k = 0; k < count; k++)
                        {
                            // Only slots whose source differs from the target are rewritten, so
                            // rows that keep their place are left untouched.
                            if (start + k != rowHeights[k])
                            {
                                final CellRecord cell = cells[k];
                                if (cell != null)
                                {
                                    // needFreeze is set when a moved cell had a revision of 1 or
                                    // lower. It is also set when an empty source is moved while
                                    // the saved revision is at most 1. Either case triggers a
                                    // freeze after the move.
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
                    // The column order is read once per row, gathering all source cells before any
                    // of them are written back.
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
            super.shrink();
            // The rows are refreshed with partial set, so the cell range is cleared, the workbook
            // is marked modified and listeners are notified.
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
            workbook.finishLoad();
            throw e;
        } finally
        {
            // sortKeys, rowHeights and lastRange are set only for the length of one sort. They are
            // cleared even when the sort throws. sortKeyCount is not cleared and keeps its last
            // value.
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
        return workbook.calcEngine().createCellObject(t.getOwner(), workbook, this, r, c, formatOptions);
    }

    public void refreshRange(final int firstRow, final int lastRow, final boolean deep, final boolean partial)
    {
        refreshRangeDeep(firstRow, lastRow, deep, partial, true);
    }

    public void refreshRangeArea(final int firstRow, final int lastRow, final int changeType, final int hints, final boolean deep, final boolean partial)
    {
        refreshRangeFull(firstRow, lastRow, changeType, hints, deep, partial, true);
    }

    public void refreshRangeDeep(final int firstRow, final int lastRow, final boolean deep, final boolean partial, final boolean clear)
    {
        // A deep refresh uses change type 32 with hints 3.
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
        // When partial is true, the rows' cell range is cleared before notification.
        if (partial)
        {
            clearCellRange(firstRow, lastRow);
        }

        if (clear)
        {
            workbook.markModified(false);
        }

        // A negative sheetIndex skips the notification. The notified area always spans columns 0
        // through 16383.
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

    public void writeRangeText(final int firstRow, final int firstCol, final int lastRow, final int lastCol, final boolean rawValues,
            final TextOutput textExport, final TextBuffer textBuffer, final char nDelimiter, final boolean bQuote) throws Exception
    {
        final char delimiter = nDelimiter;
        final CellRange2 cellRange2 = new CellRange2(firstRow, firstCol, lastRow, lastCol);
        final TextRunBuilder textBuffer2 = new TextRunBuilder();
        final byte[] array = new byte[48];
        final boolean wholeRow = cellRange2.isWholeRow();
        final boolean wholeColumn = cellRange2.isWholeColumn();
        // The scan is limited to rows that exist in the row table, and never goes past the range's
        // last row.
        int i = rowTable.count() - 1;
        if (i > cellRange2.lastRow())
        {
            i = cellRange2.lastRow();
        }
        // A whole-row and whole-column range takes the sheet's used range. A whole-row range alone
        // extends its last column to the largest last cell index of any existing row.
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
                        // With a textBuffer, output collects there and rows end in a bare '\n'.
                        // Without one, each piece goes to textExport and rows end in "\r\n".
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
                // A delimiter is written between columns even for empty cells, so columns stay
                // aligned. None is written after the last column.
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
        formatStore = new CharBuffer(workbook.getEngine());
        // Only cellFormats is filled with CellData objects. cachedColumns and rowStyles start as
        // three empty slots.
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
        this.workbook = workbook;
        layoutCache = new LayoutCache();

        initCaches();

        this.isReadOnly = isReadOnly;
        sheetIndex = index;
        codeName = "";
        sheetName = "";

        // rowInfo and colInfo must exist before clearFormats, which calls init on both.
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
        workbook = (Workbook) sheet2.workbook.copyFor(copyInfo);
        layoutCache = new LayoutCache();

        initCaches();

        // The copy's read-only state follows the copied workbook's headless flag, not the source
        // sheet's.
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
        final EngineContext engineContext = workbook.getEngine();
        // Without an engine context, the method returns and nothing is changed.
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
                // Interruption is checked once per existing row, and can raise
                // InterruptedException partway through the sheet.
                if (checkInterrupted && engineContext != null)
                {
                    engineContext.checkInterrupted();
                }
                final int size = row.getSize();
                final CellRecord[] cells = row.cells;
                for (int j = 0; j < size; j++)
                {
                    final CellRecord cellRecord = cells[j];
                    // Flags are applied only to hidden cells. Null slots up to the row size are
                    // skipped.
                    if (cellRecord != null && cellRecord.isHidden())
                    {
                        cellRecord.applyFlags(markUsed, mid);
                    }
                }
            }
        }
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
            // Listeners are released from the last row index down to 0.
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
                container.getShape(i).content.refreshShape();
            }
        }
        rowInfo.reset();
        // The loop is a do-while, so the current entry after reset is used at least once.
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
        rowInfo.init(1073741823, 255, 255, true);
        colInfo.init(32767, 2342, 1600, false);
        clearCellRange(0, 1048575);
    }

    /**
     * Initializes sheet structures.
     */
    void resetLayout()
    {
        // The annotation list is fetched before clearFormats and is reset afterwards.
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

        // codeName and the row title both take the next available sheet name, differing only in
        // the second flag passed.
        codeName = getNextAvailableSheetName(false, true);
        setRowTitle(getNextAvailableSheetName(false, false), true, false);

        // Only the first four annotation lists are checked, and only the empty ones get their
        // origin set to 0, 0.
        for (int i = 0; i < 4; i++)
        {
            if (annotationList.get(i).size() == 0)
            {
                annotationList.get(i).setOrigin(0, 0);
            }
        }
    }
}
