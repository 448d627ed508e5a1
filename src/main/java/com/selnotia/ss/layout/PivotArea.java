package com.selnotia.ss.layout;

import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.Formula;
import com.selnotia.spreadsheet.RangeList;
import com.selnotia.spreadsheet.SheetDrawing;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MutableBase;
import com.selnotia.util.SheetException;
import com.selnotia.util.TextBuffer;

import java.util.ArrayList;

/**
 * An area of a pivot table that holds entries: the row or column fields, the data fields or
 * the page fields. It knows its range on the sheet, the header cell of each entry (one per
 * column from the first cell of the range), and the sub-ranges its lines are drawn in. An empty
 * area shows its caption.
 */
public abstract class PivotArea extends MutableBase {
    private final PivotTable table;
    private final TextBuffer caption;
    private final ArrayList<PivotItem> entries = new ArrayList<PivotItem>();
    private final CellRange3 range = new CellRange3();
    private final RangeList ranges = new RangeList();
    private final ArrayList<PivotRange> subRanges = new ArrayList<PivotRange>();

    protected PivotArea(PivotTable table, String caption) {
        this.table = table;
        this.caption = new TextBuffer(caption);
    }

    public PivotTable getTable() {
        return table;
    }

    /**
     * The pivot cache of the table.
     */
    public PivotCache getPivot() {
        return table.getCache();
    }

    public SheetDrawing getDrawing() {
        return table.getDrawing();
    }

    /**
     * The caption the area shows while it holds no entry.
     */
    public TextBuffer getTextBuffer() {
        return caption;
    }

    /**
     * The axis of the area: 1 rows, 2 columns, 3 data, 4 pages.
     */
    protected abstract short getAxisKind();

    public int getAreaType() {
        return getAxisKind();
    }

    public int getAxis() {
        return getAxisKind();
    }

    // ─── entries ───

    public int getSize() {
        return entries.size();
    }

    public int getFieldCount() {
        return entries.size();
    }

    public boolean isActive() {
        return !entries.isEmpty();
    }

