package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The row or the column axis of a pivot table. While the table is refreshed it collects one item
 * for each combination of items of its fields that a record shows, adds the subtotal and grand
 * total items, sorts them and turns them into the lines it writes beside or above the data. Lines
 * read from a file are kept until the next refresh.
 */
public class PivotAxis extends PivotFieldArea implements PivotItemList {
    private final boolean rowAxis;
    /**
     * The items collected from the records, by key.
     */
    private final HashMap<String, AxisItem> collected = new HashMap<String, AxisItem>();
    private final ArrayList<AxisItem> items = new ArrayList<AxisItem>();
    /**
     * The lines of the axis: one for each item and shown data field.
     */
    private final ArrayList<StyleHolder> lines = new ArrayList<StyleHolder>();
    private int[] order;
    private boolean expanded = true;
    private boolean collecting;
    private final PivotFilterSpec.NumberFormatText numberFormat = new PivotFilterSpec.NumberFormatText();

    PivotAxis(PivotTable2 table, boolean rowAxis) {
        super(table, rowAxis ? "Drop Row Fields Here" : "Drop Column Fields Here");
        this.rowAxis = rowAxis;
    }

    @Override
    protected Mutable createCopy(CopyInfo copyInfo) {
        return new PivotAxis((PivotTable2) getTable().getCopy(copyInfo), rowAxis);
    }

    @Override
    protected void copyFrom(Const source, CopyInfo copyInfo) {
        PivotAxis from = (PivotAxis) source;
        this.order = from.order != null ? from.order.clone() : null;
        this.expanded = from.expanded;
        this.numberFormat.setFormat(from.numberFormat.getFormat());
        super.copyFrom(source, copyInfo);
    }

    @Override
    protected short getFieldType() {
        return rowAxis ? (short) 1 : (short) 2;
    }

    /**
     * A field coming from no area with no items loads them here, before it is notified.
     */
    @Override
    protected void moveField(PivotFieldArea oldArea, PivotNodeBase node, int position, boolean onLoad) throws XlsException {
        PivotFieldArea previousParent = node.getParent();
        super.moveField(oldArea, node, position, false);
        if (previousParent == null && node instanceof PivotField && ((PivotField) node).getItemCount() == 0)
            ((PivotField) node).refreshItems();
        if (onLoad)
            node.notifyChanged();
    }

    public boolean isRowAxis() {
        return rowAxis;
    }

    @Override
    public PivotFilterSpec.NumberFormatText getNumberFormat() {
        return numberFormat;
    }

    /* ---- fields ---- */

    /**
     * The fields of the axis other than the data node, in order.
     */
    private ArrayList<PivotField> getItemFields() {
        ArrayList<PivotField> fields = new ArrayList<PivotField>();
        for (int i = 0; i < getChildCount(); i++) {
            PivotNodeBase node = getChildAt(i);
            if (node instanceof PivotField)
                fields.add((PivotField) node);
        }
        return fields;
    }

    /**
     * True when the data node sits on this axis and more than one data field is shown.
     */
    private boolean showsDataFields() {
        return indexOfField(getTable().getDataNode()) >= 0 && getTable().getDataCells().itemCount() > 1;
    }

    /**
     * True when the data node sits on this axis, so that the data fields take one of its levels.
     */
    public boolean isCompact() {
        return indexOfField(getTable().getDataNode()) >= 0;
    }

    private boolean hasCompactFields() {
        ArrayList<PivotField> fields = getItemFields();
        for (int i = 0; i < fields.size(); i++) {
            if (!fields.get(i).isCompact())
                return false;
        }
        return !fields.isEmpty();
    }

    /**
     * True when some field of the axis shows subtotals.
     */
    public boolean showsSubtotals() {
        ArrayList<PivotField> fields = getItemFields();
        for (int i = 0; i < fields.size() - 1; i++) {
            if (fields.get(i).hasSubtotals())
                return true;
        }
        return false;
    }

