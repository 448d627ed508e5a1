/*
 * Lays out, draws and edits the page-field area above a pivot table. resetRanges places one
 * three-column slot per field, holding a name cell and a value cell, in rows just above the table
 * range. Slots wrap down-then-over or over-then-down according to the table's page wrap settings.
 * updateLayout writes each field's name and its selected item, "(All)" or the multiple-items label
 * into those cells. createPageFields puts a PageField sheet object over each slot and links each
 * field to its value cell, while clearDrawing detaches them again. Field adds, moves and detaches
 * call clearDrawing before changing the list. PageField turns a typed cell edit into a field
 * rename or swap, or into an item choice or rename.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.spreadsheet.AbstractSheetObject;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.Value;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.Selection;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

public class PivotPageFields extends PivotFieldBase {
    /**
     * Layout over the page area built by resetRanges; it is null when the area would start above
     * row 0, and updateLayout and clearCells skip their work while it is null.
     */
    private PivotFieldLayout pageItemHolder = null;
    /**
     * The "(All)" label, created on first use by getAllItemLabel.
     */
    private TextBuffer allItemLabel;
    /**
     * Field count recorded when the page objects were last created, and reset on field removal;
     * clearDrawing and clearCells do nothing while it is zero.
     */
    private int pageIndex;
    /**
     * PageField objects in field order, filled by createPageFields and emptied by clearDrawing.
     */
    private final MutableArray pageFieldList = new MutableArray(PivotPageFields.PageField.class);

    PivotPageFields(PivotTable2 table) {
        super(table, 1073741891);
    }

    @Override
    protected Mutable createInstance(CopyInfo copyinfo) {
        return new PivotPageFields((PivotTable2) this.getPivotTable().getCopy(copyinfo));
    }

    @Override
    protected void copyFrom(Const source, CopyInfo copyinfo) {
        PivotPageFields sourceFields = (PivotPageFields) source;
        CopyContext copyContext = (CopyContext) copyinfo;
        // The page index and the page objects are copied before the base state.
        this.pageIndex = sourceFields.pageIndex;
        this.pageFieldList.copy(sourceFields.pageFieldList, copyinfo);
        super.copyFrom(source, copyinfo);
    }

    /**
     * Recomputes the page ranges, then walks the fields from last to first, unloading each and
     * refreshing the items of those that are not compact.
     */
    protected void layoutPageFields() throws com.selnotia.util.NoValueException {
        this.resetRanges();
        int count = this.getFieldCount();

        while (--count >= 0) {
            PivotNodeBase node = this.getField(count);
            node.onUnload();
            if (!node.isCompact()) {
                ((ArRecord) node).refreshItems();
            }
        }

    }

    @Override
    protected void removeFieldAt(int count) {
        super.removeFieldAt(count);
        // Keeps pageIndex equal to the number of fields that remain.
        this.pageIndex = this.getFieldCount();
    }

    protected TextBuffer getAllItemLabel() {
        if (this.allItemLabel == null) {
            this.allItemLabel = new TextBuffer("(All)");
        }

        return this.allItemLabel;
    }

    @Override
    protected boolean isValidField(ArRecord pivotField, FilterItem pivotItem) {
        FilterItem selected = pivotField.getSelectedItem();
        // With no item selected, any item that is not hidden is valid, or every item if the table
        // allows several page items; with a selection, only that one item is valid.
        return selected == null && (!pivotItem.isHidden() || this.getPivotTable().allowsMultiplePageItems()) || selected != null && selected == pivotItem;
    }

    @Override
    protected void resetRanges() throws com.selnotia.util.NoValueException {
        super.resetRanges();
        PivotTable2 table = this.getPivotTable();
        CellRange2 tableRange = table.getTableRange();
        int rowsPerColumn = this.getRowsPerColumn();
        int columnsPerRow = this.getColumnsPerRow();
        boolean downThenOver = !this.isOverThenDown();
        // The area ends two rows above the table and spans rowsPerColumn rows. For a table
        // starting at row 10 with rowsPerColumn 3, firstRow is 6 and lastRow is 8, which leaves
        // row 9 empty.
        int firstRow = rowsPerColumn >= 1 ? tableRange.getFirstRow() - (1 + rowsPerColumn) : tableRange.getFirstRow() - 2;
        int firstCol = tableRange.getFirstCol();
        int lastRow = tableRange.getFirstRow() - 2;
        int lastCol = tableRange.getLastCol();
        // Too few rows above the table: both ranges collapse to row -1 and no layout is kept.
        if (firstRow < 0) {
            this.setSelectedRange(-1, firstCol, -1, lastCol);
            this.setPivotRange(-1, firstCol, -1, lastCol);
            this.pageItemHolder = null;
        } else {
            int count = this.getFieldCount();

            // each page field takes a name cell and a value cell, three columns per slot
            for (int i = 0; i < count; ++i) {
                // Example with i = 2: down-then-over with rowsPerColumn 2 gives row offset 0 and
                // column offset 3, while over-then-down with columnsPerRow 2 gives row offset 1
                // and column offset 0.
                int row = firstRow + (downThenOver ? i % rowsPerColumn : i / columnsPerRow);
                int col = firstCol + 3 * (downThenOver ? i / rowsPerColumn : i % columnsPerRow);
                this.mapCell(row, col);
                // lastCol is widened to cover each slot's value cell at col + 1, then clamped
                // below to the sheet's last column.
                if (lastCol < col + 1) {
                    lastCol = col + 1;
                }
            }

            // 16383 is the last column index
            if (lastCol > 16383) {
                lastCol = 16383;
            }

            this.setSelectedRange(firstRow, firstCol, lastRow, lastCol);
            this.setPivotRange(firstRow, firstCol, lastRow, lastCol);
            this.pageItemHolder = this.createLayout(this.getSelectedRange(), true, table.getAutoFormatIndex(), 1, 3, downThenOver);
        }
    }

    /**
     * A wrap setting of 0 is read as one row per column.
     */
    private final int getRowsPerColumn() {
        int rows = this.getPivotTable().getPageWrapRows();
        return rows != 0 ? rows : 1;
    }

    private final int getColumnsPerRow() {
        int columns = this.getPivotTable().getPageWrapColumns();
        // A wrap setting of 0 means no wrapping, so every field stays in one row.
        return columns != 0 ? columns : Integer.MAX_VALUE;
    }

    private final boolean isOverThenDown() {
        return this.getPivotTable().isPageOverThenDown();
    }

    protected int getPageFieldCount() {
        return this.pageFieldList.size();
    }

    protected PageField getPageField(int i) {
        return (PageField) this.pageFieldList.get(i);
    }

    /**
     * Shifts every page object by the given row and column offsets.
     */
    protected void updatePageFields(int row, int col) {
        int count = this.getPageFieldCount();

        for (int i = 0; i < count; ++i) {
            this.getPageField(i).offset(row, col);
        }

    }

    /**
     * Both the name cell and the value cell of a slot map to that slot's field. The third column
     * of a slot maps to nothing. The slot math matches resetRanges().
     */
    @Override
    protected PivotNodeBase createField(int i, int j) {
        com.selnotia.ss.CellRange range = this.pageItemHolder.getBounds();
        if (range.contains(i, j)) {
            int count = this.getFieldCount();
            int rowsPerColumn = this.getRowsPerColumn();
            int columnsPerRow = this.getColumnsPerRow();
            boolean overThenDown = this.isOverThenDown();

            for (int index = 0; index < count; ++index) {
                int rowOffset;
                int colOffset;
                if (overThenDown) {
                    rowOffset = index / columnsPerRow;
                    colOffset = index % columnsPerRow;
                } else {
                    rowOffset = index % rowsPerColumn;
                    colOffset = index / rowsPerColumn;
                }

                if (range.getFirstRow() + rowOffset == i && (range.getFirstCol() + colOffset * 3 == j || range.getFirstCol() + colOffset * 3 + 1 == j)) {
                    return this.getField(index);
                }
            }
        }

        return null;
    }

    @Override
    protected void addField(PivotNodeBase node) throws com.selnotia.util.NoValueException {
        // Drawings are cleared while the field indices still match the page objects; a newly added
        // field starts with no selected item, so it shows all items.
        this.clearDrawing();
        super.addField(node);
        node.setParent(this);
        ((ArRecord) node).setSelectedItem((FilterItem) null);
    }

    @Override
    protected void moveField(PivotFieldBase area, PivotNodeBase node, int i, boolean flag) throws com.selnotia.util.NoValueException {
        this.clearDrawing();
        // The earlier parent is captured before the move; a field that had no area and has no
        // items gets them refreshed.
        PivotFieldBase previousParent = node.getParent();
        // The base move is told not to notify; notification happens here only after the selection
        // is reset, and only when flag is set.
        super.moveField(area, node, i, false);
        ArRecord field = (ArRecord) node;
        field.setParent(this);
        if (previousParent == null && field.getItemCount() == 0) {
            field.refreshItems();
        }

        field.setSelectedItem((FilterItem) null);
        if (flag) {
            node.notifyChanged();
        }

        this.getPivotTable().markDirty();
    }

    @Override
    protected void detachField(PivotNodeBase node, boolean flag) throws com.selnotia.util.NoValueException {
        this.clearDrawing();
        // As in moveField, notification is deferred until the parent has been cleared, and happens
        // only when flag is set.
        super.detachField(node, false);
        node.setParent((PivotFieldBase) null);
        if (flag) {
            node.notifyChanged();
        }

    }

    @Override
    protected short getFieldType() {
        return 3;
    }

    @Override
    protected boolean isInSelectedRange(int i, int j) {
        // Inside the selected range, a cell counts only if it is a mapped field cell or the cell
        // just right of one. With a field mapped at (5,2), cell (5,3) counts through the j - 1
        // check and (5,4) does not.
        boolean inside = super.isInSelectedRange(i, j);
        if (inside) {
            inside = false;
            RangeSet ranges = this.getFieldMap();
            int index = ranges.getCount();

            while (--index >= 0) {
                CellRange2 range = ranges.getRangeAt(index);
                inside = range.contains(i, j) || range.contains(i, j - 1);
                if (inside) {
                    break;
                }
            }
        }

        return inside;
    }

    /**
     * Drops the existing page objects, records the field count in pageIndex and sets the page
     * extent to zero when there are no fields. The field map is read with one range per field, in
     * field order.
     */
    protected void createPageFields() throws XlsException {
        SheetImpl sheet = this.getPivotTable().getSheet();
        RangeSet ranges = this.getFieldMap();
        this.clearDrawing();
        int index = this.pageIndex = this.getFieldCount();
        if (this.pageIndex == 0) {
            this.getPivotTable().setPageExtent(0, 0);
        }

        for (index = 0; index < this.pageIndex; ++index) {
            CellRange2 range = ranges.getRangeAt(index);
            // Each field's linked object covers only its value cell, at first column + 1, while
            // the PageField covers both the name cell and the value cell.
            this.getField(index).createLinkedObject(sheet, range.getFirstRow(), range.getFirstCol() + 1, range.getFirstRow(), range.getFirstCol() + 1, false);
            PageField pageField = new PageField(sheet, range.getFirstRow(), range.getFirstCol(), range.getFirstRow(), range.getFirstCol() + 1, index);
            pageField.attachSheet(sheet, false);
            this.pageFieldList.add(pageField);
        }

    }

    /**
     * Acts only after page objects exist and while the sheet has a drawing. It detaches the
     * objects from the last to the first and then empties the list, but leaves pageIndex
     * unchanged.
     */
    protected void clearDrawing() throws com.selnotia.util.NoValueException {
        if (this.pageIndex == 0) {
            return;
        }

        SheetImpl sheet = this.getPivotTable().getSheet();
        if (sheet != null && sheet.hasDrawing()) {
            for (int index = this.getFieldCount(); --index >= 0; ) {
                PivotNodeBase node = this.getField(index);
                if (node.getLinkedObject() != null) {
                    node.detachLinkedObject();
                    PageField pageField = this.getPageField(index);
                    if (pageField != null && pageField.isAttached()) {
                        pageField.detachSheet(sheet, false);
                    }
                }
            }

            this.pageFieldList.clear();
        }
    }

    @Override
    protected void updateLayout() {
        int count = this.getFieldCount();
        // Nothing is written without fields or without a layout from resetRanges.
        if (count > 0 && this.pageItemHolder != null) {
            PivotCellStyler styler = this.getPivotTable().getCellStyler();
            SheetImpl sheet = this.getSheet();
            com.selnotia.ss.CellRange range = this.pageItemHolder.getBounds();
            boolean overThenDown = this.isOverThenDown();
            int rowsPerColumn = this.getRowsPerColumn();
            int columnsPerRow = this.getColumnsPerRow();

            for (int index = 0; index < count; ++index) {
                int row;
                int col;
                if (overThenDown) {
                    row = range.getFirstRow() + index / columnsPerRow;
                    col = range.getFirstCol() + index % columnsPerRow * 3;
                } else {
                    row = range.getFirstRow() + index % rowsPerColumn;
                    col = range.getFirstCol() + index / rowsPerColumn * 3;
                }

                ArRecord field = (ArRecord) this.getField(index);
                CellData style;
                // The name is written at col while col is within the sheet; the value at col + 1
                // needs col + 1 within the sheet too, hence the strict check below.
                if (col <= 16383) {
                    style = styler.getFieldStyle(row, col, field);
                    sheet.setCellObjectStyled(row, col, field.getName(), style, false);
                }

                if (col < 16383) {
                    boolean numeric = false;
                    NumberFormatCode format = null;
                    TextBuffer text = this.getScratchSet();
                    // With no selection, the multiple-items label is shown for a tabular field
                    // when several page items are not allowed; otherwise "(All)" is shown.
                    if (field.getSelectedItem() == null) {
                        if (field.isTabular() && !this.getPivotTable().allowsMultiplePageItems()) {
                            text.assignText(this.getPivotTable().getMultipleItemsLabel());
                        } else {
                            text.set(this.getAllItemLabel());
                        }
                    } else {
                        FilterItem item = field.getSelectedItem();
                        text.assign(item.getName());
                        numeric = item.getColumn().isNumeric();
                        if (numeric && item.getColumn() instanceof ColumnFormula) {
                            // A numeric item whose column is a ColumnFormula passes the workbook
                            // format numbered 14 to the item style.
                            format = this.getWorkbook().getFormat(14);
                        }
                    }

                    style = styler.getItemStyle(row, col + 1, field, format);
                    if (numeric) {
                        // For numeric items, the styler's style is cloned before its type is set
                        // to 1, and the workbook's interned copy of that clone is used.
                        CellData styleCopy = (CellData) style.clone(this.getWorkbook().getCopyInfo());
                        styleCopy.setType((short) 1);
                        style = this.getWorkbook().intern(styleCopy);
                    }

                    sheet.setCellObjectStyled(row, col + 1, text, style, false);
                }
            }

        }
    }

    protected void clearCells() throws XlsException {
        // Runs only after page objects were created and while a layout exists. It clears the two
        // cells of each of the pageIndex slots, not of the current field count, and ignores each
        // slot's clearing error so that the other slots still clear.
        if (this.pageIndex != 0 && this.pageItemHolder != null) {
            this.clearDrawing();
            com.selnotia.ss.CellRange range = this.pageItemHolder.getBounds();
            SheetImpl sheet = this.getPivotTable().getSheet();
            boolean overThenDown = this.isOverThenDown();
            int rowsPerColumn = this.getRowsPerColumn();
            int columnsPerRow = this.getColumnsPerRow();

            for (int index = 0; index < this.pageIndex; ++index) {
                int rowOffset;
                int colOffset;
                if (overThenDown) {
                    rowOffset = index / columnsPerRow;
                    colOffset = index % columnsPerRow;
                } else {
                    rowOffset = index % rowsPerColumn;
                    colOffset = index / rowsPerColumn;
                }

                try {
                    sheet.clearRange(range.getFirstRow() + rowOffset, range.getFirstCol() + colOffset * 3, range.getFirstRow() + rowOffset, range.getFirstCol() + colOffset * 3 + 1, (short) 7);
                } catch (XlsException ignored) {
                    ;
                }
            }

        }
    }

    @Override
    protected boolean setSelection(int i, int j, int k, int l) {
        // Selection and cell-apply requests in the page area are declined by returning false;
        // applyCell below does the same.
        return false;
    }

    @Override
    protected boolean applyCell(int i, int j, com.selnotia.ss.SheetCellState entry) {
        return false;
    }

    /**
     * Fails if any field in nodes belonging to this area has more than one selected, visible,
     * non-missing item, or has one that differs from the item at the same index in items. Fields
     * in other areas, and page fields with no such item, pass.
     */
    protected boolean isSelectionConsistent(PivotNodeBase.PivotNodeList nodes, FilterItem.FilterItemList items) {
        for (int i = 0; i < nodes.size(); ++i) {
            ArRecord field = (ArRecord) nodes.getNodeAt(i);
            if (field.getParent() == this) {
                FilterItem chosen = null;

                for (int j = 0; j < field.getItemCount(); ++j) {
                    FilterItem item = field.getItem(j);
                    if (item.isSelected() && !item.isHidden() && !item.isMissing()) {
                        if (chosen != null || item != items.itemAt(i)) {
                            return false;
                        }

                        chosen = item;
                    }
                }
            }
        }

        return true;
    }

    /**
     * An exception from addField is dropped, so the node may stay unattached.
     */
    public void attachQuietly(PivotNodeBase node) {
        try {
            this.addField(node);
        } catch (XlsException ignored) {
            ;
        }

    }

    protected class PageField extends AbstractSheetObject {
        /**
         * Position of this object in pageFieldList, which is also its field's index.
         */
        private final int index;

        @Override
        public Mutable newInstance(CopyInfo copyinfo) {
            // The copy goes to the context's target sheet when there is one and to this sheet
            // otherwise. It is built as an inner object of the copied page fields.
            CopyContext copyContext = (CopyContext) copyinfo;
            SheetImpl sheet = !copyContext.hasTargetSheet() ? this.getSheet() : copyContext.getTargetSheet();
            return ((PivotPageFields) PivotPageFields.this.getCopy(copyinfo)).new PageField(sheet, this.getFirstRow(), this.getFirstCol(), this.getLastRow(), this.getLastCol(), this.index);
        }

        public PivotTable2 getTable() {
            return PivotPageFields.this.getPivotTable();
        }

        @Override
        public Selection withBounds(CopyInfo copyinfo) {
            CopyContext copyContext = (CopyContext) copyinfo;
            // Looks the copy up by index in the copied page fields' list, so that list must
            // already hold this index.
            return (PivotPageFields.PageField) ((PivotPageFields) PivotPageFields.this.getCopy(copyinfo)).pageFieldList.get(this.index);
        }

        @Override
        public boolean setCellBorder(int row, int col, Value formula, boolean isArray) throws XlsException {
            // Edits outside this object return false. Formulas are rejected, and the literal is
            // written as text in the table's locale; empty text is rejected.
            if (!this.contains(row, col)) {
                return false;
            } else if (formula.isFormula()) {
                throw new XlsException("NoFormulasAllowed");
            } else {
                TextBuffer name = PivotPageFields.this.getScratchSet();
                PivotTable2 table = this.getTable();
                formula.literal.writeTo(name, com.selnotia.util.FormatEnv.of(table.getLocale()));
                if (name.isEmpty()) {
                    throw new XlsException("NoNullName");
                } else {
                    ArRecord field = (ArRecord) PivotPageFields.this.createField(row, col);
                    table.markDirty();
                    // The first column is the name cell: unknown text renames the field unless it
                    // matches the data area's name, and a known field name moves that field into
                    // this slot's position.
                    if (col == this.getFirstCol()) {
                        // the name cell: rename the field or swap in another field
                        int fieldIndex = table.indexOfField(name);
                        if (fieldIndex == -1) {
                            if (table.getDataArea().getName().compare(table.getLocale(), name, true) == 0) {
                                throw new XlsException("CannotMoveDataToPage");
                            }

                            field.setName(name);
                        } else {
                            int position = PivotPageFields.this.indexOfField(field);
                            ArRecord existing = table.getField(fieldIndex);
                            if (existing != field) {
                                PivotPageFields.this.moveField((PivotFieldBase) null, existing, position);
                            }
                        }
                    } else {
                        // the value cell: select an item, show all or rename the selected item
                        int itemIndex = field.indexOfName(name);
                        if (itemIndex == -1) {
                            if (name.compare(table.getLocale(), PivotPageFields.this.getAllItemLabel(), true) == 0) {
                                field.setSelectedItem((FilterItem) null);
                            } else {
                                FilterItem selected = field.getSelectedItem();
                                if (selected == null) {
                                    throw new XlsException("NotAnItem");
                                }

                                if (table.canRenameItem(selected.getName().toString(), name.toString())) {
                                    selected.setName(name);
                                }
                            }
                        } else {
                            field.selectItemIndex(itemIndex);
                        }
                    }

                    return true;
                }
            }
        }

        @Override
        public void onLeave(Selection.Target target) throws XlsException {
            // Leaving a page object always fails with PartialChange.
            throw new XlsException("PartialChange");
        }

        protected PageField(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol, int index) {
            super(sheet, firstRow, firstCol, lastRow, lastCol, Selection.PAGE_KIND, 255);
            this.index = index;
        }
    }
}
