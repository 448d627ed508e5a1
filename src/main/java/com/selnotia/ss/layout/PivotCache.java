package com.selnotia.ss.layout;

import com.selnotia.util.TextBuffer;

import java.util.ArrayList;

/**
 * The data part of a pivot table layout: the data fields, which the row or column area holding
 * the data placeholder lays out, and the cache fields that the data is grouped by.
 */
public class PivotCache {

    /**
     * A data field of the table, as an entry of the area that holds the data placeholder. Its
     * items are the data items shown for it, one per summary.
     */
    public static class DataField extends PivotItem implements PivotDataItem {
        private final ArrayList<PivotDatum> items = new ArrayList<PivotDatum>();
        private int legacyNewIndex;
        private PivotCache owner;
        private PivotField sourceField;
        private int summary;
        private String customName;
        private com.selnotia.util.NumberFormatter numberFormat;
        private FieldInfo fieldInfo = new FieldInfo(null);

        public DataField() {
        }

        /**
         * A data field that summarizes the source field with the function.
         */
        public DataField(PivotField sourceField, int summary) {
            this.sourceField = sourceField;
            this.summary = summary;
            this.fieldInfo = new FieldInfo(sourceField);
        }

        public PivotCache getOwner() {
            return owner;
        }

        public PivotField getSourceField() {
            return sourceField;
        }

        public PivotField getField() {
            return sourceField;
        }

        public int getSummary() {
            return summary;
        }

        public void setSummary(int summary) {
            this.summary = summary;
        }

        public FieldInfo getFieldInfo() {
            return fieldInfo;
        }

        public String getCustomName() {
            return customName;
        }

        public void setName(TextBuffer name) {
            customName = name == null ? null : name.toString();
            setValue(name);
        }

        /**
         * The custom name; with defaultName, the function and field names when none is set.
         */
        public Object getName(boolean defaultName) {
            if (customName != null || !defaultName)
                return customName;
            Object field = sourceField != null ? sourceField.getValue() : null;
            return "Data " + (field != null ? field : "") ;
        }

        public com.selnotia.util.NumberFormatter getNumberFormat() {
            return numberFormat;
        }

        public void setNumberFormat(com.selnotia.util.NumberFormatter numberFormat) {
            this.numberFormat = numberFormat;
        }

        @Override
        public boolean isDataPlaceholder() {
            return true;
        }

        @Override
        public TextBuffer getValue() {
            return (TextBuffer) super.getValue();
        }

        /**
         * Position of the data slot in a line.
         */
        public int getLegacyNewIndex() {
            return legacyNewIndex;
        }

        public void setLegacyNewIndex(int index) {
            this.legacyNewIndex = index;
        }

        public int getItemCount() {
            return items.size();
        }

        public PivotDatum getItem(int index) {
            return items.get(index);
        }

        public void addItem(PivotDatum item) {
            items.add(item);
        }
    }

    /**
     * The record of the data area that a line of another area reads its data items from.
     */
    public static class PivotCacheRecord {
        private final PivotFieldArea dataArea;
        private final ArrayList<PivotDatum> items = new ArrayList<PivotDatum>();

        public PivotCacheRecord(PivotFieldArea dataArea) {
            this.dataArea = dataArea;
        }

        public PivotFieldArea getDataArea() {
            return dataArea;
        }

        public PivotDatum itemAt(int index) {
            return items.get(index);
        }

        public void addItem(PivotDatum item) {
            items.add(item);
        }
    }

    private final ArrayList<DataField> dataFields = new ArrayList<DataField>();
    private final ArrayList<CacheField> fields = new ArrayList<CacheField>();
    private PivotFieldArea area;
    private boolean refreshRequired;

    /**
     * Number of data fields.
     */
    public int getCount() {
        return dataFields.size();
    }

    public DataField getDataItem(int index) {
        return dataFields.get(index);
    }

    public DataField getDataItem(short index) {
        return dataFields.get(index);
    }

    public void addDataField(DataField field) {
        field.setLegacyNewIndex(dataFields.size());
        field.owner = this;
        dataFields.add(field);
    }

    /**
     * The position of the data field; -1 when it is not one of the cache's.
     */
    public int indexOfItem(PivotDataItem item) {
        return dataFields.indexOf(item);
    }

    /**
     * Moves the data field at the index to the position.
     */
    public void setDataItem(int position, int index) {
        if (index < 0 || index >= dataFields.size() || position < 0 || position >= dataFields.size())
            return;
        DataField field = dataFields.remove(index);
        dataFields.add(position, field);
        for (int i = 0; i < dataFields.size(); i++)
            dataFields.get(i).setLegacyNewIndex(i);
    }

    public int indexOfField(CacheField field) {
        return fields.indexOf(field);
    }

    /**
     * The data field shown at the cell of the area's range: one per column from its first
     * column; null outside the range.
     */
    public PivotItem getCell(int row, int col) {
        if (area == null || !area.getRange().contains(row, col))
            return null;
        int index = col - area.getRange().getFirstCol();
        return index < dataFields.size() ? dataFields.get(index) : null;
    }