    /**
     * True when the axis shows a grand total line: the row axis shows the total row, the column
     * axis the total column.
     */
    private boolean showsGrandTotal() {
        return rowAxis ? getTable().isColTotals() : getTable().isRowTotals();
    }

    /**
     * True when the table keeps formats for the lines of the axis.
     */
    public boolean hasFormats() {
        return !lines.isEmpty() && getTable().getViewCount() > 0;
    }

    /* ---- collecting ---- */

    /**
     * Drops the items of the last refresh.
     */
    @Override
    protected void reset() {
        super.reset();
        collected.clear();
        items.clear();
        lines.clear();
    }

    /**
     * Forgets the lines read from the file, so that the next refresh builds them.
     */
    public void resetLoaded() {
        lines.clear();
    }

    public void startCollect() {
        collected.clear();
        items.clear();
        collecting = true;
    }

    public void finishCollect() {
        collecting = false;
        items.clear();
        items.addAll(collected.values());
    }

    /**
     * True when every field of the axis shows the item the record has for it.
     */
    public boolean matchesRecord(PivotTable2.ItemArray record) {
        ArrayList<PivotField> fields = getItemFields();
        for (int i = 0; i < fields.size(); i++) {
            PivotField field = fields.get(i);
            SharedItem value = (SharedItem) record.get(field.getPivotCache().getLegacyNewIndex());
            PivotItem item = value != null ? field.findItem(value.getLegacyNewIndex()) : null;
            if (item != null && !isItemAllowed(field, item))
                return false;
        }
        return true;
    }

    /**
     * The items that the record adds to: its leaf item and, when full, the subtotals of the
     * fields that show them and the grand total.
     */
    public AxisItem.List collectRuns(PivotTable2.ItemArray record, int dataFieldCount, boolean full) {
        ArrayList<PivotField> fields = getItemFields();
        int[] key = new int[fields.size()];
        for (int i = 0; i < key.length; i++) {
            PivotField field = fields.get(i);
            SharedItem value = (SharedItem) record.get(field.getPivotCache().getLegacyNewIndex());
            key[i] = value != null ? value.getLegacyNewIndex() : -1;
        }
        AxisItem.List result = new AxisItem.List();
        result.add(findOrAdd(key, key.length, (short) 0, true));
        if (full && key.length > 0) {
            for (int level = 0; level < key.length - 1; level++) {
                if (fields.get(level).hasSubtotals())
                    result.add(findOrAdd(key, level + 1, (short) 1, false));
            }
            if (showsGrandTotal())
                result.add(findOrAdd(key, 0, (short) 13, false));
        }
        return result;
    }

    private AxisItem findOrAdd(int[] key, int length, short type, boolean leaf) {
        StringBuilder id = new StringBuilder().append(type).append(':');
        for (int i = 0; i < length; i++)
            id.append(key[i]).append(',');
        String name = id.toString();
        AxisItem item = collected.get(name);
        if (item == null) {
            item = new AxisItem(Arrays.copyOf(key, length), type, leaf);
            collected.put(name, item);
            if (!collecting)
                items.add(item);
        }
        return item;
    }

    /**
     * Makes sure the axis has its total items; with no field the axis has a single item.
     */
    public void applyTotals(boolean full) {
        if (items.isEmpty())
            items.add(findOrAdd(new int[0], 0, (short) 0, true));
        buildLines();
    }

    /**
     * Rebuilds the items after calculated items changed them.
     */
    public void applyGroups(boolean full) {
        applyTotals(full);
    }

    public void rebuildGroups() {
        sort();
    }

