package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A field of a pivot table. It shows one field of the pivot cache on the row, column, page or
 * data area, holds the field's items (one per shared item of the cache field, plus subtotal
 * items) and the settings of the pivotField element: subtotals, sorting, drag permissions and
 * layout flags.
 */
public class PivotField extends PivotNodeBase {
    private CacheField cacheField;
    private String caption;
    private String subtotalCaption;
    private String uniqueMemberProperty;
    private NumberFormatCode numberFormat;
    /**
     * Axis code: 0 none, 1 row, 2 column, 4 page, 8 values.
     */
    private int axis;
    /**
     * 0 manual, 1 ascending, 2 descending.
     */
    private int sortType;
    private int rankBy = -1;
    private int itemPageCount = 10;
    private int subtotal;
    private int legacyNewIndex;
    private int hierarchyIndex = -1;
    private int itemIndex = -1;
    private int order = -1;
    private int customSortIndex;
    private int itemType;
    private int post;
    private boolean compact = true;
    private boolean dataField;
    private boolean showDropDowns = true;
    private boolean hiddenLevel;
    private boolean allDrilled;
    private boolean outline = true;
    private boolean subtotalTop = true;
    private boolean dragToRow = true;
    private boolean dragToCol = true;
    private boolean multipleItemSelectionAllowed;
    private boolean dragToPage = true;
    private boolean dragToData = true;
    private boolean dragOff = true;
    private boolean showAll = true;
    private boolean insertBlankRow;
    private boolean serverField;
    private boolean insertPageBreak;
    private boolean autoShow;
    private boolean topAutoShow = true;
    private boolean hideNewItems;
    private boolean measureFilter;
    private boolean includeNewItemsInFilter;
    private boolean dataSourceSort;
    private boolean nonAutoSortDefault;
    private boolean defaultSubtotal = true;
    private boolean sumSubtotal;
    private boolean countASubtotal;
    private boolean avgSubtotal;
    private boolean maxSubtotal;
    private boolean minSubtotal;
    private boolean productSubtotal;
    private boolean countSubtotal;
    private boolean stdDevSubtotal;
    private boolean stdDevPSubtotal;
    private boolean varSubtotal;
    private boolean varPSubtotal;
    private boolean showPropCell;
    private boolean showPropTip;
    private boolean used;
    private boolean subtotalCounted;
    private boolean layoutReady;
    private final ArrayList<PivotItem> items = new ArrayList<PivotItem>();
    private PivotItem selectedItem;
    /**
     * Data items by shared item index, built on demand and dropped by clearCache.
     */
    private HashMap<Integer, PivotItem> itemsByCacheIndex;

    /**
     * The pivot area of the field's auto sort scope, as read from the file.
     */
    public PivotArea resolvedArea;
    public PivotArea collapseArea;

    /**
     * Drops the pivot areas read for the field's auto sort scope.
     */
    public void clearPivotAreas() {
        resolvedArea = null;
        collapseArea = null;
    }

    /**
     * A field for cacheField that summarises with subtotal function defaultFunction.
     */
    protected PivotField(PivotTable2 table, CacheField cacheField, int defaultFunction, TextBuffer name) {
        this(table, cacheField);
        this.subtotal = defaultFunction;
        if (name != null)
            ownValue.assign(name);
    }

    /**
     * The field's source name is the name of its cache field.
     */
    protected PivotField(PivotTable2 table, CacheField cacheField) {
        super(table);
        this.cacheField = cacheField;
        if (cacheField != null && cacheField.getName() != null)
            setRange(new TextBuffer(cacheField.getName()));
    }

    @Override
    protected Mutable createCopy(CopyInfo copyInfo) {
        return new PivotField(getContainer(), cacheField);
    }

