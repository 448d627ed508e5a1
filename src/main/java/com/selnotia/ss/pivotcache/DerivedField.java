package com.selnotia.ss.pivotcache;

/**
 * A cache field whose values are derived from other fields (a grouping or a formula), so the
 * records hold no value for it.
 */
public class DerivedField extends CacheField {

    public DerivedField(boolean stringField, boolean dateField) {
        super(stringField, dateField);
    }
}