    /**
     * Orders the items: by the item order of each field, a subtotal after (or, for a field that
     * shows it at the top, before) the items it adds up, and the grand total last.
     */
    public void sort() {
        final ArrayList<PivotField> fields = getItemFields();
        items.sort(new Comparator<AxisItem>() {
            @Override
            public int compare(AxisItem a, AxisItem b) {
                if (a.isGrandTotal() != b.isGrandTotal())
                    return a.isGrandTotal() ? 1 : -1;
                int common = Math.min(a.getDepth(), b.getDepth());
                for (int level = 0; level < common; level++) {
                    int result = compareItems(fields.get(level), a.getKey(level), b.getKey(level));
                    if (result != 0)
                        return result;
                }
                if (a.getDepth() == b.getDepth())
                    return 0;
                // One covers the other: the subtotal goes after its items, unless its field shows
                // subtotals at the top.
                AxisItem total = a.getDepth() < b.getDepth() ? a : b;
                boolean top = total.getDepth() > 0 && fields.get(total.getDepth() - 1).isSubtotalTop() && getTable().isOutline();
                int sign = total == a ? 1 : -1;
                return top ? -sign : sign;
            }
        });
        for (int i = 0; i < items.size(); i++)
            items.get(i).setPosition(i);
        buildLines();
    }

    /**
     * Compares the shared items a and b of field by the field's sort order: the order of its
     * items, or their values ascending or descending.
     */
    private int compareItems(PivotField field, int a, int b) {
        if (a == b)
            return 0;
        int sortType = field.getSortType();
        if (sortType == 1 || sortType == 2) {
            CacheField cacheField = field.getPivotCache();
            int result = compareValues(a >= 0 && a < cacheField.getSizeCount() ? cacheField.peekItem(a) : null,
                    b >= 0 && b < cacheField.getSizeCount() ? cacheField.peekItem(b) : null);
            if (result != 0)
                return sortType == 2 ? -result : result;
        }
        return Integer.compare(positionOf(field, a), positionOf(field, b));
    }

    private static int positionOf(PivotField field, int sharedIndex) {
        for (int i = 0; i < field.getItemCount(); i++) {
            PivotItem item = field.getItem(i);
            if (item.isFirstColumn() && item.getIndex() == sharedIndex)
                return i;
        }
        return Integer.MAX_VALUE - 1 + (sharedIndex < 0 ? 1 : 0);
    }

