/*
 * Lays out a pivot table's page fields in a grid of cells above the table body. It keeps a sheet
 * control over each field's cells, so typing there can rename the field, bring another field into
 * its place, or pick an item. resetRanges works out the grid area from the table range and the
 * page wrap settings, and updateLayout writes each field's name and its selected item or a label
 * into a pair of cells. rebuildSlots and flushSlots create and remove the linked objects and
 * PageSlot controls; slot n is tied to field n by index. So add, move and detach flush the slots
 * first, and pageCount gates flushSlots and clearCells.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.ss.SheetCellState;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

/**
 * The page fields of a pivot table, laid out above the table body.
 */
public class PageFieldList extends PivotFieldBase {
    /**
     * A sheet control over the cells of one page field.
     */
    protected class PageSlot extends com.selnotia.spreadsheet.AbstractSheetObject {
        /**
         * Index of the field this slot covers, which is also its position in slots; withBounds
         * uses it to find the matching slot in a copy.
         */
        private final int slotIndex;

        @Override
		public com.selnotia.util.Mutable newInstance(com.selnotia.util.CopyInfo ctrl) {
            CopyContext c = (CopyContext)ctrl;
            SheetImpl t;
            // A copy within the same sheet stays on this sheet; a sheet copy or cross-book copy
            // goes to the target sheet, under the copied page field list.
            if (!c.isSheetCopy() && !c.isCrossBook()) t = getSheet();
            else t = c.getTargetSheet();
            return ((PageFieldList)PageFieldList.this.getCopy(ctrl)).new PageSlot(t, getFirstRow(), getFirstCol(), getLastRow(), getLastCol(), slotIndex);
        }

		public PivotTable2 context() {
            return PageFieldList.this.getPivotTable();
        }

        @Override
        public com.selnotia.spreadsheet.Selection withBounds(com.selnotia.util.CopyInfo ctrl) {
            CopyContext c = (CopyContext)ctrl;
            return (PageSlot)((PageFieldList)PageFieldList.this.getCopy(ctrl)).slots.get(slotIndex);
        }

        @Override
		public boolean setCellBorder(int row, int col, com.selnotia.spreadsheet.Value value, boolean touchup) throws com.selnotia.util.NoValueException {
            if (!contains(row, col)) {
                return false;
            }
            // Only literal text is accepted; it is formatted with the table's locale and must not
            // be empty.
            if (value.isFormula()) {
                throw new com.selnotia.util.NoValueException("NoFormulasAllowed");
            }
            com.selnotia.util.TextBuffer text = getScratchSet();
            PivotTable2 ct = context();
            value.literal.writeTo(text, com.selnotia.util.FormatEnv.of(ct.getLocale()));
            if (text.isEmpty()) {
                throw new com.selnotia.util.NoValueException("NoNullName");
            }
            // Maps the edited cell back to the page field shown there.
            ArRecord f = (ArRecord)createField(row, col);
            ct.markDirty();
            // The first column of a field's pair holds its name, the second its selected item.
            if (col == getFirstCol()) {
                // No field has this name: rename the page field.
                int n = ct.indexOfField(text);
                if (n == -1) {
                    // A new name equal to the data node's name is refused.
                    if (ct.getDataNode().getName().compare(ct.getLocale(), text, true) == 0) {
                        throw new com.selnotia.util.NoValueException("CannotMoveDataToPage");
                    }
                    f.setName(text);
                } else {
                    // Text naming another field moves that field into this field's position;
                    // naming this same field changes nothing.
                    int key = indexOfField(f);
                    ArRecord old = ct.getField(n);
                    if (old != f) moveField(null, old, key);
                }
            } else {
                // In the item cell, an existing item name selects it, the default label clears the
                // selection, and other text renames the selected item if the table permits.
                int n = f.indexOfName(text);
                if (n == -1) {
                    if (text.compare(ct.getLocale(), defaultName(), true) == 0) {
                        f.setSelectedItem((FilterItem)null);
                    } else {
                        FilterItem d = f.getSelectedItem();
                        if (d == null) {
                            // With no selected item there is nothing to rename.
                            throw new com.selnotia.util.NoValueException("NotAnItem");
                        }
                        if (ct.canRenameItem(d.getRange().toString(), text.toString()))d.setName(text);
                    }
                } else {
                    f.selectItemIndex(n);
                }
            }

            return true;
        }

