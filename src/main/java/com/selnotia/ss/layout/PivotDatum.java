package com.selnotia.ss.layout;

import com.selnotia.util.CopyInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A value of a pivot line: an item of a field, a data item, or a blank. The defaults describe a
 * plain item with no value of its own.
 */
public interface PivotDatum {

    /**
     * The index of the datum in its list; -1 where it has none.
     */
    default int getIndex() {
        return getLegacyNewIndex();
    }

    /**
     * The index of the datum's item in its cache field; -1 where it has none.
     */
    int getLegacyNewIndex();

    /**
     * The value the datum shows.
     */
    default Object getValue() {
        return null;
    }

    /**
     * True for a datum that shows nothing.
     */
    default boolean isBlank() {
        return getValue() == null;
    }

    default boolean isNull() {
        return getLegacyNewIndex() < 0;
    }

    default boolean isDataItem() {
        return false;
    }

    /**
     * True for an item of a field, as opposed to a total or a data item.
     */
    default boolean isRegular() {
        return !isDataItem() && !isNull();
    }

    default boolean isValid() {
        return !isNull();
    }

    default void setSelected() {
    }

    /**
     * The plain display state: collapsed or expanded, visited or not.
     */
    class DefaultState implements DatumState {
        private boolean expanded = true;
        private boolean visited;

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public boolean isVisited() {
            return visited;
        }

        public void setVisited(boolean visited) {
            this.visited = visited;
        }
    }

    /**
     * The data of a line, by position.
     */
    class PivotDatumArray {
        private final ArrayList<PivotDatum> data = new ArrayList<PivotDatum>();

        public void ensureCapacity(int capacity) {
            data.ensureCapacity(capacity);
        }

        public int size() {
            return data.size();
        }

        public PivotDatum datumAt(int index) {
            return data.get(index);
        }

        public void add(Object datum) {
            data.add((PivotDatum) datum);
        }

        /**
         * Sets the datum at the index; an index at the end appends.
         */
        public void set(int index, PivotDatum datum) {
            if (index == data.size())
                data.add(datum);
            else
                data.set(index, datum);
        }

        /**
         * Makes this array hold the data of the other one; the data themselves are shared.
         */
        public void copyAll(PivotDatumArray other, CopyInfo copyInfo) {
            data.clear();
            data.addAll(other.data);
        }
    }

    /**
     * Data found again by the key they were stored under.
     */
    class Cache {
        private final HashMap<Object, PivotDatum> entries = new HashMap<Object, PivotDatum>();

        public PivotDatum get(Object key) {
            return entries.get(key);
        }

        public void put(Object key, PivotDatum datum) {
            entries.put(key, datum);
        }

        public void clear() {
            entries.clear();
        }

        public int size() {
            return entries.size();
        }
    }
}
