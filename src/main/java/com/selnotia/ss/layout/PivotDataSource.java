package com.selnotia.ss.layout;

import java.util.ArrayList;

/**
 * The records a pivot table is built from: the cache fields, one value of each field per
 * record, the selections made on the items, and the calculated fields past the source fields.
 */
public class PivotDataSource {
    private final ArrayList<PivotFieldCache> fields = new ArrayList<PivotFieldCache>();
    private final ArrayList<Selection> selections = new ArrayList<Selection>();
    private int extraFieldCount;

    public void addField(PivotFieldCache field) {
        fields.add(field);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public PivotFieldCache getFieldCache(int index) {
        return fields.get(index);
    }

    /**
     * The number of records: the number of values of the first field.
     */
    public int getRecordCount() {
        return fields.isEmpty() ? 0 : fields.get(0).getRecordCount();
    }

    public void addSelection(Selection selection) {
        selections.add(selection);
    }

    public int getSelectionCount() {
        return selections.size();
    }

    public Selection getSelection(int index) {
        return selections.get(index);
    }

    /**
     * The number of calculated fields.
     */
    public int getExtraFieldCount() {
        return extraFieldCount;
    }

    public void setExtraFieldCount(int count) {
        extraFieldCount = count;
    }

    /**
     * The filter that partial lines of the table are checked against.
     */
    public ItemFilters.RangeSearcher createFilter(PivotTable table) {
        return new ItemFilters.RangeSearcher(table);
    }
}
