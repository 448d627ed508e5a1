package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.Value;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedBase;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.util.ArrayList;

/**
 * An area of a pivot table that holds fields: the row or column axis, the page area or the data
 * area. It keeps its fields in order, knows the cells it covers on the sheet after layout (the
 * extent, the area and one range for each item cell) and writes its cells there.
 */
public abstract class PivotFieldArea extends SharedBase implements PivotRegion {
    private final PivotTable2 table;
    private final TextBuffer caption;
    private final ArrayList<PivotNodeBase> children = new ArrayList<PivotNodeBase>();
    private final CellRange2 extent = new CellRange2();
    private final CellRange2 area = new CellRange2();
    private final RangeSet cellRanges = new RangeSet();
    private final TextBuffer scratch = new TextBuffer();
    private int fieldCount;
    private boolean layoutReady;

    /**
     * caption is the text shown in the empty area, such as "Drop Page Fields Here".
     */
    protected PivotFieldArea(PivotTable2 table, String caption) {
        this.table = table;
        this.caption = new TextBuffer(caption);
        this.extent.set(-1, -1, -1, -1);
        this.area.set(-1, -1, -1, -1);
    }

    @Override
    protected void copyFrom(Const source, CopyInfo copyInfo) {
        PivotFieldArea from = (PivotFieldArea) source;
        this.children.clear();
        // The fields are looked up in the copy's own table by their index, so the copy holds the
        // fields of its table.
        for (int i = 0; i < from.children.size(); i++) {
            PivotNodeBase node = from.children.get(i);
            PivotNodeBase own = node instanceof PivotField ? this.table.getNode(((PivotField) node).getLegacyNewIndex()) : node;
            this.children.add(own);
        }
        this.extent.assign(from.extent);
        this.area.assign(from.area);
        this.cellRanges.assignFrom(from.cellRanges);
        this.fieldCount = from.fieldCount;
        super.copyFrom(source, copyInfo);
    }

    public PivotTable2 getTable() {
        return this.table;
    }

    protected Workbook getFormatRegistry() {
        return this.table.getWorkbook();
    }

    protected SheetImpl getOutputSheet() {
        return this.table.getSheet();
    }

    /**
     * A buffer for building cell text; its content is only valid until the next use.
     */
    protected TextBuffer getScratchBuffer() {
        this.scratch.clear();
        return this.scratch;
    }

    /**
     * The text shown while the area holds no field.
     */
    public TextBuffer getCaption() {
        return this.caption;
    }

    /**
     * 1 row, 2 column, 3 page, 4 data.
     */
    protected abstract short getFieldType();

    public int getType() {
        return getFieldType();
    }

    /* ---- fields ---- */

    public int getChildCount() {
        return this.children.size();
    }

    public PivotNodeBase getChildAt(int index) {
        return this.children.get(index);
    }

    public int indexOfField(PivotNodeBase node) {
        return this.children.indexOf(node);
    }

    public int size() {
        return getChildCount();
    }

    public PivotNodeBase getNodeAt(int index) {
        return getChildAt(index);
    }

    public int getFieldCount() {
        return getChildCount();
    }

    public PivotNodeBase getField(int index) {
        return index < getChildCount() ? getChildAt(index) : null;
    }

    @Override
    public int indexOf(PivotField field) {
        return indexOfField(field);
    }

    public int positionOf(PivotNodeBase node) {
        return indexOfField(node);
    }

    /**
     * Appends node at the end of the area.
     */
    protected void addChild(PivotNodeBase node) throws XlsException {
        this.children.add(node);
        setFieldCount(this.children.size());
    }

