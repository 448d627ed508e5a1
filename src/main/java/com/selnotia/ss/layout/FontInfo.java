package com.selnotia.ss.layout;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.MutableCharBuffer;

/**
 * A pivot field of a table as its values see it: the table it stands in, how its values are
 * sorted (by label or by a data field, in source order, ascending or descending, automatically
 * or by hand), whether its items are collapsed, and which value is selected.
 */
public class FontInfo extends PivotField {
    private final PivotTable table;
    private boolean autoSort = true;
    private boolean sortByLabel = true;
    private boolean descending;
    private boolean sourceOrder;
    private boolean sorting;
    private boolean collapsed;
    private boolean hasFilteredItems;
    private boolean hasManualItems;
    private PivotDataItem sortField;
    private final SortValues sortValues = new SortValues();
    private PivotValue selectedValue;

    /**
     * The values that the items of a field are sorted by when a data field sorts them, by the
     * index of the item in the cache field.
     */
    public static class SortValues {
        private double[] values = new double[0];

        public double valueAt(int index) {
            return index >= 0 && index < values.length ? values[index] : 0;
        }

        public void setValue(int index, double value) {
            if (index >= values.length) {
                double[] grown = new double[Math.max(index + 1, values.length * 2)];
                System.arraycopy(values, 0, grown, 0, values.length);
                values = grown;
            }
            values[index] = value;
        }
    }

    public FontInfo(PivotTable table, PivotFieldCache fieldCache) {
        super(fieldCache);
        this.table = table;
    }

    public PivotTable getTable() {
        return table;
    }

    /**
     * The owner whose symbols and collation the labels of the values follow.
     */
    public CacheOwner getCacheOwner() {
        return table.getCacheOwner();
    }

    public int getItemCount() {
        return getValueCount();
    }

    public boolean isAutoSort() {
        return autoSort;
    }

    public void setAutoSort(boolean autoSort) {
        this.autoSort = autoSort;
    }

    public boolean isSortingByLabel() {
        return sortByLabel;
    }

    public void setSortingByLabel(boolean byLabel) {
        this.sortByLabel = byLabel;
    }

    public boolean isDescending() {
        return descending;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public boolean isSourceOrder() {
        return sourceOrder;
    }

    public void setSourceOrder(boolean sourceOrder) {
        this.sourceOrder = sourceOrder;
    }

    /**
     * True while the values are being sorted; values cannot be moved then.
     */
    public boolean isSorting() {
        return sorting;
    }

    public void setSorting(boolean sorting) {
        this.sorting = sorting;
    }

    /**
     * The data field whose totals sort the values; null to sort by the values themselves.
     */
    public PivotDataItem getSortField() {
        return sortField;
    }

    public void setSortField(PivotDataItem sortField) {
        this.sortField = sortField;
    }

    public SortValues getSortValues() {
        return sortValues;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean hasFilteredItems() {
        return hasFilteredItems;
    }

    public void setHasFilteredItems(boolean value) {
        hasFilteredItems = value;
    }

    public boolean hasManualItems() {
        return hasManualItems;
    }

    public void setHasManualItems(boolean value) {
        hasManualItems = value;
    }

    /**
     * Moves the value at the index to the position; the values between shift by one.
     */
    public void moveItem(int position, int index) {
        PivotValue.PivotValueList values = getValueList();
        if (index == position || index < 0 || index >= values.size())
            return;
        Object value = values.getAt(index);
        values.removeRange(index, 1);
        values.insert(value, position);
    }

    /**
     * The position of the value among the field's values; -1 when it is not one of them.
     */
    public int indexOf(PivotDatum value) {
        return indexOfValue(value);
    }

    /**
     * The value selected on the field; null when none is.
     */
    public PivotValue getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(PivotValue value) {
        selectedValue = value;
    }

    /**
     * The value the field shows: its selected value.
     */
    @Override
    public PivotValue getValue() {
        return selectedValue;
    }

    /**
     * The text of a number or date value: a date as year-month-day, with the time when it has
     * one; a number in general form.
     */
    public MutableCharBuffer formatLabel(Object value, boolean date) {
        MutableCharBuffer label = new MutableCharBuffer();
        if (!(value instanceof Number)) {
            if (value != null)
                label.appendString(value.toString());
            return label;
        }
        double number = ((Number) value).doubleValue();
        if (date) {
            DateTimeValue parts = new DateTimeValue(number);
            parts.compute(0);
            label.appendIntPadded(parts.year, 4);
            label.appendChar('-');
            label.appendIntPadded(parts.month, 2);
            label.appendChar('-');
            label.appendIntPadded(parts.day, 2);
            if (number != Math.floor(number)) {
                label.appendChar(' ');
                label.appendIntPadded(parts.hour, 2);
                label.appendChar(':');
                label.appendIntPadded(parts.minute, 2);
                label.appendChar(':');
                label.appendIntPadded(parts.second, 2);
            }
        } else {
            com.selnotia.ss.pivot.CellValue.appendNumber(getCacheOwner(), label, number);
        }
        return label;
    }
}
