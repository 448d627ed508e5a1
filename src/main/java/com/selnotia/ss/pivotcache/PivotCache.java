package com.selnotia.ss.pivotcache;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The records of a pivot cache, field by field: each cache field holds one value per record.
 */
public class PivotCache {
    private final ArrayList<CacheField> fields = new ArrayList<CacheField>();
    private final Calendar baseDate;

    /**
     * A cache whose dates count from baseDate.
     */
    public PivotCache(Calendar baseDate) {
        this.baseDate = baseDate;
    }

    public Calendar getBaseDate() {
        return baseDate;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public CacheField getField(int index) {
        return fields.get(index);
    }

    public void addField(CacheField field) {
        fields.add(field);
    }

    /**
     * Number of fields that hold record values, before the fields derived from them.
     */
    public int getDataFieldCount() {
        int count = 0;
        while (count < fields.size() && !(fields.get(count) instanceof DerivedField))
            count++;
        return count;
    }

    /**
     * Number of records: the number of values of the first field.
     */
    public int getRecordCount() {
        return fields.isEmpty() ? 0 : fields.get(0).getValueCount();
    }

    /**
     * Checks that every data field holds a value for each record before the records are written.
     */
    public void prepareRecords() throws com.selnotia.util.BadRefException {
        int count = getRecordCount();
        int dataFields = getDataFieldCount();
        for (int i = 0; i < dataFields; i++) {
            if (fields.get(i).getValueCount() != count)
                throw new com.selnotia.util.BadRefException("InvalidFile");
        }
    }
}
