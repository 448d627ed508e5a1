/*
 * Keeps the ordered list of a pivot table's data items, each pairing a source field with a summary
 * function, and writes the pivot's data area into the sheet. resetRanges sizes the data, header
 * and corner areas, which createField, setSelection and updateLayout consult later. updateLayout
 * crosses the visible row runs with the column runs and gets each raw total from calcCell through
 * the shared AggregateCalc. It reshapes that total by the item's calculation type in the
 * accumulator and scratch buffers, then hands it to applyCellValue. Other methods pass record
 * passes, dependency merging and calculated-item formulas to the same evaluator. resetWithRows
 * sets up the short-lived arrays that resolveSeriesKey and lookupSelection read.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.SelectionList;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.ss.SheetCellState;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.SheetException;
import com.selnotia.util.StringUtils;
import com.selnotia.util.XlsException;

public class ItemRangeCalc extends PivotFieldBase {
    /**
     * Ordered data items. A run's ordinal indexes this list, so order is meaningful, and names are
     * matched against it through indexOf with a TextBuffer.
     */
    private final PivotDataField.PivotDataFieldArray itemList = new PivotDataField.PivotDataFieldArray();
    // Fallback values by subtotal type, used when a total cannot be evaluated.
    private static CellValue[] typeTable = new CellValue[13];
    /**
     * Integer zero; the static block stores it at several typeTable slots.
     */
    private static CellValue defaultType;
    /**
     * Holds error code 2; the static block stores it at the remaining filled typeTable slots.
     */
    private static CellValue blankType;
    private final CellRange range = new CellRange();
    /**
     * Anchors of the current propagation. applyRange sets both and markSingle sets only firstRef.
     * The recursive walkers compare against them so the anchor pair does not merge with itself.
     */
    private CellNode firstRef;
    private CellNode secondRef;
    /**
     * Scratch path of axis items for resolveSeriesKey. It is allocated only inside resetWithRows,
     * sized to the deeper axis's field count, and set back to null at the end.
     */
    private PivotField4[] items;
    /**
     * Per-run flags from markDependent, marking runs that hold a selected filter item. Like items,
     * these exist only while resetWithRows runs, and lookupSelection reads them.
     */
    private boolean[] rowUsed;
    private boolean[] colUsed;
    /**
     * Cleared before each applyFieldCell call in resetWithRows; readers go through isDirty.
     */
    private boolean dirty;
    /**
     * Result buffer for the cell updateLayout is working on, later read by applyCellValue. scratch
     * holds base or total values fetched for comparison. Both are created on first use and reused
     * afterwards.
     */
    private CellValue accumulator;
    private CellValue scratch;
    /**
     * Owns the aggregated statistics. calcCell, accumulate and the dependency walkers read and
     * merge them through writeStat, getBlock and mergeBlock.
     */
    private final AggregateCalc evaluator = new AggregateCalc(this.getPivotTable());
    /**
     * Layout of the data cells, built from the selected range in resetRanges.
     */
    private PivotFieldBase.PivotFieldLayout primaryRange;
    /**
     * Layout of the header cells above the row labels. It exists only for an accumulating pivot
     * and is null otherwise; several checks below treat null as "no header area".
     */
    private PivotFieldBase.PivotFieldLayout secondaryRange;
    /**
     * Corner area left of and above the data. resetRanges keeps the object between calls and drops
     * it only in one case.
     */
    private CellRange extraRange;
    /**
     * Argument cache created on first use by lookupSelection from the pivot's cache.
     */
    SelectionList.ArgCache helper;

    /**
     * Package-private, so instances are made inside the pivot package; the fixed code goes
     * straight to the base constructor.
     */
    ItemRangeCalc(PivotTable2 context) {
        super(context, 1073741892);
    }

    @Override
    protected Mutable createCopy(CopyInfo info) {
        // Builds an empty instance tied to the copy of the pivot table; copyFrom then fills in the
        // items.
        return new ItemRangeCalc((PivotTable2) this.getPivotTable().getCopy(info));
    }

    @Override
    protected void copyFrom(Const source, CopyInfo info) {
        ItemRangeCalc other = (ItemRangeCalc) source;
        // The item list is copied before the base state, so item copies exist when the base class
        // copies its own fields.
        this.itemList.copy(other.itemList, info);
        super.copyFrom(source, info);
    }

    protected boolean isDirty() {
        return this.dirty;
    }

    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    protected void resetRanges() throws NoValueException {
        // The base ranges are reset first. The selected range then runs from the first data row
        // and column to the pivot's bottom-right corner, and the pivot range covers the whole
        // table. The primary layout is built from the selected range, so these calls must come
        // before it.
        super.resetRanges();
        PivotTable2 pivot = this.getPivotTable();
        CellRange2 selection = pivot.getRange();
        this.setSelectedRange(pivot.getFirstDataRow(), pivot.getFirstDataCol(), selection.getBottom(), selection.getRight());
        this.setPivotRange(selection.getTop(), selection.getLeft(), selection.getBottom(), selection.getRight());
        this.primaryRange = this.createLayout(this.getSelectedRange(), false, 0, 0, 0, false);
        int count = this.itemCount();
        if (pivot.isAccumulating()) {
            int colFields = pivot.getColAxis().getFieldCount();
            int rowFields = pivot.getRowAxis().getFieldCount();
            // Header rows: one per column field, less one when row fields exist. Example: two
            // column fields and one row field give 1, so the header spans the top two rows. With
            // no column fields it gives 0 and covers only the top row, from the left edge to the
            // column before the data.
            int extraRows = colFields != 0 ? colFields - (rowFields != 0 ? 1 : 0) : 0;
            this.secondaryRange = this.createLayout(selection.getTop(), selection.getLeft(), selection.getTop() + extraRows, pivot.getFirstDataCol() - 1, false, 0, 0, 0, false);
            // With exactly one item, the table's top-left cell goes to mapCell. updateLayout later
            // writes that item's name into the same cell.
            if (count == 1) {
                this.mapCell(selection.getTop(), selection.getLeft());
            }
        } else {
            this.secondaryRange = null;
        }

        int colFields = pivot.getColAxis().getFieldCount();
        int rowFields = pivot.getRowAxis().getFieldCount();
        // The corner area is dropped only when two or more items exist and there is no column
        // field. Otherwise it keeps its object and spans from the table's top-left to the column
        // before the first data column. It ends one row above the data, or two rows when row
        // fields exist. Example: first data row 6 with row fields gives last row 4.
        if (count >= 2 && colFields <= 0) {
            this.extraRange = null;
        } else {
            if (this.extraRange == null) {
                this.extraRange = new CellRange();
            }

            this.extraRange.setTop(selection.getTop());
            this.extraRange.setLeft(selection.getLeft());
            this.extraRange.setLastRow(pivot.getFirstDataRow() - (rowFields <= 0 ? 1 : 2));
            this.extraRange.setLastCol(pivot.getFirstDataCol() - 1);
        }
    }

    @Override
    protected PivotNodeBase createField(int row, int col) {
        int count = this.itemCount();
        if (this.secondaryRange != null && this.secondaryRange.getBounds().contains(row, col)) {
            if (count == 1) {
                return this.getItemsView().getItemAt(0);
            }
        } else if (this.primaryRange.getBounds().contains(row, col)) {
            if (count == 1) {
                return this.getItemAt(0);
            }

            if (count > 1) {
                return ((PivotFieldAxis) this.getItemsView().getParent()).getDataFieldAt(row, col);
            }
        } else if (!this.getPivotTable().isAccumulating()) {
            // Outside both areas of a non-accumulating pivot, the item is chosen by the column's
            // offset from the column axis's selected left edge. Example: left edge 3 and col 5
            // give item 2.
            PivotDataField item = this.getItemAt(col - this.getPivotTable().getColAxis().getSelectedRange().getLeft());
            if (item != null) {
                return item;
            }
        }

        return null;
    }

    @Override
    protected void addField(PivotNodeBase field) throws NoValueException {
        super.addField(field);
        // The field counts as attached as soon as the base class has taken it.
        field.setAttached(true);
    }

    @Override
    protected void moveField(PivotFieldBase from, PivotNodeBase field, int position, boolean refresh) throws NoValueException {
        PivotTable2 pivot = this.getPivotTable();
        // While the cache has calculated items, a field cannot become data if it already sits in
        // another area or already backs one of these items. Both cases throw the same
        // SheetException before anything changes.
        if (pivot.getCache().getCalculatedItemCount() > 0) {
            if (field.getParent() != null && field.getParent() != from) {
                throw new SheetException("TwiceEnteredFieldsAndCalcItems");
            }

            for (int index = 0; index < this.itemCount(); ++index) {
                if (field == this.getItemAt(index).getSource2()) {
                    throw new SheetException("TwiceEnteredFieldsAndCalcItems");
                }
            }
        }

        // Virtual fields, such as the items view itself, are never turned into items.
        if (field.isVirtual()) {
            return;
        }

        // A negative position or one past the end means append.
        if (position > this.itemList.size() || position < 0) {
            position = this.itemList.size();
        }

        PivotDataField item;
        // An existing item is only reordered. Any other field is first detached from its former
        // area, then wrapped in a new item that createField appends to the list.
        if (field instanceof PivotDataField) {
            item = (PivotDataField) field;
        } else {
            if (from != null && from != this) {
                from.detachField(field, false);
            }

            item = this.createField((ArRecord) field);
            // Two items is the point where the items view first needs a place, so it is moved into
            // the active region at the pivot's data position.
            if (this.itemCount() == 2) {
                pivot.getActiveRegion().moveField(null, this.getItemsView(), pivot.getDataPosition());
            }
        }

        // createField already appended the new item, so an append request is lowered by one; after
        // remove shrinks the list, that index is again the end. Example: three items with the new
        // one last and position 3 gives index 2, which equals its place, so nothing moves.
        if (this.positionOf(item) != position) {
            if (position == this.itemList.size()) {
                --position;
            }

            this.itemList.remove(item);
            this.itemList.insertElement(item, position);
        }

        // The attached mark goes on the field passed in. For a wrapped source field, that is the
        // field and not its new item.
        field.setAttached(true);
        if (refresh) {
            field.notifyChanged();
        }

        // Marks the whole pivot for recomputation, even when nothing moved.
        pivot.markDirty();
    }

    @Override
    protected void detachField(PivotNodeBase field, boolean refresh) throws NoValueException {
        // A source field is removed by dropping every item it backs. A data item goes through
        // removeRangeItem, which may in turn call back here with its source field.
        if (!(field instanceof PivotDataField)) {
            super.detachField(field, false);
            field.setAttached(false);
            boolean removed = false;

            // Walks from the end, so removing an item does not shift the items still to be
            // checked; all items backed by the field go, not just the first.
            int index = this.itemCount();
            while (--index >= 0) {
                PivotDataField item = this.itemList.getItem(index);
                if (item.getSource2() == field) {
                    removed = true;
                    this.itemList.remove(item);
                }
            }

            // One remaining item no longer needs the items view on an axis, so the view is
            // detached from its parent with notification. This happens only when this call removed
            // something.
            if (removed && this.itemList.size() == 1) {
                ItemsView view = this.getItemsView();
                view.getParent().detachField(view, true);
            }
        } else {
            this.removeRangeItem((PivotDataField) field);
        }

        // Notification runs after the lists are consistent, so listeners see the final state.
        if (refresh) {
            field.notifyChanged();
        }
    }

    @Override
    protected PivotNodeBase getField(int index) {
        return this.itemList.getItem(index);
    }

    protected final ItemsView getItemsView() {
        return this.getPivotTable().getDataNode();
    }

    /**
     * Creates and registers a new item on every call, even when the field already backs one;
     * buildName keeps the new name distinct. An unknown field is first added to the base field
     * list by createItem.
     */
    protected PivotDataField createField(ArRecord field) throws NoValueException {
        FieldValue value = field.getPivotCache();
        // Function 0 is used for numeric-only cache values and calculated fields, and 1 for textual
        // or mixed values.
        return this.createItem(field, value.isNumeric() || value.getFixed() ? (short) 0 : (short) 1, 0, null);
    }

    /**
     * With no key, the name comes from the pivot's total pattern for the function, filled with the
     * field name. A key that is passed in is modified and returned, and the base copy is kept in
     * the shared scratch buffer.
     */
    protected TextBuffer buildName(ArRecord field, short function, TextBuffer key) {
        if (key == null) {
            key = new TextBuffer(StringUtils.format(this.getPivotTable().getTotalPattern(function), field.getName().toString()));
        }

        TextBuffer base = this.getScratchSet();
        base.assign(key);
        // Suffix 1 means the key is tried as given. Later passes rebuild it as base plus 2, 3 and
        // so on until indexOf reports -1. Example: if the base name and the base name plus 2 are
        // both taken, the result is the base name plus 3.
        int suffix = 1;
        int found = 0;

        // Append a number until the name is unique among the items.
        while (found != -1) {
            if (suffix > 1) {
                key.assign(base);
                key.append(suffix);
            }

            found = this.itemList.indexOf(key);
            ++suffix;
        }

        return key;
    }

    /**
     * The field joins the base field list when it is missing, which also marks it attached. The
     * item is then named and appended at the end of the list.
     */
    protected PivotDataField createItem(ArRecord field, short function, int flags, TextBuffer key) throws NoValueException {
        if (this.indexOfField(field) < 0) {
            this.addField(field);
        }

        TextBuffer name = this.buildName(field, function, key);
        PivotDataField item = new PivotDataField(field, function, flags, name);
        this.registerItem(item);
        return item;
    }

    /**
     * Appends with no check for uniqueness or position; callers reorder afterwards when needed.
     */
    protected void registerItem(PivotDataField item) {
        this.itemList.add((Object) item);
    }

    /**
     * Removes one item and clears its stale parent link. The source field is detached too, but
     * only when no remaining item uses it. That detach finds no items left to remove, so it leaves
     * the items view alone; the check at the end handles the view.
     */
    protected void removeRangeItem(PivotDataField item) throws NoValueException {
        this.itemList.remove(item);
        item.clearStaleParent();
        ArRecord source = item.getSource2();
        int count = this.itemCount();

        for (int index = 0; index < count; ++index) {
            if (this.getItemAt(index).getSource2() == source) {
                source = null;
                break;
            }
        }

        if (source != null) {
            this.detachField(source, true);
        }

        if (this.itemList.size() == 1) {
            ItemsView view = this.getItemsView();
            view.getParent().detachField(view, true);
        }
    }

    protected PivotDataField getItemAt(int index) {
        return this.itemList.getItem(index);
    }

    protected int positionOf(PivotNodeBase field) {
        return this.itemList.indexOf(field);
    }

    protected int itemCount() {
        return this.itemList.size();
    }

    protected int findItem(TextBuffer name) {
        return this.itemList.indexOf(name);
    }

    /**
     * Searches from the last item back to the first. Each item's source field name is compared
     * with the given name, using the format environment of the first item examined. Returns that
     * index, or -1 when the list is empty or nothing matches.
     */
    protected int findLastMatch(TextBuffer name) {
        FormatEnv env = null;
        int index = this.itemCount();
        ArRecord source;

        do {
            if (index-- <= 0) {
                return -1;
            }

            PivotDataField item = this.getItemAt(index);
            source = item.getSource2();
            if (env == null) {
                env = item.getSource2().getFormatEnv();
            }
        } while (source.getName().compare(env, name, true) != 0);

        return index;
    }

    /**
     * The target index counts in the list after removal. Example: items A, B, C with moveItem(0,
     * 2) give B, C, A.
     */
    protected void moveItem(int from, int to) {
        PivotDataField item = this.getItemAt(from);
        this.itemList.removeRange(from, 1);
        this.itemList.insertElement(item, to);
    }

    protected PivotDataField findItemByName(String name) {
        // This buffer is shared with buildName and applyCell, so its earlier contents are
        // overwritten. An unknown name gives null.
        TextBuffer text = this.getScratchSet();
        text.setText(name);
        int index = this.findItem(text);
        if (index == -1) {
            return null;
        }
        return this.getItemAt(index);
    }

    @Override
    protected void clearFieldList() {
        this.itemList.clear();
    }

    protected final void resetEvaluator() throws NoValueException {
        // Both resets empty the item list before reinitialising the evaluator's cells: this one
        // with a null axis, resetWith with the given axis.
        this.itemList.clear();
        this.evaluator.initCells(null);
    }

    protected final void resetWith(PivotFieldAxis axis) throws NoValueException {
        this.itemList.clear();
        this.evaluator.initCells(axis);
    }

    @Override
    protected boolean isExternal() {
        return true;
    }

    @Override
    protected short getFieldType() {
        return 4;
    }

    @Override
    protected boolean isInSelectedRange(int row, int col) {
        // Header cells count as selected in addition to the base class's range.
        return this.isSecondaryCell(row, col) || super.isInSelectedRange(row, col);
    }

    protected boolean isSecondaryCell(int row, int col) {
        // False whenever the pivot does not accumulate, because resetRanges leaves the header
        // layout null then.
        return this.secondaryRange != null && this.secondaryRange.getBounds().contains(row, col);
    }

    @Override
    protected void updateLayout() {
        PivotTable2 pivot = this.getPivotTable();
        PivotCellStyler grid = pivot.getCellStyler();
        int count = this.itemCount();
        if (count <= 0) {
            pivot.applyStyles((CellArea) this.primaryRange.getBounds());
        } else {
            SheetImpl sheet = this.getSheet();
            // The two buffers are created once and kept. Each case below starts by letting
            // calcCell clear and refill the accumulator, so no value carries over between cells.
            if (this.accumulator == null) {
                this.accumulator = new CellValue();
                this.scratch = new CellValue();
            }

            PivotFieldAxis rowAxis = pivot.getRowAxis();
            PivotFieldAxis colAxis = pivot.getColAxis();
            int rowCount = rowAxis.getVisibleRunCount();
            int colCount = colAxis.getVisibleRunCount();
            int rowSize = rowAxis.size();
            int colSize = colAxis.size();
            CellRange bounds = this.primaryRange.getBounds();
            // Per-item data, indexed like the item list, so switching items inside the loops takes
            // a few array reads instead of repeated lookups.
            int[] calcTypes = new int[count];
            ArRecord[] baseFields = new ArRecord[count];
            PivotFieldBase[] baseOwners = new PivotFieldBase[count];
            int[] baseItemIndexes = new int[count];
            FilterItem[] baseItems = new FilterItem[count];
            int[] baseLevels = new int[count];

            for (int index = 0; index < count; ++index) {
                PivotDataField dataField = this.getItemAt(index);
                int calcType = calcTypes[index] = dataField.getIndexPosition();
                // Only calculation types 1 to 4 use a base field. Its level is its index on the
                // owning axis, and stays 0 when the owner is not an axis. Type 4 needs no base
                // item. A base item index of -1 or -2 selects the previous or the next matching
                // run, as the scans below show, instead of a fixed item.
                if (calcType == 1 || calcType == 3 || calcType == 2 || calcType == 4) {
                    baseFields[index] = dataField.getParentField();
                    baseOwners[index] = baseFields[index].getParent();
                    if (baseOwners[index] instanceof PivotFieldAxis) {
                        baseLevels[index] = baseOwners[index].indexOfField(baseFields[index]);
                    }

                    if (calcType != 4) {
                        baseItemIndexes[index] = dataField.getGroupIndex();
                        baseItems[index] = dataField.getParentItem();
                    }
                }
            }

            // Item 0 is current until a shared run names another by its ordinal. That choice
            // carries over to later cells until another shared run changes it.
            int itemIndex = 0;
            PivotDataField item = this.getItemAt(0);
            int calc = calcTypes[0];
            ArRecord baseField = baseFields[0];
            PivotFieldBase baseOwner = baseOwners[0];
            int baseItemIndex = baseItemIndexes[0];
            FilterItem baseItem = baseItems[0];
            int baseLevel = baseLevels[0];

            for (int row = 0; row < rowCount; ++row) {
                int sheetRow = bounds.getTop() + row;
                // Rows past 1073741823 are not written; the row is still consumed from the axis.
                if (sheetRow <= 1073741823) {
                    CellNode rowNode = rowAxis.getRun(row);
                    // Locked row runs are skipped entirely, so their cells keep whatever the sheet
                    // already holds.
                    if (!rowNode.isLocked()) {
                        int rowSource = rowNode.getSourceIndex();
                        // A shared row run with a source picks the item for its whole row; a
                        // shared column run checked below overrides it cell by cell.
                        if (rowSource != -1 && rowNode.isShared()) {
                            itemIndex = rowNode.getOrdinal();
                            item = this.getItemAt(itemIndex);
                            calc = calcTypes[itemIndex];
                            baseField = baseFields[itemIndex];
                            baseOwner = baseOwners[itemIndex];
                            baseLevel = baseLevels[itemIndex];
                            baseItemIndex = baseItemIndexes[itemIndex];
                            baseItem = baseItems[itemIndex];
                        }

                        for (int col = 0; col < colCount; ++col) {
                            int sheetCol = bounds.getLeft() + col;
                            // Columns past 32767 are not written, matching the row limit above.
                            if (sheetCol <= 32767) {
                                CellNode colNode = colAxis.getRun(col);
                                if (!colNode.isLocked()) {
                                    // A run with no source index gets a blank cell in the plain
                                    // style, without the item's number format.
                                    if (rowSource != -1 && colNode.getSourceIndex() != -1) {
                                        if (colNode.isShared()) {
                                            itemIndex = colNode.getOrdinal();
                                            item = this.getItemAt(itemIndex);
                                            calc = calcTypes[itemIndex];
                                            baseField = baseFields[itemIndex];
                                            baseOwner = baseOwners[itemIndex];
                                            baseLevel = baseLevels[itemIndex];
                                            baseItemIndex = baseItemIndexes[itemIndex];
                                            baseItem = baseItems[itemIndex];
                                        }

                                        boolean hasValue = false;
                                        switch (calc) {
                                            case 0:
                                                // Plain values: anything but state 2 is written.
                                                // That includes an empty result, which
                                                // applyCellValue shows as zero or as the missing
                                                // caption.
                                                if (this.calcCell(row, col, this.accumulator) != 2) {
                                                    hasValue = true;
                                                }
                                                break;
                                            case 1:
                                            case 2:
                                            case 3: {
                                                // Difference from / percent of a base item.
                                                int state = this.calcCell(row, col, this.accumulator);
                                                // State 2 means there is no value, so the cell stays
                                                // blank. The exceptions are a merged column run
                                                // meeting a compact row axis, and a merged row run
                                                // meeting a compact column axis, which go on to the
                                                // comparison.
                                                if (state == 2 && (!colNode.isMerged() || !rowAxis.isCompact()) && (!rowNode.isMerged() || !colAxis.isCompact())) {
                                                    break;
                                                }
                                                // The comparison runs along whichever axis owns the
                                                // base field. If neither axis owns it, error code 7
                                                // is written.
                                                if (baseOwner != rowAxis) {
                                                    if (baseOwner != colAxis) {
                                                        this.accumulator.setErrorCode((short) 7);
                                                        hasValue = true;
                                                        break;
                                                    }
                                                    // Column runs that cannot take part are left blank.
                                                    // These are non-value runs that are neither spilled
                                                    // nor splittable, or not deeper than the base level.
                                                    // They also include spilled runs for types 1 and 3
                                                    // with a previous or next base, when they are too
                                                    // shallow for the base level or the axis limit.
                                                    if (!colAxis.isValueRun(colNode) && (!colNode.isSpilled() && !colAxis.isSplittable(colNode) || colNode.getSpan() <= baseLevel)
                                                            || colNode.isSpilled() && (calc == 1 || calc == 3)
                                                            && (baseItemIndex == -1 || baseItemIndex == -2)
                                                            && (colNode.getSpan() <= baseLevel || colNode.getSpan() <= colAxis.getLimit())) {
                                                        break;
                                                    }
                                                    // This cell is its own base: either its run holds
                                                    // the fixed base item at the base level, or it is a
                                                    // percent case on a shallow spilled shared run.
                                                    // Types 1 and 3 leave it blank. Type 2 turns a
                                                    // number into 1, zero into error code 2, and an
                                                    // empty state-1 value into error code 2.
                                                    if (baseItemIndex != -1 && baseItemIndex != -2 && colNode.getCell(baseLevel) == baseItem || (baseItemIndex == -1
                                                            || baseItemIndex == -2) && calc == 2 && colNode.isSpilled() && colNode.isShared()
                                                            && colNode.getSpan() - 1 < colAxis.getLimit()) {
                                                        if (calc != 2) {
                                                            break;
                                                        }
                                                        if (this.accumulator.isNumber()) {
                                                            if (this.accumulator.number == 0.0) {
                                                                this.accumulator.setErrorCode((short) 2);
                                                            } else {
                                                                this.accumulator.number = 1.0;
                                                            }
                                                        } else if (!this.accumulator.isError()) {
                                                            if (state != 1) {
                                                                break;
                                                            }
                                                            this.accumulator.setErrorCode((short) 2);
                                                        }
                                                        hasValue = true;
                                                        break;
                                                    }
                                                    // For a previous base (-1), the scan walks left for
                                                    // the nearest run with the same shape: span, blank
                                                    // flag, ordinal, collapsed flag and type, and not a
                                                    // placeholder. That run must also hold the same item
                                                    // at every level except the base field's. other ends
                                                    // at its index, or at colCount when none exists.
                                                    int other;
                                                    if (baseItemIndex == -1) {
                                                        other = col;
                                                        previous: while (true) {
                                                            int current = other;
                                                            other = current - 1;
                                                            if (current <= 0) {
                                                                break;
                                                            }
                                                            CellNode node = colAxis.getRun(other);
                                                            if (node.getSpan() == colNode.getSpan() && node.isBlank() == colNode.isBlank()
                                                                    && node.getOrdinal() == colNode.getOrdinal() && !node.isPlaceholder()
                                                                    && node.isCollapsed() == colNode.isCollapsed() && node.getType() == colNode.getType()) {
                                                                while (true) {
                                                                    int level = node.getSpan();
                                                                    while (true) {
                                                                        int remaining = level;
                                                                        level = remaining - 1;
                                                                        if (remaining > 0) {
                                                                            if (colAxis.getField(level) == baseField || node.getCell(level) == colNode.getCell(level)) {
                                                                                continue;
                                                                            }
                                                                            int next = other;
                                                                            other = next - 1;
                                                                            if (next > 0) {
                                                                                node = colAxis.getRun(other);
                                                                                if (node.getSpan() == colNode.getSpan() && node.isBlank() == colNode.isBlank()
                                                                                        && node.getOrdinal() == colNode.getOrdinal() && !node.isPlaceholder()
                                                                                        && node.isCollapsed() == colNode.isCollapsed()
                                                                                        && node.getType() == colNode.getType()) {
                                                                                    break;
                                                                                }
                                                                                continue previous;
                                                                            }
                                                                            if (other >= 0) {
                                                                                break previous;
                                                                            }
                                                                            other = colCount;
                                                                            // When no earlier run exists, a percent cell on a
                                                                            // spilled shared run deeper than the axis limit
                                                                            // turns its number into 1, or zero into error code
                                                                            // 2. Errors are kept and marked as having a value.
                                                                            if (calc != 2 || !colNode.isSpilled() || !colNode.isShared()
                                                                                    || colNode.getSpan() - 1 <= colAxis.getLimit()) {
                                                                                break previous;
                                                                            }
                                                                            if (this.accumulator.isNumber() || this.accumulator.isError()) {
                                                                                if (this.accumulator.isNumber()) {
                                                                                    if (this.accumulator.number == 0.0) {
                                                                                        this.accumulator.setErrorCode((short) 2);
                                                                                    } else {
                                                                                        this.accumulator.number = 1.0;
                                                                                    }
                                                                                }
                                                                                hasValue = true;
                                                                            }
                                                                        }
                                                                        if (other < 0) {
                                                                            other = colCount;
                                                                            if (calc == 2 && colNode.isSpilled() && colNode.isShared()
                                                                                    && colNode.getSpan() - 1 > colAxis.getLimit()) {
                                                                                if (!this.accumulator.isNumber() && !this.accumulator.isError()) {
                                                                                    continue previous;
                                                                                }
                                                                                if (this.accumulator.isNumber()) {
                                                                                    if (this.accumulator.number == 0.0) {
                                                                                        this.accumulator.setErrorCode((short) 2);
                                                                                    } else {
                                                                                        this.accumulator.number = 1.0;
                                                                                    }
                                                                                }
                                                                                hasValue = true;
                                                                                continue previous;
                                                                            }
                                                                        }
                                                                        break previous;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // The scan ran off the first column, so other
                                                        // becomes colCount. The same percent rule applies
                                                        // and then leaves the switch.
                                                        if (other < 0) {
                                                            other = colCount;
                                                            if (calc == 2 && colNode.isSpilled() && colNode.isShared()
                                                                    && colNode.getSpan() - 1 > colAxis.getLimit()) {
                                                                if (!this.accumulator.isNumber() && !this.accumulator.isError()) {
                                                                    break;
                                                                }
                                                                if (this.accumulator.isNumber()) {
                                                                    if (this.accumulator.number == 0.0) {
                                                                        this.accumulator.setErrorCode((short) 2);
                                                                    } else {
                                                                        this.accumulator.number = 1.0;
                                                                    }
                                                                }
                                                                hasValue = true;
                                                                break;
                                                            }
                                                        }
                                                    } else if (baseItemIndex == -2) {
                                                        // For a next base (-2), the scan walks right from
                                                        // the following column with the same shape and level
                                                        // test. It stops at the first full match; otherwise
                                                        // it ends at colCount.
                                                        following: for (other = col + 1; other < colCount; other++) {
                                                            CellNode node = colAxis.getRun(other);
                                                            if (node.getSpan() == colNode.getSpan() && node.isBlank() == colNode.isBlank()
                                                                    && node.getOrdinal() == colNode.getOrdinal() && !node.isPlaceholder()
                                                                    && node.isCollapsed() == colNode.isCollapsed() && node.getType() == colNode.getType()) {
                                                                int level = node.getSpan();
                                                                do {
                                                                    int remaining = level;
                                                                    level = remaining - 1;
                                                                    if (remaining <= 0) {
                                                                        break following;
                                                                    }
                                                                } while (colAxis.getField(level) == baseField || node.getCell(level) == colNode.getCell(level));
                                                            }
                                                        }
                                                        if (other == colCount && calc == 2 && colNode.isSpilled() && colNode.isShared()
                                                                && colNode.getSpan() - 1 > colAxis.getLimit()) {
                                                            if (!this.accumulator.isNumber() && !this.accumulator.isError()) {
                                                                break;
                                                            }
                                                            if (this.accumulator.isNumber()) {
                                                                if (this.accumulator.number == 0.0) {
                                                                    this.accumulator.setErrorCode((short) 2);
                                                                } else {
                                                                    this.accumulator.number = 1.0;
                                                                }
                                                            }
                                                            hasValue = true;
                                                            break;
                                                        }
                                                    } else {
                                                        // For a fixed base item, the scan searches all
                                                        // columns for a run whose path equals this one. The
                                                        // difference is that the base field's level must
                                                        // hold the base item itself.
                                                        matching: for (other = 0; other < colCount; other++) {
                                                            CellNode node = colAxis.getRun(other);
                                                            if (node.getSpan() == colNode.getSpan() && node.isBlank() == colNode.isBlank()
                                                                    && node.getOrdinal() == colNode.getOrdinal() && !node.isPlaceholder()
                                                                    && node.isCollapsed() == colNode.isCollapsed() && node.getType() == colNode.getType()) {
                                                                int level = node.getSpan();
                                                                do {
                                                                    int remaining = level;
                                                                    level = remaining - 1;
                                                                    if (remaining <= 0) {
                                                                        break matching;
                                                                    }
                                                                } while (colAxis.getField(level) != baseField ? node.getCell(level) == colNode.getCell(level)
                                                                        : node.getCell(level) == baseItem);
                                                            }
                                                        }
                                                    }
                                                    // A base column was found. Type 2 divides by the
                                                    // base value, treating an empty value as 0. Example:
                                                    // 30 against a base of 120 gives 0.25. A base that
                                                    // fails, is not a number or is zero gives error code
                                                    // 2, and an existing error stays.
                                                    if (other < colCount) {
                                                        if (calc == 2) {
                                                            if (!this.accumulator.isError()) {
                                                                if (this.calcCell(row, other, this.scratch) == 0 && this.scratch.isNumber() && this.scratch.number != 0.0) {
                                                                    if (this.accumulator.isEmpty()) {
                                                                        this.accumulator.setNumber(0.0);
                                                                    }
                                                                    this.accumulator.number /= this.scratch.number;
                                                                    break;
                                                                }
                                                                this.accumulator.setErrorCode((short) 2);
                                                            }
                                                            break;
                                                        }
                                                        // Type 3 gives the relative difference (value −
                                                        // base) / base. Example: 150 against a base of 120
                                                        // gives 30 / 120 = 0.25. A missing or zero base
                                                        // gives error code 2.
                                                        if (calc == 3) {
                                                            if (!this.accumulator.isError()) {
                                                                if (this.calcCell(row, other, this.scratch) == 0 && this.scratch.isNumber() && this.scratch.number != 0.0) {
                                                                    if (this.scratch.isError()) {
                                                                        this.accumulator.assignFrom(this.scratch);
                                                                        break;
                                                                    }
                                                                    if (!this.accumulator.isNumber()) {
                                                                        this.accumulator.setNumber(0.0);
                                                                    }
                                                                    this.accumulator.number -= this.scratch.number;
                                                                    this.accumulator.number /= this.scratch.number;
                                                                    break;
                                                                }
                                                                this.accumulator.setErrorCode((short) 2);
                                                            }
                                                            break;
                                                        }
                                                        // Type 1 subtracts the base from the value. A base
                                                        // that fails or is empty counts as 0. An empty value
                                                        // becomes minus the base, except on a merged column
                                                        // run, which stays blank. Example: 90 against a base
                                                        // of 120 gives −30.
                                                        if (state == 2) {
                                                            break;
                                                        }
                                                        if (this.calcCell(row, other, this.scratch) != 0 || this.scratch.isEmpty()) {
                                                            this.scratch.setNumber(0.0);
                                                        }
                                                        if (this.accumulator.isEmpty()) {
                                                            if (colNode.isMerged()) {
                                                                break;
                                                            }
                                                            this.accumulator.setNumber(-this.scratch.number);
                                                            break;
                                                        }
                                                        if (!this.accumulator.isError()) {
                                                            if (this.scratch.isError()) {
                                                                this.accumulator.assignFrom(this.scratch);
                                                                break;
                                                            }
                                                            if (!this.accumulator.isNumber()) {
                                                                this.accumulator.setNumber(0.0);
                                                            }
                                                            this.accumulator.number -= this.scratch.number;
                                                        }
                                                        break;
                                                    }
                                                    // No base column was found for a percent with a
                                                    // previous or next base. A spilled cell crossing a
                                                    // plain row becomes error code 2 when its subtotal
                                                    // function is not flagged in the evaluator.
                                                    // Otherwise blank or spilled runs show 1 and other
                                                    // runs stay blank.
                                                    if (calc == 2 && (baseItemIndex == -2 || baseItemIndex == -1)) {
                                                        if (colNode.isSpilled() && !rowNode.isBlank() && !rowNode.isMerged() && colNode.getType() != 1
                                                                && !this.evaluator.hasFlag(colNode.getType() - 2)
                                                                && (this.accumulator.isNumber() || this.accumulator.isError())) {
                                                            this.accumulator.setErrorCode((short) 2);
                                                            break;
                                                        }
                                                        if (!colNode.isBlank() && (!colNode.isSpilled() || rowNode.isMerged() && !this.accumulator.isNumber())) {
                                                            break;
                                                        }
                                                        this.accumulator.setNumber(1.0);
                                                        break;
                                                    }
                                                    if (baseItemIndex != -2 && baseItemIndex != -1) {
                                                        this.accumulator.setErrorCode((short) 7);
                                                        break;
                                                    }
                                                    this.accumulator.clearValue();
                                                    break;
                                                }
                                                // Row-axis counterpart of the column branch above,
                                                // with rows and columns swapped. The same skip rules
                                                // and the same self-base handling apply before the
                                                // base row is searched.
                                                if (!rowAxis.isValueRun(rowNode) && (!rowNode.isSpilled() && !rowAxis.isSplittable(rowNode) || rowNode.getSpan() <= baseLevel)
                                                        || rowNode.isSpilled() && (calc == 1 || calc == 3) && (baseItemIndex == -1 || baseItemIndex == -2)
                                                        && (rowNode.getSpan() <= baseLevel || rowNode.getSpan() <= rowAxis.getLimit())) {
                                                    break;
                                                }
                                                if (baseItemIndex != -1 && baseItemIndex != -2 && rowNode.getCell(baseLevel) == baseItem || (baseItemIndex == -1
                                                        || baseItemIndex == -2) && calc == 2 && rowNode.isSpilled() && rowNode.isShared()
                                                        && rowNode.getSpan() - 1 < rowAxis.getLimit()) {
                                                    if (calc != 2) {
                                                        break;
                                                    }
                                                    if (this.accumulator.isNumber()) {
                                                        if (this.accumulator.number == 0.0) {
                                                            this.accumulator.setErrorCode((short) 2);
                                                        } else {
                                                            this.accumulator.number = 1.0;
                                                        }
                                                    } else if (!this.accumulator.isError()) {
                                                        if (state != 1) {
                                                            break;
                                                        }
                                                        this.accumulator.setErrorCode((short) 2);
                                                    }
                                                    hasValue = true;
                                                    break;
                                                }
                                                int other;
                                                // Walks up from the current row run. The loop exits
                                                // only after passing the first run, which leaves
                                                // other at -1; the check below then turns that into
                                                // rowCount.
                                                if (baseItemIndex == -1) {
                                                    other = row;
                                                    while (true) {
                                                        int current = other;
                                                        other = current - 1;
                                                        if (current <= 0) {
                                                            break;
                                                        }
                                                        CellNode node = rowAxis.getRun(other);
                                                        if (node.getSpan() == rowNode.getSpan() && node.isBlank() == rowNode.isBlank()
                                                                && node.getOrdinal() == rowNode.getOrdinal() && !node.isPlaceholder()
                                                                && node.isCollapsed() == rowNode.isCollapsed() && node.getType() == rowNode.getType()) {
                                                            int level = node.getSpan();
                                                            int remaining;
                                                            do {
                                                                remaining = level;
                                                                level = remaining - 1;
                                                            } while (remaining > 0
                                                                    && (rowAxis.getField(level) == baseField || node.getCell(level) == rowNode.getCell(level)));
                                                        }
                                                    }
                                                    // With no base row, a percent on a spilled shared
                                                    // row run deeper than the limit turns a number into
                                                    // 1, or zero into error code 2. An error is kept,
                                                    // and anything else stays blank.
                                                    if (other < 0) {
                                                        other = rowCount;
                                                        if (calc == 2 && rowNode.isSpilled() && rowNode.isShared() && rowNode.getSpan() - 1 > rowAxis.getLimit()) {
                                                            if (!this.accumulator.isNumber() && !this.accumulator.isError()) {
                                                                break;
                                                            }
                                                            if (this.accumulator.isNumber()) {
                                                                if (this.accumulator.number == 0.0) {
                                                                    this.accumulator.setErrorCode((short) 2);
                                                                } else {
                                                                    this.accumulator.number = 1.0;
                                                                }
                                                                hasValue = true;
                                                                break;
                                                            }
                                                            if (this.accumulator.isError()) {
                                                                hasValue = true;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } else if (baseItemIndex == -2) {
                                                    // Next base: scans downward for the first run with
                                                    // the same shape that matches at every level except
                                                    // the base field's. The scan ends at rowCount when
                                                    // there is none.
                                                    following: for (other = row + 1; other < rowCount; other++) {
                                                        CellNode node = rowAxis.getRun(other);
                                                        if (node.getSpan() == rowNode.getSpan() && node.isBlank() == rowNode.isBlank()
                                                                && node.getOrdinal() == rowNode.getOrdinal() && !node.isPlaceholder()
                                                                && node.isCollapsed() == rowNode.isCollapsed() && node.getType() == rowNode.getType()) {
                                                            int level = node.getSpan();
                                                            do {
                                                                int remaining = level;
                                                                level = remaining - 1;
                                                                if (remaining <= 0) {
                                                                    break following;
                                                                }
                                                            } while (rowAxis.getField(level) == baseField || node.getCell(level) == rowNode.getCell(level));
                                                        }
                                                    }
                                                    if (other == rowCount && calc == 2 && rowNode.isSpilled() && rowNode.isShared()
                                                            && rowNode.getSpan() - 1 > rowAxis.getLimit()) {
                                                        if (!this.accumulator.isNumber() && !this.accumulator.isError()) {
                                                            break;
                                                        }
                                                        if (this.accumulator.isNumber()) {
                                                            if (this.accumulator.number == 0.0) {
                                                                this.accumulator.setErrorCode((short) 2);
                                                            } else {
                                                                this.accumulator.number = 1.0;
                                                            }
                                                            hasValue = true;
                                                            break;
                                                        }
                                                        if (this.accumulator.isError()) {
                                                            hasValue = true;
                                                        }
                                                        break;
                                                    }
                                                } else {
                                                    // Fixed base item: searches all row runs for the
                                                    // same path with the base item at the base field's
                                                    // level.
                                                    matching: for (other = 0; other < rowCount; other++) {
                                                        CellNode node = rowAxis.getRun(other);
                                                        if (node.getSpan() == rowNode.getSpan() && node.isBlank() == rowNode.isBlank()
                                                                && node.getOrdinal() == rowNode.getOrdinal() && !node.isPlaceholder()
                                                                && node.isCollapsed() == rowNode.isCollapsed() && node.getType() == rowNode.getType()) {
                                                            int level = node.getSpan();
                                                            do {
                                                                int remaining = level;
                                                                level = remaining - 1;
                                                                if (remaining <= 0) {
                                                                    break matching;
                                                                }
                                                            } while (rowAxis.getField(level) != baseField ? node.getCell(level) == rowNode.getCell(level)
                                                                    : node.getCell(level) == baseItem);
                                                        }
                                                    }
                                                }
                                                // The base row was found, and the arithmetic matches
                                                // the column branch: type 2 divides, type 3 takes
                                                // (value − base) / base, and type 1 subtracts. The
                                                // base value is taken from the same column in the
                                                // base row.
                                                if (other < rowCount) {
                                                    if (calc == 2) {
                                                        if (!this.accumulator.isError()) {
                                                            if (this.calcCell(other, col, this.scratch) == 0 && this.scratch.isNumber() && this.scratch.number != 0.0) {
                                                                if (this.accumulator.isEmpty()) {
                                                                    this.accumulator.setNumber(0.0);
                                                                }
                                                                this.accumulator.number /= this.scratch.number;
                                                                break;
                                                            }
                                                            this.accumulator.setErrorCode((short) 2);
                                                        }
                                                        break;
                                                    }
                                                    if (calc == 3) {
                                                        if (!this.accumulator.isError()) {
                                                            if (this.calcCell(other, col, this.scratch) == 0 && this.scratch.isNumber() && this.scratch.number != 0.0) {
                                                                if (this.scratch.isError()) {
                                                                    this.accumulator.assignFrom(this.scratch);
                                                                    break;
                                                                }
                                                                if (!this.accumulator.isNumber()) {
                                                                    this.accumulator.setNumber(0.0);
                                                                }
                                                                this.accumulator.number -= this.scratch.number;
                                                                this.accumulator.number /= this.scratch.number;
                                                                break;
                                                            }
                                                            this.accumulator.setErrorCode((short) 2);
                                                        }
                                                        break;
                                                    }
                                                    if (state == 2) {
                                                        break;
                                                    }
                                                    if (this.calcCell(other, col, this.scratch) != 0 || this.scratch.isEmpty()) {
                                                        this.scratch.setNumber(0.0);
                                                    }
                                                    if (this.accumulator.isEmpty()) {
                                                        if (rowNode.isMerged()) {
                                                            break;
                                                        }
                                                        this.accumulator.setNumber(-this.scratch.number);
                                                        break;
                                                    }
                                                    if (!this.accumulator.isError()) {
                                                        if (this.scratch.isError()) {
                                                            this.accumulator.assignFrom(this.scratch);
                                                            break;
                                                        }
                                                        if (!this.accumulator.isNumber()) {
                                                            this.accumulator.setNumber(0.0);
                                                        }
                                                        this.accumulator.number -= this.scratch.number;
                                                    }
                                                    break;
                                                }
                                                // No base row for a percent with a previous or next
                                                // base. Spilled rows crossing plain columns become
                                                // error code 2 when their function is not flagged.
                                                // Otherwise blank or spilled runs show 1 and the
                                                // rest stay blank.
                                                if (calc == 2 && (baseItemIndex == -2 || baseItemIndex == -1)) {
                                                    if (rowNode.isSpilled() && !colNode.isBlank() && !colNode.isMerged() && rowNode.getType() != 1
                                                            && !this.evaluator.hasFlag(rowNode.getType() - 2)
                                                            && (this.accumulator.isNumber() || this.accumulator.isError())) {
                                                        this.accumulator.setErrorCode((short) 2);
                                                        break;
                                                    }
                                                    if (!rowNode.isBlank() && (!rowNode.isSpilled() || colNode.isMerged() && !this.accumulator.isNumber())) {
                                                        break;
                                                    }
                                                    this.accumulator.setNumber(1.0);
                                                    break;
                                                }
                                                if (baseItemIndex != -2 && baseItemIndex != -1) {
                                                    this.accumulator.setErrorCode((short) 7);
                                                    break;
                                                }
                                                this.accumulator.clearValue();
                                                break;
                                            }
                                            case 4: {
                                                // Running total along the base field.
                                                int state = this.calcCell(row, col, this.accumulator);
                                                // An empty result starts the running total at 0, so
                                                // a sum can still be added.
                                                if (this.accumulator.isEmpty()) {
                                                    this.accumulator.setNumber(0.0);
                                                }
                                                // The total runs along the axis that owns the base
                                                // field. It reads the cell already written for the
                                                // previous matching run, so it depends on rows being
                                                // processed top to bottom and columns left to right.
                                                if (baseOwner == rowAxis) {
                                                    // Runs shallower than the base level stay blank. So
                                                    // do non-value runs that are neither spilled nor
                                                    // splittable, or not deeper than the base level, and
                                                    // merged column cells with no value.
                                                    if (rowNode.getSpan() - 1 < baseLevel || !rowAxis.isValueRun(rowNode)
                                                            && (!rowNode.isSpilled() && !rowAxis.isSplittable(rowNode) || rowNode.getSpan() <= baseLevel)
                                                            || colNode.isMerged() && state == 2) {
                                                        break;
                                                    }
                                                    // Only runs at or below the base level add a
                                                    // predecessor; on a compact axis the run's span must
                                                    // also exceed the axis limit. Other runs keep their
                                                    // own value and are still written.
                                                    if (rowNode.getSpan() - 1 > baseLevel && (!rowAxis.isCompact() || rowNode.getSpan() > rowAxis.getLimit())
                                                            || rowNode.getSpan() - 1 == baseLevel && (!rowAxis.isCompact() || baseLevel >= rowAxis.getLimit())) {
                                                        // Walks up to the nearest earlier run that has the
                                                        // same span and is both blank or both spilled with
                                                        // matching ordinal and type. It must hold the same
                                                        // item at every level other than the base field or a
                                                        // virtual field.
                                                        int other = row;
                                                        while (true) {
                                                            int current = other;
                                                            other = current - 1;
                                                            found: {
                                                                if (current > 0) {
                                                                    CellNode node = rowAxis.getRun(other);
                                                                    if (node.getSpan() == rowNode.getSpan() && (node.isBlank() && rowNode.isBlank()
                                                                            && node.getOrdinal() == rowNode.getOrdinal() && !node.isPlaceholder()
                                                                            && node.isCollapsed() == rowNode.isCollapsed()
                                                                            && node.getType() == rowNode.getType() || node.isSpilled()
                                                                            && rowNode.isSpilled() && node.getOrdinal() == rowNode.getOrdinal()
                                                                            && node.getType() == rowNode.getType())) {
                                                                        int level = node.getSpan();
                                                                        do {
                                                                            int remaining = level;
                                                                            level = remaining - 1;
                                                                            if (remaining <= 0) {
                                                                                break found;
                                                                            }
                                                                        } while (rowAxis.getField(level) == baseField || rowAxis.getField(level).isVirtual()
                                                                                || node.getCell(level) == rowNode.getCell(level));
                                                                    }
                                                                    continue;
                                                                }
                                                            }
                                                            // The predecessor's written cell already holds its
                                                            // running total, so adding it continues the sum; an
                                                            // error there is copied instead. Example: values 10,
                                                            // 20 and 5 in matching rows become 10, 30 and 35.
                                                            if (other >= 0) {
                                                                CellRecord cell = sheet.getCell(bounds.getTop() + other,
                                                                        bounds.getLeft() + col);
                                                                if (cell != null) {
                                                                    if (cell.isError()) {
                                                                        this.accumulator.assignFrom(cell);
                                                                        break;
                                                                    }
                                                                    if (cell.isNumber()) {
                                                                        this.accumulator.number += cell.number;
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } else if (baseOwner == colAxis) {
                                                    // Column counterpart: the same skip and depth rules,
                                                    // applied to the column run and to merged row cells.
                                                    if (colNode.getSpan() - 1 < baseLevel || !colAxis.isValueRun(colNode)
                                                            && (!colNode.isSpilled() && !colAxis.isSplittable(colNode) || colNode.getSpan() <= baseLevel)
                                                            || rowNode.isMerged() && state == 2) {
                                                        break;
                                                    }
                                                    if (colNode.getSpan() - 1 > baseLevel && (!colAxis.isCompact() || colNode.getSpan() > colAxis.getLimit())
                                                            || colNode.getSpan() - 1 == baseLevel && (!colAxis.isCompact() || baseLevel >= colAxis.getLimit())) {
                                                        // Walks left for the nearest matching earlier column
                                                        // run, using the same shape and level rules as the
                                                        // row walk.
                                                        int other = col;
                                                        while (true) {
                                                            int current = other;
                                                            other = current - 1;
                                                            found: {
                                                                if (current > 0) {
                                                                    CellNode node = colAxis.getRun(other);
                                                                    if (node.getSpan() == colNode.getSpan() && (node.isBlank() && colNode.isBlank()
                                                                            && node.getOrdinal() == colNode.getOrdinal() && !node.isPlaceholder()
                                                                            && node.isCollapsed() == colNode.isCollapsed()
                                                                            && node.getType() == colNode.getType() || node.isSpilled()
                                                                            && colNode.isSpilled() && node.getOrdinal() == colNode.getOrdinal()
                                                                            && node.getType() == colNode.getType())) {
                                                                        int level = node.getSpan();
                                                                        do {
                                                                            int remaining = level;
                                                                            level = remaining - 1;
                                                                            if (remaining <= 0) {
                                                                                break found;
                                                                            }
                                                                        } while (colAxis.getField(level) == baseField || colAxis.getField(level).isVirtual()
                                                                                || node.getCell(level) == colNode.getCell(level));
                                                                    }
                                                                    continue;
                                                                }
                                                            }
                                                            // Columns are written left to right within this
                                                            // sheet row, so the earlier column's cell already
                                                            // holds its total.
                                                            if (other >= 0) {
                                                                CellRecord cell = sheet.getCell(sheetRow,
                                                                        bounds.getLeft() + other);
                                                                if (cell != null) {
                                                                    if (cell.isError()) {
                                                                        this.accumulator.assignFrom(cell);
                                                                        break;
                                                                    }
                                                                    if (cell.isNumber()) {
                                                                        this.accumulator.number += cell.number;
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    // A base field on neither axis gives error code 7,
                                                    // still written as a value.
                                                    this.accumulator.setErrorCode((short) 7);
                                                }
                                                hasValue = true;
                                                break;
                                            }
                                            case 5:
                                                // Share of the row's total. A value-less cell is
                                                // left blank unless one of its runs is blank; in
                                                // that case it counts as zero.
                                                if (this.calcCell(row, col, this.accumulator) == 2 && !colNode.isBlank() && !rowNode.isBlank()) {
                                                    break;
                                                }
                                                if (this.accumulator.isEmpty()) {
                                                    this.accumulator.setNumber(0.0);
                                                }
                                                if (this.accumulator.isNumber()) {
                                                    // The divisor is the last column run of this row. On
                                                    // a compact column axis the totals sit in the final
                                                    // itemCount columns, one per item. Example: 10
                                                    // columns, 3 items and item 1 give column 10 + 1 − 3
                                                    // = 8.
                                                    int totalCol = colSize - 1;
                                                    if (colAxis.isCompact()) {
                                                        totalCol = colSize + itemIndex - this.itemCount();
                                                    }
                                                    if (this.calcCell(row, totalCol, this.scratch) == 2) {
                                                        break;
                                                    }
                                                    // Example: 30 with a total of 120 gives 0.25; an
                                                    // error total is copied, and a zero or non-number
                                                    // total gives error code 2.
                                                    divideBy(this.accumulator, this.scratch);
                                                }
                                                hasValue = true;
                                                break;
                                            case 6:
                                                // Share of the column's total; it mirrors type 5
                                                // with rows in place of columns.
                                                if (this.calcCell(row, col, this.accumulator) == 2 && !colNode.isBlank() && !rowNode.isBlank()) {
                                                    break;
                                                }
                                                if (this.accumulator.isEmpty()) {
                                                    this.accumulator.setNumber(0.0);
                                                }
                                                if (this.accumulator.isNumber()) {
                                                    // The last row run holds the column totals. On a
                                                    // compact row axis the per-item total row is chosen
                                                    // as in type 5.
                                                    int totalRow = rowSize - 1;
                                                    if (rowAxis.isCompact()) {
                                                        totalRow = rowSize + itemIndex - this.itemCount();
                                                    }
                                                    if (this.calcCell(totalRow, col, this.scratch) == 2) {
                                                        break;
                                                    }
                                                    divideBy(this.accumulator, this.scratch);
                                                }
                                                hasValue = true;
                                                break;
                                            case 7:
                                                // Share of the grand total, taken at the last row
                                                // and column runs.
                                                if (this.calcCell(row, col, this.accumulator) == 2 && !colNode.isBlank() && !rowNode.isBlank()) {
                                                    break;
                                                }
                                                if (this.accumulator.isEmpty()) {
                                                    this.accumulator.setNumber(0.0);
                                                }
                                                if (this.accumulator.isNumber()) {
                                                    int totalRow = rowSize - 1;
                                                    int totalCol = colSize - 1;
                                                    // Only one axis is compact-adjusted, and the column
                                                    // axis takes priority when both are compact.
                                                    if (colAxis.isCompact()) {
                                                        totalCol = colSize + itemIndex - this.itemCount();
                                                    } else if (rowAxis.isCompact()) {
                                                        totalRow = rowSize + itemIndex - this.itemCount();
                                                    }
                                                    if (this.calcCell(totalRow, totalCol, this.scratch) == 2) {
                                                        break;
                                                    }
                                                    divideBy(this.accumulator, this.scratch);
                                                }
                                                hasValue = true;
                                                break;
                                            case 8:
                                                // Index: (value * grand total) / (row total * column total).
                                                if (this.calcCell(row, col, this.accumulator) == 2 && (colNode.isMerged() && rowNode.isSpilled() || rowNode.isMerged() && colNode.isSpilled()
                                                        || rowNode.isMerged() && colNode.isMerged())) {
                                                    break;
                                                }
                                                if (this.accumulator.isEmpty()) {
                                                    this.accumulator.setNumber(0.0);
                                                }
                                                if (this.accumulator.isNumber()) {
                                                    // Computed as value × grand total ÷ row total ÷
                                                    // column total, where the row total is at the total
                                                    // column and the column total at the total row.
                                                    // Example: 20, grand 200, row total 50 and column
                                                    // total 40 give 20 × 200 / 50 / 40 = 2.
                                                    int totalRow = rowSize - 1;
                                                    int totalCol = colSize - 1;
                                                    if (colAxis.isCompact()) {
                                                        totalCol = colSize + itemIndex - this.itemCount();
                                                    } else if (rowAxis.isCompact()) {
                                                        totalRow = rowSize + itemIndex - this.itemCount();
                                                    }
                                                    // Without a computed grand total the cell stays
                                                    // blank. An error in a total is copied, and a
                                                    // non-number row or column total gives error code 2.
                                                    if (this.calcCell(totalRow, totalCol, this.scratch) != 0) {
                                                        break;
                                                    }
                                                    if (this.scratch.isError()) {
                                                        this.accumulator.assignFrom(this.scratch);
                                                    } else if (this.scratch.isNumber()) {
                                                        this.accumulator.number *= this.scratch.number;
                                                        if (this.calcCell(row, totalCol, this.scratch) != 2) {
                                                            if (this.scratch.isError()) {
                                                                this.accumulator.assignFrom(this.scratch);
                                                            } else if (this.scratch.isNumber()) {
                                                                divideBy(this.accumulator, this.scratch);
                                                                if (this.accumulator.isNumber() && this.calcCell(totalRow, col, this.scratch) != 2) {
                                                                    if (this.scratch.isError()) {
                                                                        this.accumulator.assignFrom(this.scratch);
                                                                    } else if (this.scratch.isNumber()) {
                                                                        divideBy(this.accumulator, this.scratch);
                                                                    } else {
                                                                        this.accumulator.setErrorCode((short) 2);
                                                                    }
                                                                }
                                                            } else {
                                                                this.accumulator.setErrorCode((short) 2);
                                                            }
                                                        }
                                                    }
                                                }
                                                hasValue = true;
                                                break;
                                            default:
                                                break;
                                        }

                                        // hasValue decides between the formatted value and a blank
                                        // cell that still carries the item's number format.
                                        if (hasValue) {
                                            this.applyCellValue(grid, sheetRow, sheetCol, item);
                                        } else {
                                            sheet.setCellObjectStyled(sheetRow, sheetCol, null, grid.getStyle(sheetRow, sheetCol, item.getNumberFormat()), false);
                                        }
                                    } else {
                                        sheet.setCellObjectStyled(sheetRow, sheetCol, null, grid.getStyle(sheetRow, sheetCol), false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every header cell is cleared and restyled. With exactly one item, the top-left cell gets
        // that item's name, which pairs with the cell resetRanges mapped.
        if (this.secondaryRange != null) {
            CellRange area = this.secondaryRange.getBounds();
            PivotDataField single = count != 1 ? null : this.getItemAt(0);
            int top = area.getTop();
            int left = area.getLeft();
            int bottom = area.getBottom();
            int right = area.getRight();

            for (int row = top; row <= bottom; ++row) {
                for (int col = left; col <= right; ++col) {
                    CellData style = grid.getStyle(row, col);
                    TextBuffer text = single != null && row == top && col == left ? single.getName() : null;
                    this.getSheet().setCellObjectStyled(row, col, text, style, false);
                }
            }
        }
    }

    /**
     * Copies an error divisor. Divides by a nonzero number, otherwise sets error code 2. Example:
     * 30 and 120 give 0.25; 30 and 0 give error code 2.
     */
    private static void divideBy(CellValue target, CellValue divisor) {
        if (divisor.isError()) {
            target.assignFrom(divisor);
        } else if (divisor.isNumber() && divisor.number != 0.0) {
            target.number /= divisor.number;
        } else {
            target.setErrorCode((short) 2);
        }
    }

    // Returns 0 when a value was computed, 1 when it is empty and 2 when the cell has no value.
    private int calcCell(int row, int col, CellValue target) {
        // Splits on whether each run is a total run. Neither: plain accumulation. Both: a
        // total-of-totals lookup. One: a subtotal along that run. Run type 1 defers to the item's
        // own function; other run types name function type − 2, a mapping used throughout.
        PivotTable2 pivot = this.getPivotTable();
        PivotFieldAxis rowAxis = pivot.getRowAxis();
        PivotFieldAxis colAxis = pivot.getColAxis();
        CellNode rowNode = rowAxis.getRun(row);
        int rowSource = rowNode.getSourceIndex();
        // A row run counts as a total when it is merged, spilled, splittable or bounded. A blank
        // run also counts on an axis with no fields when there is only one item; the column test
        // below matches this.
        boolean rowTotal = rowNode.isMerged() || rowNode.isSpilled() || rowAxis.isSplittable(rowNode) || rowNode.isBounded()
                || rowNode.isBlank() && rowAxis.getFieldCount() == 0 && this.itemCount() == 1;
        CellNode colNode = colAxis.getRun(col);
        int colSource = colNode.getSourceIndex();
        boolean colTotal = colNode.isMerged() || colNode.isSpilled() || colAxis.isSplittable(colNode) || colNode.isBounded()
                || colNode.isBlank() && colAxis.getFieldCount() == 0 && this.itemCount() == 1;
        // The target starts empty, so any branch that writes nothing reports 1 at the end.
        target.clearValue();
        if (rowTotal && colTotal) {
            // The compact axis, preferring rows, holds the item level. Its run picks the item by
            // ordinal, and the other run supplies the function type.
            PivotFieldAxis compactAxis = rowAxis.isCompact() ? rowAxis : (colAxis.isCompact() ? colAxis : null);
            CellNode compactNode = rowAxis.isCompact() ? rowNode : (colAxis.isCompact() ? colNode : null);
            CellNode otherNode = rowAxis.isCompact() ? colNode : (colAxis.isCompact() ? rowNode : null);
            PivotDataField item = this.getItemAt(compactAxis == null ? 0 : compactNode.getOrdinal());
            int sourceIndex;
            int function;
            // At least one run is neither merged nor spilled, so at most one side names a subtotal
            // function.
            if (!rowNode.isMerged() && !rowNode.isSpilled() || !colNode.isMerged() && !colNode.isSpilled()) {
                if (!rowNode.isMerged() && !rowNode.isSpilled() && !colNode.isMerged() && !colNode.isSpilled()) {
                    // Neither run is merged or spilled, so the item's own function is used over
                    // its source.
                    sourceIndex = item.getSource2().getPivotCache().getLegacyNewIndex();
                    function = item.getType();
                } else {
                    FieldValue value = item.getSource2().getPivotCache();
                    sourceIndex = value.getLegacyNewIndex();
                    CellNode plainNode = !rowNode.isSpilled() && !rowNode.isMerged() ? rowNode : colNode;
                    // A locked source always uses function 0 here, whatever the run types say.
                    if (item.getSource2().isLocked()) {
                        function = 0;
                    } else if (plainNode == compactNode) {
                        if (value.getFixed()) {
                            function = 2;
                        } else {
                            // The plain run is the compact one, so the other run's type decides; a
                            // fixed cache value forces type 2, which becomes function 0.
                            function = (compactNode != rowNode ? rowNode : colNode).getType();
                        }
                        if (function == 1) {
                            function = item.getType();
                        } else {
                            function -= 2;
                        }
                    } else if (compactAxis == null) {
                        if (!rowNode.isSpilled() && !colNode.isSpilled()) {
                            if (!rowNode.isMerged() && !colNode.isMerged()) {
                                function = item.getType();
                            } else {
                                function = (rowNode.isMerged() ? rowNode.getType() : colNode.getType()) - 2;
                            }
                        } else if (rowNode.getType() != 1 && colNode.getType() != 1) {
                            function = (rowNode.isBounded() ? colNode.getType() : rowNode.getType()) - 2;
                        } else {
                            function = item.getType();
                        }
                    } else {
                        function = (!rowNode.isMerged() && !rowNode.isSpilled() ? colNode : rowNode).getType();
                        if (function == 1) {
                            function = item.getType();
                        } else {
                            function -= 2;
                            // An unflagged function takes its fallback from typeTable at function
                            // + 2, which equals the run type. Example: run type 5 gives function 3
                            // and typeTable[5], the integer zero.
                            if (!this.evaluator.hasFlag(function)) {
                                target.assignFrom(typeTable[function + 2]);
                                return 0;
                            }
                        }
                    }
                }
            } else if (item.getSource2().isLocked()) {
                sourceIndex = item.getSource2().getPivotCache().getLegacyNewIndex();
                function = 0;
                if (compactNode == null) {
                    if (rowNode.getType() != 1 && colNode.getType() != 1) {
                        return 2;
                    }
                } else if (compactNode.isMerged() && (otherNode.isMerged() || otherNode.getType() != 1)
                        || compactNode.isSpilled() && compactNode.getType() != 1 && (otherNode.isMerged() || otherNode.isSpilled() && otherNode.getType() != 1)) {
                    return 2;
                }
            } else if (compactNode == null) {
                sourceIndex = this.getItemAt(0).getSource2().getPivotCache().getLegacyNewIndex();
                if (rowNode.getType() != 1 && colNode.getType() != 1) {
                    // Both runs name a function and they must agree. Example: types 5 and 5 give
                    // function 3; types 5 and 6 return 2.
                    if ((function = rowNode.getType() - 2) != colNode.getType() - 2) {
                        return 2;
                    }
                } else if (rowNode.getType() == 1 && colNode.getType() == 1) {
                    function = this.getItemAt(0).getType();
                } else {
                    function = (rowNode.getType() != 1 ? rowNode.getType() : colNode.getType()) - 2;
                    // Apart from a merged run crossing a spilled one, a function above 1 takes its
                    // typeTable fallback instead of a lookup.
                    if ((!rowNode.isMerged() || !colNode.isSpilled()) && (!colNode.isMerged() || !rowNode.isSpilled()) && function > 1) {
                        target.assignFrom(typeTable[function + 2]);
                        return 0;
                    }
                }
            } else {
                FieldValue value = item.getSource2().getPivotCache();
                sourceIndex = value.getLegacyNewIndex();
                // A merged compact run with a locked source reports empty rather than no value.
                // Otherwise the non-deferring run type wins, and two differing types report no
                // value.
                if (compactNode.isMerged()) {
                    short rowType = rowNode.getType();
                    short colType = colNode.getType();
                    if (item.getSource2().isLocked()) {
                        return 1;
                    }
                    if (rowType == 1) {
                        function = colType - 2;
                    } else if (colType == 1) {
                        function = rowType - 2;
                    } else if ((function = rowType - 2) != colType - 2) {
                        return 2;
                    }
                } else {
                    // The other run's function must agree with the compact run's type unless the
                    // cache value is fixed. A compact type alone uses its fallback when the
                    // evaluator has no flag for it.
                    short type = compactNode.getType();
                    if (otherNode.getType() != 1) {
                        function = otherNode.getType() - 2;
                        if (!value.getFixed() && type != 1 && function != type - 2) {
                            return 2;
                        }
                    } else if (type != 1) {
                        function = type - 2;
                        if (!this.evaluator.hasFlag(function)) {
                            target.assignFrom(typeTable[type]);
                            return 0;
                        }
                    } else {
                        function = item.getType();
                    }
                }
            }
            // Total lookups pass true for the final argument, unlike accumulate.
            this.evaluator.writeStat(target, rowSource, colSource, sourceIndex, function, true);
        } else if (!rowTotal && !colTotal) {
            // Plain cells need, on each axis, a value run, a selected blank run, or a blank run on
            // an axis with no fields. Otherwise the target stays empty and 1 is returned.
            if ((rowAxis.isValueRun(rowNode) || rowNode.isBlank() && rowNode.isSelected() || rowNode.isBlank() && rowAxis.getFieldCount() == 0)
                    && (colAxis.isValueRun(colNode) || colNode.isBlank() && colNode.isSelected() || colNode.isBlank() && colAxis.getFieldCount() == 0)) {
                // With several items, the item is the one the compact axis's run holds at the axis
                // limit level. The row axis is asked when compact, otherwise the column axis.
                this.accumulate(target, rowSource, colSource, this.itemCount() != 1 ? (rowAxis.isCompact() ? (PivotDataField) rowNode.getCell(rowAxis.getLimit()) : (PivotDataField) colNode.getCell(colAxis.getLimit())) : this.getItemAt(0));
            }
        } else {
            // Exactly one run is a total. The function comes from that run, and the item from
            // whichever axis is compact.
            PivotFieldAxis totalAxis = rowTotal ? rowAxis : colAxis;
            PivotFieldAxis otherAxis = rowTotal ? colAxis : rowAxis;
            CellNode totalNode = rowTotal ? rowNode : colNode;
            CellNode otherNode = rowTotal ? colNode : rowNode;
            int sourceIndex;
            int function;
            if (totalAxis.isCompact()) {
                PivotDataField item = (PivotDataField) totalNode.getCell(totalAxis.getLimit());
                sourceIndex = item.getSource2().getPivotCache().getLegacyNewIndex();
                // Run types 13 and 1, and collapsed runs, use the item's own function; other types
                // map to type − 2. A locked source under a merged or subtotal run has no value.
                function = totalNode.getType() != 13 && totalNode.getType() != 1 && !totalNode.isCollapsed() ? totalNode.getType() - 2 : (int) item.getType();
                if (item.getSource2().isLocked() && (totalNode.isMerged() || totalNode.isSpilled() && totalNode.getType() != 1)) {
                    return 2;
                }
            } else if (otherAxis.isCompact()) {
                PivotDataField item = (PivotDataField) otherNode.getCell(otherAxis.getLimit());
                sourceIndex = item.getSource2().getPivotCache().getLegacyNewIndex();
                // A plain total run, neither spilled nor merged, keeps the item's function.
                if (!totalNode.isSpilled() && !totalNode.isMerged()) {
                    function = item.getType();
                } else {
                    function = totalNode.getType();
                    if (function == 1) {
                        function = item.getType();
                    } else {
                        if (item.getSource2().isLocked()) {
                            return 2;
                        }
                        function -= 2;
                    }
                }
            } else {
                PivotDataField item = this.getItemAt(0);
                FieldValue value = item.getSource2().getPivotCache();
                sourceIndex = value.getLegacyNewIndex();
                // Neither axis is compact, so item 0 is used. A deferring type 1 becomes 0 for
                // plain cache values and 1 otherwise.
                if (totalNode.isSpilled() && totalNode.getType() != 1 || totalNode.isMerged()) {
                    if (item.getSource2().isLocked()) {
                        return 2;
                    }
                    function = totalNode.getType();
                    if (function == 1) {
                        function = value.isPlain() ? 0 : 1;
                    } else {
                        function -= 2;
                    }
                } else {
                    function = item.getType();
                }
            }
            this.evaluator.writeStat(target, rowSource, colSource, sourceIndex, function, true);
        }

        // The result depends only on whether the target ended up empty; callers treat 0 as a
        // usable value.
        return target.isEmpty() ? 1 : 0;
    }

    /**
     * Plain cells use the item's own function with the non-total flag.
     */
    protected void accumulate(CellValue target, int rowSource, int colSource, PivotDataField item) {
        int sourceIndex = item.getSource2().getPivotCache().getLegacyNewIndex();
        short function = item.getType();
        this.evaluator.writeStat(target, rowSource, colSource, sourceIndex, function, false);
    }

    /**
     * Passes the request through to the evaluator, with no item lookup.
     */
    protected double computeStat(int rowSource, int colSource, int sourceIndex, int function, boolean total) {
        return this.evaluator.statValue(rowSource, colSource, sourceIndex, function, total);
    }

    /**
     * Numbers get the item's number format. An empty value becomes 0, or the missing caption when
     * the pivot shows missing values. Anything else is given error code 3 unless already an error,
     * then written either as the error caption or as the buffer's number truncated to a short.
     */
    private void applyCellValue(PivotCellStyler grid, int row, int col, PivotDataField item) {
        if (this.accumulator.isNumber()) {
            CellData style = grid.getStyle(row, col, item.getNumberFormat());
            this.getSheet().setCellNumber(row, col, this.accumulator.number, style, false);
        } else {
            CellData style = grid.getStyle(row, col);
            if (this.accumulator.isEmpty()) {
                if (!this.getPivotTable().isShowMissing()) {
                    this.getSheet().setCellNumber(row, col, 0.0, style, false);
                } else {
                    this.getSheet().setCellObjectStyled(row, col, new TextBuffer(this.getPivotTable().getMissingCaption()), style, false);
                }
            } else {
                TextBuffer errorText = new TextBuffer(this.getPivotTable().getErrorCaption());
                if (!this.accumulator.isError()) {
                    this.accumulator.setErrorCode((short) 3);
                }

                if (this.getPivotTable().isShowError()) {
                    // An empty caption is written as null, so the cell gets no text.
                    if (errorText != null && errorText.isEmpty()) {
                        errorText = null;
                    }

                    this.getSheet().setCellObjectStyled(row, col, errorText, style, false);
                } else {
                    this.getSheet().setCellShort(row, col, (short) ((int) this.accumulator.number), style, false);
                }
            }
        }
    }

    /**
     * Nothing happens when there are no items. A missing second run uses column source 0, as
     * markSingle does for single-axis blocks.
     */
    protected void addValue(CellNode node, CellNode other, int mode) {
        if (this.itemCount() == 0) {
            return;
        }
        int rowSource = node.getSourceIndex();
        int colSource = other != null ? other.getSourceIndex() : 0;
        this.evaluator.accumulate(rowSource, colSource, mode);
    }

    /**
     * Needs at least one item and a source on both runs. Shared runs are taken only when their
     * item's index is at most 0. The anchor's block and offset are then handed down the row-run
     * tree.
     */
    protected void applyRange(CellNode rowNode, CellNode colNode) {
        if (this.itemCount() != 0 && rowNode.getSourceIndex() != -1 && colNode.getSourceIndex() != -1
                && (!rowNode.isShared() || this.getItemAt(rowNode.getOrdinal()).getLegacyNewIndex() <= 0)
                && (!colNode.isShared() || this.getItemAt(colNode.getOrdinal()).getLegacyNewIndex() <= 0)) {
            this.firstRef = rowNode;
            this.secondRef = colNode;
            double[] block = this.evaluator.getBlock(rowNode.getSourceIndex(), colNode.getSourceIndex());
            int offset = this.evaluator.offsetOf(rowNode.getSourceIndex(), colNode.getSourceIndex());
            this.propagateDeps(this.firstRef, block, offset);
        }
    }

    /**
     * Visits this node, then recursively the nodes from getPrev and getNext. Each visited row run
     * is paired with the anchor column run's tree.
     */
    private void propagateDeps(CellNode node, double[] block, int offset) {
        if (node.getSourceIndex() != -1) {
            this.propagatePair(node, this.secondRef, block, offset);
        }

        if (node.getPrev() != null) {
            this.propagateDeps(node.getPrev(), block, offset);
        }

        if (node.getNext() != null) {
            this.propagateDeps(node.getNext(), block, offset);
        }
    }

    /**
     * The anchor pair itself is skipped, and so is a pair where both runs are value runs.
     * Otherwise the pair's block goes to mergeBlock together with the anchor block, when the
     * column run has a source.
     */
    private void propagatePair(CellNode rowNode, CellNode colNode, double[] block, int offset) {
        if ((rowNode != this.firstRef || colNode != this.secondRef) && (!this.getPivotTable().getRowAxis().isValueRun(rowNode) || !this.getPivotTable().getColAxis().isValueRun(colNode))) {
            int rowSource = rowNode.getSourceIndex();
            int colSource = colNode.getSourceIndex();
            if (colSource != -1) {
                this.evaluator.mergeBlock(this.evaluator.getBlock(rowSource, colSource), this.evaluator.offsetOf(rowSource, colSource), block, offset);
            }
        }

        if (colNode.getPrev() != null) {
            this.propagatePair(rowNode, colNode.getPrev(), block, offset);
        }

        if (colNode.getNext() != null) {
            this.propagatePair(rowNode, colNode.getNext(), block, offset);
        }
    }

    /**
     * Single-axis form of applyRange: blocks are keyed by the run's source and column source 0.
     */
    protected void markSingle(CellNode node) {
        if (this.itemCount() != 0 && node.getSourceIndex() != -1
                && (!node.isShared() || this.getItemAt(node.getOrdinal()).getLegacyNewIndex() <= 0)) {
            this.firstRef = node;
            double[] block = this.evaluator.getBlock(node.getSourceIndex(), 0);
            int offset = this.evaluator.offsetOf(node.getSourceIndex(), 0);
            this.propagateSingle(this.firstRef, block, offset);
        }
    }

    private void propagateSingle(CellNode node, double[] block, int offset) {
        // Skips the anchor and any row value runs, then recurses through getPrev and getNext like
        // propagateDeps.
        if (node != this.firstRef && !this.getPivotTable().getRowAxis().isValueRun(node)) {
            int source = node.getSourceIndex();
            if (source != -1) {
                this.evaluator.mergeBlock(this.evaluator.getBlock(source, 0), this.evaluator.offsetOf(source, 0), block, offset);
            }
        }

        if (node.getPrev() != null) {
            this.propagateSingle(node.getPrev(), block, offset);
        }

        if (node.getNext() != null) {
            this.propagateSingle(node.getNext(), block, offset);
        }
    }

    protected void refresh(PivotTable2 context) {
        // Points each item at the given pivot table, as after copying.
        for (int index = 0; index < this.itemList.size(); ++index) {
            this.itemList.getItem(index).bindContainer(context);
        }
    }

    @Override
    protected boolean setSelection(int firstRow, int firstCol, int lastRow, int lastCol) throws NoValueException {
        // Only a single row or a single column is accepted, and its first cell must lie outside
        // the data range but inside the header area. Anything else throws, and an accepted
        // selection returns true. Example: a 2-by-2 block is refused at once.
        boolean rejected = firstRow != lastRow && firstCol != lastCol;
        if (!rejected) {
            rejected = !(!this.getSelectedRange().contains(firstRow, firstCol) && this.secondaryRange != null && this.secondaryRange.getBounds().contains(firstRow, firstCol));
        }

        if (rejected) {
            throw new SheetException("CannotChangeThisPart");
        }
        return true;
    }

    @Override
    protected boolean applyCell(int row, int col, SheetCellState state) {
        // Formats the edited value in the pivot's locale into the shared scratch buffer and passes
        // it to item 0. At least one item must exist.
        TextBuffer text = this.getScratchSet();
        state.getBuffer().writeText(text, FormatEnv.of(this.getPivotTable().getLocale()));
        this.itemList.getItem(0).setRange(text);
        return true;
    }

    /**
     * Pairwise comparison of source fields by identity: true when any two items share one, false
     * for zero or one item.
     */
    protected boolean hasDuplicates() {
        int count = this.itemCount();

        for (int index = 0; index < count; ++index) {
            PivotDataField item = this.getItemAt(index);

            for (int next = index + 1; next < count; ++next) {
                if (item.getSource2() == this.getItemAt(next).getSource2()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds the run reached by swapping one item in the current run's path. It returns the cell
     * packed into a long: row in the high half, column in the low half. -1 means the target item
     * is missing, and -2 means no run has that path.
     */
    protected long resolveSeriesKey(int row, int col, SeriesRef ref, int mode) {
        FieldValue value = ref.getSeriesRef();
        ArRecord field = this.getPivotTable().getField(value.getLegacyNewIndex());
        // Mode 2 skips the row axis, so the field is looked up on the column axis; otherwise the
        // row axis wins when the field is on both.
        int level = mode != 2 ? this.getPivotTable().getRowAxis().indexOfField(field) : -1;
        boolean onRows = level >= 0;
        if (!onRows) {
            level = this.getPivotTable().getColAxis().indexOfField(field);
        }

        PivotFieldAxis axis = onRows ? this.getPivotTable().getRowAxis() : this.getPivotTable().getColAxis();
        FilterItem target;
        // An unnamed reference picks the item by its category index.
        if (!ref.isNamed()) {
            target = field.getUnsortedItem(ref.getCategoryRef().getLegacyNewIndex());
        } else if (ref.isNegative()) {
            int offset = ref.getOffset();
            // An offset of 0 marks the data fields dirty and flags the pivot, then returns -1 like
            // a missing target.
            if (offset == 0) {
                this.getPivotTable().getDataFields().setDirty(true);
                this.getPivotTable().setFlagL(true);
                return -1L;
            }

            // Otherwise the neighbour is taken at the given offset from the item the current run
            // holds at the field's level.
            target = field.findNeighbor((FilterItem) axis.getRun(onRows ? row : col).getCell(level), offset);
        } else {
            // A named reference that is not negative picks a visible item of the field by its
            // offset.
            target = field.getVisibleItem(ref.getOffset());
        }

        if (target == null) {
            return -1L;
        }

        // The current run's path is copied into items, which resetWithRows must have allocated
        // with room for the deepest axis. The field's level is then swapped for the target.
        CellNode node = axis.getRun(onRows ? row : col);
        for (int index = 0; index < node.getSpan(); ++index) {
            this.items[index] = node.getCell(index);
        }

        this.items[level] = target;
        int size = axis.size();
        int span = node.getSpan();

        int match;
        // Linear search for a run of the same span that is not merged, bounded or a placeholder,
        // and that holds the same item at every level.
        for (match = 0; match < size; ++match) {
            CellNode candidate = axis.getRun(match);
            if (candidate.getSpan() == span && !candidate.isMerged() && !candidate.isMerged() && !candidate.isBounded() && !candidate.isPlaceholder()) {
                int index;
                for (index = 0; index < span && candidate.getCell(index) == this.items[index]; ++index) {
                }

                if (index == span) {
                    break;
                }
            }
        }

        // Example: match 7 on the row axis with col 3 packs as (7 << 32) | 3. On the column axis
        // outside mode 2, row goes high and the match low. Mode 2 puts the match high.
        if (match == size) {
            return -2L;
        }
        // Row in the high half, column in the low half.
        return (long) (!onRows && mode != 2 ? row : match) << 32 | (!onRows && mode != 2 ? match : col);
    }

    /**
     * A run is flagged when any of its cells is a selected filter item. Earlier flags are reset
     * first, and a null axis leaves the array untouched.
     */
    private void markDependent(PivotFieldAxis axis, boolean[] flags) {
        if (axis != null) {
            int size = axis.size();

            for (int index = 0; index < size; ++index) {
                flags[index] = false;
                CellNode node = axis.getRun(index);

                for (int level = 0; level < node.getSpan(); ++level) {
                    PivotField4 cell = node.getCell(level);
                    if (cell instanceof FilterItem && ((FilterItem) cell).isSelected()) {
                        flags[index] = true;
                    }
                }
            }
        }
    }

    private Selection lookupSelection(int row, int col, int mode) {
        // The argument cache is created once from the pivot's cache and reused afterwards.
        if (this.helper == null) {
            this.helper = this.getPivotTable().getCache().createArgCache(this.getPivotTable());
        }

        // Mode 0 takes a cell flagged by its row or column. Mode 1 passes the row as first
        // argument and -1 as second, and other modes the reverse. Unflagged rows give null, so no
        // evaluation runs.
        if (mode == 0) {
            if (this.rowUsed[row] || this.colUsed[col]) {
                return this.helper.createForCell(row, col);
            }
        } else if (this.rowUsed[row]) {
            return this.helper.createForCell(mode != 1 ? -1 : row, mode != 1 ? row : -1);
        }

        return null;
    }

    /**
     * Runs only when items exist and the cache has calculated items. With a single axis, its
     * fields act as the columns. The scratch arrays are allocated for the pass and released at the
     * end.
     */
    protected void resetWithRows(PivotFieldAxis single) {
        if (this.itemCount() != 0 && this.getPivotTable().getCache().getCalculatedItemCount() != 0) {
            PivotFieldAxis rows = single != null ? single : this.getPivotTable().getRowAxis();
            PivotFieldAxis cols = single != null ? null : this.getPivotTable().getColAxis();
            int rowSize = rows.size();
            int colSize = single != null ? single.getFieldCount() : cols.size();
            int rowFields = rows.getFieldCount();
            int colFields = single != null ? 0 : cols.getFieldCount();
            // Sized to the larger field count, so resolveSeriesKey can copy any run's path.
            this.items = new PivotField4[rowFields <= colFields ? colFields : rowFields];
            this.rowUsed = new boolean[rowSize];
            this.markDependent(rows, this.rowUsed);
            boolean anyColUsed = false;
            this.colUsed = new boolean[colSize];
            if (cols != null) {
                this.markDependent(cols, this.colUsed);

                for (int index = 0; index < colSize; ++index) {
                    if (this.colUsed[index]) {
                        anyColUsed = true;
                        break;
                    }
                }
            }

            for (int rowIndex = 0; rowIndex < rowSize; ++rowIndex) {
                CellNode rowNode = rows.getRun(rowIndex);
                // Row runs that are merged, spilled or placeholders are skipped. Bounded runs
                // count only on an axis with no fields or one virtual field. Blank runs count only
                // as leaves, and the row must be flagged or some column flagged.
                if (!rowNode.isMerged() && !rowNode.isSpilled() && !rowNode.isPlaceholder() && (!rowNode.isBounded() || rows.getFieldCount() <= 1 && (rows.getFieldCount() != 1 || rows.getField(0).isVirtual()))
                        && (this.rowUsed[rowIndex] || anyColUsed) && (!rowNode.isBlank() || rows.isLeafRun(rowNode))) {
                    for (int colIndex = 0; colIndex < colSize; ++colIndex) {
                        if (single == null) {
                            CellNode colNode = cols.getRun(colIndex);
                            // Column runs follow the same shape rules. A cell is evaluated when
                            // its row or its column is flagged.
                            if (!colNode.isMerged() && !colNode.isSpilled() && !colNode.isPlaceholder()
                                    && (!colNode.isBounded() || cols.getFieldCount() <= 1 && (cols.getFieldCount() != 1 || cols.getField(0).isVirtual())) && (this.rowUsed[rowIndex] || this.colUsed[colIndex])) {
                                this.setDirty(false);
                                this.applyFieldCell(rowIndex, colIndex, -1, null, 0);
                            }
                        } else {
                            // Single-axis mode visits the axis fields. Only non-virtual,
                            // sort-enabled fields in a flagged row are evaluated, in mode 1 for
                            // row mode and mode 2 otherwise.
                            PivotNodeBase field = rows.getField(colIndex);
                            if (!field.isVirtual() && this.rowUsed[rowIndex] && ((ArRecord) field).isSortEnabled()) {
                                this.setDirty(false);
                                this.applyFieldCell(rowIndex, colIndex, -1, (ArRecord) field, single.isRowMode() ? 1 : 2);
                            }
                        }
                    }
                }
            }

            // Released so that lookupSelection and resolveSeriesKey cannot read flags from an old
            // pass.
            this.items = null;
            this.rowUsed = null;
            this.colUsed = null;
        }
    }

    protected void applyFieldCell(int row, int col, int flags, ArRecord field, int mode) {
        // No selection means the cell is not flagged, so nothing is evaluated.
        Selection selection = this.lookupSelection(row, col, mode);
        if (selection != null) {
            this.evaluator.evaluateRange(row, col, selection, flags, field, mode);
        }
    }

    protected void clearDrawings() {
        // Clears each item's cached state without touching the list.
        for (int index = 0; index < this.itemCount(); ++index) {
            this.getItemAt(index).clearCache();
        }
    }

    protected boolean anyLinked() {
        // True as soon as one item has a locked source; false for an empty list.
        for (int index = 0; index < this.itemCount(); ++index) {
            if (this.getItemAt(index).getSource2().isLocked()) {
                return true;
            }
        }

        return false;
    }

    /**
     * This applies only to locked sources. The item is taken from the shared row node first, then
     * the shared column node, and is item 0 only for a single item. A locked source's cache must
     * be a CalcField, or the cast throws.
     */
    protected void applyFieldPair(int row, int col) {
        CellNode rowNode = this.getPivotTable().getRowAxis().getRun(row);
        CellNode colNode = this.getPivotTable().getColAxis().getRun(col);
        if (rowNode.getSourceIndex() != -1 && colNode.getSourceIndex() != -1
                && (this.itemCount() == 1 && this.getItemAt(0).getSource2().isLocked() || rowNode.isShared() && this.getItemAt(rowNode.getOrdinal()).getSource2().isLocked() || colNode.isShared() && this.getItemAt(colNode.getOrdinal()).getSource2().isLocked())) {
            PivotDataField item;
            if (rowNode.isShared() && this.getItemAt(rowNode.getOrdinal()).getSource2().isLocked()) {
                item = this.getItemAt(rowNode.getOrdinal());
            } else if (colNode.isShared() && this.getItemAt(colNode.getOrdinal()).getSource2().isLocked()) {
                item = this.getItemAt(colNode.getOrdinal());
            } else {
                item = this.getItemAt(0);
            }

            // Propagates the formula of the chosen item's calculated field for this one cell, with
            // no axis and mode 0.
            this.evaluator.propagate(row, col, ((CalcField) item.getSource2().getPivotCache()).getCalcFormula(), null, 0);
        }
    }

    protected void applyRunAt(int index, PivotFieldAxis axis, int mode) {
        CellNode node = axis.getRun(index);
        if (node.getSourceIndex() != -1 && this.itemCount() != 0) {
            // An external axis runs the loop once with item 0. On other axes the item comes from
            // the run's ordinal, and its formula is propagated only when its source is locked.
            int count = axis.isExternal() ? 1 : this.itemCount();

            for (int position = 0; position < count; ++position) {
                PivotDataField item = this.getItemAt(!axis.isExternal() && this.itemCount() > 0 ? node.getOrdinal() : position);
                if (item.getSource2().isLocked()) {
                    this.evaluator.propagate(index, 0, ((CalcField) item.getSource2().getPivotCache()).getCalcFormula(), axis, mode);
                }
            }
        }
    }

    /**
     * First item backed by the given field, or -1. It compares field identity, unlike findItem,
     * which compares names.
     */
    protected int indexOfRecord(ArRecord field) {
        for (int index = 0; index < this.itemCount(); ++index) {
            if (this.getItemAt(index).getSource2() == field) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Numbers every item by its place and marks its source field as a data field.
     */
    protected void renumber() {
        this.itemList.resetAll();
        for (int index = 0; index < this.itemCount(); ++index) {
            this.getItemAt(index).getSource2().setDataField(true);
        }
    }

    /**
     * True when the source field of an item sits in no area and hides some of its items.
     */
    protected boolean hasFilters() {
        for (int index = 0; index < this.itemCount(); ++index) {
            ArRecord source = this.getItemAt(index).getSource2();
            if (source.getRegion() == null && source.isTabular()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Readies the totals for a pass over the records: for the given axis alone, or for both axes
     * when it is null.
     */
    protected void prepare(PivotFieldAxis axis) throws com.selnotia.util.NoValueException {
        this.evaluator.initCells(axis);
    }

    /**
     * Ends a pass over one axis: the totals are readied again for both axes.
     */
    protected void endRefresh() throws com.selnotia.util.NoValueException {
        this.evaluator.initCells(null);
    }

    protected void combineRanges(CellNode first, CellNode second) {
        this.evaluator.markRangeDeps(first, second);
    }

    protected void applyDependency(PivotFieldAxis axis, CellNode node, PivotDataField item) {
        this.evaluator.markCellDeps(axis, node, item);
    }

    /**
     * Despite the name, this creates and registers a new item on every call through createField,
     * and returns null when that fails with NoValueException.
     */
    public PivotDataField findDataField(ArRecord field) {
        try {
            return this.createField(field);
        } catch (NoValueException e) {
            return null;
        }
    }

    @Override
    public int getFieldCount() {
        return this.itemCount();
    }

    static {
        // Slots 2 and 5 to 8 hold the integer zero and slots 4 and 9 to 12 hold error code 2. Slot
        // 3 is null and slots 0 and 1 stay null. calcCell indexes the table by run type, that is
        // function + 2.
        defaultType = new CellValue();
        defaultType.setIntNumber(0);
        blankType = new CellValue();
        blankType.setErrorCode((short) 2);
        typeTable[2] = defaultType;
        typeTable[3] = null;
        typeTable[4] = blankType;
        typeTable[5] = defaultType;
        typeTable[6] = defaultType;
        typeTable[7] = defaultType;
        typeTable[8] = defaultType;
        typeTable[9] = blankType;
        typeTable[10] = blankType;
        typeTable[11] = blankType;
        typeTable[12] = blankType;
    }

    /**
     * Virtual node that stands for all data items as one field on an axis. Item calls go to the
     * outer list, and the expanded flag tracks layout state between prepareLayout and
     * finishLayout.
     */
    public class ItemsView extends PivotNodeBase implements FieldSource {
        boolean expanded = false;

        @Override
        public Mutable createCopy(CopyInfo info) {
            // The copy is created through the copied pivot's data cells, so it belongs to that
            // copy's item list.
            PivotTable2 context = (PivotTable2) this.getContainer().getCopy(info);
            return context.getDataCells().new ItemsView(context);
        }

        @Override
        public int getLegacyNewIndex() {
            // Returns -2 rather than an index in the field list.
            return -2;
        }

        @Override
        protected void computeLayout() {
            int count = this.getItemCount();
            for (int index = 0; index < count; ++index) {
                this.getItemAt(index).computeLayout();
            }
        }

        private ItemRangeCalc getOuter() {
            return ItemRangeCalc.this;
        }

        @Override
        protected boolean isVirtual() {
            return true;
        }

        @Override
        public TextBuffer getName() {
            // Falls back to the pivot's data name when the view has no own name.
            TextBuffer name = super.getName();
            if (name == null) {
                name = this.getContainer().getDataName();
            }

            return name;
        }

        @Override
        protected void bindContainer(PivotTable2 context) {
        }

        @Override
        protected void notifyChanged() throws NoValueException {
            // A detached view with more than one item clears the items and the base fields. An
            // attached view records its parent's area kind and its own position; the last position
            // is stored as -1. Example: index 2 of 3 gives -1, and index 0 gives 0.
            if (this.getParent() == null) {
                if (this.getItemCount() > 1) {
                    ItemRangeCalc.this.itemList.clear();
                    ItemRangeCalc.this.removeAllFields();
                }
            } else {
                this.getContainer().setAreaKind(this.getParent().getFieldType());
                int index = this.getParent().indexOfField(this);
                this.getContainer().setDataPosition(index != this.getParent().getFieldCount() - 1 ? index : -1);
            }
        }

        @Override
        protected int getItemCount() {
            return this.getOuter().itemCount();
        }

        protected int indexOfItem(PivotDataField item) {
            return this.indexOfChild((PivotField4) item);
        }

        @Override
        protected PivotDataField getItemAt(int index) {
            return this.getOuter().getItemAt(index);
        }

        @Override
        protected void onUnload() {
            // Unloading also empties the outer item list.
            super.onUnload();
            ItemRangeCalc.this.itemList.clear();
        }

        @Override
        protected boolean allowsRowMove() {
            return true;
        }

        @Override
        protected boolean allowsColMove() {
            return true;
        }

        @Override
        protected boolean allowsPageMove() {
            return false;
        }

        @Override
        protected boolean allowsDefaultMove() {
            return true;
        }

        protected PivotItemFlags createFilter() {
            // The filter is built for the container's locale and loaded from this view's items.
            QueryField filter = new QueryField(FormatEnv.of(this.getContainer().getLocale()));
            filter.loadFrom(this);
            return filter;
        }

        public void applyFilter(PivotItemFlags flags) throws XlsException {
            // Scans from the last flag and stops at the first enabled one; if none is enabled it
            // throws before anything changes. The flags must be a QueryField, such as createFilter
            // returns.
            boolean anyEnabled = false;
            int index = flags.getCount();
            while (--index >= 0) {
                anyEnabled = flags.isEnabled(index);
                if (anyEnabled) {
                    break;
                }
            }

            if (!anyEnabled) {
                throw new SheetException("AllItemsHidden");
            }
            ((QueryField) flags).applyTo(this);
            this.getContainer().refresh();
        }

        @Override
        public PivotField4 getChildAt(int index) {
            // Integer.MAX_VALUE selects the inner node instead of an item.
            return index != Integer.MAX_VALUE ? this.getItemAt(index) : this.getInnerNode();
        }

        @Override
        protected int indexOfChild(PivotField4 item) {
            return ItemRangeCalc.this.itemList.indexOf(item);
        }

        @Override
        public int getRowCount() {
            return this.getItemCount();
        }

        @Override
        void prepareLayout() {
            // Invalidates each item and the inner node only once until finishLayout clears the
            // flag.
            if (!this.expanded) {
                int index = this.getItemCount();

                while (--index >= 0) {
                    this.getItemAt(index).invalidate();
                }

                this.getInnerNode().invalidate();
                this.expanded = true;
            }
        }

        @Override
        void finishLayout() {
            // Refreshes each item and the inner node unconditionally, then clears the flag.
            int index = this.getItemCount();

            while (--index >= 0) {
                this.getItemAt(index).refreshLayout();
            }

            this.getInnerNode().refreshLayout();
            this.expanded = false;
        }

        @Override
        boolean isLayoutReady() {
            return this.expanded;
        }

        /**
         * Returns whether any item was invalidated, or true for mask 15.
         */
        public boolean applyToggle(int mask) {
            boolean changed = false;
            int count = this.getItemCount();
            // Mask 15 only prepares the layout. Mask 0 invalidates a single item, and mask 8 the
            // last item.
            if (mask == 15) {
                this.prepareLayout();
                changed = true;
            } else if (mask == 0) {
                this.finishLayout();
                if (count == 1) {
                    this.getItemAt(0).invalidate();
                    changed = true;
                }
            } else if (mask == 8) {
                this.finishLayout();
                if (count > 0) {
                    this.getItemAt(count - 1).invalidate();
                    changed = true;
                }
            } else {
                this.finishLayout();
                // Otherwise item 0 follows bit 1, later items alternate bits 2 and 4, and the last
                // item also needs bit 8. Example: mask 11 with two items invalidates both.
                boolean selected = (mask & 1) != 0;
                boolean odd = false;
                int index = 0;
                PivotDataField current = this.getItemAt(0);

                while (++index < count) {
                    PivotDataField next = this.getItemAt(index);
                    if (selected) {
                        current.invalidate();
                        changed = true;
                    }

                    current = next;
                    selected = (mask & (odd ? 4 : 2)) != 0;
                    odd = !odd;
                }

                if (selected && (mask & 8) != 0) {
                    current.invalidate();
                    changed = true;
                }
            }

            return changed;
        }

        public void applyCommand(int command) {
            // Commands 1 to 3 attach to the row axis, column axis or page fields, 4 sets attached,
            // and 0 does nothing. An XlsException from attaching is caught, so the call returns
            // normally. Other commands throw AssertionError.
            try {
                if (command == 1) {
                    this.attachTo(this.getContainer().getRowAxis());
                } else if (command == 2) {
                    this.attachTo(this.getContainer().getColAxis());
                } else if (command == 3) {
                    this.attachTo(this.getContainer().getPageFields());
                } else if (command == 4) {
                    this.setAttached(true);
                } else if (command != 0) {
                    throw new AssertionError();
                }
            } catch (XlsException e) {
            }
        }

        /**
         * Package-private; instances are created through the outer pivot's data cells, as
         * createCopy shows.
         */
        ItemsView(PivotTable2 context) {
            super(context);
        }
    }
}
