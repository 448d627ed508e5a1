package com.selnotia.ss.layout;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.PropertyWriter;
import com.selnotia.util.SharedConst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * An item of a pivot cache field as the layout reads it: a number, date, boolean, integer, text or
 * blank value. Items keep the index they have in their field, and order first by their type, then
 * by value.
 */
public interface CacheItem extends PivotDatum {

    /**
     * A list of cache items. A sparse list may hold null gaps, which remove leaves in place.
     */
    class ItemList {
        private final ArrayList<CacheItem> items = new ArrayList<CacheItem>();
        private boolean sparse;

        public void setSparse() {
            sparse = true;
        }

        public boolean isSparse() {
            return sparse;
        }

        public void ensureCapacity(int capacity) {
            items.ensureCapacity(capacity);
        }

        public int count() {
            return items.size();
        }

        public CacheItem get(int index) {
            return index < items.size() ? items.get(index) : null;
        }

        public void add(CacheItem item) {
            items.add(item);
        }

        /**
         * Inserts at the index; a sparse list first grows with gaps up to the index.
         */
        public void insert(int index, CacheItem item) {
            while (sparse && items.size() < index)
                items.add(null);
            items.add(index, item);
        }

        public void replace(CacheItem item, int index) {
            items.set(index, item);
        }

        /**
         * Removes the item; a sparse list keeps a gap in its place unless compact is asked.
         */
        public void remove(int index, boolean compact) {
            if (sparse && !compact)
                items.set(index, null);
            else
                items.remove(index);
        }

        public void truncate(int size) {
            while (items.size() > size)
                items.remove(items.size() - 1);
        }

        public void clear() {
            items.clear();
        }

        /**
         * Drops the trailing gaps.
         */
        public void trim() {
            while (!items.isEmpty() && items.get(items.size() - 1) == null)
                items.remove(items.size() - 1);
            items.trimToSize();
        }

        /**
         * The index of the first item equal to the given one, or -1.
         */
        public int indexOf(Const item) {
            for (int i = 0; i < items.size(); i++) {
                CacheItem entry = items.get(i);
                if (entry == item || (entry != null && entry.compare(item) == 0 && item instanceof CacheItem
                        && entry.getTypeOrder() == ((CacheItem) item).getTypeOrder()))
                    return i;
            }
            return -1;
        }

        /**
         * Sorts the items by type, then value; gaps go last.
         */
        public void sort() {
            Collections.sort(items, new Comparator<CacheItem>() {
                public int compare(CacheItem a, CacheItem b) {
                    if (a == null || b == null)
                        return a == null ? (b == null ? 0 : 1) : -1;
                    return a.compareValue(null, b, false, false);
                }
            });
        }

        public void copy(ItemList source, CopyInfo copyInfo) {
            items.clear();
            copyItems(source, copyInfo);
        }

        /**
         * Appends the copies of the source's items, keeping its gaps.
         */
        public void copyItems(ItemList source, CopyInfo copyInfo) {
            for (int i = 0; i < source.items.size(); i++) {
                CacheItem item = source.items.get(i);
                items.add(item == null ? null : (CacheItem) item.getCopy(copyInfo));
            }
        }
    }

    void setLegacyNewIndex(int index);

    /**
     * The rank of the item's type in a sort: numbers, text, booleans, integers, dates, blanks.
     */
    int getTypeOrder();

    boolean isNumber();

    /**
     * The value of the item: a Double for a number or date, the value object of the other types,
     * null for a blank.
     */
    Object getValue();

    /**
     * The text the item shows; null for an item without text, such as a date.
     */
    MutableCharBuffer getLabel(CacheOwner owner);

    /**
     * Orders by type, then by value within the type.
     */
    int compareValue(CacheOwner owner, CacheItem other, boolean allIndices, boolean indexSelection);

    int compare(Const other);

    int compare(CacheItem other, CollateInfo collateInfo);

    /**
     * Writes the value of the item.
     */
    void writeTo(PropertyWriter out);

    SharedConst getCopy(CopyInfo copyInfo);
}