        @Override
		public void onLeave(com.selnotia.spreadsheet.Selection.Target chg) throws com.selnotia.util.NoValueException {
            // A change covering only part of a slot is always refused.
            throw new com.selnotia.util.NoValueException("PartialChange");
        }

        protected PageSlot(SheetImpl s, int row, int col, int lastRow, int lastCol, int uid) {
            super(s, row, col, lastRow, lastCol, com.selnotia.spreadsheet.Selection.PAGE_KIND, 255);
            slotIndex = uid;
        }
    }

    /**
     * Built by resetRanges; null when the grid would start above the sheet's first row.
     */
    private PivotFieldLayout layout = null;
    /**
     * Cached on first use by defaultName.
     */
    private com.selnotia.util.TextBuffer defaultName;
    /**
     * Field count when slots were last rebuilt or a field removed; zero makes flushSlots and
     * clearCells return at once.
     */
    private int pageCount;
    /**
     * One PageSlot per page field, in field order.
     */
    private final com.selnotia.util.MutableArray slots = new com.selnotia.util.MutableArray(PageSlot.class);

    PageFieldList(PivotTable2 ct) {
        super(ct, 1073741891);
    }

    @Override
	protected Mutable createInstance(com.selnotia.util.CopyInfo ctrl) {
        // The copy is built on the pivot table's own copy.
        return new PageFieldList((PivotTable2)getPivotTable().getCopy(ctrl));
    }

    @Override
	protected void copyFrom(Const obj, com.selnotia.util.CopyInfo ctrl) {
        PageFieldList copy = (PageFieldList)obj;
        CopyContext c = (CopyContext)ctrl;
        // pageCount is copied along with the slots so the copy's flushSlots and clearCells see
        // them.
        pageCount = copy.pageCount;
        slots.copy(copy.slots, ctrl);
        super.copyFrom(obj, ctrl);
    }

    protected void resetPages() {
        // Unloads each field and relinks the items of fields that are not compact.
        for (int n = getFieldCount(); --n >= 0;) {
            PivotNodeBase fs = getField(n);
            fs.onUnload();
            if (!fs.isCompact()) {
                ((ArRecord)fs).linkItems();
            }
        }
    }

    @Override
    protected void removeFieldAt(int n) {
        super.removeFieldAt(n);
        // Keeps pageCount equal to the remaining fields after a removal.
        pageCount = getFieldCount();
    }

    protected com.selnotia.util.TextBuffer defaultName() {
        // Built once from the string table for the table's locale and then cached.
        if (defaultName == null) {
            defaultName = new com.selnotia.util.TextBuffer(IndexedStringTable.obtain(com.selnotia.util.FormatEnv.of(getPivotTable().getLocale()))
                .stringAt(1073741884));
        }
        return defaultName;
    }

    @Override
	protected boolean isValidField(ArRecord fs, FilterItem e) {
        // With no item selected, a non-blank item passes, and a blank one passes only when
        // multiple page items are allowed; with an item selected, only that item passes.
        FilterItem f = fs.getSelectedItem();
        return (f == null && (!e.isBlank() || getPivotTable().allowsMultiplePageItems()))
            || (f != null && f == e);
    }

