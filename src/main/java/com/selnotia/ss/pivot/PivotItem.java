package com.selnotia.ss.pivot;

import com.selnotia.util.TypedArray;

/**
 * One item of a pivot field: a data item that refers to a shared item of the field's cache field
 * by index, or a subtotal or blank item (item type other than 0), which refers to none. The flags
 * follow the attributes of a pivot field item: hidden (h), show details (sd), calculated (f),
 * missing (m), child items (c), expanded (d) and drill across (e).
 */
public class PivotItem {

    /**
     * List of pivot items, such as the items that name a pivot data lookup.
     */
    public static class FilterItemList extends TypedArray {

        public FilterItemList() {
            super(PivotItem.class);
        }

        public PivotItem itemAt(int index) {
            return (PivotItem) get(index);
        }
    }

    private final PivotField field;
    private int itemType;
    private int index;
    private String name;
    private boolean hidden;
    private boolean selected;
    private boolean showDetails = true;
    private boolean calculated;
    private boolean missing;
    private boolean childItems;
    private boolean expanded;
    private boolean drillAcross = true;

    protected PivotItem(PivotField field, int itemType, int index) {
        this.field = field;
        this.itemType = itemType;
        this.index = index;
    }

    /**
     * A copy of source that belongs to field.
     */
    protected PivotItem(PivotField field, PivotItem source) {
        this(field, source.itemType, source.index);
        this.name = source.name;
        this.hidden = source.hidden;
        this.selected = source.selected;
        this.showDetails = source.showDetails;
        this.calculated = source.calculated;
        this.missing = source.missing;
        this.childItems = source.childItems;
        this.expanded = source.expanded;
        this.drillAcross = source.drillAcross;
    }

    /**
     * 0 for a data item, else the subtotal or blank kind of the item.
     */
    public int getItemType() {
        return itemType;
    }

    /**
     * Index of the shared item in the cache field, or -1.
     */
    public int getIndex() {
        return index;
    }

    public int getLegacyNewIndex() {
        return index;
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    /**
     * The caption given to the item, or null when it shows its value.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setName(com.selnotia.util.TextBuffer name) {
        this.name = name != null ? name.toString() : null;
    }

    /**
     * True for a data item whose value comes from the cache field's shared items.
     */
    public boolean isFirstColumn() {
        return itemType == 0 && index >= 0;
    }

    /**
     * The shared item of the cache field that this item shows, or null.
     */
    public SharedItem getColumn() {
        if (!isFirstColumn() || field == null)
            return null;
        CacheField cacheField = field.getPivotCache();
        return index < cacheField.getSizeCount() ? cacheField.peekItem(index) : null;
    }

    public boolean isText() {
        SharedItem value = getColumn();
        return value != null && value.isText();
    }

    public boolean hasStringValue() {
        return isText();
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isShowDetails() {
        return showDetails;
    }

    public void setShowDetail(boolean showDetails) {
        this.showDetails = showDetails;
    }

    public boolean isCalculated() {
        return calculated;
    }

    public void setCalculated(boolean calculated) {
        this.calculated = calculated;
    }

    public boolean isMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    public boolean hasChildItems() {
        return childItems;
    }

    public void setChildItems(boolean childItems) {
        this.childItems = childItems;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isDrillAcross() {
        return drillAcross;
    }

    public void setDrillAcross(boolean drillAcross) {
        this.drillAcross = drillAcross;
    }

    private transient FormatCacheBase formatCache;

    /**
     * The API handle of this item, made on first use.
     */
    public FormatCacheBase getStore() {
        if (formatCache == null)
            formatCache = new FormatCacheBase(this);
        return formatCache;
    }
}
