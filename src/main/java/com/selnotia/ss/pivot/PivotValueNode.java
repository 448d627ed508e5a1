package com.selnotia.ss.pivot;

import java.util.ArrayList;

/**
 * A reference of a pivot view: a field (or the data node) and the items of it that the view
 * covers.
 */
public class PivotValueNode {
    private final PivotView view;
    private PivotNodeBase node;
    private final CacheField cacheField;
    private final boolean dataOnly;
    private int type;
    private final ArrayList<PivotItem> items = new ArrayList<PivotItem>();
    private final ArrayList<SharedItem> sharedItems = new ArrayList<SharedItem>();

    public PivotValueNode(PivotView view, PivotNodeBase node, boolean dataOnly) {
        this.view = view;
        this.node = node;
        this.cacheField = node instanceof PivotField ? ((PivotField) node).getPivotCache() : null;
        this.dataOnly = dataOnly;
    }

    /**
     * A reference to a field of the cache itself, for a view that no table shows.
     */
    public PivotValueNode(PivotView view, CacheField field, boolean dataOnly) {
        this.view = view;
        this.node = null;
        this.cacheField = field;
        this.dataOnly = dataOnly;
    }

    PivotValueNode copyFor(PivotView copy, PivotTable2 target) {
        PivotValueNode result = node != null ? new PivotValueNode(copy, target.getNode(node.getLegacyNewIndex()), dataOnly)
                : new PivotValueNode(copy, cacheField, dataOnly);
        result.type = type;
        for (int i = 0; i < items.size(); i++) {
            PivotItem item = items.get(i);
            PivotNodeBase own = result.node;
            if (own instanceof PivotField && item.isFirstColumn()) {
                PivotItem mine = ((PivotField) own).getUnsortedItem(item.getIndex());
                result.items.add(mine != null ? mine : item);
            } else {
                result.items.add(item);
            }
        }
        result.sharedItems.addAll(sharedItems);
        return result;
    }

    public PivotView getView() {
        return view;
    }

    /**
     * The field (or data node) the reference covers.
     */
    public PivotNodeBase getNode() {
        return node;
    }

    public CacheField getCacheField() {
        return cacheField;
    }

    public boolean isDataOnly() {
        return dataOnly;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void addItem(PivotItem item) {
        items.add(item);
    }

    public int getItemCount() {
        return items.size() + sharedItems.size();
    }

    public PivotItem getItemAt(int index) {
        return items.get(index);
    }

    public void removeItemAt(int index) {
        if (index < items.size())
            items.remove(index);
        else
            sharedItems.remove(index - items.size());
    }

    /**
     * Covers a shared item of the cache field, for a view of the cache.
     */
    public void addSharedItem(SharedItem item) {
        sharedItems.add(item);
    }

    public SharedItem getSharedItem(int index) {
        return sharedItems.get(index);
    }

    public int getSharedItemCount() {
        return sharedItems.size();
    }

    /**
     * True when the reference covers the shared item at index of its field.
     */
    boolean coversIndex(int index) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIndex() == index)
                return true;
        }
        for (int i = 0; i < sharedItems.size(); i++) {
            if (sharedItems.get(i).getLegacyNewIndex() == index)
                return true;
        }
        return false;
    }

    /**
     * Binds the reference to the same field in table.
     */
    void refresh(PivotTable2 table) {
        if (node instanceof PivotField)
            node = table.getNode(((PivotField) node).getLegacyNewIndex());
    }
}
