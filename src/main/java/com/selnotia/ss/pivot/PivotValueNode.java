package com.selnotia.ss.pivot;

import java.util.ArrayList;

/**
 * A reference of a pivot view: a field (or the data node) and the items of it that the view
 * covers.
 */
public class PivotValueNode {
    private final PivotView view;
    private PivotNodeBase node;
    private final boolean dataOnly;
    private int type;
    private final ArrayList<PivotField4> items = new ArrayList<PivotField4>();

    public PivotValueNode(PivotView view, PivotNodeBase node, boolean dataOnly) {
        this.view = view;
        this.node = node;
        this.dataOnly = dataOnly;
    }

    PivotValueNode copyFor(PivotView copy, PivotTable2 target) {
        PivotValueNode result = new PivotValueNode(copy, node != null ? target.getNode(node.getLegacyNewIndex()) : null, dataOnly);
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
        return items.size();
    }

    public PivotField4 getItemAt(int index) {
        return items.get(index);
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