    // ─── results ───

    private PivotCacheRecord record;
    private final ArrayList<CellRun> runs = new ArrayList<CellRun>();
    private final java.util.HashMap<CellRun, ArrayList<Integer>> recordsByLine = new java.util.HashMap<CellRun, ArrayList<Integer>>();
    private final java.util.HashMap<Integer, double[]> recordValues = new java.util.HashMap<Integer, double[]>();

    /**
     * The data items of the lines of the area that holds the data placeholder.
     */
    public PivotCacheRecord getCacheRecord() {
        if (record == null || record.getDataArea() != area)
            record = new PivotCacheRecord(area);
        return record;
    }

    /**
     * The numbers of a source field, by record, that data fields summarize.
     */
    public void setRecordValues(int field, double[] values) {
        recordValues.put(Integer.valueOf(field), values);
    }

    /**
     * Counts the record in the line.
     */
    public void addRecord(CellRun line, PivotDataItem item, int recordIndex) {
        ArrayList<Integer> records = recordsByLine.get(line);
        if (records == null) {
            records = new ArrayList<Integer>();
            recordsByLine.put(line, records);
        }
        records.add(Integer.valueOf(recordIndex));
    }

    /**
     * Adds a line for the data field: the line's records count for it as well.
     */
    public void addLine(PivotFieldArea area, CellRun line, DataField item) {
        getCacheRecord().addItem(item);
    }

    /**
     * Keeps a line whose values are read from the cache.
     */
    public void addRun(CellRun line) {
        runs.add(line);
    }

    public int getRunCount() {
        return runs.size();
    }

    /**
     * Gives the line at the index of the area its place on the axis.
     */
    public void setItemAt(int index, PivotFieldArea area, int axis) {
        CellRun line = area.getItem(index);
        if (line != null)
            line.setIndex(index);
    }

    /**
     * Brings the values of the area's fields up to date.
     */
    public void refreshFields(PivotFieldArea area) {
        for (int i = 0; i < area.getSize(); i++) {
            PivotItem entry = area.getEntry(i);
            if (entry instanceof PivotField)
                ((PivotField) entry).rebuildIndex();
        }
    }

    /**
     * Ends a build: the results stand until the next refresh.
     */
    public void finish() {
        refreshRequired = false;
    }

    /**
     * The summary of the field's numbers over the records of the line at the index in the runs
     * kept: 0 sum, 1 count, 2 average, 3 max, 4 min, 5 product, 6 count of numbers, 7 standard
     * deviation, 8 population standard deviation, 9 variance, 10 population variance.
     */
    public double aggregate(int lineIndex, int column, int field, int function, int dataIndex) {
        if (lineIndex < 0 || lineIndex >= runs.size())
            return 0;
        ArrayList<Integer> records = recordsByLine.get(runs.get(lineIndex));
        double[] values = recordValues.get(Integer.valueOf(field));
        if (records == null || records.isEmpty())
            return 0;
        int n = 0;
        double sum = 0, sumSquares = 0, product = 1;
        double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < records.size(); i++) {
            int r = records.get(i).intValue();
            if (values == null || r >= values.length)
                continue;
            double v = values[r];
            n++;
            sum += v;
            sumSquares += v * v;
            product *= v;
            max = Math.max(max, v);
            min = Math.min(min, v);
        }
        switch (function) {
            case 1:
                return records.size();
            case 2:
                return n == 0 ? 0 : sum / n;
            case 3:
                return n == 0 ? 0 : max;
            case 4:
                return n == 0 ? 0 : min;
            case 5:
                return n == 0 ? 0 : product;
            case 6:
                return n;
            case 7:
            case 9: {
                if (n < 2)
                    return 0;
                double variance = (sumSquares - sum * sum / n) / (n - 1);
                return function == 7 ? Math.sqrt(variance) : variance;
            }
            case 8:
            case 10: {
                if (n < 1)
                    return 0;
                double variance = (sumSquares - sum * sum / n) / n;
                return function == 8 ? Math.sqrt(variance) : variance;
            }
            default:
                return sum;
        }
    }

    /**
     * Index of the data field whose caption equals name ignoring case, or -1.
     */
    public int indexOf(TextBuffer name) {
        for (int i = 0; i < dataFields.size(); i++) {
            TextBuffer caption = dataFields.get(i).getValue();
            if (caption != null && caption.equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public CacheField getField(int index) {
        return fields.get(index);
    }

    public void addField(CacheField field) {
        fields.add(field);
    }

    /**
     * The area that is being laid out.
     */
    public void setArea(PivotFieldArea area) {
        this.area = area;
    }

    public PivotFieldArea getArea() {
        return area;
    }

    /**
     * True when the lines of the areas must be written to the sheet again.
     */
    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }
}
