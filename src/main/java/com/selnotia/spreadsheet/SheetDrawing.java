package com.selnotia.spreadsheet;

import com.selnotia.ss.filter.AutoFilter;
import com.selnotia.ss.filter.FilterModel;
import com.selnotia.ss.layout.PivotTable;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.util.AccessGuard;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CompletionList;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.SpreadsheetException;
import com.selnotia.util.ObjectArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A worksheet of a workbook: its cells by row and column, the formats of its row and column
 * ranges, its merged cells, outlines, page breaks, pictures, pivot tables and autofilter. Rows run
 * from 0 to 1073741823 and columns from 0 to 32767.
 */
public class SheetDrawing
{
    private static final Map<Integer, WeakReference<SheetDrawing>> BY_ID = new HashMap<Integer, WeakReference<SheetDrawing>>();
    private static int lastId;

    /**
     * The sheets of a selection, the active one first.
     */
    public static class SheetList extends ObjectArrayList
    {
        public SheetList()
        {
            super(SheetDrawing.class);
        }

        public SheetDrawing get(int index)
        {
            return (SheetDrawing) getAt(index);
        }

        public void insert(SheetDrawing sheet, int index)
        {
            super.insert(sheet, index);
        }

        public void set(int index, SheetDrawing sheet)
        {
            super.set(index, sheet);
        }

        /**
         * Moves count sheets from the index on to the position, the sheets between shifting
         * back.
         */
        public void shift(int position, int count, int index)
        {
            moveRange(index, position, count);
        }

        /**
         * Makes the list hold the sheets of the source; the sheets themselves are shared.
         */
        public void copyElements(SheetList source, CopyInfo copyInfo)
        {
            clear();
            for (int i = 0; i < source.size(); i++)
                add(source.getAt(i));
        }
    }

    /**
     * The cells of one row, by column.
     */
    public static class CellRow
    {
        final TreeMap<Integer, Cell> cells = new TreeMap<Integer, Cell>();

        public Cell get(int col)
        {
            return cells.get(Integer.valueOf(col));
        }

        /**
         * Removes the cell at the column.
         */
        public void clearFrom(int col)
        {
            cells.remove(Integer.valueOf(col));
        }

        public boolean isEmpty()
        {
            return cells.isEmpty();
        }
    }

    /**
     * What holds the sheet: the context its objects belong to.
     */
    public static class Container
    {
        public final CacheOwner context;

        public Container(CacheOwner context)
        {
            this.context = context;
        }
    }

    private final int id;
    private final TreeMap<Integer, CellRow> rows = new TreeMap<Integer, CellRow>();
    private final ArrayList<CellRange3> mergedCells = new ArrayList<CellRange3>();
    private final ArrayList<CellRange3> arrayRanges = new ArrayList<CellRange3>();
    private final ArrayList<CellRange3> borders = new ArrayList<CellRange3>();
    private final ArrayList<PivotTable> pivotTables = new ArrayList<PivotTable>();
    private final com.selnotia.spreadsheet.SheetList pictures;
    private final FilterModel filterModel = new FilterModel();
    private int sheetNumber;
    private String name;
    private short hiddenState;
    private boolean protectedSheet;
    private int allowedOperations;
    private boolean recalcPending;
    private int changeCount;

    public final Sheet2 book;
    public final Container container;
    public final IndexRangeList rowRanges;
    public final IndexRangeList columnRanges;
    public final OutlineInfo rowOutline = new OutlineInfo();
    public final OutlineInfo colOutline = new OutlineInfo();
    public final PageSetup pageSetup = new PageSetup();

    /**
     * True when the cells of the sheet live in its cell table rather than in a view of another
     * sheet.
     */
    public boolean sheetBacked = true;

    public SheetDrawing(Sheet2 book, int sheetNumber)
    {
        this.book = book;
        this.sheetNumber = sheetNumber;
        this.container = new Container(book.getOwner());
        CellFormat format = book.getDefaultFormatIndex();
        this.rowRanges = new IndexRangeList(CellRange3.MAX_ROW, format);
        this.columnRanges = new IndexRangeList(CellRange3.MAX_COL, format);
        this.pictures = new com.selnotia.spreadsheet.SheetList(this);
        synchronized (BY_ID) {
            id = ++lastId;
            for (Iterator<WeakReference<SheetDrawing>> it = BY_ID.values().iterator(); it.hasNext();)
                if (it.next().get() == null)
                    it.remove();
            BY_ID.put(Integer.valueOf(id), new WeakReference<SheetDrawing>(this));
        }
    }