    @Override
    protected void resetRanges() throws com.selnotia.util.NoValueException {
        super.resetRanges();
        PivotTable2 ct = getPivotTable();
        final CellRange2 bds0 = ct.getTableRange();

        int stride = rowLimit();
        int across = colLimit();
        boolean col = !isRowMajor();

        // The grid ends two rows above the table body, leaving one blank row: first table row 10
        // with stride 2 gives page rows 7 to 8.
        int y0 = stride >= 1 ? bds0.getFirstRow() - 1 - stride : bds0.getFirstRow() - 2;
        int x0 = bds0.getFirstCol();

        int y1 = bds0.getFirstRow() - 2;
        int x1 = bds0.getLastCol();

        // A grid that would start above row 0 gets an empty area at row -1 and no layout.
        if (y0 < 0) {
            setSelectedRange(-1, x0, -1, x1);
            setPivotRange(-1, x0, -1, x1);
            layout = null;
            return;
        }

        for (int n = 0, total = getFieldCount(); n < total; n += 1) {
            // Down-then-over fills columns of stride rows; over-then-down fills rows of across
            // fields. With stride 2 down-then-over, field 3 lands one row down in the second
            // group, three columns right of x0.
            int y = col? n % stride : n / across;
            int x = col? n / stride : n % across;
            y += y0;
            x = x0 + x * 3;
            mapCell(y, x);
            // The area widens so it reaches each field's value cell one column right of its name.
            if (x1 < x + 1) x1 = x + 1;
        }

        // The area never extends past column 32767.
        if (x1 > 32767) x1 = 32767;
        setSelectedRange(y0, x0, y1, x1);
        setPivotRange(y0, x0, y1, x1);

        layout = createLayout(getSelectedRange(), true,
            ct.getAutoFormatIndex(), 1, 3, col);
    }

    // A page grid of no rows or columns, as read from a file without its page counts, is one
    // row holding every page field.
    private final int rowLimit() {
        int rows = getPivotTable().getPageWrapRows();
        // A value of zero wrap rows counts as one row.
        return rows != 0 ? rows : 1;
    }

    private final int colLimit() {
        int columns = getPivotTable().getPageWrapColumns();
        // Zero wrap columns means no wrap, so over-then-down puts every field across one row.
        return columns != 0 ? columns : Integer.MAX_VALUE;
    }

    private final boolean isRowMajor() {
        // True fills across then down; false fills down then across.
        return getPivotTable().isPageOverThenDown();
    }

    protected int slotCount() {
        return slots.size();
    }

    protected PageSlot slotAt(int n) {
        return (PageSlot)slots.get(n);
    }

    /**
     * Shifts every slot.
     */
    protected void shiftSlots(int top, int delta) {
        int n = slotCount();
        for (int k = 0; k < n; k++) slotAt(k).offset(top, delta);
    }

    @Override
    protected PivotNodeBase createField(int row, int col) {
        // Finds the field whose name or value cell is (row, col), using the same grid order as
        // resetRanges; null outside the area.
        final CellRange bds = layout.getBounds();
        if (bds.contains(row, col)) {
            int total = getFieldCount();
            int stride = rowLimit();
            int across = colLimit();
            boolean col_mj = isRowMajor();
            for (int n = 0; n < total; n += 1) {
                int rn = col_mj? n / across : n % stride;
                int cn = col_mj? n % across : n / stride;
                if (bds.getFirstRow() + rn == row
                    && (bds.getFirstCol() + cn * 3 == col
                        || bds.getFirstCol() + cn * 3 + 1 == col))
                    return getField(n);
            }
        }
        return null;
    }

    @Override
    protected void addField(PivotNodeBase fs) throws com.selnotia.util.NoValueException {
        // Slots are flushed before the list changes, as each is tied to a field by index; a new
        // page field starts with no item selected.
        flushSlots();
        super.addField(fs);
        fs.setParent(this);
        ((ArRecord)fs).setSelectedItem((FilterItem)null);
    }

