package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.FieldSource;
import com.selnotia.util.ConstBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;

import java.util.ArrayList;

/**
 * A field of the pivot cache as the layout reads it: the items of the field, by item index.
 */
public class CacheField extends ConstBase implements FieldSource {
    private final ArrayList<PivotDatum> items = new ArrayList<PivotDatum>();

    public PivotDatum getItem(int index) {
        return items.get(index);
    }

    public void addItem(PivotDatum item) {
        items.add(item);
    }

    private final ArrayList<CacheItem> groupItems = new ArrayList<CacheItem>();
    private com.selnotia.util.TextBuffer caption;

    public int getSize() {
        return items.size();
    }

    /**
     * The item at the index, as a cache item; null for one that is not.
     */
    public CacheItem primaryAt(int index) {
        PivotDatum item = items.get(index);
        return item instanceof CacheItem ? (CacheItem) item : null;
    }

    /**
     * The group item at the index; null past the group items.
     */
    public CacheItem secondaryAt(int index) {
        return index < groupItems.size() ? groupItems.get(index) : null;
    }

    public void addGroupItem(CacheItem item) {
        groupItems.add(item);
    }

    public com.selnotia.util.TextBuffer getCaption() {
        return caption;
    }

    public void setCaption(com.selnotia.util.TextBuffer caption) {
        this.caption = caption;
    }

    /**
     * A cache field is shared by the tables of its cache, so a copy points at the same field.
     */
    @Override
    public SharedConst copyShared(CopyInfo copyInfo) {
        return this;
    }

    /**
     * True: a rule on a field that the tables of the cache share is met by each of them.
     */
    @Override
    public boolean isInvalidated() {
        return true;
    }
}