    @Override
    public void copyFrom(Const source, CopyInfo copyInfo) {
        PivotField from = (PivotField) source;
        this.cacheField = from.cacheField;
        this.ownValue.assign(from.ownValue);
        this.caption = from.caption;
        this.subtotalCaption = from.subtotalCaption;
        this.uniqueMemberProperty = from.uniqueMemberProperty;
        this.numberFormat = from.numberFormat;
        this.axis = from.axis;
        this.sortType = from.sortType;
        this.rankBy = from.rankBy;
        this.itemPageCount = from.itemPageCount;
        this.subtotal = from.subtotal;
        this.legacyNewIndex = from.legacyNewIndex;
        this.hierarchyIndex = from.hierarchyIndex;
        this.itemIndex = from.itemIndex;
        this.order = from.order;
        this.customSortIndex = from.customSortIndex;
        this.itemType = from.itemType;
        this.post = from.post;
        this.compact = from.compact;
        this.dataField = from.dataField;
        this.showDropDowns = from.showDropDowns;
        this.hiddenLevel = from.hiddenLevel;
        this.allDrilled = from.allDrilled;
        this.outline = from.outline;
        this.subtotalTop = from.subtotalTop;
        this.dragToRow = from.dragToRow;
        this.dragToCol = from.dragToCol;
        this.multipleItemSelectionAllowed = from.multipleItemSelectionAllowed;
        this.dragToPage = from.dragToPage;
        this.dragToData = from.dragToData;
        this.dragOff = from.dragOff;
        this.showAll = from.showAll;
        this.insertBlankRow = from.insertBlankRow;
        this.serverField = from.serverField;
        this.insertPageBreak = from.insertPageBreak;
        this.autoShow = from.autoShow;
        this.topAutoShow = from.topAutoShow;
        this.hideNewItems = from.hideNewItems;
        this.measureFilter = from.measureFilter;
        this.includeNewItemsInFilter = from.includeNewItemsInFilter;
        this.dataSourceSort = from.dataSourceSort;
        this.nonAutoSortDefault = from.nonAutoSortDefault;
        this.defaultSubtotal = from.defaultSubtotal;
        this.sumSubtotal = from.sumSubtotal;
        this.countASubtotal = from.countASubtotal;
        this.avgSubtotal = from.avgSubtotal;
        this.maxSubtotal = from.maxSubtotal;
        this.minSubtotal = from.minSubtotal;
        this.productSubtotal = from.productSubtotal;
        this.countSubtotal = from.countSubtotal;
        this.stdDevSubtotal = from.stdDevSubtotal;
        this.stdDevPSubtotal = from.stdDevPSubtotal;
        this.varSubtotal = from.varSubtotal;
        this.varPSubtotal = from.varPSubtotal;
        this.showPropCell = from.showPropCell;
        this.showPropTip = from.showPropTip;
        this.used = from.used;
        this.items.clear();
        this.selectedItem = null;
        for (int i = 0; i < from.items.size(); i++) {
            PivotItem item = new PivotItem(this, from.items.get(i));
            this.items.add(item);
            if (from.items.get(i) == from.selectedItem)
                this.selectedItem = item;
        }
        this.itemsByCacheIndex = null;
        super.copyFrom(source, copyInfo);
    }

    /**
     * The field of the pivot cache that this field shows.
     */
    public CacheField getPivotCache() {
        return cacheField;
    }

    /**
     * Binds the field to the same cache field in the cache of table.
     */
    @Override
    protected void bindContainer(PivotTable2 table) {
        this.cacheField = table.getPivotCache().cellAt(cacheField.getLegacyNewIndex());
        clearCache();
    }

    /**
     * The area (row, column, page) that holds the field, or null.
     */
    public PivotRegion getRegion() {
        return getParent();
    }

    /**
     * The name the field shows: its own name, or the name of its cache field while it has none.
     */
    @Override
    public TextBuffer getName() {
        if (ownValue.isEmpty() && cacheField != null && cacheField.getName() != null)
            ownValue.assign(cacheField.getName());
        return ownValue;
    }

    @Override
    public void setName(TextBuffer name) {
        if (name != null)
            ownValue.assign(name);
        else
            ownValue.clear();
    }

    public void setName(String name) {
        if (name != null)
            ownValue.assign(name);
        else
            ownValue.clear();
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCaption(TextBuffer caption) {
        this.caption = caption != null ? caption.toString() : null;
    }

    public String getSubtotalCaption() {
        return subtotalCaption;
    }

    public void setSubtotalCaption(String subtotalCaption) {
        this.subtotalCaption = subtotalCaption;
    }

    public String getUniqueMemberProperty() {
        return uniqueMemberProperty;
    }

    public void setUniqueMemberProperty(String uniqueMemberProperty) {
        this.uniqueMemberProperty = uniqueMemberProperty;
    }

    public NumberFormatCode getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormatCode numberFormat) {
        this.numberFormat = numberFormat;
    }

    /**
     * Sets the number format by its index in the workbook's number formats.
     */
    public void setSourceIndex(int id) {
        this.numberFormat = getSheetModel().getFormat(id);
    }

    public int getItemKind() {
        return axis;
    }

