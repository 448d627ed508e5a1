package com.selnotia.ss.layout;

import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.RangeList;
import com.selnotia.spreadsheet.Sheet2;
import com.selnotia.spreadsheet.SheetDrawing;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedBase;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TypedList;

import java.util.ArrayList;

/**
 * A pivot table on a sheet: its range, its areas (rows, columns, page fields and the header
 * cells of the fields), its fields and data fields, its cache and the records it is built from,
 * and the labels and patterns of its totals. The data begin at the data row and column; the rows
 * above and the columns to the left hold the column and row lines.
 */
public class PivotTable extends SharedBase implements SelectionOwner {

    /**
     * One record of the source, by field: the value of each field at the index of its cache
     * field.
     */
    public static class Entry extends TypedList {
        public Entry() {
            super(CacheValue.class);
        }
    }

    /**
     * The data fields of the table, in order.
     */
    public static class DataItemList {
        private final ArrayList<PivotDataItem> items = new ArrayList<PivotDataItem>();

        public int getFieldCount() {
            return items.size();
        }

        public PivotDataItem getFieldAt(int index) {
            return items.get(index);
        }

        public PivotDataItem getItem(int index) {
            return index >= 0 && index < items.size() ? items.get(index) : null;
        }

        public void add(PivotDataItem item) {
            items.add(item);
        }
    }

    private static final String[] FUNCTION_NAMES = { "Sum", "Count", "Average", "Max", "Min", "Product",
            "Count Numbers", "StdDev", "StdDevp", "Var", "Varp" };

    private final Sheet2 book;
    private final SheetDrawing drawing;
    private final CacheOwner cacheOwner;
    private final PivotCache cache;
    private final PivotDataSource dataSource;
    private final PivotContext context = new PivotContext();
    private final PivotFieldArea rowArea;
    private final PivotFieldArea columnArea;
    private final DataFieldArea dataArea;
    private final PivotFieldArea fieldArea;
    private final ArrayList<PivotField> fields = new ArrayList<PivotField>();
    private final DataItemList dataItems = new DataItemList();
    private final PivotCache.DataField dataField = new PivotCache.DataField();
    private final FormatTable formatTable;
    private final CellRange3 range = new CellRange3();
    private final CellRange3 selectionRange = new CellRange3();
    private final RangeList ranges = new RangeList();
    private PivotArea activeArea;
    private String caption = "";
    private int dataRow;
    private int dataColumn;
    private boolean autoFilter;
    private boolean dirty;
    private boolean showDrawing = true;
    private boolean layoutChanged;
    private boolean rowGrandTotal = true;
    private boolean columnGrandTotal = true;
    private com.selnotia.util.MutableCharBuffer blankLabel;
    private String totalLabel = "Total";
    private String grandTotalLabel = "Grand Total";

    public PivotTable(Sheet2 book, SheetDrawing drawing, CacheOwner cacheOwner, PivotCache cache,
            PivotDataSource dataSource, FormatTable formatTable) {
        this.book = book;
        this.drawing = drawing;
        this.cacheOwner = cacheOwner;
        this.cache = cache;
        this.dataSource = dataSource;
        this.formatTable = formatTable;
        rowArea = new PivotFieldArea(this, true);
        columnArea = new PivotFieldArea(this, false);
        dataArea = new DataFieldArea(this);
        fieldArea = new PivotFieldArea(this, true);
        activeArea = columnArea;
    }

    @Override
    protected Mutable createCopy(CopyInfo copyInfo) {
        return new PivotTable(book, drawing, cacheOwner, cache, dataSource, formatTable);
    }

    /**
     * The copy of the table within the copy operation.
     */
    public Mutable copy(CopyInfo copyInfo) {
        return (Mutable) getCopy(copyInfo);
    }

    public Sheet2 getBook() {
        return book;
    }

    public SheetDrawing getDrawing() {
        return drawing;
    }

    public CacheOwner getCacheOwner() {
        return cacheOwner;
    }

    private com.selnotia.util.EngineContext nameContext;

    /**
     * The context that names of the table's fields are compared in.
     */
    public com.selnotia.util.EngineContext getNameContext() {
        return nameContext;
    }

    public void setNameContext(com.selnotia.util.EngineContext context) {
        nameContext = context;
    }

    public PivotCache getCache() {
        return cache;
    }

    public PivotDataSource getDataSource() {
        return dataSource;
    }

    public PivotContext getContext() {
        return context;
    }

    // ─── areas ───

    public PivotFieldArea getRowArea() {
        return rowArea;
    }

    public PivotFieldArea getColumnArea() {
        return columnArea;
    }

    public DataFieldArea getDataArea() {
        return dataArea;
    }

    /**
     * The area of the field header cells.
     */
    public PivotFieldArea getFieldArea() {
        return fieldArea;
    }

    /**
     * The area of the axis: 1 rows, 2 columns, 3 page fields; the header area for any other.
     */
    public PivotArea getArea(short axis) {
        switch (axis) {
            case 1:
                return rowArea;
            case 2:
                return columnArea;
            case 3:
                return dataArea;
            default:
                return fieldArea;
        }
    }

    /**
     * The area that shows the data placeholder.
     */
    public PivotArea getActiveArea() {
        return activeArea;
    }

    public void setActiveArea(PivotArea area) {
        activeArea = area;
    }

    // ─── fields ───