    @Override
    protected void moveField(PivotFieldBase f, PivotNodeBase fs, int pos, boolean touchup) throws com.selnotia.util.NoValueException {
        flushSlots();
        PivotFieldBase old = fs.getParent();
        // The base move runs without notification; notification is sent once parent and selection
        // are set.
        super.moveField(f, fs, pos, false);
        ArRecord h = (ArRecord)fs;
        h.setParent(this);
        // A field that had no area and no items loads its items first.
        if (old == null && h.getItemCount() == 0) h.refreshItems();
        h.setSelectedItem((FilterItem)null);

        if (touchup) fs.notifyChanged();
        getPivotTable().markDirty();
    }

    @Override
    protected void detachField(PivotNodeBase fs, boolean touchup) throws com.selnotia.util.NoValueException {
        flushSlots();
        // The base detach runs without notification; it is sent once the parent is cleared.
        super.detachField(fs, false);
        fs.setParent((PivotFieldBase)null);
        if (touchup) fs.notifyChanged();
    }

    @Override
    protected short getFieldType() {
        return 3;
    }

    @Override
    protected boolean isInSelectedRange(int row, int col) {
        // Inside the area, only a mapped cell or the cell to its right counts, so spacer columns
        // and empty grid cells fall outside.
        boolean r = super.isInSelectedRange(row, col);
        if (r) {
            r = false;
            RangeSet idx = getFieldMap();
            int q = idx.getCount();
            while (--q >= 0) {
                CellRange2 bds = idx.getRangeAt(q);
                r = bds.contains(row, col) || bds.contains(row, col - 1);
                if (r) break;
            }
        }
        return r;
    }

    protected void rebuildSlots() throws com.selnotia.util.NoValueException {
        SheetImpl pt = getPivotTable().getSheet();
        RangeSet idx = getFieldMap();
        flushSlots();

        // Range n of the field map is taken as field n's name cell, so the map must follow field
        // order.
        pageCount = getFieldCount();

        if (pageCount == 0) {
            // With no page fields the page extent is set to zero.
            getPivotTable().setPageExtent(0, 0);
        }

        for (int n = 0; n < pageCount; n++) {
            CellRange2 bd = idx.getRangeAt(n);
            // Each field gets a linked object over its value cell and a slot over both its cells,
            // tied by index n.
            getField(n).createLinkedObject(pt, bd.getFirstRow(), bd.getFirstCol() + 1, bd.getFirstRow(), bd.getFirstCol() + 1, false);
            PageSlot slot = new PageSlot(pt, bd.getFirstRow(), bd.getFirstCol(), bd.getFirstRow(), bd.getFirstCol() + 1,
                n);
            slot.attachSheet(pt, false);
            slots.add(slot);
        }
    }

    protected void flushSlots() throws com.selnotia.util.NoValueException {
        // Nothing to flush before slots were built; the slots are detached and cleared only when
        // the sheet has a drawing, and fields with no linked object are skipped.
        if (pageCount == 0) return;
        SheetImpl s = getPivotTable().getSheet();
        if (s != null && s.hasDrawing()) {
            for (int n = getFieldCount(); --n >= 0;) {
                PivotNodeBase fs = getField(n);
                if (fs.getLinkedObject() == null) continue;
                fs.detachLinkedObject();
                PageSlot slot = slotAt(n);
                if (slot != null && slot.isAttached()) {
                    slot.detachSheet(s, false);
                }
            }
            slots.clear();
        }
    }