    public void setAxis(int axis) {
        this.axis = axis;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public int getRankBy() {
        return rankBy;
    }

    public void setRankBy(int rankBy) {
        this.rankBy = rankBy;
    }

    public int getItemPageCount() {
        return itemPageCount;
    }

    public void setItemPageCount(int itemPageCount) {
        this.itemPageCount = itemPageCount;
    }

    /**
     * The summary function the field was created with.
     */
    public int getSubtotal() {
        return subtotal;
    }

    /**
     * Position of the field among the fields of its table.
     */
    public int getLegacyNewIndex() {
        return legacyNewIndex;
    }

    public void setLegacyNewIndex(int index) {
        this.legacyNewIndex = index;
    }

    public int getHierarchyIndex() {
        return hierarchyIndex;
    }

    public void setHierarchy(int hierarchyIndex) {
        this.hierarchyIndex = hierarchyIndex;
    }

    /**
     * The page item of a page field, by index, or -1.
     */
    public int getSelectedIndex() {
        return itemIndex;
    }

    public void selectItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCustomSortIndex(int customSortIndex) {
        this.customSortIndex = customSortIndex;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setPost(int post) {
        this.post = post;
    }

    @Override
    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public boolean isDataField() {
        return dataField;
    }

    public void setDataField(boolean dataField) {
        this.dataField = dataField;
    }

    /**
     * A field summarized in the data area.
     */
    @Override
    protected boolean isExternal() {
        return dataField;
    }

    public boolean isShowDropDowns() {
        return showDropDowns;
    }

    public void setShowDropDowns(boolean showDropDowns) {
        this.showDropDowns = showDropDowns;
    }

    public boolean isHiddenLevel() {
        return hiddenLevel;
    }

    public void setHiddenLevel(boolean hiddenLevel) {
        this.hiddenLevel = hiddenLevel;
    }

    public boolean isAllDrilled() {
        return allDrilled;
    }

    public void setAllDrilled(boolean allDrilled) {
        this.allDrilled = allDrilled;
    }

    public boolean isOutline() {
        return outline;
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    public boolean isSubtotalTop() {
        return subtotalTop;
    }

    public void setSubtotalTop(boolean subtotalTop) {
        this.subtotalTop = subtotalTop;
    }

    public boolean isDragToRow() {
        return dragToRow;
    }

    public void setDragToRow(boolean dragToRow) {
        this.dragToRow = dragToRow;
    }

    public boolean isDragToCol() {
        return dragToCol;
    }

    public void setDragToCol(boolean dragToCol) {
        this.dragToCol = dragToCol;
    }

    public boolean isMultipleItemSelectionAllowed() {
        return multipleItemSelectionAllowed;
    }

    public void setMultipleItemSelectionAllowed(boolean multipleItemSelectionAllowed) {
        this.multipleItemSelectionAllowed = multipleItemSelectionAllowed;
    }

    public boolean isDragToPage() {
        return dragToPage;
    }

    public void setDragToPage(boolean dragToPage) {
        this.dragToPage = dragToPage;
    }

    public boolean isDragToData() {
        return dragToData;
    }

    public void setDragToData(boolean dragToData) {
        this.dragToData = dragToData;
    }

    public boolean isDragOff() {
        return dragOff;
    }

    public void setDragOff(boolean dragOff) {
        this.dragOff = dragOff;
    }

    public boolean isCustomSort() {
        return showAll;
    }

    public void setCustomSort(boolean showAll) {
        this.showAll = showAll;
    }

    public boolean isInsertBlankRow() {
        return insertBlankRow;
    }

    public void setInsertBlankRow(boolean insertBlankRow) {
        this.insertBlankRow = insertBlankRow;
    }

    public boolean isServerField() {
        return serverField;
    }

    public void setServerField(boolean serverField) {
        this.serverField = serverField;
    }

    public boolean isInsertPageBreak() {
        return insertPageBreak;
    }

    public void setInsertPageBreak(boolean insertPageBreak) {
        this.insertPageBreak = insertPageBreak;
    }

    public boolean isSortEnabled() {
        return autoShow;
    }

    public void setSortEnabled(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public boolean isAutoSort() {
        return topAutoShow;
    }

    public void setAutoSort(boolean topAutoShow) {
        this.topAutoShow = topAutoShow;
    }

    public boolean isHideNewItems() {
        return hideNewItems;
    }

    public void setHideNewItems(boolean hideNewItems) {
        this.hideNewItems = hideNewItems;
    }

    public boolean isMeasureFilter() {
        return measureFilter;
    }

    public void setMeasureFilter(boolean measureFilter) {
        this.measureFilter = measureFilter;
    }

    public boolean isIncludeNewItemsInFilter() {
        return includeNewItemsInFilter;
    }

    public void setIncludeNewItemsInFilter(boolean includeNewItemsInFilter) {
        this.includeNewItemsInFilter = includeNewItemsInFilter;
    }

    public boolean isDataSourceSort() {
        return dataSourceSort;
    }

    public void setDataSourceSort(boolean dataSourceSort) {
        this.dataSourceSort = dataSourceSort;
    }

    public boolean isNonAutoSortDefault() {
        return nonAutoSortDefault;
    }

    public void setNonAutoSortDefault(boolean nonAutoSortDefault) {
        this.nonAutoSortDefault = nonAutoSortDefault;
    }

    public boolean isDefaultSubtotal() {
        return defaultSubtotal;
    }

    public void setDefaultSubtotal(boolean defaultSubtotal) {
        this.defaultSubtotal = defaultSubtotal;
    }

    public boolean isSumSubtotal() {
        return sumSubtotal;
    }

    public void setSumSubtotal(boolean sumSubtotal) {
        this.sumSubtotal = sumSubtotal;
    }

    public boolean isCountASubtotal() {
        return countASubtotal;
    }

    public void setCountASubtotal(boolean countASubtotal) {
        this.countASubtotal = countASubtotal;
    }

    public boolean isAvgSubtotal() {
        return avgSubtotal;
    }

    public void setAvgSubtotal(boolean avgSubtotal) {
        this.avgSubtotal = avgSubtotal;
    }

    public boolean isMaxSubtotal() {
        return maxSubtotal;
    }

    public void setMaxSubtotal(boolean maxSubtotal) {
        this.maxSubtotal = maxSubtotal;
    }

    public boolean isMinSubtotal() {
        return minSubtotal;
    }

    public void setMinSubtotal(boolean minSubtotal) {
        this.minSubtotal = minSubtotal;
    }

    public boolean isProductSubtotal() {
        return productSubtotal;
    }

    public void setProductSubtotal(boolean productSubtotal) {
        this.productSubtotal = productSubtotal;
    }

    public boolean isCountSubtotal() {
        return countSubtotal;
    }

    public void setCountSubtotal(boolean countSubtotal) {
        this.countSubtotal = countSubtotal;
    }

    public boolean isStdDevSubtotal() {
        return stdDevSubtotal;
    }

    public void setStdDevSubtotal(boolean stdDevSubtotal) {
        this.stdDevSubtotal = stdDevSubtotal;
    }

    public boolean isStdDevPSubtotal() {
        return stdDevPSubtotal;
    }

    public void setStdDevPSubtotal(boolean stdDevPSubtotal) {
        this.stdDevPSubtotal = stdDevPSubtotal;
    }

    public boolean isVarSubtotal() {
        return varSubtotal;
    }

    public void setVarSubtotal(boolean varSubtotal) {
        this.varSubtotal = varSubtotal;
    }

    public boolean isVarPSubtotal() {
        return varPSubtotal;
    }

    public void setVarPSubtotal(boolean varPSubtotal) {
        this.varPSubtotal = varPSubtotal;
    }

    public boolean isShowPropCell() {
        return showPropCell;
    }

    public void setShowPropCell(boolean showPropCell) {
        this.showPropCell = showPropCell;
    }

    public boolean isShowPropTip() {
        return showPropTip;
    }

    public void setShowPropTip(boolean showPropTip) {
        this.showPropTip = showPropTip;
    }

    /**
     * True when the field shows any subtotal.
     */
    public boolean hasSubtotals() {
        return defaultSubtotal || sumSubtotal || countASubtotal || avgSubtotal || maxSubtotal || minSubtotal
                || productSubtotal || countSubtotal || stdDevSubtotal || stdDevPSubtotal || varSubtotal || varPSubtotal;
    }

    public boolean isSubtotalSuppressed() {
        return !hasSubtotals();
    }

    /**
     * Marks that the layout has counted the field's subtotal lines.
     */
    public void setSubtotalCounted(boolean subtotalCounted) {
        this.subtotalCounted = subtotalCounted;
    }

    /**
     * True for a field calculated by a formula of the pivot cache.
     */
    public boolean isLocked() {
        return cacheField.getFixed();
    }

    /**
     * True when an item is selected on the page, or a data item is hidden.
     */
    public boolean isTabular() {
        if (selectedItem != null)
            return true;
        for (int i = 0; i < items.size(); i++) {
            PivotItem item = items.get(i);
            if (item.getItemType() == 0 && item.isHidden())
                return true;
        }
        return false;
    }

    public void setUsed() {
        this.used = true;
    }

    /**
     * True while the field is not marked as used by the last refresh.
     */
    public boolean isUnusedIndexFlag() {
        return !used;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public PivotItem getItem(int index) {
        return items.get(index);
    }

    /**
     * Appends an item of the given type; index is the shared item index of a data item.
     */
    public PivotItem addItem(int itemType, int index) {
        PivotItem item = new PivotItem(this, itemType, index);
        items.add(item);
        itemsByCacheIndex = null;
        return item;
    }

    public void removeItem(PivotItem item) {
        if (item == selectedItem)
            selectedItem = null;
        items.remove(item);
        itemsByCacheIndex = null;
    }

    /**
     * The data item that shows shared item cacheIndex, or null.
     */
    public PivotItem findItem(int cacheIndex) {
        if (itemsByCacheIndex == null) {
            itemsByCacheIndex = new HashMap<Integer, PivotItem>();
            for (int i = 0; i < items.size(); i++) {
                PivotItem item = items.get(i);
                if (item.isFirstColumn())
                    itemsByCacheIndex.put(Integer.valueOf(item.getIndex()), item);
            }
        }
        return itemsByCacheIndex.get(Integer.valueOf(cacheIndex));
    }

    public PivotItem getUnsortedItem(int cacheIndex) {
        return findItem(cacheIndex);
    }

    /**
     * Index of the item whose name, or else the text of its shared item, equals name ignoring
     * case; -1 when there is none.
     */
    public int indexOfName(TextBuffer name) {
        for (int i = 0; i < items.size(); i++) {
            PivotItem item = items.get(i);
            String text = item.getName();
            if (text == null) {
                SharedItem value = item.getColumn();
                text = value != null ? value.toString() : null;
            }
            if (text != null && name.equalsIgnoreCase(new TextBuffer(text)))
                return i;
        }
        return -1;
    }

    /**
     * The index of the item whose shared item has the value of value (text compared ignoring
     * case), or -1.
     */
    public int findMatchingItem(com.selnotia.util.CellValue value) {
        for (int i = 0; i < items.size(); i++) {
            SharedItem shared = items.get(i).getColumn();
            if (shared == null)
                continue;
            if (shared.isText() && value.isText()) {
                if (shared.toString().equalsIgnoreCase(value.text != null ? value.text.toString() : ""))
                    return i;
            } else if (shared.equalsValue(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The field itself, as the item holder whose settings (such as show all) readers set.
     */
    public PivotField getItemHolder() {
        return this;
    }

    /**
     * A reference to a field of the table.
     */
    public static class FieldRef {
        private final PivotField field;

        FieldRef(PivotField field) {
            this.field = field;
        }

        public PivotField getField() {
            return field;
        }
    }

    /**
     * The field this field is made from: the base field of its group, or itself.
     */
    public FieldRef getSourceRef() {
        int base = cacheField.getBaseIndex();
        PivotTable2 table = getContainer();
        if (base >= 0 && base < table.getFieldCount() && base != cacheField.getIndex())
            return new FieldRef(table.getField(base));
        return new FieldRef(this);
    }

    /**
     * The field of the group one level up from this field, or null.
     */
    public FieldRef getGroupRef() {
        CacheField parent = cacheField.getParentField();
        if (parent == null)
            return null;
        PivotField field = getContainer().findFieldFor(parent);
        return field != null ? new FieldRef(field) : null;
    }

    /**
     * Drops the lookup of items by shared item index.
     */
    public void clearCache() {
        itemsByCacheIndex = null;
    }

    /**
     * Adds a data item for each shared item of the cache field that has none yet, in the order of
     * the shared items.
     */
    public void refreshItems() {
        int count = cacheField.getSizeCount();
        for (int i = 0; i < count; i++) {
            if (findItem(i) == null)
                addItem(0, i);
        }
    }

    /**
     * Starts the items over after they were loaded: the items stay, the selection and the lookup
     * by shared item are made again.
     */
    public void resetItems() {
        selectedItem = null;
        itemsByCacheIndex = null;
    }

    /**
     * Resets the field for a refresh: clearItems drops the items, keepUsage keeps the used mark.
     */
    public void reset(boolean clearItems, boolean keepUsage) {
        if (clearItems) {
            items.clear();
            resetItems();
        }
        if (!keepUsage)
            used = false;
        subtotalCounted = false;
        clearCache();
    }

    /**
     * Refreshes the items from the cache of table.
     */
    public void refresh(PivotTable2 table) {
        if (cacheField == null || table.getPivotCache().cellAt(cacheField.getLegacyNewIndex()) != cacheField)
            bindContainer(table);
        refreshItems();
    }

    /**
     * The item shown on the page, or null when all items are shown.
     */
    public PivotItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(PivotItem item) {
        this.selectedItem = item;
        for (int i = 0; i < items.size(); i++) {
            PivotItem each = items.get(i);
            each.setSelected(each == item);
        }
    }

    public void selectItem(int index) {
        setSelectedItem(getItem(index));
    }

    /**
     * True when more than one item is marked selected.
     */
    public boolean hasMultipleSelected() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected() && ++count > 1)
                return true;
        }
        return false;
    }

    /**
     * Removes the field from its area.
     */
    public void detach() throws XlsException {
        attachTo(null);
    }

    public void dispose() {
        resetItems();
    }

    public void invalidate() {
        markDirty();
    }

    @Override
    protected void computeLayout() {
        refreshItems();
    }

    @Override
    void prepareLayout() {
        layoutReady = false;
        subtotalCounted = false;
    }

    @Override
    void finishLayout() {
        layoutReady = true;
    }

    @Override
    boolean isLayoutReady() {
        return layoutReady;
    }

    @Override
    protected boolean allowsRowMove() {
        return dragToRow;
    }

    @Override
    protected boolean allowsColMove() {
        return dragToCol;
    }

    @Override
    protected boolean allowsPageMove() {
        return dragToPage;
    }

    @Override
    protected boolean allowsDefaultMove() {
        return dragOff;
    }

    /**
     * A field has no child nodes.
     */
    @Override
    protected int indexOfChild(PivotField4 child) {
        return -1;
    }

    @Override
    public String toString() {
        return getName().toString();
    }

    /* ---- settings as the pivot field API edits them ---- */

    @Override
    protected PivotFilterSpec getFilterSpec() {
        PivotFilterSpec spec = new PivotFilterSpec();
        boolean custom = isSumSubtotal() || isCountASubtotal() || isAvgSubtotal() || isMaxSubtotal() || isMinSubtotal()
                || isProductSubtotal() || isCountSubtotal() || isStdDevSubtotal() || isStdDevPSubtotal() || isVarSubtotal()
                || isVarPSubtotal();
        spec.setSubtotalType(custom ? PivotFilterSpec.SubtotalKind.CUSTOM
                : isDefaultSubtotal() ? PivotFilterSpec.SubtotalKind.AUTOMATIC : PivotFilterSpec.SubtotalKind.NONE);
        // sortType: 0 manual, 1 ascending, 2 descending (the readers' codes)
        int sort = getSortType();
        spec.setSortType(sort == 1 ? PivotFilterSpec.SortKind.ASCENDING
                : sort == 2 ? PivotFilterSpec.SortKind.DESCENDING
                : isDataSourceSort() ? PivotFilterSpec.SortKind.AUTO : PivotFilterSpec.SortKind.MANUAL);
        NumberFormatCode format = getNumberFormat();
        spec.getNumberFormat().setFormat(format == null ? null : String.valueOf(format));
        for (int i = 0; i < getItemCount(); i++) {
            spec.setItemHidden(i, getItem(i).isHidden());
            spec.setItemName(i, getItem(i).getName());
        }
        return spec;
    }

    @Override
    protected void setFilterSpec(PivotFilterSpec spec) throws XlsException {
        switch (spec.getSubtotalType()) {
        case NONE:
            setDefaultSubtotal(false);
            break;
        case AUTOMATIC:
            setDefaultSubtotal(true);
            break;
        default:
            break;
        }
        switch (spec.getSortType()) {
        case ASCENDING:
            setSortType(1);
            setDataSourceSort(false);
            break;
        case DESCENDING:
            setSortType(2);
            setDataSourceSort(false);
            break;
        case AUTO:
            setSortType(0);
            setDataSourceSort(true);
            break;
        default:
            setSortType(0);
            setDataSourceSort(false);
            break;
        }
        for (int i = 0; i < getItemCount(); i++)
            getItem(i).setHidden(spec.isItemHidden(i));
    }
}
