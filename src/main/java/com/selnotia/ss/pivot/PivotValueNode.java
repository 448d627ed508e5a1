package com.selnotia.ss.pivot;

import java.util.ArrayList;

/**
 * A reference of a pivot view: a field (or the data node) and the items of it that the view
 * covers.
 */
public class PivotValueNode {
    private final PivotView view;
    private PivotNodeBase node;
    private final FieldValue cacheField;
    private final boolean dataOnly;
    private int type;
    private final ArrayList<PivotField4> items = new ArrayList<PivotField4>();
    private final ArrayList<CellValue> sharedItems = new ArrayList<CellValue>();

    public PivotValueNode(PivotView view, PivotNodeBase node, boolean dataOnly) {
        this.view = view;
        this.node = node;
        this.cacheField = node instanceof ArRecord ? ((ArRecord) node).getPivotCache() : null;
        this.dataOnly = dataOnly;
    }

    /**
     * A reference to a field of the cache itself, for a view that no table shows.
     */
    public PivotValueNode(PivotView view, FieldValue field, boolean dataOnly) {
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
            PivotField4 item = items.get(i);
            PivotNodeBase own = result.node;
            if (own instanceof ArRecord && ((FilterItem) item).isFirstColumn()) {
                FilterItem mine = ((ArRecord) own).getUnsortedItem(indexOf(item));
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

    public FieldValue getCacheField() {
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

    /**
     * Covers an item: a field item of a field, a data field of the data node.
     */
    public void addItem(PivotField4 item) {
        items.add(item);
    }

    public int getItemCount() {
        return items.size() + sharedItems.size();
    }

    public PivotField4 getItemAt(int index) {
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
    public void addSharedItem(CellValue item) {
        sharedItems.add(item);
    }

    public CellValue getSharedItem(int index) {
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
            if (indexOf(items.get(i)) == index)
                return true;
        }
        for (int i = 0; i < sharedItems.size(); i++) {
            if (sharedItems.get(i).getLegacyNewIndex() == index)
                return true;
        }
        return false;
    }

    /**
     * The index an item stands for: a field item's shared item index, a data field's position
     * among the data fields.
     */
    static int indexOf(PivotField4 item) {
        return item instanceof FilterItem ? ((FilterItem) item).getIndex() : item.getLegacyNewIndex();
    }

    /**
     * Binds the reference to the same field in table.
     */
    void refresh(PivotTable2 table) {
        if (node instanceof ArRecord)
            node = table.getNode(((ArRecord) node).getLegacyNewIndex());
    }
}