    /**
     * Moves node from its area oldArea into this area at position (appended when position is
     * negative or past the end); onLoad tells whether the node is notified.
     */
    protected void moveField(PivotFieldArea oldArea, PivotNodeBase node, int position, boolean onLoad) throws XlsException {
        if (oldArea != null && oldArea != this)
            oldArea.detachField(node, false);
        int current = this.children.indexOf(node);
        if (current >= 0) {
            this.children.remove(current);
            if (position > current)
                position--;
        }
        if (position < 0 || position > this.children.size())
            this.children.add(node);
        else
            this.children.add(position, node);
        node.setParent(this);
        setFieldCount(this.children.size());
        if (onLoad)
            node.notifyChanged();
    }

    protected void moveField(PivotFieldArea oldArea, PivotNodeBase node, int position) throws XlsException {
        moveField(oldArea, node, position, true);
    }

    /**
     * Takes node out of the area; onUnload tells whether the node is notified.
     */
    protected void detachField(PivotNodeBase node, boolean onUnload) throws XlsException {
        if (this.children.remove(node)) {
            if (node.getParent() == this)
                node.setParent(null);
            setFieldCount(this.children.size());
            if (onUnload)
                node.onUnload();
        }
    }

    protected void removeField(PivotNodeBase node) throws XlsException {
        detachField(node, true);
    }

    /**
     * Moves field, which may sit in another area, to position in this area.
     */
    protected void moveChild(PivotFieldArea oldArea, PivotField field, int position) throws XlsException {
        moveField(oldArea != null ? oldArea : field.getParent(), field, position, true);
        this.table.markDirty();
    }

    /**
     * Number of fields the layout counts for the area.
     */
    protected void setFieldCount(int count) {
        this.fieldCount = count;
    }

    protected int getLaidOutFieldCount() {
        return this.fieldCount;
    }

    public void add(PivotNodeBase node) throws XlsException {
        moveField(node.getParent(), node, -1, false);
    }

    public PivotNodeBase addField(PivotNodeBase node) throws XlsException {
        add(node);
        return node;
    }

    @Override
    public void insertField(PivotRegion oldArea, PivotField field, int position) throws XlsException {
        moveField(oldArea instanceof PivotFieldArea ? (PivotFieldArea) oldArea : field.getParent(), field, position, true);
        this.table.markDirty();
    }

    @Override
    public void detachField(PivotField field) throws XlsException {
        detachField(field, true);
        this.table.markDirty();
    }

    /**
     * True when item of field may show in the area; a field placed elsewhere lets every visible
     * item through.
     */
    @Override
    public boolean accepts(PivotField field, PivotItem item) {
        return field.getParent() != this || isItemAllowed(field, item);
    }

    protected boolean isItemAllowed(PivotField field, PivotItem item) {
        return !item.isHidden();
    }

    /* ---- layout ---- */

    /**
     * Computes the cells of the area, so that the table knows its new bounds before it clears
     * and writes its cells.
     */
    void resetRanges() {
        this.layoutReady = false;
        try {
            layout();
        } catch (XlsException e) {
            throw new IllegalStateException(e);
        }
    }

    void updateLayout() throws XlsException {
        refreshCells();
        this.layoutReady = true;
    }

    boolean isLayoutReady() {
        return this.layoutReady;
    }

    /**
     * Computes the cells of the area; subclasses set the extent, the area and the item cells.
     */
    protected void layout() throws XlsException {
        this.cellRanges.clear();
    }

    /**
     * Writes the cells of the area to the sheet.
     */
    protected abstract void refreshCells();

    /**
     * Applies the styles of the table to the cells of the area.
     */
    protected void updateStyles() {
        if (this.area.getFirstRow() >= 0)
            this.table.applyStyles(this.area);
    }

    /**
     * Drops what the area placed on the sheet besides cell values, such as linked objects.
     */
    protected void clearDrawings() throws XlsException {
    }

    /**
     * Forgets the layout before a refresh.
     */
    protected void reset() {
        this.cellRanges.clear();
        this.extent.set(-1, -1, -1, -1);
        this.area.set(-1, -1, -1, -1);
        this.layoutReady = false;
    }

