/*
 * Builds and serves one axis of a pivot table, the rows or the columns, as a list of CellNode
 * runs, each run one line of the axis holding a cell per field: an item, a group cell or a data
 * field. refreshState prepares the fields, sortFields may call rebuild for a first pass over the
 * cache records, and collectRuns turns a record into an item run plus the subtotal, grand total,
 * blank and outline runs that buildRun links to it, with a NodeCache handing back a run already
 * made instead of adding it twice. finishRuns, addMissingRuns, removeHiddenRuns and compactRuns
 * sort, extend and trim the list, and ItemSorter locks the lines that value sorting and item
 * limits leave out. resetRanges lays out the header and main areas on the sheet, updateLayout
 * writes and merges the labels there, and createField, setSelection and applyCell map a sheet cell
 * back to its field, item or data field.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.SelectionList;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.SheetCellState;
import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.OperationException;
import com.selnotia.util.CompareContext;
import com.selnotia.util.SortableList;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

public class PivotFieldAxis extends PivotFieldBase {
    /**
     * Applies the value based sorting and the item limits of the sortable fields to the runs.
     */
    public static class ItemSorter extends SortableList {
        /**
         * The axis whose runs are sorted; runs is the backing array of this sortable list, kept by
         * setArray so runAt and compact can reach it without casts.
         */
        private PivotFieldAxis owner;
        private CellNode[] runs;
        /**
         * One statistic per run, indexed by the build order that clearRuns gives each run, so
         * values[run.getLegacyNewIndex()] is the value of that run; a run whose field does not
         * sort by value keeps 0.
         */
        private double[] values;
        /**
         * The index of the field that the current pass of sortRuns works on; compare and
         * assignRange read it to pick the cell of that level.
         */
        private int pos;
        /**
         * Chooses the ordering of compare: by value for the first sort of a block, by build order
         * for the second sort that puts the kept siblings back in axis order.
         */
        private boolean useValues;
        CellValue sortedRuns = new CellValue();

        /**
         * clearRuns has to come first, as it numbers the runs 0, 1, 2 in list order, which is the
         * index values is written and read at. Each run is scored with the summary of the field
         * that getLastIndex names for it, through computeStat on the run's source index.
         */
        private void computeValues() {
            owner.clearRuns();
            int size = owner.size();
            values = new double[size];
            ItemRangeCalc calc = owner.getPivotTable().getDataCells();
            for (int i = 0; i < size; i++) {
                int index = getLastIndex(owner.getRun(i));
                ArRecord field = (ArRecord) owner.getField(index);
                if (field.isSortEnabled()) {
                    PivotDataField dataField = field.peekSummary();
                    values[i] = calc.computeStat(owner.getRun(i).getSourceIndex(), 0, dataField.getSource2().getPivotCache().getLegacyNewIndex(), dataField.getType(), field.isAutoSort());
                }
            }
        }

        /**
         * For each visible field that sorts by value, from the outermost, walks the axis in blocks
         * of sibling lines at that level, sorts one run per sibling by value, locks the siblings
         * past the field's item limit and then locks the axis runs that belong to them. The runs
         * are never moved in the axis; compactRuns at the end drops every locked run, so the order
         * of the lines stays and only their number shrinks.
         */
        private void sortRuns() {
            int size = owner.size();
            for (pos = 0; pos < owner.getFieldCount(); pos++) {
                if (owner.getField(pos).isHidden()) {
                    continue;
                }
                ArRecord field = (ArRecord) owner.getField(pos);
                if (!field.isSortEnabled()) {
                    continue;
                }
                int start = 0;
                while (start < size) {
                    CellNode node;
                    int end;
                    try {
                        node = owner.getRun(start);
                        // A run that ends above this level, as its last field index is less than
                        // pos, or is already locked belongs to no sibling block here and is passed
                        // over.
                        if (getLastIndex(node) < pos || node.isLocked()) {
                            start++;
                            continue;
                        }
                        // reset empties the sortable list, which holds only the siblings of one
                        // block at a time.
                        reset();
                        end = start;
                        // collect the sibling runs on this level
                        do {
                            // The empty loop moves end over the runs inside the current sibling,
                            // the deeper runs and the spilled run of this same level, so the run
                            // added is the last one of that sibling's group; the do-while then
                            // moves on to the next sibling while the runs stay at this level or
                            // deeper.
                            for (; end < size - 1 && (owner.getRun(end + 1).getColumnIndex() > pos || owner.getRun(end + 1).getColumnIndex() == pos && owner.getRun(end + 1).isSpilled()); end++) {
                            }
                            add((Object) owner.getRun(end));
                        } while (++end < size && owner.getRun(end).getColumnIndex() >= pos);
                        // end now points at the last run of the block, the range that assignRange
                        // walks below.
                        end--;
                        useValues = true;
                        field.setReordering(true);
                        // Any failure while collecting or sorting clears the reordering mark of
                        // the field and abandons this field, leaving the blocks not yet handled as
                        // they are.
                        sort(field.isAutoSort());
                    } catch (Exception exception) {
                        field.setReordering(false);
                        break;
                    }
                    // A sibling whose item at pos repeats the one before it is locked as a
                    // duplicate and does not count toward the limit. Past the limit a sibling is
                    // kept only while its value ties the last kept value: with a limit of 2 and
                    // sorted values 9, 7, 7, 5, the first three are kept and 5 is locked.
                    double lastValue = Double.NaN;
                    int count = size();
                    int itemCount = 0;
                    for (int k = 0; k < count; k++) {
                        if (k > 0 && runAt(k - 1).getCell(pos) == runAt(k).getCell(pos)) {
                            runAt(k).setLocked(true);
                        } else if (itemCount++ >= field.getItemLimit() && values[runAt(k).getLegacyNewIndex()] != lastValue) {
                            runAt(k).setLocked(true);
                        } else {
                            lastValue = values[runAt(k).getLegacyNewIndex()];
                        }
                    }
                    // compact drops the locked siblings from the list, and the build order sort
                    // then lines the survivors up in axis order so assignRange can walk them in
                    // step with the axis runs.
                    compact(0);
                    useValues = false;
                    sort(false);
                    assignRange(start, end);
                    start = end + 1;
                }
            }
            // Locked runs are removed from the axis here, but grand totals stay even when locked.
            owner.compactRuns(true);
        }

        /**
         * Walks the axis runs first to last in step with the kept siblings. A run whose cells 0 to
         * pos are the same FilterItems as the current kept sibling belongs to it and stays, except
         * a spilled run ending at pos, which is locked; a run before any match is locked; and the
         * first run after a matched group moves on to the next kept sibling and is tested again
         * through k--.
         */
        protected void assignRange(int first, int last) {
            int index = 0;
            CellNode tmpNode = runAt(index);
            boolean locked = false;
            for (int k = first; k <= last; k++) {
                CellNode curNode = owner.getRun(k);
                if (curNode.isLocked()) {
                    continue;
                }
                // Integer.MIN_VALUE stands when no kept sibling is left, so the prefix test fails
                // and every run after the last kept group is locked.
                int i = Integer.MIN_VALUE;
                if (tmpNode != null) {
                    for (i = 0; i <= pos; i++) {
                        if (!(tmpNode.getCell(i) instanceof FilterItem) || tmpNode.getCell(i) != curNode.getCell(i)) {
                            break;
                        }
                    }
                }
                if (i > pos) {
                    locked = true;
                    if (curNode.isSpilled() && curNode.getSpan() - 1 == pos) {
                        curNode.setLocked(true);
                    }
                    continue;
                }
                if (!locked) {
                    curNode.setLocked(true);
                    continue;
                }
                if (++index < size())
                    tmpNode = runAt(index);
                else
                    tmpNode = null;
                k--;
                locked = false;
            }
        }

        /**
         * The index of the deepest field whose item the run shows. In compact form a run whose
         * span ends at the values column has a data field there, so the search steps back at least
         * one place and then past the group cells to the real field above; otherwise it is span -
         * 1.
         */
        protected int getLastIndex(CellNode runs) {
            if (owner.isCompact()) {
                if (runs.getSpan() - 1 == owner.getLimit()) {
                    int i = owner.getLimit();
                    do {
                        i--;
                    } while (runs.getCell(i).isRowField());
                    return i;
                } else {
                    return runs.getSpan() - 1;
                }
            } else {
                return runs.getSpan() - 1;
            }
        }

        /**
         * Keeps the unlocked runs from start on in their order, clears the slots behind them and
         * shrinks the list to the number kept.
         */
        @Override
        public void compact(int start) {
            int max = start;
            int count = size();
            for (int i = start; i < count; i++) {
                CellNode cur = runs[i];
                runs[i] = null;
                if (cur != null && !cur.isLocked()) {
                    runs[max++] = cur;
                }
            }
            setSize(max, false);
        }

        /**
         * Keeps a typed alias of the array the list stores into, for runAt and compact.
         */
        @Override
        protected void setArray(Object[] e) {
            super.setArray(e);
            runs = (CellNode[]) e;
        }

        protected CellNode runAt(int index) {
            return runs[index];
        }

        /**
         * Never returns 0: equal values fall back to the build index of the items at pos, and
         * equal build indexes give -1, so the result of a sort with ties is fixed by the indexes
         * alone.
         */
        @Override
        protected int compare(Const c1, Const c2, CompareContext context) {
            CellNode run1 = (CellNode) c1;
            CellNode run2 = (CellNode) c2;
            if (useValues) {
                if (values[run1.getLegacyNewIndex()] > values[run2.getLegacyNewIndex()]) {
                    return 1;
                } else if (values[run1.getLegacyNewIndex()] < values[run2.getLegacyNewIndex()]) {
                    return -1;
                } else {
                    return ((FilterItem) run1.getCell(pos)).getLegacyNewIndex() <= ((FilterItem) run2.getCell(pos)).getLegacyNewIndex() ? -1 : 1;
                }
            } else {
                return run1.getLegacyNewIndex() <= run2.getLegacyNewIndex() ? -1 : 1;
            }
        }

        /**
         * All the work happens here, computeValues then sortRuns, so creating the sorter is the
         * whole operation; rebuild keeps no reference to it.
         */
        public ItemSorter(PivotFieldAxis table) {
            super(CellNode.class);
            this.owner = table;
            computeValues();
            sortRuns();
        }
    }

    /**
     * Scratch range that updateLayout styles when only part of the main area of the column axis is
     * covered by runs.
     */
    private final CellRange region = new CellRange();
    /**
     * The list collectRuns fills and returns; it is cleared on each call and by addItemRuns, so a
     * caller must read it before building again.
     */
    private CellNode.NodeList resultList;
    /**
     * The runs of the current build by key; it is cleared whenever runs is replaced or rebuilt.
     */
    private NodeCache cellCache;
    /**
     * Scratch cell lists: rowBuffer holds the items of the record or line being built, colBuffer
     * the cells of the total, blank and outline lines derived from it.
     */
    private CellNode.CellList rowBuffer;
    private CellNode.CellList colBuffer;
    private PivotFieldLayout mainRange;
    private PivotFieldLayout headerRange;
    private PivotFieldLayout footerRange;
    /**
     * True when the values node sits on this axis; keyColumn is then its position, and
     * refreshState resets both to false and -1 before looking for it.
     */
    private boolean hasKey;
    /**
     * The deepest position of a tabular field or of a field that a calculated item's criteria
     * name, -1 when none; hasFilteredFields tests it and addMissingRuns reads the value of the
     * other axis.
     */
    private int keyIndex;
    private int keyColumn;
    private PivotNodeBase.PivotNodeList itemBuffer;
    private FilterItem.FilterItemList valueBuffer;
    /**
     * The next source index handed to a run that takes one; refreshState starts it at 0.
     */
    private int nextIndex;
    /**
     * Set when a negated criterion marks an item that is hidden, so removeHiddenRuns has runs to
     * drop.
     */
    private boolean needsRecheck;
    /**
     * Cleared once any field sorts by value or is tabular; buildRun then makes no subtotal lines
     * for a last field with custom subtotals.
     */
    private boolean canExtend;
    /**
     * The part of the top row right of the column fields, null when the column axis has no such
     * area.
     */
    private CellRange extraRange;
    /**
     * Set by sortFields when the only field that sorts by value is the first one; matchesRecord
     * then tests that field's item instead of the runs of a first pass.
     */
    private boolean singleFlag;
    /**
     * The runs and their cache left by rebuild; while previousRuns is set, matchesRecord accepts
     * only records whose item run is found here or in cellCache.
     */
    private CellNode.NodeList previousRuns;
    private NodeCache previousCache;
    /**
     * Made on first use in addMissingRuns from the cache; it decides whether a combination of
     * items can have data.
     */
    private SelectionList.ArgCache validator;
    /**
     * True when the table has no data fields; collectFromItems then accepts every combination
     * without asking the validator.
     */
    private boolean emptyFlag;

    private final boolean isRowMode;
    /**
     * The lines of the axis in order; rebuild replaces the list and keeps the old one in
     * previousRuns.
     */
    private CellNode.NodeList runs;

    /**
     * rowMode picks the axis and the code handed to the base class; the run list, cache and
     * buffers start empty.
     */
    PivotFieldAxis(PivotTable2 table, boolean rowMode) {
        super(table, rowMode ? 1073741889 : 1073741890);
        this.isRowMode = rowMode;
        runs = new CellNode.NodeList();
        cellCache = new NodeCache();
        resultList = new CellNode.NodeList();
        rowBuffer = new CellNode.CellList();
        colBuffer = new CellNode.CellList();
    }

    @Override
    protected Mutable createCopy(CopyInfo info) {
        // The copy belongs to the copy of the table and keeps the orientation; copyFrom copies the
        // runs before the state of the base class.
        return new PivotFieldAxis((PivotTable2) getPivotTable().getCopy(info), isRowMode);
    }

    @Override
    protected void copyFrom(Const mutable, CopyInfo info) {
        PivotFieldAxis sub = (PivotFieldAxis) mutable;
        runs.copy(sub.runs, info);
        super.copyFrom(mutable, info);
    }

    /**
     * The row axis takes the columns left of the first data column, from one row above the first
     * data row when it has fields to the bottom of the table; its header is that first row, the
     * main area the rows below, and each field maps to the cell above the data in its column. The
     * column axis takes the rows above the first data row from the first data column rightwards,
     * with a header row only when the table is accumulating.
     */
    @Override
    protected void resetRanges() throws NoValueException {
        super.resetRanges();
        PivotTable2 base = getPivotTable();
        CellRange region = new CellRange(base.getRange().getFirstRow(), base.getRange().getFirstCol(), base.getRange().getLastRow(), base.getRange().getLastCol());
        int start = base.getFirstDataRow();
        int end = base.getFirstDataCol();
        if (isRowMode()) {
            setSelectedRange(start - (getFieldCount() <= 0 ? 0 : 1), region.getStartCol(), region.getEndRow(), end - 1);
            setPivotRange(region.getStartRow(), region.getStartCol(), region.getEndRow(), end - 1);
            CellRange filter = getSelectedRange();
            headerRange = createLayout(filter.getStartRow(), filter.getStartCol(), filter.getStartRow(), filter.getEndCol(), true, Integer.MAX_VALUE, filter.stride(), 1, false);
            mainRange = createLayout(filter.getStartRow() + 1 <= filter.getEndRow() ? filter.getStartRow() + 1 : filter.getEndRow(), filter.getStartCol(), filter.getEndRow(), filter.getEndCol(), true, Integer.MAX_VALUE, filter.stride(), 1, false);
            footerRange = createLayout(filter.getStartRow(), filter.getStartCol(), filter.getEndRow(), filter.getEndCol(), true, Integer.MAX_VALUE, filter.stride(), 1, false);
            int count = getFieldCount();
            for (int i = 0; i < count; i++) {
                // Field i maps to the cell in the row above the first data row and in column i of
                // the table.
                mapCell(start - 1, region.getStartCol() + i);
            }
        } else {
            setSelectedRange(region.getStartRow(), end, start - 1, region.getEndCol());
            setPivotRange(region.getStartRow(), region.getStartCol(), start - 1, region.getEndCol());
            CellRange filter = getSelectedRange();
            mainRange = createLayout(filter.getStartRow() + 1 <= filter.getEndRow() ? filter.getStartRow() + 1 : filter.getEndRow(), filter.getStartCol(), filter.getEndRow(), filter.getEndCol(), true, Integer.MAX_VALUE, 1, filter.extent(), true);
            int count = getFieldCount();
            if (base.isAccumulating()) {
                headerRange = createLayout(filter.getStartRow(), filter.getStartCol(), filter.getStartRow(), filter.getEndCol(), true, Integer.MAX_VALUE, 1, 1, false);
                for (int i = 0; i < count; i++) {
                    mapCell(region.getStartRow(), end + i);
                }
            } else {
                headerRange = null;
            }
            int fieldIndex = base.getRowAxis().getFieldCount();
            int itemCount = base.getDataCells().itemCount();
            // The extra area covers the top row right of the column fields, when columns lie past
            // the last field, or when there are no column fields and either one data field with
            // row fields or several data fields exist. With the first data column 3, two fields
            // and the table ending at column 6, it spans columns 5 to 6 of the top row.
            if (count > 0 && region.getEndCol() > end + (count - 1) || count == 0 && (itemCount == 1 && fieldIndex > 0 || itemCount > 1)) {
                if (extraRange == null) {
                    extraRange = new CellRange();
                }
                extraRange.setStartRow(region.getStartRow());
                extraRange.setStartCol(count <= 0 ? end : end + count);
                extraRange.setLastRow(region.getStartRow());
                extraRange.setEndCol(region.getEndCol());
            } else {
                extraRange = null;
            }
        }
    }

    /**
     * Finds the node a cell of the axis shows: a field in the header, and in the main area the
     * field of the cell's position in its run, or the data field that the run stands for when that
     * position is the values node or the run is a grand total; null for a cell with nothing to
     * pick.
     */
    @Override
    protected PivotNodeBase createField(int row, int col) {
        int count = getFieldCount();
        PivotTable2 base = getPivotTable();
        // The column axis of a non-accumulating table with at most one field hands the cell to the
        // data cells while it is the active region and data fields exist.
        if (!isRowMode() && !base.isAccumulating() && count <= 1 && base.getActiveRegion() == this && base.getDataCells().itemCount() > 0) {
            return base.getDataCells().createField(row, col);
        }
        if (count == 0) {
            return null;
        }
        if (headerRange != null && headerRange.getBounds().contains(row, col)) {
            PivotNodeBase field = getField(col - headerRange.getBounds().getStartCol());
            if (field != null) {
                return field;
            }
        } else if (size() > 0 && mainRange.getBounds().contains(row, col)) {
            // isVisible picks the orientation of the main area: when true, the run comes from the
            // column offset and the field from the row offset; otherwise the other way round.
            int runIndex = mainRange.isVisible() ? col - mainRange.getBounds().getStartCol() : row - mainRange.getBounds().getStartRow();
            int fieldIndex = mainRange.isVisible() ? row - mainRange.getBounds().getStartRow() : col - mainRange.getBounds().getStartCol();
            // Without fill gaps and without data fields the field is taken by position alone, and
            // a hidden field gives null.
            if (!base.isFillGaps() && base.getDataCells().itemCount() == 0) {
                PivotNodeBase field = getField(fieldIndex);
                return field != null && !field.isHidden() ? field : null;
            }
            if (runIndex >= size()) {
                return null;
            }
            CellNode run = getRun(runIndex);
            if (run.isPlaceholder()) {
                return null;
            }
            if (run.isGrandTotal()) {
                return base.getDataCells().getItemAt(run.getOrdinal());
            }
            PivotField4 item = run.getCell(fieldIndex);
            if (item != null && !item.isRowField()) {
                // In a spilled run the positions before its last field show their field, or the
                // run's data field where that field is the values node; its last position and any
                // beyond it belong to its last field.
                if (run.isSpilled()) {
                    if (fieldIndex < run.getSpan() - 1) {
                        PivotNodeBase field = getField(fieldIndex);
                        if (field != null && field.isHidden()) {
                            return base.getDataCells().getItemAt(run.getOrdinal());
                        }
                        return field;
                    }
                    return getField(run.getSpan() - 1);
                }
                PivotNodeBase field = getField(fieldIndex);
                if (field != null && field.isHidden()) {
                    return base.getDataCells().getItemAt(run.getOrdinal());
                }
                return field;
            }
            // A group cell gives the last field of the axis in a merged run and the run's own last
            // field otherwise.
            if (run.isMerged()) {
                return getField(count - 1);
            }
            return getField(run.getSpan() - 1);
        }
        return null;
    }

    /**
     * The data field in the values column of the run under the cell, when the run is neither
     * missing nor a placeholder and the cell is enabled; null otherwise, and always null for an
     * axis without runs.
     */
    protected PivotDataField getDataFieldAt(int row, int col) {
        int runIndex = mainRange.isVisible() ? col - mainRange.getBounds().getStartCol() : row - mainRange.getBounds().getStartRow();
        if (size() > 0) {
            CellNode run = getRun(runIndex);
            if (run != null && !run.isPlaceholder()) {
                PivotField4 item = run.getCell(getFieldIndex());
                if (item.isEnabled()) {
                    return (PivotDataField) item;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the first count runs and drops the rest.
     */
    protected void truncateRuns(int count) {
        runs.removeRange(count, runs.size() - count);
    }

    /**
     * A run added here is not entered in cellCache, so findOrCreateRun will never hand it back.
     */
    protected CellNode addRun(int index, short type, int depth) {
        CellNode run = new CellNode(index, type, depth);
        runs.add((Object) run);
        return run;
    }

    /**
     * Returns the run already built for the same type, total kind, span and cells, or appends a
     * new one whose build order is its place in runs, enters it in cellCache and copies the cells
     * of items, which stays the caller's buffer. A run found again is unlocked when this request
     * is unlocked; a locked request never locks a run made unlocked before.
     */
    protected CellNode findOrCreateRun(short type, boolean outline, boolean total, int span, boolean locked, boolean filler, CellNode.CellList items) {
        long key = computeKey(type, total, span, items);
        CellNode run = cellCache.find(key, span, type, total, items);
        if (run == null) {
            run = new CellNode(key, outline, total, type, span, hasKey, hasKey ? items.fieldAt(keyColumn).getLegacyNewIndex() : 0);
            if (hasKey) {
                run.setLastIndex(keyColumn);
            }
            run.setLocked(locked);
            run.setSelected(filler);
            run.setLegacyNewIndex(runs.size());
            runs.add((Object) run);
            cellCache.put(run);
            int count = items.size();
            for (int i = 0; i < count; i++) {
                run.addCell(items.fieldAt(i));
            }
            // Blank lines of type 14 and outline lines of fields that are not compact take no
            // source index; every other new run does.
            if (type != 14 && (type != 0 || !outline || isCompactField((ArRecord) getField(span - 1)))) {
                // In compact form the line for a later data field reuses the source index of the
                // same line made for an earlier data field, found by writing each earlier data
                // field into the key column in turn: for data field 2, data field 0 is tried, then
                // 1. items is set back to its own data field before returning, as the caller goes
                // on using it.
                if (isCompact() && items.fieldAt(keyColumn).getLegacyNewIndex() > 0) {
                    int legacyNewIndex = items.fieldAt(keyColumn).getLegacyNewIndex();
                    int i;
                    // reuse the source index of the same run for an earlier data field
                    for (i = 0; i < legacyNewIndex; i++) {
                        items.setElement(keyColumn, getPivotTable().getDataCells().getItemAt(i));
                        long otherKey = computeKey(type, total, span, items);
                        CellNode other = cellCache.find(otherKey, span, type, total, items);
                        if (other != null) {
                            run.setSourceIndex(other.getSourceIndex());
                            items.setElement(keyColumn, getPivotTable().getDataCells().getItemAt(legacyNewIndex));
                            break;
                        }
                    }
                    // No earlier line was found, so the key column is restored and the run takes a
                    // new source index.
                    if (i == legacyNewIndex) {
                        items.setElement(keyColumn, getPivotTable().getDataCells().getItemAt(legacyNewIndex));
                        run.setSourceIndex(nextIndex++);
                    }
                    return run;
                }
                run.setSourceIndex(nextIndex++);
            }
        } else if (!locked) {
            run.setLocked(locked);
        }
        return run;
    }

    /**
     * A total run is never an outline line and never a filler.
     */
    protected CellNode findOrCreateTotalRun(short type, boolean total, int span, boolean locked, CellNode.CellList items) {
        return findOrCreateRun(type, false, total, span, locked, false, items);
    }

    /**
     * An item run is never an outline line and never a total.
     */
    protected CellNode findOrCreateItemRun(short type, int span, boolean locked, boolean filler, CellNode.CellList items) {
        return findOrCreateRun(type, false, false, span, locked, filler, items);
    }

    // mixed-radix key over the item positions, the run kind, the span and the type
    private long computeKey(short type, boolean total, int span, CellNode.CellList items) {
        // Each field is a digit whose base is its item count plus one, the top value standing for
        // a group cell; the values node uses the data field count. With two fields of 3 and 4
        // items and items 2 and 1, the digits give 2 * 5 + 1 = 11, and the key is ((11 * 5 + rank)
        // * 2 + span) * 15 + type. Runs sharing a key are told apart by NodeCache.find.
        long key = 0L;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            PivotField4 item = items.fieldAt(i);
            PivotNodeBase field = getField(i);
            if (i > 0) {
                key *= (long) ((field.isHidden() ? getPivotTable().getDataCells().itemCount() : ((ArRecord) field).getItemCount()) + 1);
            }
            if (item.isRowField()) {
                if (field.isHidden()) {
                    key += (long) getPivotTable().getDataCells().itemCount();
                } else {
                    key += (long) ((ArRecord) field).getItemCount();
                }
            } else {
                key += (long) item.getLegacyNewIndex();
            }
        }
        return ((key * 5L + CellNode.rankOf(type, total)) * getFieldCount() + span) * 15L + type;
    }

    protected boolean isRowMode() {
        return isRowMode;
    }

    /**
     * Compact form here means only that the axis holds the values node.
     */
    protected boolean isCompact() {
        return hasKey;
    }

    /**
     * The position of the values node, -1 when the axis has none.
     */
    protected int getLimit() {
        return keyColumn;
    }

    protected boolean hasFilteredFields() {
        return keyIndex >= 0;
    }

    /**
     * Only the row axis counts, and the last field is not checked, so one field alone never gives
     * true.
     */
    protected boolean hasOutlineFields() {
        if (isRowMode()) {
            int last = getFieldCount() - 1;
            for (int i = 0; i < last; i++) {
                PivotNodeBase field = getField(i);
                if (!field.isHidden() && ((ArRecord) field).isOutline()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the field at index shows subtotal lines of its own, as buildRun lays them out: it
     * has subtotals, is not a compact field, and is not the innermost field, which shows none. On
     * an axis holding the values node, buildRun makes each subtotal line once per data field, as it
     * makes the item lines, so none is its own.
     */
    protected boolean showsSubtotals(int index) {
        PivotNodeBase field = getField(index);
        return !hasKey && index + 1 < getFieldCount() && field instanceof ArRecord && ((ArRecord) field).hasSubtotals() && !isCompactField((ArRecord) field);
    }

    /**
     * True when the table keeps formats and the axis has lines for them to cover.
     */
    protected boolean hasFormats() {
        return getRunCount() > 0 && getPivotTable().getViewCount() > 0;
    }

    @Override
    protected void addField(PivotNodeBase field) throws NoValueException {
        // Unsupported fields are refused, and the column axis also refuses a field whose cache has
        // more than 8000 items.
        if (!field.isSupported()) {
            throw new OperationException("TooManyItems");
        }
        if (!isRowMode() && !field.isHidden() && ((ArRecord) field).getPivotCache().getItemCount() > 8000) {
            throw new OperationException("TooManyItems");
        }
        clearDrawings();
        super.addField(field);
        field.setParent(this);
        // A table read from a file places the values node here; refreshState finds it the same way.
        if (field.isHidden()) {
            hasKey = true;
            // super.addField has appended the field, so the values node sits at the last position.
            keyColumn = getFieldCount() - 1;
        }
    }

    /**
     * Only compact or outline form changes the flags; the values node is skipped. The count
     * includes the values node, so in FIRST_ONLY mode the fields A and values make A compact.
     */
    protected void updateCompactFlags() {
        PivotState options = getPivotTable().getPivotState();
        LayoutSettings.Mode mode = options.getCompactMode();
        if (options.isCompactForm() || options.isOutlineForm()) {
            int count = getFieldCount();
            for (int i = 0; i < count; i++) {
                PivotNodeBase entry = getField(i);
                if (!entry.isHidden()) {
                    ArRecord field = (ArRecord) entry;
                    if (mode == LayoutSettings.Mode.OFF) {
                        field.setCompact(false);
                    } else if (mode == LayoutSettings.Mode.ON) {
                        field.setCompact(true);
                    } else if (mode == LayoutSettings.Mode.FIRST_ONLY) {
                        field.setCompact(i == 0 && count > 1);
                    }
                }
            }
        }
    }

    @Override
    protected void moveField(PivotFieldBase from, PivotNodeBase field, int index, boolean notify) throws NoValueException {
        if (!field.isSupported()) {
            throw new OperationException("TooManyItems");
        }
        if (!isRowMode() && !field.isHidden() && ((ArRecord) field).getPivotCache().getItemCount() > 8000) {
            throw new OperationException("TooManyItems");
        }
        clearDrawings();
        PivotFieldBase oldAxis = field.getParent();
        super.moveField(from, field, index, false);
        field.setParent(this);
        if (!field.isHidden()) {
            ArRecord pivotField = (ArRecord) field;
            if (oldAxis == null && pivotField.getItemCount() == 0) {
                pivotField.refreshItems();
            }
        }
        updateCompactFlags();
        if (notify) {
            field.notifyChanged();
        }
        getPivotTable().markDirty();
    }

    @Override
    protected void detachField(PivotNodeBase field, boolean notify) throws NoValueException {
        clearDrawings();
        super.detachField(field, false);
        field.setParent((PivotFieldBase) null);
        updateCompactFlags();
        if (notify) {
            field.notifyChanged();
        }
    }

    @Override
    protected short getFieldType() {
        // 1 for the row axis and 2 for the column axis, the same codes rebuild passes to
        // applyRunAt.
        return isRowMode() ? (short) 1 : (short) 2;
    }

    /**
     * Drops the linked objects first, then gives each field, from the last to the first, one at
     * the first cell of its range in the field map, which lines up with the fields by index.
     */
    protected void placeFields() throws NoValueException {
        SheetImpl sheet = getSheet();
        RangeSet cells = getFieldMap();
        clearDrawings();
        int count = cells.size();
        while (--count >= 0) {
            CellRange2 cell = cells.get(count);
            getField(count).createLinkedObject(sheet, cell.getFirstRow(), cell.getFirstCol(), cell.getFirstRow(), cell.getFirstCol(), true);
        }
    }

    /**
     * Linked objects are detached only when the sheet has a drawing.
     */
    protected void clearDrawings() throws NoValueException {
        SheetImpl sheet = getSheet();
        if (sheet != null && sheet.hasDrawing()) {
            int count = getFieldCount();
            while (--count >= 0) {
                getField(count).detachLinkedObject();
            }
        }
    }

    /**
     * Writes the field names into the header, lets each visible run paint its cells in the main
     * area, and merges labels when the table asks for it.
     */
    @Override
    protected void updateLayout() {
        PivotTable2 base = getPivotTable();
        SheetImpl sheet = getSheet();
        PivotCellStyler styler = base.getCellStyler();
        int count = getFieldCount();
        // The column axis of a table that is not accumulating has no header row.
        int withHeader = !isRowMode() && !base.isAccumulating() ? 0 : 1;
        int visible = getVisibleRunCount();
        if (count > 0) {
            int endRow = base.getRange().getLastRow();
            int endCol = base.getRange().getLastCol();
            if (withHeader != 0) {
                CellRange header = this.headerRange.getBounds();
                for (int i = 0; i < count; i++) {
                    int row = header.getStartRow();
                    int col = header.getStartCol() + i;
                    if (row <= endRow && col <= endCol) {
                        PivotNodeBase field = getField(i);
                        CellData style = styler.getFieldStyle(row, col, field);
                        sheet.setCellObjectStyled(row, col, field.getName(), style, false);
                    }
                }
                // The column axis clears the rest of its header row right of the field names,
                // keeping the recorded styles.
                if (!isRowMode()) {
                    int row = header.getStartRow();
                    int first = header.getStartCol() + count;
                    int last = endCol;
                    for (int col = first; col <= last; col++) {
                        sheet.setCellObjectStyled(row, col, null, styler.getStyle(row, col), false);
                    }
                }
            }
            // With no visible runs the main area only receives the table styles.
            if (base.isFillGaps() || base.getDataCells().itemCount() > 0) {
                CellRange main = this.mainRange.getBounds();
                if (visible == 0) {
                    base.applyStyles((CellArea) main);
                } else {
                    boolean vertical = this.mainRange.isVisible();
                    for (int i = 0; i < visible; i++) {
                        getRun(i).paintCells(i, base, main, vertical);
                    }
                    if (!isRowMode() && visible < count) {
                        region.assign(main);
                        region.setEndCol(main.getStartCol() + visible);
                        base.applyStyles((CellArea) region);
                    }
                }
            }
        } else if (base.getDataCells().itemCount() > 0) {
            if (!isRowMode() && base.getDataCells().itemCount() == 1) {
                int row = base.getRange().getFirstRow();
                int col = base.getRange().getLastCol();
                CellData style = styler.getStyle(row, col);
                getSheet().setCellObjectStyled(row, col, null, style, false);
            }
            CellRange main = this.mainRange.getBounds();
            if (withHeader != 0) {
                TextBuffer text = getScratchSet();
                text.setText(base.getDataCaption());
                CellData style = styler.getStyle(main.getStartRow(), main.getStartCol());
                getSheet().setCellObjectStyled(main.getStartRow(), main.getStartCol(), text, style, false);
            } else {
                TextBuffer text = base.getDataCells().getItemAt(0).getName();
                CellData style = styler.getStyle(main.getStartRow(), main.getStartCol());
                getSheet().setCellObjectStyled(main.getStartRow(), main.getStartCol(), text, style, false);
            }
        } else {
            base.applyStyles((CellArea) getPivotRange());
        }
        // Each run shorter than the field count merges its last cell through the last field, so a
        // short label covers the rest of the line. A run deeper than the one before opens groups,
        // starts[k] holding the run before it for each level k entered; when the level drops,
        // field k is merged from starts[k] to the run before i. The pass at i == visible takes
        // level 0 and closes every open group: levels 0, 1, 1, 0 merge field 0 over runs 0 to 2.
        if (base.isMergeLabels() && !styler.isMergeDisabled()) {
            CellRange main = this.mainRange.getBounds();
            int startRow = main.getStartRow();
            int startCol = main.getStartCol();
            int[] starts = new int[getFieldCount()];
            int depth = 0;
            for (int i = 0; i <= visible; i++) {
                int level = 0;
                if (i < visible) {
                    CellNode run = getRun(i);
                    level = run.getColumnIndex();
                    int span = run.getSpan();
                    if (span < count) {
                        if (isRowMode()) {
                            sheet.mergeCells(startRow + i, startCol + span - 1, startRow + i, startCol + count - 1, false);
                        } else {
                            sheet.mergeCells(startRow + span - 1, startCol + i, startRow + count - 1, startCol + i, false);
                        }
                    }
                }
                if (level > depth) {
                    for (int k = depth; k < level; k++) {
                        starts[k] = i - 1;
                    }
                    depth = level;
                } else if (level < depth) {
                    for (int k = level; k < depth; k++) {
                        if (isRowMode()) {
                            sheet.mergeCells(startRow + starts[k], startCol + k, startRow + i - 1, startCol + k, false);
                        } else {
                            sheet.mergeCells(startRow + k, startCol + starts[k], startRow + k, startCol + i - 1, false);
                        }
                    }
                    depth = level;
                }
            }
        }
    }

    /**
     * Resets the run state and prepares each field from the last to the first. A field that is not
     * supported is removed and the table set to fill gaps, and the whole pass starts again with
     * the fields left. Without fill gaps and without data fields it stops right after clearing,
     * leaving the axis with no runs.
     */
    protected void refreshState() throws NoValueException {
        while (true) {
            int count = getFieldCount();
            cellCache.clear();
            this.runs.clear();
            singleFlag = false;
            previousRuns = null;
            if (!getPivotTable().isFillGaps() && getPivotTable().getDataCells().itemCount() == 0) {
                return;
            }
            // The buffers get one cell per field before any run is built.
            rowBuffer.adjust(count, true);
            colBuffer.adjust(count, true);
            super.resetRanges();
            hasKey = false;
            keyColumn = -1;
            nextIndex = 0;
            keyIndex = -1;
            needsRecheck = false;
            canExtend = true;
            int index = getFieldCount();
            while (true) {
                // After the first field, the criteria of the calculated items are read: keyIndex
                // rises to the deepest field they name on this axis, and a field that is not on
                // the axis, with a negative position, leaves it and its items alone.
                if (--index < 0) {
                    WorkbookSheet cache = getPivotTable().getCache();
                    int filterCount = cache.getCalculatedItemCount();
                    for (int i = 0; i < filterCount; i++) {
                        Selection conditions = cache.getChain(i);
                        int conditionCount = conditions.getCount();
                        for (int k = 0; k < conditionCount; k++) {
                            FilterCriteria condition = (FilterCriteria) conditions.getItem(k);
                            if (condition.getKind() instanceof FieldValue) {
                                ArRecord field = getPivotTable().getField(((FieldValue) condition.getKind()).getLegacyNewIndex());
                                int position = indexOfField(field);
                                if (position > keyIndex) {
                                    keyIndex = position;
                                }
                                // A negated criterion includes its items, as the cache's calculated items do.
                                for (int j = 0; condition.isNegated() && position >= 0 && j < condition.getCount(); j++) {
                                    FilterItem item = field.getUnsortedItem(condition.getItem(j).getLegacyNewIndex());
                                    item.setMarked(true);
                                    if (item.isHidden()) {
                                        needsRecheck = true;
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                PivotNodeBase entry = getField(index);
                entry.computeLayout();
                if (entry.isHidden()) {
                    hasKey = true;
                    keyColumn = index;
                    continue;
                }
                ArRecord field = (ArRecord) entry;
                // Removing the field changes the field count, so the break restarts the outer loop
                // from scratch.
                if (!field.isSupported()) {
                    getPivotTable().setFillGaps(true);
                    removeField(field);
                    break;
                }
                field.unlockItems();
                if (field.needsItemRebuild()) {
                    field.refreshItems();
                    entry.computeLayout();
                }
                // A field sorted by value or tabular means buildRun makes no custom subtotal lines
                // for the last field.
                if (field.isSortEnabled()) {
                    canExtend = false;
                }
                if (field.isTabular()) {
                    canExtend = false;
                }
                field.sortItems();
                // The deepest tabular field also counts toward keyIndex.
                if (field.isTabular() && index > keyIndex) {
                    keyIndex = index;
                }
            }
        }
    }

    /**
     * After rebuild, a record matches only when the item run it gives, built as collectRuns builds
     * it but with the first data field in the values column, is found in cellCache or
     * previousCache. With singleFlag, the record's item of the first field must exist, not be
     * blank and be valid for its parent. In any other case every record matches.
     */
    protected boolean matchesRecord(PivotTable2.ItemArray record) {
        if (previousRuns != null) {
            int count = getFieldCount();
            CellNode.CellList items = rowBuffer;
            int span = 0;
            ItemRangeCalc.ItemsView values = null;
            boolean collapsed = false;
            for (int i = 0; i < count; i++) {
                PivotNodeBase entry = getField(i);
                if (entry.isHidden()) {
                    span = i + 1;
                    values = (ItemRangeCalc.ItemsView) entry;
                } else {
                    ArRecord field = (ArRecord) entry;
                    FieldValue cacheField = field.getPivotCache();
                    // Below a collapsed item the fields take their inner node unless the axis has
                    // filtered fields, so the key is the one of the collapsed line.
                    if (collapsed && !hasFilteredFields()) {
                        items.setElement(i, entry.getInnerNode());
                    } else {
                        span++;
                        FilterItem item = field.getUnsortedItem(((com.selnotia.ss.pivot.CellValue) record.get(cacheField.getLegacyNewIndex())).getLegacyNewIndex());
                        items.setElement(i, item);
                        if (!collapsed) {
                            collapsed = item.isSorted();
                        }
                    }
                }
            }
            if (values != null) {
                items.setElement(keyColumn, values.getItemAt(0));
            }
            long key = computeKey((short) 0, false, span, items);
            if (cellCache.find(key, span, (short) 0, false, items) == null && previousCache.find(key, span, (short) 0, false, items) == null) {
                return false;
            }
        } else if (singleFlag) {
            ArRecord field = (ArRecord) getField(0);
            int legacyNewIndex = ((com.selnotia.ss.pivot.CellValue) record.get(field.getPivotCache().getLegacyNewIndex())).getLegacyNewIndex();
            FilterItem item = ((ArRecord) getField(0)).getUnsortedItem(legacyNewIndex);
            return item != null && !item.isBlank() && field.getParent().isValidField(field, item);
        }
        return true;
    }

    /**
     * Ends the sort of every visible field and counts those that sort by value. A single such
     * field at position 0 needs no first pass: singleFlag lets matchesRecord test its items and
     * beginSort starts its sort. Any other case with sorting fields runs rebuild.
     */
    protected void sortFields() throws NoValueException {
        int sorted = 0;
        int count = getFieldCount();
        while (--count >= 0) {
            PivotNodeBase entry = getField(count);
            if (!entry.isHidden()) {
                ArRecord field = (ArRecord) entry;
                field.endSort();
                if (field.isSortEnabled()) {
                    sorted++;
                }
            }
        }
        if (sorted == 1 && !getField(0).isHidden() && ((ArRecord) getField(0)).isSortEnabled()) {
            singleFlag = true;
            ((ArRecord) getField(0)).beginSort();
        } else if (sorted > 0) {
            rebuild();
        }
    }

    /**
     * A first pass over every record of the cache: each record that passes the table's filters
     * adds its values to the run collectRuns gives for it, and the runs are then finished,
     * completed with calculated item lines, trimmed and limited by ItemSorter. The result moves to
     * previousRuns and previousCache, while runs and cellCache start empty for the next build.
     */
    protected void rebuild() throws NoValueException {
        previousRuns = null;
        previousCache = null;
        PivotTable2.ItemArray record = new PivotTable2.ItemArray();
        PivotTable2 base = getPivotTable();
        WorkbookSheet cache = base.getCache();
        int recordCount = cache.getRecordCount();
        ItemRangeCalc calc = base.getDataCells();
        int itemCount = calc.itemCount();
        int fieldCount = cache.getCellCount();
        // The data cells are prepared for this axis before any value is added.
        calc.prepare(this);
        record.resize(base.getFieldCount(), true);
        // record is reused across records, so every cache field is rewritten before matchesFilters
        // sees it.
        for (int i = 0; i < recordCount; i++) {
            int k = fieldCount;
            while (--k >= 0) {
                FieldValue cacheField = cache.cellAt(k);
                com.selnotia.ss.pivot.CellValue value = cacheField.getItemAt(i);
                record.set(cacheField.getLegacyNewIndex(), value);
            }
            if (base.matchesFilters(record)) {
                // collectRuns returns at most one run, the item run of the record, or of its first
                // data field when the axis holds the values node.
                CellNode.NodeList found = collectRuns(record, itemCount, false);
                int n = found.size();
                while (--n >= 0) {
                    calc.addValue(found.nodeAt(n), null, i);
                }
            }
        }
        finishRuns();
        base.setFlagL(false);
        // With calculated items the lines they add are built, the list sorted again, the data
        // cells reset with the rows, and lines with hidden marked items dropped.
        if (cache.getCalculatedItemCount() > 0) {
            addMissingRuns(false);
            finishRuns();
            calc.resetWithRows(this);
            removeHiddenRuns();
        }
        int runCount = size();
        if (cache.getCalculatedItemCount() > 0) {
            // Dependencies of calculated items go to each data line: in compact form with the one
            // data field the line stands for, otherwise with every data field.
            for (int i = 0; i < runCount; i++) {
                CellNode run = getRun(i);
                if (!run.isPlaceholder() && isDataRun(run) && getFieldCount() > 0) {
                    if (isCompact()) {
                        calc.applyDependency(this, run, calc.getItemAt(run.getOrdinal()));
                    } else {
                        for (int k = 0; k < calc.itemCount(); k++) {
                            calc.applyDependency(this, run, calc.getItemAt(k));
                        }
                    }
                }
            }
        }
        for (int i = 0; i < runCount; i++) {
            CellNode run = getRun(i);
            if (!run.isPlaceholder()) {
                calc.markSingle(run);
            }
        }
        // Locked runs are dropped here, grand totals included.
        compactRuns(false);
        // Linked data cells are applied to every run left, with 1 for rows and 2 for columns.
        if (calc.anyLinked()) {
            int n = size();
            for (int k = 0; k < n; k++) {
                calc.applyRunAt(k, this, isRowMode() ? 1 : 2);
            }
        }
        // Constructed only for what it does to the runs.
        new PivotFieldAxis.ItemSorter(this);
        previousCache = new NodeCache();
        int n = size();
        for (int k = 0; k < n; k++) {
            previousCache.put(getRun(k));
        }
        previousRuns = runs;
        runs = new CellNode.NodeList();
        cellCache.clear();
        calc.endRefresh();
    }

    /**
     * Only the row axis has compact fields: the field must be in compact form with item kind 1,
     * and when the axis holds the values node its getLegacyNewIndex must be greater than
     * keyColumn.
     */
    protected boolean isCompactField(ArRecord field) {
        if (!isRowMode()) {
            return false;
        }
        return field.isCompactForm() && isRowMode() && field.getItemKind() == 1 && (!hasKey || field.getLegacyNewIndex() > keyColumn);
    }

    // creates the run for the given items together with its subtotal, blank and grand total runs
    private CellNode buildRun(int span, int last, CellNode.CellList items, boolean hidden, boolean collapsed, boolean filler, boolean full) {
        // The item run is locked when the record is hidden or lies below a collapsed item. Its
        // subtotal, grand total, blank and outline lines are made only the first time through
        // markDone, so later records mapping to the same run only find it. When full is false on
        // an axis with two or more real fields, only the sort subtotal lines are linked.
        int count = getFieldCount();
        // 1 when the axis has more than one field besides the values node; only then are subtotal
        // lines made.
        int multi = count - (hasKey ? 1 : 0) > 1 ? 1 : 0;
        CellNode run = findOrCreateItemRun((short) 0, span, hidden || collapsed, filler, items);
        CellNode node = run;
        if (!hidden && !run.isDone()) {
            run.markDone();
            CellNode.CellList buffer = colBuffer;
            if (!full && multi != 0) {
                addSortSubtotalRuns(last, items, count, node, buffer);
                return node;
            }
            int collapsedAt = findCollapsed(items, collapsed, count);
            boolean stop = false;
            // Group cells and the values column are skipped; each real field up to last may add
            // lines.
            for (int i = 0; i <= last; i++) {
                if (i != keyColumn && !items.fieldAt(i).isRowField()) {
                    int next = i + 1;
                    // The outermost real field, 0 or 1 when the values node is at 0, links the
                    // grand total line.
                    int first = i == (keyColumn != 0 ? 0 : 1) ? 1 : 0;
                    int isLast = i + 1 == count ? 1 : 0;
                    int atEnd = i == last ? 1 : 0;
                    ArRecord field = (ArRecord) getField(i);
                    FilterItem item = (FilterItem) items.fieldAt(i);
                    // The first collapsed item counts as the end of the line for the lines made at
                    // its level.
                    if (!stop && item.isSorted()) {
                        atEnd = 1;
                    }
                    if (first != 0) {
                        addGrandTotalRun(items, count, node, buffer, next);
                    }
                    if (multi != 0) {
                        boolean lastSubtotal = false;
                        int subtotal = 0;
                        int partial = 0;
                        // The last field with custom subtotals gets lines that keep only its own
                        // item and the values column, every other field taking its inner node;
                        // while canExtend is false the continue also skips the blank and outline
                        // lines of this field.
                        if (isLast != 0 && field.hasCustomSubtotals()) {
                            if (!canExtend) {
                                continue;
                            }
                            lastSubtotal = true;
                            buffer.copyItemsFrom(items);
                            int k = count;
                            while (--k >= 0) {
                                if (k != i && k != keyColumn) {
                                    buffer.setElement(k, getField(k).getInnerNode());
                                }
                            }
                        } else if ((first != 0 && atEnd == 0 || atEnd == 0) && !isCompactField(field) && !stop) {
                            subtotal = 1;
                            fillTotals(items, count, buffer, i);
                        } else if ((atEnd != 0 && !stop && i == collapsedAt || i > collapsedAt && i < getFieldCount() - (keyColumn != getFieldCount() - 1 ? 2 : 1)) && collapsed) {
                            partial = 1;
                            buffer.copyItemsFrom(items);
                            for (int k = i + 1; k < count; k++) {
                                if (k != keyColumn) {
                                    buffer.setElement(k, getField(k).getInnerNode());
                                } else {
                                    next = i + 1;
                                }
                            }
                        }
                        // stop is set at the first collapsed item, so deeper fields add no
                        // subtotal or outline lines.
                        if (!stop) {
                            stop = item.isSorted();
                        }
                        if (!lastSubtotal && subtotal == 0) {
                            if (partial != 0) {
                                stop = true;
                                addCollapsedRun(node, buffer, collapsedAt, i, next);
                            }
                        } else {
                            addSubtotalRuns(node, buffer, next, field, lastSubtotal);
                        }
                    }
                    // Blank lines after a field are made only on the row axis and never for the
                    // last field.
                    if (isLast == 0 && field.isInsertBlankRow() && isRowMode()) {
                        addBlankRun(items, count, node, buffer, i, next);
                    }
                    // An outline field on the row axis gets a header line with the fields below
                    // taking inner nodes; a compact field links it to the item run.
                    if (isLast == 0 && !stop && field.isOutline() && isRowMode()) {
                        buffer.copyItemsFrom(items);
                        for (int k = i + 1; k < count; k++) {
                            buffer.setElement(k, getField(k).getInnerNode());
                        }
                        CellNode outlineRun = findOrCreateRun((short) 0, true, false, next, false, false, buffer);
                        if (isCompactField(field)) {
                            node.link(outlineRun);
                        }
                    }
                }
            }
            if (stop) {
                node.setCollapsed(true);
            }
            return node;
        }
        return node;
    }

    /**
     * Builds a type 14 blank line: the fields below from take their inner node, and the values
     * column takes the first data field.
     */
    private void addBlankRun(CellNode.CellList items, int count, CellNode node, CellNode.CellList buffer, int from, int span) {
        buffer.copyItemsFrom(items);
        for (int k = from + 1; k < count; k++) {
            if (k != keyColumn) {
                buffer.setElement(k, ((ArRecord) getField(k)).getInnerNode());
            } else {
                buffer.setElement(k, getPivotTable().getDataNode().getItemAt(0));
            }
        }
        node.link(findOrCreateItemRun((short) 14, span, false, false, buffer));
    }

    /**
     * The span reaches past the values column when it lies beyond next: with next 2 and keyColumn
     * 3 the span is 4, and with keyColumn -1 it is next. The line is locked unless this field is
     * the collapsed one.
     */
    private void addCollapsedRun(CellNode node, CellNode.CellList buffer, int collapsedAt, int index, int next) {
        CellNode run = findOrCreateTotalRun((short) 0, false, keyColumn <= next ? next : keyColumn + 1, index != collapsedAt, buffer);
        run.setCollapsed(true);
        node.link(run);
    }

    /**
     * For custom subtotals one line is made for each of the 11 functions the field selects, its
     * type given by CellNode.getPriority.
     */
    private void addSubtotalRuns(CellNode node, CellNode.CellList buffer, int span, ArRecord field, boolean total) {
        PivotFieldModel.TotalsMode kind = field.getTotalsMode();
        // none is the field's default subtotal (ArRecord.addSubtotalItems), automatic has none.
        if (kind == PivotFieldModel.TotalsMode.none) {
            node.link(findOrCreateTotalRun((short) 1, total, span, false, buffer));
        } else if (kind == PivotFieldModel.TotalsMode.custom) {
            for (int k = 0; k < 11; k++) {
                if (field.hasSubtotal(k)) {
                    node.link(findOrCreateTotalRun(CellNode.getPriority(k), total, span, false, buffer));
                }
            }
        }
    }

    /**
     * Copies items and sets every field below from, except the values column, to its inner node.
     */
    private void fillTotals(CellNode.CellList items, int count, CellNode.CellList buffer, int from) {
        buffer.copyItemsFrom(items);
        for (int k = from + 1; k < count; k++) {
            if (k != keyColumn) {
                buffer.setElement(k, ((ArRecord) getField(k)).getInnerNode());
            }
        }
    }

    /**
     * Every real field takes its first visible item, or its first item, so each record maps to the
     * same grand total line, built once and found after; it is locked when the axis shows no grand
     * totals.
     */
    private void addGrandTotalRun(CellNode.CellList items, int count, CellNode node, CellNode.CellList buffer, int span) {
        buffer.copyItemsFrom(items);
        int k = count;
        while (--k >= 0) {
            if (k != keyColumn) {
                FilterItem item = ((ArRecord) getField(k)).getVisibleItem(0);
                if (item == null) {
                    item = ((ArRecord) getField(k)).getFirstItem();
                }
                buffer.setElement(k, item);
            }
        }
        node.link(findOrCreateItemRun((short) 13, span, (isRowMode() ? getPivotTable().isRowTotals() ? 0 : 1 : getPivotTable().isColTotals() ? 0 : 1) == 1, false, buffer));
    }

    /**
     * The position of the first collapsed real item, or count when the record is not collapsed or
     * none is found.
     */
    private int findCollapsed(CellNode.CellList items, boolean collapsed, int count) {
        if (collapsed) {
            int i;
            for (i = 0; i < count; i++) {
                PivotField4 item = items.fieldAt(i);
                if (!item.isRowField() && item instanceof FilterItem && ((FilterItem) item).isSorted()) {
                    break;
                }
            }
            return i;
        }
        return count;
    }

    /**
     * For each field that sorts by value, above the end of the record and above any collapsed
     * item, links a subtotal line of span i + 1 whose type comes from the function of the field's
     * summary.
     */
    private void addSortSubtotalRuns(int last, CellNode.CellList items, int count, CellNode node, CellNode.CellList buffer) {
        int stop = 0;
        for (int i = 0; i <= last; i++) {
            if (i != keyColumn && !items.fieldAt(i).isRowField()) {
                int first = i == (keyColumn != 0 ? 0 : 1) ? 1 : 0;
                int atEnd = i == last ? 1 : 0;
                ArRecord field = (ArRecord) getField(i);
                FilterItem item = (FilterItem) items.fieldAt(i);
                if (stop == 0 && item.isSorted()) {
                    atEnd = 1;
                }
                if (field.isSortEnabled() && (first != 0 && atEnd == 0 || atEnd == 0) && stop == 0) {
                    buffer.copyItemsFrom(items);
                    for (int k = i + 1; k < count; k++) {
                        if (k != keyColumn) {
                            buffer.setElement(k, ((ArRecord) getField(k)).getInnerNode());
                        }
                    }
                    node.link(findOrCreateTotalRun(CellNode.getPriority(field.peekSummary().getType()), false, i + 1, false, buffer));
                }
            }
        }
    }

    /**
     * Maps record to one cell per field, the item of each field for the record's cache value,
     * fields below the first collapsed item taking inner nodes unless the axis has filtered
     * fields. hidden is set by a hidden collapsed item and below by any item under a collapsed
     * one; buildRun locks the item run for either.
     */
    protected CellNode.NodeList collectRuns(PivotTable2.ItemArray record, int itemCount, boolean full) {
        resultList.clear();
        int count = getFieldCount();
        if (count == 0 && itemCount == 0) {
            return resultList;
        }
        CellNode.CellList items = rowBuffer;
        int span = 0;
        int last = -1;
        ItemRangeCalc.ItemsView values = null;
        boolean collapsed = false;
        boolean hidden = false;
        boolean below = false;
        for (int i = 0; i < count; i++) {
            PivotNodeBase entry = getField(i);
            if (entry.isHidden()) {
                span = i + 1;
                values = (ItemRangeCalc.ItemsView) entry;
            } else {
                ArRecord field = (ArRecord) entry;
                FieldValue cacheField = field.getPivotCache();
                if (collapsed && !hasFilteredFields()) {
                    items.setElement(i, field.getInnerNode());
                } else {
                    span++;
                    last = i;
                    FilterItem item = field.getUnsortedItem(((com.selnotia.ss.pivot.CellValue) record.get(cacheField.getLegacyNewIndex())).getLegacyNewIndex());
                    items.setElement(i, item);
                    if (item.isHidden() && item.isSorted()) {
                        hidden = true;
                    }
                    if (collapsed) {
                        below = true;
                    } else {
                        collapsed = item.isSorted();
                    }
                }
            }
        }
        // Without the values node one line is built; with it, one line per data field in the key
        // column, but only the first is returned.
        if (values == null) {
            CellNode run = buildRun(span, last, items, hidden, below, false, full);
            resultList.add((Object) run);
        } else {
            int legacyNewIndex = keyColumn;
            int entryCount = values.getItemCount();
            for (int i = 0; i < entryCount; i++) {
                items.setElement(legacyNewIndex, values.getItemAt(i));
                CellNode run = buildRun(span, last, items, hidden, below, false, full);
                if (i == 0) {
                    resultList.add((Object) run);
                }
            }
        }
        return resultList;
    }

    // stores on each run how many leading items it shares with the previous one and drops repeated blank runs
    private void markCommonDepth() {
        // Depth counts equal leading cells up to the shorter span, each span less one unless the
        // run isBlank; a grand total gets 0 and two merged runs get fieldCount - 1. Runs with
        // cells A, x and A, y, both of span 2 and not blank, compare only the first cell and get
        // depth 1.
        int count = this.runs.size();
        if (count == 0) {
            return;
        }
        int removed = 0;
        CellNode previous = null;
        for (int i = 0; i < count; i++) {
            CellNode run = this.runs.nodeAt(i);
            int depth = 0;
            common: {
                if (previous != null) {
                    if (run.isGrandTotal()) {
                        break common;
                    }
                    if (!run.isMerged() || !previous.isMerged()) {
                        // Of two placeholders in a row the second is removed.
                        if (previous.isPlaceholder() && run.isPlaceholder()) {
                            this.runs.setElement(i, null);
                            removed = 1;
                            continue;
                        }
                        int previousSpan = previous.getSpan() - (previous.isBlank() ? 0 : 1);
                        int span = run.getSpan() - (run.isBlank() ? 0 : 1);
                        int min = previousSpan <= span ? previousSpan : span;
                        int k = 0;
                        while (true) {
                            if (k >= min || run.getCell(k) != previous.getCell(k)) {
                                break common;
                            }
                            depth++;
                            k++;
                        }
                    }
                    depth = getFieldCount() - 1;
                }
            }
            previous = run;
            previous.setColumn(depth);
        }
        if (removed != 0) {
            this.runs.compact(0);
            count = this.runs.size();
            removed = 0;
        }
        // Steps back over the locked grand totals at the end of the list; a placeholder just
        // before them, or last when there are none, is removed.
        int i = 1;
        CellNode run = this.runs.nodeAt(count - i);
        for (; run.isGrandTotal() && run.isLocked() && i < count; i++, run = this.runs.nodeAt(count - i)) {
        }
        if (run != null && run.isPlaceholder()) {
            this.runs.setElement(count - i, null);
            removed = 1;
        }
        if (removed != 0) {
            this.runs.compact(0);
        }
    }

    /**
     * Sorts the runs and sets their depths. An axis left without runs while its grand totals are
     * shown gets one grand total line with each field's first item, or in compact form one per
     * data field.
     */
    protected void finishRuns() {
        runs.sort();
        markCommonDepth();
        ItemRangeCalc calc = getPivotTable().getDataCells();
        if (size() == 0 && (isRowMode() ? getPivotTable().isRowTotals() : getPivotTable().isColTotals())) {
            int itemCount = calc.itemCount();
            CellNode.CellList buffer = colBuffer;
            if (!isCompact()) {
                int k = buffer.size();
                while (k-- > 0) {
                    PivotNodeBase entry = getField(k);
                    if (!entry.isHidden()) {
                        buffer.setElement(k, ((ArRecord) entry).getItem(0));
                    }
                }
                findOrCreateItemRun((short) 13, 0, false, false, buffer);
                return;
            }
            for (int i = 0; i < itemCount; i++) {
                PivotDataField dataField = calc.getItemAt(i);
                buffer.setElement(getLimit(), dataField);
                int k = buffer.size();
                while (k-- > 0) {
                    PivotNodeBase entry = getField(k);
                    if (!entry.isHidden()) {
                        buffer.setElement(k, ((ArRecord) entry).getItem(0));
                    }
                }
                findOrCreateItemRun((short) 13, 0, false, false, buffer);
            }
        }
    }

    /**
     * An axis without runs reports a span of 12 on the row axis and 5 on the column axis.
     */
    protected int getItemSpan() {
        int count = size();
        if (count == 0) {
            return isRowMode() ? 12 : 5;
        }
        return count;
    }

    protected int size() {
        return runs.size();
    }

    /**
     * Counts the runs that are not locked.
     */
    protected int getVisibleRunCount() {
        int count = size();
        int visible = 0;
        for (int i = 0; i < count; i++) {
            if (!runs.nodeAt(i).isLocked()) {
                visible++;
            }
        }
        return visible;
    }

    protected CellNode getRun(int index) {
        return runs.nodeAt(index);
    }

    /**
     * The cell of field in run index, found through the field's position on the axis.
     */
    protected PivotField4 fieldFor(PivotNodeBase field, int index) {
        return getRun(index).getCell(indexOfField(field));
    }

    /**
     * Only a single row or column inside the axis can be selected. In the main area the run must
     * not be a placeholder or merged, the field must lie at or past the run's column index and not
     * be a group cell, and a grand total or spilled run accepts only the cell of its last field.
     */
    @Override
    protected boolean setSelection(int row1, int col1, int row2, int col2) throws OperationException {
        if (!getPivotRange().containsRange(row1, col1, row2, col2)) {
            return false;
        }
        if (row1 != row2 && col1 != col2) {
            throw new OperationException("CannotChangeThisPart");
        }
        if (headerRange != null && headerRange.getBounds().contains(row1, col1)) {
            if (createField(row1, col1) == null) {
                throw new OperationException("CannotChangeThisPart");
            }
        } else {
            CellRange main = mainRange.getBounds();
            int runIndex = mainRange.isVisible() ? col1 - main.getStartCol() : row1 - main.getStartRow();
            int fieldIndex = mainRange.isVisible() ? row1 - main.getStartRow() : col1 - main.getStartCol();
            CellNode run = runs.nodeAt(runIndex);
            if (run.isPlaceholder() || run.isMerged() || fieldIndex < run.getColumnIndex()) {
                throw new OperationException("CannotChangeThisPart");
            }
            if (run.getCell(fieldIndex).isRowField()) {
                throw new OperationException("CannotChangeThisPart");
            }
            if ((run.isGrandTotal() || run.isSpilled()) && fieldIndex != run.getSpan() - 1) {
                throw new OperationException("CannotChangeThisPart");
            }
        }
        return true;
    }

    /**
     * Editing a cell renames what it shows; formulas and empty text are refused. The text is
     * written in the table's locale.
     */
    @Override
    protected boolean applyCell(int row, int col, SheetCellState entry) throws XlsException {
        if (entry.hasFormula()) {
            throw new OperationException("NoFormulasAllowed");
        }
        PivotTable2 base = getPivotTable();
        TextBuffer text = getScratchSet();
        entry.getBuffer().writeText(text, FormatEnv.of(getPivotTable().getLocale()));
        if (text.isEmpty()) {
            throw new OperationException("NoNullName");
        }
        CellRange main = mainRange.getBounds();
        if (main.contains(row, col)) {
            int runIndex = mainRange.isVisible() ? col - main.getStartCol() : row - main.getStartRow();
            int fieldIndex = mainRange.isVisible() ? row - main.getStartRow() : col - main.getStartCol();
            CellNode run = runs.nodeAt(runIndex);
            PivotField4 item = run.getCell(fieldIndex);
            int dataPosition = getFieldIndex();
            // In the values column, a new name renames the data field, while the name of another
            // data field moves that one to this data field's position.
            if (dataPosition != -1 && fieldIndex == dataPosition) {
                PivotDataField dataField = (PivotDataField) item;
                ItemRangeCalc calc = base.getDataCells();
                int found = calc.findItem(text);
                if (found == -1) {
                    dataField.setName(text);
                } else if (dataField != calc.getItemAt(found)) {
                    calc.moveItem(found, calc.positionOf(dataField));
                }
            } else if (run.isGrandTotal()) {
                base.getPivotState().setGrandTotalCaption(text.toString());
            } else if (run.isSpilled()) {
                ((ArRecord) createField(row, col)).setSubtotalCaption(text.toString());
            } else {
                // For an item, a new name renames it, while the name of another item of the field
                // moves that item to this item's place.
                FilterItem filterItem = (FilterItem) item;
                ArRecord field = (ArRecord) createField(row, col);
                int found = field.indexOfName(text);
                if (found == -1) {
                    filterItem.setName(text);
                } else {
                    FilterItem other = field.getItem(found);
                    if (filterItem != other) {
                        other.moveTo(field.indexOfChild((PivotField4) filterItem));
                    }
                }
            }
        } else if (headerRange != null) {
            // In the header, the name of another field moves that field here; the name of the
            // values node moves it here and fails when it is not placed; any other name renames
            // the field.
            CellRange header = headerRange.getBounds();
            ArRecord field = (ArRecord) createField(row, col);
            int position = headerRange.isVisible() ? row - header.getStartRow() : col - header.getStartCol();
            int found = base.indexOfField(text);
            if (found == -1) {
                ItemRangeCalc.ItemsView values = base.getDataNode();
                if (values.getName().compareTo(getPivotTable().getLocale(), text, true) == 0) {
                    if (values.getParent() == null) {
                        throw new OperationException("DataFieldNotAvailable");
                    }
                    moveField(null, values, position);
                } else {
                    field.setName(text);
                }
            } else {
                ArRecord other = base.getField(found);
                if (other != field) {
                    moveField(null, other, position);
                }
            }
        }
        return true;
    }

    /**
     * Finds the run for a data field and a set of field items, the fields on this axis filling
     * itemBuffer and valueBuffer at their positions. span is the deepest position named, or the
     * values column plus one. Returns -1 when nothing matches or a match is ambiguous.
     */
    protected int findPosition(PivotDataField dataField, PivotNodeBase.PivotNodeList fields, FilterItem.FilterItemList items) {
        if (itemBuffer == null) {
            itemBuffer = new PivotNodeBase.PivotNodeList();
        }
        if (valueBuffer == null) {
            valueBuffer = new FilterItem.FilterItemList();
        }
        itemBuffer.reset();
        valueBuffer.reset();
        int dataPosition = getFieldIndex();
        boolean hasData = dataPosition > -1;
        itemBuffer.adjust(getFieldCount(), true);
        valueBuffer.setSize(getFieldCount(), true);
        int span = 0;
        // compactOnly stays 1 only when the axis has no values column, some fields are named and
        // all of them are in compact form.
        int compactOnly = 1;
        if (hasData) {
            itemBuffer.set(dataPosition, getPivotTable().getDataNode());
            compactOnly = 0;
            span = dataPosition + 1;
        }
        for (int i = 0; i < fields.size(); i++) {
            ArRecord field = (ArRecord) fields.get(i);
            if (field.getParent() == this) {
                int position = indexOfField(field);
                itemBuffer.set(position, field);
                valueBuffer.set(position, items.get(i));
                if (position + 1 > span) {
                    span = position + 1;
                }
                if (!field.isCompactForm()) {
                    compactOnly = 0;
                }
            }
        }
        if (span == 0) {
            compactOnly = 0;
        }
        int runCount = size();
        int found = -1;
        int matched = 0;
        int subtotalMatched = 0;
        boolean[] open = new boolean[getFieldCount()];
        for (int i = 0; i < getFieldCount(); i++) {
            open[i] = true;
        }
        for (int i = 0; i < runCount; i++) {
            CellNode run = runs.nodeAt(i);
            // A leaf run of exactly that span unique for the items is an item match; a second one
            // makes the result -1 and keeps it there.
            int itemMatch = isLeafRun(run) && run.getSpan() == span && run.isUniqueFor(dataField, valueBuffer, hasData) ? 1 : 0;
            int subtotalMatch = (run.isSpilled() && run.getRank() == 1 || compactOnly != 0) && (hasData || span == run.getSpan()) && run.isUniqueFor(dataField, valueBuffer, hasData) ? 1 : 0;
            int totalMatch = isTotalRun(run) && (hasData || span == 0) && (!hasData || dataField == getPivotTable().getDataCells().getItemAt(run.getOrdinal()))
                    && (matched == 0 || hasData && matched != 0 && found == -1) && (subtotalMatched == 0 || hasData && subtotalMatched != 0 && found == -1) ? 1 : 0;
            if (itemMatch != 0) {
                if (matched != 0) {
                    found = -1;
                } else {
                    matched = 1;
                    found = i;
                }
            } else if (subtotalMatch != 0) {
                // A subtotal match after an item match only closes its level; an open level takes
                // the first subtotal match, and another match at a closed level after a subtotal
                // match makes the result ambiguous.
                if (matched != 0 && (!hasData || matched == 0 || found != -1)) {
                    open[run.getSpan() - 1] = false;
                } else if (open[run.getSpan() - 1]) {
                    if (found == -1) {
                        subtotalMatched = 1;
                        found = i;
                        open[run.getSpan() - 1] = false;
                    }
                } else if (subtotalMatched != 0) {
                    found = -1;
                }
            } else if (totalMatch != 0) {
                // A total run counts only while no item or subtotal match was found, or with a
                // data field when those ended ambiguous.
                found = i;
            }
        }
        return found;
    }

    /**
     * A run is a leaf when it spans every field, as the one run of an axis without fields does.
     * Otherwise its last real item, found in compact form by stepping back from the hidden field
     * over group cells, must be collapsed or belong to an outline compact field.
     */
    protected boolean isLeafRun(CellNode run) {
        if (run.isBlank()) {
            if (run.getSpan() == getFieldCount()) {
                return true;
            }
            int i = run.getSpan() - 1;
            if (isCompact() && getField(i).isHidden()) {
                do {
                    i--;
                } while (run.getCell(i).isRowField());
            }
            if (((FilterItem) run.getCell(i)).isSorted()) {
                return true;
            }
            return ((ArRecord) getField(i)).isOutline() && isCompactField((ArRecord) getField(i));
        }
        // A run that is not isBlank, such as a total, is never a leaf.
        return false;
    }

    /**
     * A value line is an isBlank run that is not a filler, has a source index and sits on an axis
     * with fields, and either ends at the last field, ends in a cell that is not an item, is not
     * partial, or ends in a collapsed item.
     */
    protected boolean isValueRun(CellNode run) {
        int last = run.getSpan() - 1;
        return run.isBlank() && !run.isSelected() && getFieldCount() != 0 && run.getSourceIndex() != -1
                && (last == getFieldCount() - 1 || !(run.getCell(last) instanceof FilterItem) || !run.isPartial() || ((FilterItem) run.getCell(last)).isSorted());
    }

    /**
     * The same test as isValueRun, but also true on an axis with no fields or with only the values
     * node.
     */
    protected boolean isDataRun(CellNode run) {
        int last = run.getSpan() - 1;
        return run.isBlank() && !run.isSelected() && run.getSourceIndex() != -1 && (getFieldCount() == 0 || getFieldCount() == 1 && getField(0).isHidden() || last == getFieldCount() - 1
                || !(run.getCell(last) instanceof FilterItem) || !run.isPartial() || ((FilterItem) run.getCell(last)).isSorted());
    }

    /**
     * An unlocked isBlank run with a source index, partial, whose last cell is an item that is not
     * collapsed.
     */
    protected boolean isSplittable(CellNode run) {
        int last = run.getSpan() - 1;
        return !run.isLocked() && run.isBlank() && getFieldCount() != 0 && run.getSourceIndex() != -1 && run.getCell(last) instanceof FilterItem && run.isPartial()
                && !((FilterItem) run.getCell(last)).isSorted();
    }

    /**
     * A grand total, or the isBlank run of an axis without fields.
     */
    protected boolean isTotalRun(CellNode run) {
        return run.isGrandTotal() || run.isBlank() && getFieldCount() == 0;
    }

    /**
     * Searches positions from to to - 1 only, but answers the full size of items when no collapsed
     * item is there.
     */
    private int findCollapsedFrom(CellNode.CellList items, int from, int to) {
        int count = items.size();
        for (int i = from; i < to; i++) {
            PivotField4 item = items.fieldAt(i);
            if (!item.isRowField() && item instanceof FilterItem && ((FilterItem) item).isSorted()) {
                return i;
            }
        }
        return count;
    }

    /**
     * Walks every combination of visible, non-blank, non-calculated items that have a cache value,
     * depth first, skipping the values node, and writes each item's value into record at its cache
     * field. An item is taken only when the table has no data fields or the validator accepts it;
     * at the last field collectRuns builds the lines.
     */
    private void collectFromItems(PivotTable2.ItemArray record, CellNode.CellList items, int index, boolean full) {
        if (getField(index).isHidden()) {
            if (index == getFieldCount() - 1) {
                collectRuns(record, getPivotTable().getDataCells().itemCount(), full);
            } else {
                collectFromItems(record, items, index + 1, full);
            }
        } else {
            ArRecord field = (ArRecord) getField(index);
            for (int i = 0; i < field.getItemCount(); i++) {
                FilterItem item = ((ArRecord) getField(index)).getItem(i);
                items.setElement(index, item);
                if (!item.isHidden() && !item.isBlank() && !item.isSelected() && item.getColumn() != null && (emptyFlag || validator.accepts(this, items, index))) {
                    record.set(field.getPivotCache().getLegacyNewIndex(), item.getColumn());
                    if (index == getFieldCount() - 1) {
                        collectRuns(record, getPivotTable().getDataCells().itemCount(), full);
                    } else {
                        collectFromItems(record, items, index + 1, full);
                    }
                }
            }
        }
    }

    /**
     * Adds the lines that no record produced: every accepted combination of items when the other
     * axis has filtered fields, and the lines for calculated items under each line already built.
     */
    protected void addMissingRuns(boolean full) {
        ItemRangeCalc calc = getPivotTable().getDataCells();
        if (validator == null) {
            validator = getPivotTable().getCache().createArgCache(getPivotTable());
        }
        CellNode.CellList items = new CellNode.CellList();
        items.adjust(getFieldCount(), false);
        int[] positions = new int[getFieldCount()];
        PivotFieldAxis other = isRowMode() ? getPivotTable().getColAxis() : getPivotTable().getRowAxis();
        this.emptyFlag = calc.itemCount() == 0;
        if (isCompact()) {
            items.setElement(getLimit(), calc.getItemAt(0));
        }
        // The full combination walk runs only when the other axis has filtered fields and this
        // axis has fields.
        if (other.keyIndex >= 0 && getFieldCount() > 0) {
            PivotTable2.ItemArray record = new PivotTable2.ItemArray();
            record.resize(getPivotTable().getFieldCount(), true);
            collectFromItems(record, items, 0, full);
            finishRuns();
        }
        int runCount = runs.size();
        int itemCount = calc.itemCount();
        // calculated[i] holds the items of field i marked as calculated (isSelected) that are
        // visible or collapsed.
        FilterItem.FilterItemList[] calculated = new FilterItem.FilterItemList[getFieldCount()];
        int firstFiltered = getFieldCount();
        for (int i = 0; i < getFieldCount(); i++) {
            calculated[i] = new FilterItem.FilterItemList();
            if (!getField(i).isHidden()) {
                ArRecord field = (ArRecord) getField(i);
                // The collapse search for new lines starts at the first tabular field.
                if (i < firstFiltered && field.isTabular()) {
                    firstFiltered = i;
                }
                int n = field.getItemCount();
                for (int k = 0; k < n; k++) {
                    FilterItem item = field.getItem(k);
                    if (item.isSelected() && (!item.isHidden() || item.isSorted())) {
                        calculated[i].add((Object) item);
                    }
                }
            }
        }
        int seen = 0;
        int previousRun = -2;
        int previousLast = -2;
        for (int r = 0; r < runCount; r++) {
            CellNode run = runs.nodeAt(r);
            if (run.isBlank() && getFieldCount() != 0 && !run.isPlaceholder()) {
                // The first run starts from level -1, which reaches the calculated items of field
                // 0; later runs start at their column index, one lower when the previous run
                // directly before was shorter, and end at their last real field.
                int from = seen != 0 ? run.getColumnIndex() : -1;
                if (previousRun == r - 1 && previousLast < run.getSpan() - 1 && from > 0) {
                    from--;
                }
                int to = run.getSpan() - 1;
                if (getField(to).isHidden() && to > 0 && run.getCell(to - 1).isRowField()) {
                    to--;
                    for (; to > 0 && run.getCell(to - 1).isRowField(); to--) {
                    }
                }
                seen = 1;
                previousRun = r;
                previousLast = run.getSpan() - 1;
                // At each level whose next field has calculated items, the run's cells up to the
                // level are copied and each calculated item is placed at level + 1.
                for (int level = to; level >= from; level--) {
                    if (level < getFieldCount() - 1 && calculated[level + 1].size() > 0) {
                        for (int k = 0; k <= level; k++) {
                            items.setElement(k, run.getCell(k));
                        }
                        for (int c = 0; c < calculated[level + 1].size(); c++) {
                            items.setElement(level + 1, calculated[level + 1].get(c));
                            if (level != getFieldCount() - 2) {
                                for (int k = 0; k < getFieldCount(); k++) {
                                    positions[k] = -1;
                                }
                                // walk all item combinations of the fields below the calculated item
                                int f = level + 2;
                                while (f > level + 1) {
                                    PivotNodeBase entry = getField(f);
                                    if (entry.isHidden()) {
                                        int next = ++positions[f];
                                        if (next < itemCount) {
                                            items.setElement(f, getPivotTable().getDataCells().getItemAt(next));
                                            if (f < getFieldCount() - 1) {
                                                f++;
                                                positions[f] = -1;
                                                continue;
                                            }
                                            int collapsedAt = findCollapsedFrom(items, firstFiltered, f + 1);
                                            int checkAt = f;
                                            if (isCompact() && getLimit() == checkAt) {
                                                checkAt--;
                                            }
                                            if (itemCount != 0 && !validator.accepts(this, items, checkAt)) {
                                                continue;
                                            }
                                            buildRun(f + 1, checkAt, items, false, f >= collapsedAt, true, full);
                                            continue;
                                        }
                                        int current = f;
                                        f = current - 1;
                                        positions[current] = -1;
                                        continue;
                                    }
                                    ArRecord field = (ArRecord) entry;
                                    int p = field.nextVisibleIndex(positions[f]);
                                    if (p == -1) {
                                        int current = f;
                                        f = current - 1;
                                        positions[current] = -1;
                                        continue;
                                    }
                                    positions[f] = p;
                                    items.setElement(f, field.getItem(p));
                                    if (f < getFieldCount() - 1) {
                                        f++;
                                        positions[f] = -1;
                                        continue;
                                    }
                                    int collapsedAt = findCollapsedFrom(items, firstFiltered, f + 1);
                                    int checkAt = f;
                                    if (isCompact() && getLimit() == checkAt) {
                                        checkAt--;
                                    }
                                    if (itemCount != 0 && !validator.accepts(this, items, checkAt)) {
                                        continue;
                                    }
                                    buildRun(f + 1, checkAt, items, false, f >= collapsedAt, true, full);
                                }
                            } else {
                                // When the calculated item sits on the last field, the single line
                                // is built directly.
                                int collapsedAt = findCollapsedFrom(items, firstFiltered, level + 2);
                                int checkAt = level + 1;
                                if (isCompact() && getLimit() == checkAt) {
                                    checkAt--;
                                }
                                if (itemCount == 0 || validator.accepts(this, items, checkAt)) {
                                    buildRun(level + 2, checkAt, items, false, level + 1 >= collapsedAt, true, full);
                                }
                            }
                        }
                    }
                }
            }
        }
        items.reset();
    }

    /**
     * Keeps the runs that are not locked, or grand totals too when keepTotals is set, in their
     * order, then sets the depths again.
     */
    protected void compactRuns(boolean keepTotals) {
        int count = size();
        int kept = 0;
        for (int i = 0; i < count; i++) {
            CellNode run = runs.nodeAt(i);
            if (!run.isLocked() || keepTotals && run.isGrandTotal()) {
                runs.setElement(kept++, run);
            }
        }
        runs.adjust(kept, false);
        markCommonDepth();
    }

    /**
     * Runs only when a hidden item was marked; drops each run with a cell, before its first group
     * cell, that is neither enabled nor visible.
     */
    protected void removeHiddenRuns() {
        if (!needsRecheck) {
            return;
        }
        int count = size();
        int kept = 0;
        for (int r = 0; r < count; r++) {
            CellNode run = runs.nodeAt(r);
            int hidden = 0;
            for (int k = 0; k < run.getSpan(); k++) {
                PivotField4 item = run.getCell(k);
                if (item.isRowField()) {
                    break;
                }
                if (!item.isEnabled() && ((FilterItem) item).isHidden()) {
                    hidden = 1;
                    break;
                }
            }
            if (hidden == 0) {
                runs.setElement(kept++, run);
            }
        }
        runs.adjust(kept, false);
        markCommonDepth();
    }

    /**
     * For fields marked editable, adds the lines for items with no data: positions holds the last
     * item index seen at each level, the gaps between consecutive value lines are filled through
     * addItemRuns, and the items after the last value line are added at the end. A field that
     * sorts by value gets no gap lines.
     */
    protected void addEmptyItemRuns(boolean full) {
        int any = 0;
        boolean[] flags = new boolean[getFieldCount()];
        for (int i = 0; i < getFieldCount(); i++) {
            if (getField(i).isEditable()) {
                flags[i] = true;
                any = 1;
            }
        }
        if (any == 0) {
            return;
        }
        int[] positions = new int[getFieldCount()];
        for (int i = 0; i < getFieldCount(); i++) {
            positions[i] = -1;
        }
        int runCount = size();
        int started = 0;
        for (int r = 0; r < runCount; r++) {
            CellNode run = runs.nodeAt(r);
            if (isValueRun(run)) {
                if (started != 0) {
                    int level;
                    for (level = 0; level < run.getSpan(); level++) {
                        PivotField4 item = run.getCell(level);
                        if (item == null || item.isRowField() || positions[level] < item.getLegacyNewIndex()) {
                            break;
                        }
                    }
                    int k;
                    for (k = getFieldCount() - 1; k > level; k--) {
                        PivotNodeBase entry = getField(k);
                        if (positions[k] != -1 && entry.isEditable()) {
                            if (!entry.isHidden() && ((ArRecord) entry).isSortEnabled()) {
                                positions[k] = ((ArRecord) entry).getItemCount();
                            } else {
                                ArRecord field = (ArRecord) entry;
                                while (++positions[k] < field.getItemCount()) {
                                    addItemRuns(positions, k, full);
                                }
                            }
                        }
                    }
                    k++;
                    for (; k < getFieldCount(); k++) {
                        positions[k] = -1;
                    }
                }
                started = 1;
                for (int level = 0; level < run.getSpan(); level++) {
                    PivotNodeBase entry = getField(level);
                    if (positions[level] < run.getCell(level).getLegacyNewIndex()) {
                        if (entry.isEditable() && (entry.isHidden() || !((ArRecord) entry).isSortEnabled())) {
                            while (positions[level] + 1 < run.getCell(level).getLegacyNewIndex()) {
                                positions[level]++;
                                addItemRuns(positions, level, full);
                            }
                            positions[level]++;
                        } else {
                            positions[level] = run.getCell(level).getLegacyNewIndex();
                        }
                        if (level < getFieldCount() - 1) {
                            positions[level + 1] = -1;
                        }
                    }
                }
            }
        }
        for (int k = getFieldCount() - 1; k >= 0; k--) {
            if (positions[k] != -1 && getField(k).isEditable()) {
                ArRecord field = (ArRecord) getField(k);
                while (++positions[k] < field.getItemCount()) {
                    addItemRuns(positions, k, full);
                }
            }
        }
        finishRuns();
    }

    /**
     * Builds lines for the item at positions[level] and, while it is not the last field and the
     * item is not collapsed, for every item or data field of the next level. An item that is
     * hidden, calculated or without a cache value adds nothing. In compact form with the values
     * column below level, the fields between take inner nodes and one line is built per data
     * field.
     */
    private void addItemRuns(int[] positions, int level, boolean full) {
        FilterItem item = null;
        if (!getField(level).isHidden()) {
            item = ((ArRecord) getField(level)).getItem(positions[level]);
            if (item.isHidden() || item.isSelected() || item.getColumn() == null) {
                return;
            }
        }
        if (level != getFieldCount() - 1 && (item == null || !item.isSorted())) {
            if (getField(level + 1).isHidden()) {
                ItemRangeCalc calc = getPivotTable().getDataCells();
                for (int i = 0; i < calc.itemCount(); i++) {
                    positions[level + 1] = i;
                    addItemRuns(positions, level + 1, full);
                }
            } else {
                ArRecord field = (ArRecord) getField(level + 1);
                for (int i = 0; i < field.getItemCount(); i++) {
                    positions[level + 1] = i;
                    addItemRuns(positions, level + 1, full);
                }
            }
        } else {
            CellNode.CellList items = rowBuffer;
            for (int i = 0; i <= level; i++) {
                if (getField(i).isHidden()) {
                    items.setElement(i, getPivotTable().getDataCells().getItemAt(positions[i]));
                } else {
                    items.setElement(i, ((ArRecord) getField(i)).getItem(positions[i]));
                }
            }
            resultList.clear();
            if (isCompact() && getLimit() > level) {
                int limit = getLimit();
                for (int i = level + 1; i < limit; i++) {
                    items.setElement(i, getField(i).getInnerNode());
                }
                for (int i = 0; i < getPivotTable().getDataCells().itemCount(); i++) {
                    items.setElement(limit, getPivotTable().getDataCells().getItemAt(i));
                    buildRun(limit + 1, level, items, false, false, false, full);
                }
            } else {
                buildRun(level + 1, level, items, false, false, false, full);
            }
        }
    }

    /**
     * Numbers the runs by their place in the list, the order ItemSorter indexes values by.
     */
    protected void clearRuns() {
        runs.resetOrder();
    }

    /**
     * Gives the runs the build order of order: run i takes order[i], as clearRuns gives it i.
     */
    protected void setOrder(int[] order) {
        for (int i = Math.min(order.length, size()); --i >= 0;) {
            runs.nodeAt(i).setLegacyNewIndex(order[i]);
        }
    }

    /**
     * With two or more fields whose last one is not the values node, and not the pair values node
     * then field, adds total lines for each visible, non-blank item of the last field that
     * isColumnField, for each of the 11 functions it selects, one per data field in compact form.
     */
    protected void addCustomSubtotalRuns() {
        int count = getFieldCount();
        if (count >= 2) {
            PivotNodeBase entry = getField(count - 1);
            if (!entry.isHidden() && (count != 2 || !getField(0).isHidden())) {
                ArRecord field = (ArRecord) entry;
                if (field.hasAnySubtotal()) {
                    CellNode.CellList buffer = colBuffer;
                    int i = count - 1;
                    while (--i >= 0) {
                        if (i != keyColumn) {
                            buffer.setElement(i, getField(i).getInnerNode());
                        }
                    }
                    ItemRangeCalc calc = getPivotTable().getDataCells();
                    int itemCount = calc.itemCount();
                    for (int k = 0; k < field.getItemCount(); k++) {
                        FilterItem item = field.getItem(k);
                        if (!item.isHidden() && !item.isBlank() && item.isColumnField()) {
                            for (int function = 0; function < 11; function++) {
                                buffer.setElement(count - 1, item);
                                if (field.hasSubtotal(function)) {
                                    if (isCompact()) {
                                        for (int d = 0; d < itemCount; d++) {
                                            buffer.setElement(getLimit(), calc.getItemAt(d));
                                            findOrCreateTotalRun(CellNode.getPriority(function), true, count, false, buffer);
                                        }
                                    } else {
                                        findOrCreateTotalRun(CellNode.getPriority(function), true, count, false, buffer);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Sets the levels of the isBlank runs before each other run to the running maximum, which is
     * never reset, and the levels past the last other run to it as well. Levels 1, 3, 2, 0 for
     * runs blank, blank, other, blank become 3, 3, 2, 3.
     */
    protected void fillLevels(int[] levels) {
        int start = 0;
        int max = 0;
        int count = levels.length <= size() ? levels.length : size();
        for (int i = 0; i < count; i++) {
            if (runs.nodeAt(i).isBlank()) {
                if (levels[i] > max) {
                    max = levels[i];
                }
            } else {
                if (start < i) {
                    do {
                        levels[start] = max;
                    } while (++start < i);
                }
                start = i + 1;
            }
        }
        if (start < levels.length) {
            do {
                levels[start] = max;
                start++;
            } while (start < levels.length);
        }
    }

    public void tryAddField(PivotNodeBase field) {
        try {
            addField(field);
        } catch (NoValueException exception) {}
    }

    /**
     * Every cell of the new run is its field's inner node; the run is shared when the table's data
     * node sits on this axis.
     */
    public CellNode createEmptyRun(int type) {
        CellNode run = addRun(0, (short) type, 0);
        run.setShared(getPivotTable().getDataNode().getParent() == this);
        // A subtotal line is spilled, as findOrCreateRun builds it, unless applyValue reads it merged.
        run.setSpilled(run.isSubtotal());
        for (int i = 0; i < getFieldCount(); i++) {
            run.addCell(getField(i).getInnerNode());
        }
        return run;
    }

    /**
     * Lets each run lay itself out against this axis.
     */
    void attachRuns() {
        for (int i = 0; i < size(); i++) {
            getRun(i).updateLayout(this);
        }
    }

    public int getRunCount() {
        return size();
    }
}