    public void addField(PivotField field) {
        field.setLegacyNewIndex(fields.size());
        fields.add(field);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public PivotField getField(int index) {
        return fields.get(index);
    }

    /**
     * The field of the cache field; null when the table has none.
     */
    public PivotCell getCell(CacheField cacheField) {
        int index = cache.indexOfField(cacheField);
        return index >= 0 && index < fields.size() ? fields.get(index) : null;
    }

    /**
     * The field whose caption is the name; -1 when there is none.
     */
    public int indexOfField(TextBuffer name) {
        for (int i = 0; i < fields.size(); i++) {
            Object caption = fields.get(i).getValue();
            if (caption != null && caption.toString().equalsIgnoreCase(name.toString()))
                return i;
        }
        return -1;
    }

    public PivotCell getFieldCell(int index) {
        return getField(index);
    }

    /**
     * The entry that stands for the data fields.
     */
    public PivotCache.DataField getDataField() {
        return dataField;
    }

    public PivotCell getDataFieldCell() {
        return null;
    }

    public void addDataItem(PivotDataItem item) {
        dataItems.add(item);
    }

    public DataItemList getDataItems() {
        return dataItems;
    }

    public DataItemList getDataFields() {
        return dataItems;
    }

    // ─── ranges ───

    public CellRange3 getRange() {
        return range;
    }

    /**
     * The ranges the table covers on its sheet.
     */
    public RangeList getRanges() {
        return ranges;
    }

    /**
     * The range the table was asked to cover.
     */
    public CellRange3 getSelectionRange() {
        return selectionRange;
    }

    /**
     * Places the table: the range becomes both its range and the range asked for.
     */
    public void setTarget(CellRange3 target) {
        range.set(target);
        selectionRange.set(target);
        ranges.clear();
        ranges.add(new CellRange3(target));
        dirty = true;
    }

    public int getFirstRow() {
        return range.getFirstRow();
    }

    public int getLastRow() {
        return range.getLastRow();
    }

    public int getRowCount() {
        return range.getRowCount();
    }

    public int getDataRow() {
        return dataRow;
    }

    public int getDataColumn() {
        return dataColumn;
    }

    public void setDataOrigin(int row, int column) {
        dataRow = row;
        dataColumn = column;
    }

    // ─── state ───

    public boolean isAutoFilterEnabled() {
        return autoFilter;
    }

    public void setAutoFilterEnabled(boolean enabled) {
        autoFilter = enabled;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isShowDrawing() {
        return showDrawing;
    }

    public void setShowDrawing(boolean show) {
        showDrawing = show;
    }

    public boolean isLayoutChanged() {
        return layoutChanged;
    }

    public void setLayoutChanged(boolean changed) {
        layoutChanged = changed;
    }

    public boolean hasRowGrandTotal() {
        return rowGrandTotal;
    }

    public boolean hasColumnGrandTotal() {
        return columnGrandTotal;
    }

    public void setGrandTotals(boolean rows, boolean columns) {
        rowGrandTotal = rows;
        columnGrandTotal = columns;
    }

    public boolean showsAllItems() {
        return context.isShowAll();
    }

    /**
     * Whether the record passes the table's filters: every value of a field of the table must
     * be a value the field shows.
     */
    public boolean applyEntry(Entry entry) {
        for (int i = 0; i < fields.size(); i++) {
            PivotField field = fields.get(i);
            if (field.getArea() == null || field.getFieldCache() == null)
                continue;
            int index = field.getFieldCache().getLegacyNewIndex();
            if (index >= entry.size())
                continue;
            CacheValue value = (CacheValue) entry.get(index);
            if (value == null)
                continue;
            PivotValue shown = field.getValueForCacheIndex(value.getLegacyNewIndex());
            if (shown != null && shown.isFiltered() && !showsAllItems())
                return false;
        }
        return true;
    }

    /**
     * Marks the table to be laid out again.
     */
    public void refresh() {
        dirty = true;
        layoutChanged = true;
    }

    public void refreshAll() {
        refresh();
        for (int i = 0; i < fields.size(); i++)
            fields.get(i).setReload(true);
    }

    // ─── labels and patterns ───

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * The label of blank items; null when none is set.
     */
    public com.selnotia.util.MutableCharBuffer getBlankLabel() {
        return blankLabel;
    }

    public void setBlankLabel(com.selnotia.util.MutableCharBuffer label) {
        blankLabel = label;
    }

    public com.selnotia.util.MutableCharBuffer getDefaultBlankLabel() {
        return new com.selnotia.util.MutableCharBuffer("(blank)");
    }

    public String getTotalLabel() {
        return totalLabel;
    }

    public String getGrandTotalLabel() {
        return grandTotalLabel;
    }

    public void setTotalLabels(String total, String grandTotal) {
        totalLabel = total;
        grandTotalLabel = grandTotal;
    }

    /**
     * The name of a summary function, "Sum" for 0.
     */
    public String getFunctionName(int function) {
        return function >= 0 && function < FUNCTION_NAMES.length ? FUNCTION_NAMES[function] : "";
    }

    /**
     * The label of a field total: the item followed by "Total".
     */
    public String getSubtotalPattern() {
        return "{0} " + totalLabel;
    }

    /**
     * The label of a field total by a function: the item followed by the function.
     */
    public String getFunctionSubtotalPattern() {
        return "{0} {1}";
    }

    /**
     * The label of a data field total of an item: the item followed by the data field.
     */
    public String getDataSubtotalPattern() {
        return "{0} {1}";
    }

    /**
     * The label of the grand total of a data field.
     */
    public String getDataTotalPattern() {
        return "Total {0}";
    }

    /**
     * The default name of a data field by a function: the function followed by the field.
     */
    public String getFunctionPattern(short function) {
        return getFunctionName(function) + " of {0}";
    }

    // ─── formats ───

    public FormatTable getFormatTable() {
        return formatTable;
    }

    public CellFormatSource getFormatSource() {
        return formatTable;
    }
}