    public void detach() throws XlsException {
        clearDrawings();
    }

    protected void setExtent(int firstRow, int firstCol, int lastRow, int lastCol) {
        this.extent.set(firstRow, firstCol, lastRow, lastCol);
    }

    protected void setArea(int firstRow, int firstCol, int lastRow, int lastCol) {
        this.area.set(firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * All the cells the area takes on the sheet.
     */
    public CellRange2 getPivotRange() {
        return this.extent;
    }

    protected CellRange2 getArea() {
        return this.area;
    }

    protected void mapCell(int row, int col) {
        this.cellRanges.addCell(row, col);
    }

    /**
     * The ranges of the item cells, in the order they were added.
     */
    protected RangeSet getFieldMap() {
        return this.cellRanges;
    }

    public void offset(int rows, int cols) {
        if (this.extent.getFirstRow() >= 0)
            this.extent.offset(rows, cols);
        if (this.area.getFirstRow() >= 0)
            this.area.offset(rows, cols);
        for (int i = 0; i < this.cellRanges.getCount(); i++)
            this.cellRanges.getRangeAt(i).offset(rows, cols);
    }

    public boolean isInPivotRange(int row, int col) {
        return this.extent.getFirstRow() >= 0 && this.extent.contains(row, col);
    }

    protected boolean isInArea(int row, int col) {
        return this.area.getFirstRow() >= 0 && this.area.contains(row, col);
    }

    /**
     * True when the cell shows an item or a field of the area.
     */
    public boolean isInSelectedRange(int row, int col) {
        return isInArea(row, col) && findCellItem(row, col) != null;
    }

    /**
     * The field whose item or name shows in the cell, or null.
     */
    protected PivotNodeBase findCellItem(int row, int col) {
        for (int i = 0; i < this.cellRanges.getCount() && i < getChildCount(); i++) {
            if (this.cellRanges.getRangeAt(i).contains(row, col))
                return getChildAt(i);
        }
        return null;
    }

    /**
     * A holder for the range of the area's item cells, with the caption the area shows.
     */
    protected RangeHolder createRangeHolder(TextBuffer caption, boolean visible, Object displayOptions, int rowStep, int colStep, boolean downThenOver) {
        RangeHolder holder = new RangeHolder(caption, visible, rowStep, colStep, downThenOver);
        holder.getRange().assign(this.area);
        return holder;
    }

    protected boolean acceptsRange(int firstRow, int firstCol, int lastRow, int lastCol) {
        return isInArea(firstRow, firstCol) && isInArea(lastRow, lastCol);
    }

    protected boolean acceptsInput(int row, int col, Value entry) {
        return isInArea(row, col);
    }

    /**
     * Lets the area take an edit of the cells; true when it did.
     */
    protected boolean setSelection(int firstRow, int firstCol, int lastRow, int lastCol) throws XlsException {
        return acceptsRange(firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * Renames the field or the item shown in the cell to the text of value.
     */
    @Override
    public boolean setValue(int row, int col, Value value) throws XlsException {
        PivotNodeBase node = findCellItem(row, col);
        if (node == null || value == null)
            return false;
        TextBuffer text = getScratchBuffer();
        text.assignText(value.toString());
        if (text.isEmpty())
            throw new XlsException("NoNullName");
        node.setName(text);
        return true;
    }

    /**
     * True when the fields of nodes that sit in this area are at the items of items, the list
     * parallel to nodes.
     */
    public boolean filtersConsistent(PivotNodeBase.PivotNodeList nodes, PivotItem.FilterItemList items) {
        for (int i = 0; i < nodes.size(); i++) {
            PivotNodeBase node = nodes.getNodeAt(i);
            if (node.getParent() == this && node instanceof PivotField) {
                PivotItem selected = ((PivotField) node).getSelectedItem();
                if (selected != null && selected != items.itemAt(i))
                    return false;
            }
        }
        return true;
    }
}