    @Override
    protected void updateLayout() {
        int total = getFieldCount();
        if (total > 0) {
            PivotCellStyler cells = getPivotTable().getCellStyler();
            SheetImpl pt = getSheet();
            CellRange bds = layout.getBounds();

            boolean col_mj = isRowMajor();
            int stride = rowLimit();
            int across = colLimit();

            for (int n = 0; n < total; n++) {
                int row, col;
                if (col_mj) {
                    row = bds.getFirstRow() + n / across;
                    col = bds.getFirstCol() + n % across * 3;
                } else {
                    row = bds.getFirstRow() + n % stride;
                    col = bds.getFirstCol() + n / stride * 3;
                }
                ArRecord fs = (ArRecord)getField(n);

                // A name in the last column 32767 is written but its value cell, one column right,
                // is skipped.
                if (col <= 32767) {
                    com.selnotia.spreadsheet.CellData entry = cells.getFieldStyle(row, col, fs);

                    pt.setCellObjectStyled(row, col, fs.getRange(), entry, false);
                }
                if (col < 32767) {
                    boolean fmt = false;
                    com.selnotia.util.NumberFormatCode format = null;

                    com.selnotia.util.TextBuffer s = getScratchSet();
                    // With no single item selected, a tabular field that cannot show multiple
                    // items gets the multiple-items label; other fields get the default label.
                    if (fs.getSelectedItem() == null) {
                        if (fs.isTabular() && !getPivotTable().allowsMultiplePageItems()) {
                            s.assignText(getPivotTable().getMultipleItemsLabel());
                        } else {
                            s.assign(defaultName());
                        }
                    } else {
                        FilterItem d = fs.getSelectedItem();
                        s.assign(d.getRange());
                        // A numeric item gets a cell type of 1, and an item from a formula column
                        // also gets workbook format 14.
                        fmt = d.getColumn().isNumeric();
                        if (fmt && d.getColumn() instanceof ColumnFormula) {
                            format = getWorkbook().getFormat(14);
                        }
                    }
                    com.selnotia.spreadsheet.CellData entry = cells.getItemStyle(row, col + 1, fs, format);

                    if (fmt) {
                        // The style is cloned before its type changes so the shared style is left
                        // as it was, then interned into the workbook.
                        entry = (com.selnotia.spreadsheet.CellData)entry.clone(getWorkbook().getCopyInfo());
                        entry.setType((short)1);
                        entry = getWorkbook().intern(entry);
                    }

                    pt.setCellObjectStyled(row, col + 1, s, entry, false);
                }
            }
        }
    }

    protected void clearCells() throws com.selnotia.util.NoValueException {
        // Only runs once slots were built and a layout exists; slots are flushed before their
        // cells are cleared.
        if (pageCount == 0 || layout == null) return;

        flushSlots();

        final CellRange bds = layout.getBounds();
        SheetImpl pt = getPivotTable().getSheet();
        boolean col_mj = isRowMajor();
        int stride = rowLimit();
        int across = colLimit();

        for (int n = 0; n < pageCount; n++) {
            int row, col;
            if (col_mj) {
                row = n / across;
                col = n % across;
            } else {
                row = n % stride;
                col = n / stride;
            }
            try {
                pt.clearRange(bds.getFirstRow() + row, bds.getFirstCol() + col * 3,
                bds.getFirstRow() + row, bds.getFirstCol() + col * 3 + 1, (short) 7);
            } catch (com.selnotia.util.XlsException unprotected) {
            }
        }
    }

    @Override
    protected boolean setSelection(int x0, int y0, int x1, int y1) {
        return false;
    }

    @Override
    protected boolean applyCell(int x, int y, SheetCellState dl) {
        return false;
    }

    protected boolean filtersConsistent(PivotNodeBase.PivotNodeList fields, FilterItem.FilterItemList items) {
        // For each field in this list, its only visible, non-blank, non-hidden item must be the
        // item at the same index in items; a second such item or a different one fails. A field
        // with none passes, and fields in other areas are not checked.
        for (int n = 0; n < fields.size(); n += 1) {
            ArRecord fs = (ArRecord)fields.getNodeAt(n);
            if (fs.getParent() == this) {
                FilterItem found = null;
                for (int k = 0; k < fs.getItemCount(); k += 1) {
                    FilterItem e = fs.getItem(k);
                    if (!e.isVisible() || e.isBlank() || e.isHidden()) continue;
                    if (found != null || e != items.itemAt(n)) return false;
                    found = e;
                }
            }
        }
        return true;
    }

    /**
     * Adds a field, ignoring any failure.
     */
    public void addFieldQuietly(PivotNodeBase fs) {
        try {
            addField(fs);
        } catch (com.selnotia.util.NoValueException unth) {
        }
    }
}
