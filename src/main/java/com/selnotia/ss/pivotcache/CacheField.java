package com.selnotia.ss.pivotcache;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A field of a pivot cache: its shared items and the value of each record. A record value of a
 * field with shared items is one of those items.
 */
public class CacheField {
    private final ArrayList<CacheValue> sharedItems = new ArrayList<CacheValue>();
    private final ArrayList<CacheValue> values = new ArrayList<CacheValue>();
    private final boolean stringField;
    private final boolean dateField;

    /**
     * A field whose record values are strings, or dates, when it has no shared items.
     */
    public CacheField(boolean stringField, boolean dateField) {
        this.stringField = stringField;
        this.dateField = dateField;
    }

    public boolean isStringField() {
        return stringField;
    }

    public boolean isDateField() {
        return dateField;
    }

    public int getSharedItemCount() {
        return sharedItems.size();
    }

    public void addSharedItem(CacheValue item) {
        item.setSharedIndex(sharedItems.size());
        sharedItems.add(item);
    }

    /**
     * True when the records refer to the shared items by index.
     */
    public boolean usesSharedItems() {
        return !sharedItems.isEmpty();
    }

    public CacheValue sharedItemValue(int index) {
        return sharedItems.get(index);
    }

    public CacheValue missingValue() {
        return CacheValue.missing();
    }

    public CacheValue numberValue(double value) {
        return new CacheValue(value);
    }

    public CacheValue booleanValue(boolean value) {
        return new CacheValue(value);
    }

    public CacheValue stringValue(String value) {
        return new CacheValue(value);
    }

    public CacheValue dateValue(Calendar value) {
        return new CacheValue(value);
    }

    public CacheValue errorValue(byte code) {
        return CacheValue.error(code);
    }

    /**
     * Appends the value of the next record.
     */
    public void addValue(CacheValue value) {
        values.add(value);
    }

    public CacheValue getValue(int record) {
        return values.get(record);
    }

    public int getValueCount() {
        return values.size();
    }
}
