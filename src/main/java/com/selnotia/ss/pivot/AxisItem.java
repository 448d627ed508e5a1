package com.selnotia.ss.pivot;

import java.util.ArrayList;

/**
 * An item of a row or column axis of a pivot table: one combination of items of the axis fields
 * (a leaf), the subtotal of the items that share the first fields, or the grand total. key holds
 * the shared item index of each field it covers, from the outermost field in.
 */
public class AxisItem extends StyleHolder {

    /**
     * The axis items that one record adds to.
     */
    public static class List extends ArrayList<AxisItem> {
    }

    private final int[] key;
    private final boolean leaf;
    /**
     * The item whose values a line of one data field shows; the item itself for other items.
     */
    private final AxisItem base;
    private ArrayList<AxisItem> dataLines;
    /**
     * Order of the item among the items of its axis after sorting.
     */
    private int position;

    /**
     * type is 0 for a data item, 1 for a subtotal and 13 for the grand total.
     */
    AxisItem(int[] key, short type, boolean leaf) {
        super(type);
        this.key = key;
        this.leaf = leaf;
        this.base = this;
    }

    private AxisItem(AxisItem base, int dataIndex) {
        super(base.getItemType());
        this.key = base.key;
        this.leaf = base.leaf;
        this.base = base;
        setItemIndex(dataIndex);
    }

    public AxisItem getBase() {
        return base;
    }

    /**
     * The line of this item that shows data field dataIndex.
     */
    AxisItem forDataField(int dataIndex) {
        if (dataLines == null)
            dataLines = new ArrayList<AxisItem>();
        while (dataLines.size() <= dataIndex)
            dataLines.add(new AxisItem(this, dataLines.size()));
        return dataLines.get(dataIndex);
    }

    /**
     * Number of fields the item covers.
     */
    public int getDepth() {
        return key.length;
    }

    /**
     * The shared item index of the field at level.
     */
    public int getKey(int level) {
        return key[level];
    }

    /**
     * True for a combination of items of all the axis fields, the items whose values make up
     * the totals.
     */
    public boolean isLeaf() {
        return leaf;
    }

    public boolean isTotal() {
        return getItemType() != 0;
    }

    public boolean isGrandTotal() {
        return getItemType() == 13;
    }

    /**
     * True when item is one of the items this total adds up: its key starts with this key.
     */
    public boolean covers(AxisItem item) {
        if (item.key.length < key.length)
            return false;
        for (int i = 0; i < key.length; i++) {
            if (item.key[i] != key[i])
                return false;
        }
        return true;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    /**
     * True when the key equals the items keys[0..length).
     */
    boolean matches(int[] keys, int length) {
        if (length != key.length)
            return false;
        for (int i = 0; i < length; i++) {
            if (keys[i] != key[i])
                return false;
        }
        return true;
    }
}
