package com.selnotia.ss.layout;

import java.util.ArrayList;

/**
 * A field of the pivot cache as the layout reads it: the items of the field, by item index.
 */
public class CacheField {
    private final ArrayList<PivotDatum> items = new ArrayList<PivotDatum>();

    public PivotDatum getItem(int index) {
        return items.get(index);
    }

    public void addItem(PivotDatum item) {
        items.add(item);
    }
}
