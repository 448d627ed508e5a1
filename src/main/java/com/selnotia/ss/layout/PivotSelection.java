package com.selnotia.ss.layout;

import java.util.ArrayList;

/**
 * A selection of a pivot data source: the item references it is made of.
 */
public class PivotSelection {
    private final Entry entry = new Entry();

    /**
     * The item references of a selection.
     */
    public static class Entry {
        private final ArrayList<PivotFieldRef> refs = new ArrayList<PivotFieldRef>();

        public int getCount() {
            return refs.size();
        }

        public PivotFieldRef get(int index) {
            return refs.get(index);
        }

        public void add(PivotFieldRef ref) {
            refs.add(ref);
        }
    }

    /**
     * The references of the selection.
     */
    public Object getValue() {
        return entry;
    }

    public Entry getEntry() {
        return entry;
    }
}