    /**
     * The sheet with the id; null when there is none.
     */
    public static SheetDrawing forId(int id)
    {
        synchronized (BY_ID) {
            WeakReference<SheetDrawing> ref = BY_ID.get(Integer.valueOf(id));
            return ref == null ? null : ref.get();
        }
    }

    public int getId()
    {
        return id;
    }

    public Sheet2 getBook()
    {
        return book;
    }

    public CacheOwner getOwner()
    {
        return book.getOwner();
    }

    /**
     * The name of the sheet, "Sheet" and its number counted from 1 when none was given.
     */
    public String getName()
    {
        return name != null ? name : "Sheet" + (sheetNumber + 1);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The rows that hold cells, by row.
     */
    java.util.SortedMap<Integer, CellRow> rowMap()
    {
        return java.util.Collections.unmodifiableSortedMap(rows);
    }

    public int getSheetNumber()
    {
        return sheetNumber;
    }

    /**
     * 0 for a visible sheet; else how the sheet is hidden.
     */
    public short getHiddenState()
    {
        return hiddenState;
    }

    public void setHiddenState(short hiddenState)
    {
        this.hiddenState = hiddenState;
    }

    public void setSheetNumber(int number)
    {
        sheetNumber = number;
    }

    // ─── cells ───

    public Cell getCell(int row, int col)
    {
        CellRow cells = rows.get(Integer.valueOf(row));
        return cells == null ? null : cells.get(col);
    }

    /**
     * The column of the last cell of the row; -1 for a row without cells.
     */
    public int getLastColForRow(int row)
    {
        CellRow cells = rows.get(Integer.valueOf(row));
        return cells == null || cells.isEmpty() ? -1 : cells.cells.lastKey().intValue();
    }

    /**
     * The format of the cell, or for a position without a cell the format it takes from its row
     * and column. The slot is the caller's scratch format in the engine's sheet, which combines
     * the two formats into one; here the combined format is one of the stored ones.
     */
    public CellFormat getTmpFormat(Cell cell, int row, int col, int slot)
    {
        return cell != null ? cell.getFormat() : getTmpFormat(row, col, slot);
    }

    public CellFormat getTmpFormat(int row, int col, int slot)
    {
        return combineFormat(rowRanges.getRange(row).getFormat(), columnRanges.getRange(col).getFormat());
    }

    /**
     * The row of cells; null for a row without cells.
     */
    public CellRow getRow(int row)
    {
        return rows.get(Integer.valueOf(row));
    }

    /**
     * The rows of cells in the range, by row.
     */
    TreeMap<Integer, CellRow> rowsIn(int firstRow, int lastRow)
    {
        return new TreeMap<Integer, CellRow>(rows.subMap(Integer.valueOf(firstRow), true, Integer.valueOf(lastRow), true));
    }

    private Cell cellFor(int row, int col, CellFormat format)
    {
        CellRow cells = rows.get(Integer.valueOf(row));
        if (cells == null) {
            cells = new CellRow();
            rows.put(Integer.valueOf(row), cells);
        }
        Cell cell = cells.get(col);
        if (cell == null) {
            cell = new Cell(this, format != null ? format : book.getDefaultFormatIndex());
            cells.cells.put(Integer.valueOf(col), cell);
        } else if (format != null) {
            cell.setFormat(format);
        }
        return cell;
    }

    /**
     * Sets the value of the cell: a number, a text, a boolean, or nothing (null) to keep only
     * the format. The format is kept as it is when none is given; with recalc the sheet is
     * marked to be calculated again.
     */
    public void setCell(int row, int col, Object value, CellFormat format, boolean recalc)
    {
        if (value instanceof Number) {
            setCell(row, col, ((Number) value).doubleValue(), format, recalc);
            return;
        }
        Cell cell = cellFor(row, col, format);
        if (value == null) {
            cell.clearContent();
        } else if (value instanceof Boolean) {
            cell.setText(ValueBase.BOOLEAN, null, ((Boolean) value).booleanValue() ? 1 : 0);
        } else if (value instanceof MutableCharBuffer) {
            cell.setText(ValueBase.TEXT, new MutableCharBuffer((MutableCharBuffer) value), 0);
        } else {
            cell.setText(ValueBase.TEXT, new MutableCharBuffer(value.toString()), 0);
        }
        changed(recalc);
    }

    public void setCell(int row, int col, double number, CellFormat format, boolean recalc)
    {
        Cell cell = cellFor(row, col, format);
        cell.setText(ValueBase.NUMBER, null, number);
        changed(recalc);
    }

    private void changed(boolean recalc)
    {
        changeCount++;
        if (recalc)
            recalcPending = true;
    }

    /**
     * Removes the cells of the block.
     */
    public void clearRange(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        Iterator<Map.Entry<Integer, CellRow>> it = rows.subMap(Integer.valueOf(firstRow), true, Integer.valueOf(lastRow), true)
                .entrySet().iterator();
        while (it.hasNext()) {
            CellRow cells = it.next().getValue();
            cells.cells.subMap(Integer.valueOf(firstCol), true, Integer.valueOf(lastCol), true).clear();
            if (cells.isEmpty())
                it.remove();
        }
        changed(true);
    }

    /**
     * Sets the format of the cells of the block.
     */
    public void setRangeFormat(int firstRow, int firstCol, int lastRow, int lastCol, CellFormat format)
    {
        for (CellRow cells : rowsIn(firstRow, lastRow).values()) {
            for (Cell cell : cells.cells.subMap(Integer.valueOf(firstCol), true, Integer.valueOf(lastCol), true).values())
                cell.setFormat(format);
        }
        changed(false);
    }

    /**
     * The format of a cell of the row range combined with the column range: the row's format,
     * unless it is the default and the column has one of its own.
     */
    public CellFormat combineFormat(CellFormat rowFormat, CellFormat columnFormat)
    {
        if (rowFormat == null || rowFormat == book.getDefaultFormatIndex())
            return columnFormat != null ? columnFormat : rowFormat;
        return rowFormat;
    }

    /**
     * Whether the block holds no cell with a value.
     */
    public boolean isEmpty(CellRange3 range)
    {
        for (CellRow cells : rowsIn(range.getFirstRow(), range.getLastRow()).values()) {
            for (Cell cell : cells.cells.subMap(Integer.valueOf(range.getFirstCol()), true,
                    Integer.valueOf(range.getLastCol()), true).values()) {
                if (!cell.isEmpty())
                    return false;
            }
        }
        return true;
    }

    /**
     * Sets the range to the block from the first to the last cell that holds something; to
     * the undefined range when the sheet holds nothing.
     */
    public void getUsedRange(CellRange3 range)
    {
        if (rows.isEmpty()) {
            range.set(-1, -1, -1, -1);
            return;
        }
        int firstCol = Integer.MAX_VALUE;
        int lastCol = -1;
        for (CellRow cells : rows.values()) {
            if (cells.isEmpty())
                continue;
            firstCol = Math.min(firstCol, cells.cells.firstKey().intValue());
            lastCol = Math.max(lastCol, cells.cells.lastKey().intValue());
        }
        range.set(rows.firstKey().intValue(), firstCol, rows.lastKey().intValue(), lastCol);
    }

    protected boolean hasValue(int row, int col)
    {
        Cell cell = getCell(row, col);
        return cell != null && !cell.isEmpty();
    }

    /**
     * Grows the range to the block of cells with values around it, as far as such cells touch
     * it; mode 0 also takes diagonal neighbours.
     */
    public void expandRegion(CellRange3 range, int mode)
    {
        boolean grown = true;
        while (grown) {
            grown = false;
            int top = range.getFirstRow();
            int left = range.getFirstCol();
            int bottom = range.getLastRow();
            int right = range.getLastCol();
            int from = mode == 0 ? left - 1 : left;
            int to = mode == 0 ? right + 1 : right;
            if (top > 0 && anyInRow(top - 1, Math.max(0, from), Math.min(CellRange3.MAX_COL, to))) {
                range.setFirstRow(top - 1);
                grown = true;
            }
            if (bottom < CellRange3.MAX_ROW && anyInRow(bottom + 1, Math.max(0, from), Math.min(CellRange3.MAX_COL, to))) {
                range.setLastRow(bottom + 1);
                grown = true;
            }
            from = mode == 0 ? top - 1 : top;
            to = mode == 0 ? bottom + 1 : bottom;
            if (left > 0 && anyInColumn(left - 1, Math.max(0, from), Math.min(CellRange3.MAX_ROW, to))) {
                range.setFirstColumn(left - 1);
                grown = true;
            }
            if (right < CellRange3.MAX_COL && anyInColumn(right + 1, Math.max(0, from), Math.min(CellRange3.MAX_ROW, to))) {
                range.setLastColumn(right + 1);
                grown = true;
            }
        }
    }

    private boolean anyInRow(int row, int firstCol, int lastCol)
    {
        CellRow cells = rows.get(Integer.valueOf(row));
        if (cells == null)
            return false;
        for (Cell cell : cells.cells.subMap(Integer.valueOf(firstCol), true, Integer.valueOf(lastCol), true).values()) {
            if (!cell.isEmpty())
                return true;
        }
        return false;
    }

    private boolean anyInColumn(int col, int firstRow, int lastRow)
    {
        for (CellRow cells : rowsIn(firstRow, lastRow).values()) {
            Cell cell = cells.get(col);
            if (cell != null && !cell.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Moves the position to the edge of the block of values in the direction (0 left, 1 right, 2
     * up, 3 down): to the last value of the block it is in, or to the first value past the
     * gap it stands before; to the sheet edge when there is none.
     */
    public void moveToEdge(short direction, CellPosition position)
    {
        int dr = direction == 2 ? -1 : direction == 3 ? 1 : 0;
        int dc = direction == 0 ? -1 : direction == 1 ? 1 : 0;
        int row = position.getRow();
        int col = position.getCol();
        boolean inBlock = hasValue(row, col) && inside(row + dr, col + dc) && hasValue(row + dr, col + dc);
        CellRange3 used = new CellRange3();
        getUsedRange(used);
        boolean vertical = dr != 0;
        int first = vertical ? used.getFirstRow() : used.getFirstCol();
        int last = vertical ? used.getLastRow() : used.getLastCol();
        while (inside(row + dr, col + dc)) {
            if (!inBlock) {
                // the empty cells outside the used range are passed at once
                int at = vertical ? row : col;
                boolean none = last < 0 || (dr + dc > 0 ? at >= last : at <= first);
                at = none ? (dr + dc > 0 ? getMaxIndex(vertical) : 0)
                        : dr + dc > 0 ? Math.max(at, first - 1) : Math.min(at, last + 1);
                row = vertical ? at : row;
                col = vertical ? col : at;
                if (none)
                    break;
            }
            boolean next = hasValue(row + dr, col + dc);
            if (inBlock && !next)
                break;
            row += dr;
            col += dc;
            if (!inBlock && next)
                break;
        }
        position.setRow(row);
        position.setColumn(col);
    }

    private boolean inside(int row, int col)
    {
        return row >= 0 && row <= getMaxIndex(true) && col >= 0 && col <= getMaxIndex(false);
    }

    /**
     * The last row (rows true) or column of the sheet.
     */
    protected int getMaxIndex(boolean rows)
    {
        return rows ? CellRange3.MAX_ROW : CellRange3.MAX_COL;
    }

    /**
     * Appends the A1 name of the cell.
     */
    public void appendCellName(int row, int col, boolean absolute, MutableCharBuffer buffer)
    {
        ReferenceFormatter.appendRange(row, col, absolute, absolute, buffer);
    }

    /**
     * Applies the formats of the source and the text at the cell, within the guard; returns 1
     * when the cell changed.
     */
    public int applyAt(FormatSource source, AccessGuard guard, int row, int col, MutableCharBuffer text)
    {
        guard.enter();
        try {
            CellFormat format = source != null ? source.getFormat() : null;
            if (text == null && format == null)
                return 0;
            if (text != null)
                setCell(row, col, text, format, true);
            else
                cellFor(row, col, format);
            return 1;
        } finally {
            guard.leave();
        }
    }

    // ─── protection ───

    public boolean isProtected()
    {
        return protectedSheet;
    }

    /**
     * Protects the sheet; the operations of the mask stay allowed.
     */
    public void setProtected(boolean protect, int allowedOperations)
    {
        protectedSheet = protect;
        this.allowedOperations = allowedOperations;
    }

    /**
     * Whether the sheet allows the operations of the mask: always while it is not protected.
     */
    public boolean isAllowed(int operations)
    {
        return !protectedSheet || (operations & ~allowedOperations) == 0;
    }

    /**
     * Throws when the sheet is protected and the operation is not among those it allows.
     */
    public void checkLocked(int firstRow, int firstCol, int lastRow, int lastCol, short operation)
            throws SpreadsheetException
    {
        if (protectedSheet && (operation & ~allowedOperations & 0xfff) != 0)
            throw new SpreadsheetException("LockedCells");
    }

    // ─── merged cells, ranges and borders ───

    public void addMergedCell(CellRange3 range)
    {
        mergedCells.add(new CellRange3(range));
    }

    /**
     * Records that the formula of the block was entered for the block as an array.
     */
    public void addArrayRange(CellRange3 range)
    {
        arrayRanges.add(new CellRange3(range));
    }

    /**
     * Whether the cell belongs to the block of an array formula.
     */
    public boolean isArrayFormula(int row, int col)
    {
        for (int i = 0; i < arrayRanges.size(); i++) {
            if (arrayRanges.get(i).contains(row, col))
                return true;
        }
        return false;
    }

    /**
     * The merged block the cell belongs to; null for a cell that is not merged.
     */
    public CellRange3 getMergedCell(int row, int col)
    {
        for (int i = 0; i < mergedCells.size(); i++) {
            if (mergedCells.get(i).contains(row, col))
                return mergedCells.get(i);
        }
        return null;
    }

    /**
     * The format range of the row.
     */
    public IndexRange getRowInfo(int row)
    {
        return rowRanges.getRange(row);
    }

    /**
     * Draws a border around the block; outline draws the outer edge only.
     */
    public void setBorder(int firstRow, int firstCol, int lastRow, int lastCol, boolean outline)
    {
        borders.add(new CellRange3(firstRow, firstCol, lastRow, lastCol));
        changed(false);
    }

    public int getBorderCount()
    {
        return borders.size();
    }

    /**
     * Reports a change of the rows of the block to the workbook.
     */
    public void notifyRange(int firstRow, int lastRow, int flags, int kind, boolean layout, boolean secondary)
    {
        book.notifyChanged();
    }

    /**
     * Lays the rows out again after cells were dropped.
     */
    public void refreshRows(int firstRow, int lastRow)
    {
        for (Integer row : new ArrayList<Integer>(rowsIn(firstRow, lastRow).keySet())) {
            if (rows.get(row).isEmpty())
                rows.remove(row);
        }
    }

    void markRecalc()
    {
        recalcPending = true;
    }

    public boolean isRecalcPending()
    {
        return recalcPending;
    }

    // ─── pictures, pivot tables and filters ───

    public com.selnotia.spreadsheet.SheetList getSheetList()
    {
        return pictures;
    }

    public boolean hasDrawing()
    {
        return pictures.getSheetCount() > 0;
    }

    // ─── object wrappers ───

    /**
     * Makes the property cache of an object of a kind; every kind uses the plain cache, which
     * takes a working copy of the object.
     */
    public static class CacheFactory
    {
        public Object create(short kind)
        {
            return new com.selnotia.util.ObjectCache();
        }
    }

    private static final CacheFactory CACHE_FACTORY = new CacheFactory();

    private final ArrayList<ObjectWrapper> wrappers = new ArrayList<ObjectWrapper>();

    public CacheFactory getFactory()
    {
        return CACHE_FACTORY;
    }

    /**
     * Lists the wrapper and gives it its index.
     */
    public void addWrapper(ObjectWrapper wrapper)
    {
        wrapper.setIndex(wrappers.size());
        wrappers.add(wrapper);
    }

    /**
     * The wrapper at the index; null outside the list.
     */
    public ObjectWrapper wrapperAt(int index)
    {
        return index >= 0 && index < wrappers.size() ? wrappers.get(index) : null;
    }

    public int getWrapperCount()
    {
        return wrappers.size();
    }

    public void addPivotTable(PivotTable table)
    {
        pivotTables.add(table);
    }

    /**
     * The number of pivot tables on the sheet of the workbook that this sheet shows.
     */
    public int getPivotRangeCount()
    {
        return book.getDocument().getSheetAt(sheetNumber).getPivotRangeCount();
    }

    /**
     * The table at the index of the list that addPivotTable fills; null where it has none.
     */
    public PivotTable getPivotTable(int index)
    {
        return index < pivotTables.size() ? pivotTables.get(index) : null;
    }

    /**
     * The pivot table of the workbook's sheet whose range holds the top-left cell of the area; null
     * when none does.
     */
    public PivotTable2 findPivotTable(CellArea area)
    {
        return book.getDocument().getSheetAt(sheetNumber).findPivotRangeAt(new CellRange2(area.getFirstRow(), area.getFirstCol()));
    }

    public FilterModel getFilterModel()
    {
        return filterModel;
    }

    public AutoFilter getAutoFilter()
    {
        return filterModel.getAutoFilter();
    }

    /**
     * The texts of the column near the row, for completing what is typed.
     */
    CompletionList columnTexts(int col, int row)
    {
        CompletionList list = new CompletionList();
        for (Map.Entry<Integer, CellRow> entry : rows.entrySet()) {
            if (entry.getKey().intValue() == row)
                continue;
            Cell cell = entry.getValue().get(col);
            if (cell != null && cell.isText() && cell.text != null)
                list.add(cell.text.toString());
        }
        return list;
    }

    public int getChangeCount()
    {
        return changeCount;
    }
}
