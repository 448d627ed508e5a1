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
    public static class DataField extends PivotItem {
        private final ArrayList<PivotDatum> items = new ArrayList<PivotDatum>();
        private int legacyNewIndex;

        @Override
        public boolean isDataPlaceholder() {
            return true;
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
        dataFields.add(field);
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