    /**
     * The entry at the position; null past the end.
     */
    public PivotItem getEntry(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    public PivotItem fieldAt(int index) {
        return getEntry(index);
    }

    /**
     * The entry at the position as a field entry; null for the data placeholder.
     */
    public PivotCell getField(int index) {
        PivotItem entry = getEntry(index);
        return entry instanceof PivotCell ? (PivotCell) entry : null;
    }

    public int indexOf(PivotItem entry) {
        return entries.indexOf(entry);
    }

    public int getPosition(PivotItem entry) {
        return entries.indexOf(entry);
    }

    /**
     * The position of the data placeholder; -1 when the area holds none.
     */
    public int getDataFieldIndex() {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).isDataPlaceholder())
                return i;
        }
        return -1;
    }

    public int getPosition() {
        return getDataFieldIndex();
    }

    /**
     * Whether the area shows the value of the field: a value that is filtered out is not shown.
     */
    public boolean accepts(PivotField field, PivotValue value) {
        return value != null && !value.isFiltered() && field.getArea() == this;
    }

    protected void insertItem(PivotItem item) throws SheetException {
        entries.add(item);
    }

    /**
     * Moves the entry from the source area (null for none) to the position in this area.
     */
    protected void insertItemAt(PivotArea source, PivotItem item, int pos, boolean update) throws SheetException {
        if (source != null)
            source.entries.remove(item);
        entries.add(Math.max(0, Math.min(pos, entries.size())), item);
        if (update)
            refreshLayout();
    }

    protected void removeItem(PivotItem item, boolean refresh) throws SheetException {
        entries.remove(item);
        if (refresh)
            refreshLayout();
    }

    public void moveItem(PivotArea source, PivotItem item, int pos) throws SheetException {
        insertItemAt(source, item, pos, true);
    }

    /**
     * Takes the field out of the area without a layout.
     */
    public void detachField(PivotField field) {
        entries.remove(field);
        field.setOwner((PivotArea) null);
    }

    // ─── ranges ───

    public CellRange3 getRange() {
        return range;
    }

    public void setRange(int firstRow, int firstCol, int lastRow, int lastCol) {
        range.set(firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * The header cell of each entry, in entry order.
     */
    public RangeList getRangeList() {
        return ranges;
    }

    public RangeList getRanges() {
        return ranges;
    }

    /**
     * Records a sub-range of the area that lines are drawn in, by column when byColumn is set.
     * The lines run from the first to the last row and column given; rows and columns give the
     * size of one line and limit the number of lines.
     */
    protected PivotRange addSubRange(int firstRow, int firstCol, int lastRow, int lastCol, boolean clip, int limit,
            int rows, int columns, boolean byColumn) {
        CellRange3 sub = new CellRange3(firstRow, firstCol, lastRow, lastCol);
        if (clip && !range.isEmpty()) {
            sub.overlaps(new CellRange3(sub), range);
        }
        PivotRange result = new PivotRange(sub, byColumn);
        subRanges.add(result);
        return result;
    }

    /**
     * Forgets the sub-ranges and the header cells.
     */
    protected void clearCache() {
        subRanges.clear();
        ranges.clear();
    }

    /**
     * Empties the cells of the block on the sheet.
     */
    protected void clearRange(int firstRow, int firstCol, int lastRow, int lastCol) {
        SheetDrawing drawing = getDrawing();
        if (drawing != null && firstRow <= lastRow && firstCol <= lastCol)
            drawing.clearRange(firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * Makes the block the range of the area.
     */
    protected void truncateArea(int firstRow, int firstCol, int lastRow, int lastCol) {
        range.set(firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * Draws the header border of the cell.
     */
    protected void setCellBorder(int row, int col) {
        SheetDrawing drawing = getDrawing();
        if (drawing != null)
            drawing.setBorder(row, col, row, col, true);
    }

    /**
     * Lays the header cells of the entries out from the first cell of the range, one column
     * each.
     */
    protected void refreshLayout() throws SheetException {
        clearCache();
        for (int i = 0; i < entries.size(); i++)
            ranges.add(new CellRange3(range.getFirstRow(), range.getFirstCol() + i, range.getFirstRow(),
                    range.getFirstCol() + i));
    }

    /**
     * The entry whose header cell is the cell; null for none.
     */
    protected PivotItem getCell(int row, int col) {
        for (int i = 0; i < ranges.size(); i++) {
            if (ranges.get(i).contains(row, col))
                return getEntry(i);
        }
        return null;
    }

    /**
     * Writes the area to the sheet: the caption when the area is empty.
     */
    protected void applyToSheet() {
        SheetDrawing drawing = getDrawing();
        if (drawing != null && entries.isEmpty() && !range.isEmpty())
            drawing.setCell(range.getFirstRow(), range.getFirstCol(), caption, null, false);
    }

    /**
     * Whether the area may take the block as its new range.
     */
    protected boolean canChangeRange(int top, int left, int bottom, int right) throws SheetException {
        return top <= bottom && left <= right;
    }

    /**
     * Sets the name of the entry at the cell from a formula; false when no entry is there.
     */
    protected boolean setItemName(int row, int col, Formula formula) throws SheetException {
        return false;
    }

    @Override
    protected void copyFrom(Const source, CopyInfo copyInfo) {
        copyFields(source, copyInfo);
    }

    /**
     * Copies the entries, range and header cells of the source area.
     */
    protected void copyFields(Const source, CopyInfo copyInfo) {
        PivotArea area = (PivotArea) source;
        entries.clear();
        entries.addAll(area.entries);
        range.set(area.range);
        ranges.clear();
        for (int i = 0; i < area.ranges.size(); i++)
            ranges.add(new CellRange3(area.ranges.get(i)));
        super.copyFrom(source, copyInfo);
    }
}