    /**
     * Numbers and dates first by value, then text ignoring case, then booleans, errors and
     * missing values.
     */
    static int compareValues(SharedItem a, SharedItem b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb)
            return Integer.compare(ra, rb);
        if (ra == 0 || ra == 2)
            return Double.compare(a.getNumber(), b.getNumber());
        if (ra == 1)
            return a.toString().compareToIgnoreCase(b.toString());
        return 0;
    }

    private static int rank(SharedItem item) {
        if (item == null || item.isMissingItem())
            return 4;
        if (item.isNumber() || item.isDate())
            return 0;
        if (item.isText())
            return 1;
        if (item.isBool())
            return 2;
        return 3;
    }

    /**
     * Builds the lines from the sorted items: one for each item, or one for each item and data
     * field when the data fields are shown on this axis.
     */
    private void buildLines() {
        lines.clear();
        int dataCount = showsDataFields() ? getTable().getDataCells().itemCount() : 1;
        StyleHolder previous = null;
        for (int i = 0; i < items.size(); i++) {
            AxisItem item = items.get(i);
            for (int d = 0; d < dataCount; d++) {
                AxisItem line = dataCount == 1 ? item : item.forDataField(d);
                line.setItemIndex(dataCount == 1 ? 0 : d);
                int repeat = 0;
                if (previous instanceof AxisItem) {
                    AxisItem before = ((AxisItem) previous).getBase();
                    while (repeat < before.getDepth() && repeat < item.getDepth() && before.getKey(repeat) == item.getKey(repeat))
                        repeat++;
                }
                line.setRowIndex(repeat);
                for (int level = repeat; level < item.getDepth(); level++)
                    line.setItem(level, item.getKey(level), null);
                lines.add(line);
                previous = line;
            }
        }
    }

    /* ---- items ---- */

    /**
     * The number of lines of the axis.
     */
    public int getRunCount() {
        return lines.size();
    }

    public StyleHolder getItemAt(int index) {
        return lines.get(index);
    }

    public StyleHolder getLine(int index) {
        while (lines.size() <= index)
            lines.add(new StyleHolder((short) 0));
        return lines.get(index);
    }

    /**
     * The item of line index.
     */
    public AxisItem getRun(int index) {
        StyleHolder line = lines.get(index);
        return line instanceof AxisItem ? (AxisItem) line : null;
    }

    @Override
    public PivotNodeBase getItem(int index) {
        return getField(index);
    }

    /**
     * Appends a line read from the file.
     */
    public StyleHolder createEmptyRun(short type) {
        StyleHolder line = new StyleHolder(type);
        lines.add(line);
        return line;
    }

    /**
     * The number of cells the lines take along the axis.
     */
    public int getItemSpan() {
        return lines.size();
    }

    /**
     * True when the items of item are all shown: none of them is hidden or collapsed.
     */
    public boolean isItemVisible(AxisItem item) {
        ArrayList<PivotField> fields = getItemFields();
        AxisItem base = item.getBase();
        for (int level = 0; level < base.getDepth() && level < fields.size(); level++) {
            PivotItem pivotItem = fields.get(level).findItem(base.getKey(level));
            if (pivotItem != null && (pivotItem.isHidden() || (!expanded && level < base.getDepth() - 1 && !pivotItem.isShowDetails())))
                return false;
        }
        return true;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setOrder(int[] order) {
        this.order = order != null ? order.clone() : null;
        if (this.order != null && this.order.length == lines.size()) {
            ArrayList<StyleHolder> sorted = new ArrayList<StyleHolder>(lines.size());
            for (int i = 0; i < this.order.length; i++)
                sorted.add(lines.get(this.order[i]));
            lines.clear();
            lines.addAll(sorted);
        }
    }

    /**
     * The line that shows the items of nodes (a list parallel to items), for dataField; -1 when
     * no line shows exactly those items. Fields of the axis that nodes leaves out must be totaled.
     */
    public int findPosition(PivotFieldInfoNode dataField, PivotNodeBase.PivotNodeList nodes, PivotItem.FilterItemList items) {
        ArrayList<PivotField> fields = getItemFields();
        int[] key = new int[fields.size()];
        int depth = 0;
        for (int level = 0; level < fields.size(); level++) {
            int found = -1;
            for (int i = 0; i < nodes.size(); i++) {
                if (nodes.getNodeAt(i) == fields.get(level)) {
                    found = items.itemAt(i).getIndex();
                    break;
                }
            }
            if (found < 0)
                break;
            key[level] = found;
            depth++;
        }
        for (int level = depth; level < fields.size(); level++) {
            for (int i = 0; i < nodes.size(); i++) {
                if (nodes.getNodeAt(i) == fields.get(level))
                    return -1;
            }
        }
        int dataIndex = showsDataFields() ? getTable().getDataCells().positionOf((PivotNodeBase) dataField) : -1;
        for (int i = 0; i < lines.size(); i++) {
            AxisItem line = getRun(i);
            if (line == null)
                continue;
            AxisItem base = line.getBase();
            boolean kind = depth == fields.size() ? !base.isTotal() : depth == 0 ? base.isGrandTotal() || fields.isEmpty() : base.getItemType() == 1;
            if (kind && base.matches(key, depth) && (dataIndex < 0 || line.getColIndex() == dataIndex))
                return i;
        }
        return -1;
    }

    /* ---- layout ---- */

    @Override
    protected void layout() throws XlsException {
        super.layout();
        PivotTable2 table = getTable();
        int levels = Math.max(getChildCount(), 1);
        int count = lines.size();
        if (rowAxis) {
            int firstRow = table.getFirstDataRow();
            int firstCol = table.getRange().getFirstCol();
            int lastCol = Math.max(firstCol, table.getFirstDataCol() - 1);
            setExtent(firstRow - 1, firstCol, firstRow + Math.max(count, 1) - 1, lastCol);
            setArea(firstRow, firstCol, firstRow + Math.max(count, 1) - 1, lastCol);
            for (int i = 0; i < getChildCount(); i++)
                mapCell(firstRow - 1, Math.min(firstCol + i, lastCol));
        } else {
            int firstCol = table.getFirstDataCol();
            int lastRow = table.getFirstDataRow() - 1;
            int firstRow = Math.max(table.getRange().getFirstRow(), lastRow - levels + 1);
            setExtent(firstRow - 1 >= 0 ? firstRow - 1 : firstRow, firstCol, lastRow, firstCol + Math.max(count, 1) - 1);
            setArea(firstRow, firstCol, lastRow, firstCol + Math.max(count, 1) - 1);
            for (int i = 0; i < getChildCount(); i++)
                mapCell(firstRow - 1 >= 0 ? firstRow - 1 : firstRow, firstCol + i);
        }
    }

    /**
     * Writes the field names and, for each line, the items it shows or the caption of its total.
     */
    @Override
    protected void refreshCells() {
        SheetImpl sheet = getOutputSheet();
        PivotTable2 table = getTable();
        if (sheet == null || lines.isEmpty())
            return;
        ArrayList<PivotField> fields = getItemFields();
        boolean compact = hasCompactFields() && rowAxis;
        for (int i = 0; i < getChildCount() && i < getFieldMap().getCount(); i++) {
            PivotNodeBase node = getChildAt(i);
            if (!compact || i == 0) {
                com.selnotia.spreadsheet.CellRange2 cell = getFieldMap().getRangeAt(i);
                sheet.setCellObjectStyled(cell.getFirstRow(), cell.getFirstCol(), node.getName(), null, false);
            }
        }
        for (int line = 0; line < lines.size(); line++) {
            AxisItem item = getRun(line);
            if (item == null)
                continue;
            AxisItem base = item.getBase();
            int start = item.getRowIndex();
            int depth = base.getDepth();
            if (base.isGrandTotal() || (base.isLeaf() && depth == 0 && !fields.isEmpty())) {
                writeLabel(sheet, line, 0, new TextBuffer(table.getGrandTotalText()));
                continue;
            }
            for (int level = start; level < depth; level++) {
                TextBuffer text = itemText(fields.get(level), base.getKey(level));
                if (base.getItemType() == 1 && level == depth - 1)
                    text.append(" " + table.getTotalText());
                writeLabel(sheet, line, compact ? 0 : level, text);
            }
            if (showsDataFields()) {
                PivotField3 dataField = (PivotField3) table.getDataCells().getNodeAt(item.getColIndex());
                writeLabel(sheet, line, Math.min(depth, Math.max(getChildCount() - 1, 0)), dataField.getName(true));
            }
        }
    }

    private void writeLabel(SheetImpl sheet, int line, int level, TextBuffer text) {
        PivotTable2 table = getTable();
        int row;
        int col;
        if (rowAxis) {
            row = table.getFirstDataRow() + line;
            col = table.getRange().getFirstCol() + level;
        } else {
            row = getArea().getFirstRow() + level;
            col = table.getFirstDataCol() + line;
        }
        if (row <= 1048575 && col <= 16383)
            sheet.setCellObjectStyled(row, col, text, null, false);
    }

    /**
     * The text of the shared item index of field: the name of its pivot item, else its value.
     */
    private static TextBuffer itemText(PivotField field, int index) {
        PivotItem item = field.findItem(index);
        if (item != null && item.getName() != null)
            return new TextBuffer(item.getName());
        CacheField cacheField = field.getPivotCache();
        if (index >= 0 && index < cacheField.getSizeCount())
            return new TextBuffer(cacheField.peekItem(index).toString());
        return new TextBuffer("(blank)");
    }

    @Override
    protected boolean setSelection(int firstRow, int firstCol, int lastRow, int lastCol) throws XlsException {
        return isInArea(firstRow, firstCol) && isInArea(lastRow, lastCol);
    }

    @Override
    protected void clearDrawings() throws XlsException {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).detachLinkedObject();
    }
}
