package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.SharedBase;
import com.selnotia.util.TextBuffer;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A field of a pivot cache: the field's shared items, the item of every record, the summary of
 * the value types found, and the grouping of a group field (a range group by numbers or dates, or
 * a discrete group that maps the items of its base field to group items).
 */
public class CacheField extends SharedBase implements PivotObject {
    private final PivotCache cache;
    private int index;
    private String name;
    private NumberFormatCode numberFormat;
    private String formula;
    private boolean onAxis;
    private boolean derived;

    private final ArrayList<SharedItem> sharedItems = new ArrayList<SharedItem>();
    private final ArrayList<SharedItem> records = new ArrayList<SharedItem>();
    private final ArrayList<SharedItem> groupItems = new ArrayList<SharedItem>();
    private final ArrayList<CacheField> rangeItems = new ArrayList<CacheField>();
    private final ArrayList<Integer> memberPropertyMaps = new ArrayList<Integer>();
    /**
     * Number of shared items declared by the file.
     */
    private int declaredItemCount;

    private boolean containsBlank;
    private boolean containsDate;
    private boolean containsInteger;
    private boolean containsMixedTypes;
    private boolean containsNonDate = true;
    private boolean containsNumber;
    private boolean containsString = true;
    private boolean containsSemiMixed = true;
    private double minValue = Double.NaN;
    private double maxValue = Double.NaN;
    private Calendar minDate;
    private Calendar maxDate;

    private boolean grouped;
    private boolean discreteGroup;
    private boolean hasParent;
    private int parentIndex = -1;
    private int baseIndex = -1;
    private int[] discreteMapping;
    private boolean autoStart = true;
    private boolean autoEnd = true;
    private short groupBy;
    private Calendar startDate;
    private Calendar endDate;
    private double startNum = Double.NaN;
    private double endNum = Double.NaN;
    private double groupInterval = 1.0;
    private AbstractPivotNode groupItemsNode;
    private AbstractPivotNode node;
    private boolean linked;

    private boolean keepItems;
    private boolean allowBlank = true;
    private boolean compact = true;
    private boolean editable;
    private boolean filterable = true;
    private boolean outline = true;
    private boolean showDropDown = true;
    private boolean sortable = true;
    private boolean hasSubtotals;
    private int itemCount;

    /**
     * Fields of an OLAP cache field and of the field's header as read from the file.
     */
    public String caption;
    public String refName;
    public boolean reference;
    public int sharedCount;
    public int uniqueCount;
    public int hierarchy;
    public int level;
    public String propertyName;
    public boolean memberPropertyField;
    public ArrayList<Integer> mappingIndexes;

    public CacheField(PivotCache cache, int index) {
        this.cache = cache;
        this.index = index;
    }

    @Override
    protected Mutable createCopy(CopyInfo copyInfo) {
        return new CacheField(cache, index);
    }

    @Override
    protected void copyFrom(Const source, CopyInfo copyInfo) {
        CacheField from = (CacheField) source;
        index = from.index;
        name = from.name;
        numberFormat = from.numberFormat;
        formula = from.formula;
        sharedItems.clear();
        sharedItems.addAll(from.sharedItems);
        records.clear();
        records.addAll(from.records);
        groupItems.clear();
        groupItems.addAll(from.groupItems);
        rangeItems.clear();
        rangeItems.addAll(from.rangeItems);
        memberPropertyMaps.clear();
        memberPropertyMaps.addAll(from.memberPropertyMaps);
        declaredItemCount = from.declaredItemCount;
        containsBlank = from.containsBlank;
        containsDate = from.containsDate;
        containsInteger = from.containsInteger;
        containsMixedTypes = from.containsMixedTypes;
        containsNonDate = from.containsNonDate;
        containsNumber = from.containsNumber;
        containsString = from.containsString;
        containsSemiMixed = from.containsSemiMixed;
        minValue = from.minValue;
        maxValue = from.maxValue;
        minDate = from.minDate;
        maxDate = from.maxDate;
        grouped = from.grouped;
        discreteGroup = from.discreteGroup;
        hasParent = from.hasParent;
        parentIndex = from.parentIndex;
        baseIndex = from.baseIndex;
        discreteMapping = from.discreteMapping != null ? (int[]) from.discreteMapping.clone() : null;
        autoStart = from.autoStart;
        autoEnd = from.autoEnd;
        groupBy = from.groupBy;
        startDate = from.startDate;
        endDate = from.endDate;
        startNum = from.startNum;
        endNum = from.endNum;
        groupInterval = from.groupInterval;
        keepItems = from.keepItems;
        allowBlank = from.allowBlank;
        compact = from.compact;
        editable = from.editable;
        filterable = from.filterable;
        outline = from.outline;
        showDropDown = from.showDropDown;
        sortable = from.sortable;
        hasSubtotals = from.hasSubtotals;
        itemCount = from.itemCount;
        caption = from.caption;
        refName = from.refName;
        reference = from.reference;
        sharedCount = from.sharedCount;
        uniqueCount = from.uniqueCount;
        hierarchy = from.hierarchy;
        level = from.level;
        propertyName = from.propertyName;
        memberPropertyField = from.memberPropertyField;
        mappingIndexes = from.mappingIndexes != null ? new ArrayList<Integer>(from.mappingIndexes) : null;
        super.copyFrom(source, copyInfo);
    }

    /**
     * The copy of this field that belongs to the copy operation.
     */
    public Const resolve(CopyInfo copyInfo) {
        return getCopy(copyInfo);
    }

    public Const duplicate(CopyInfo copyInfo) {
        return clone(copyInfo);
    }

    /**
     * True once the field no longer belongs to its cache.
     */
    public boolean isInvalidated() {
        return index >= cache.getCellCount() || cache.cellAt(index) != this;
    }

    public PivotCache getContext() {
        return cache;
    }

    /**
     * Position of the field in its cache.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NumberFormatCode getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormatCode numberFormat) {
        this.numberFormat = numberFormat;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * A field calculated by a formula rather than read from the source.
     */
    public boolean getFixed() {
        return formula != null || formulaBytes != null;
    }

    /* ---- compiled formula of a calculated field (binary cache) ---- */

    private com.selnotia.spreadsheet.DrawObject formulaBytes;
    private final RefToken.RefArray formulaRefs = new RefToken.RefArray();

    /**
     * The parsed formula as the binary file holds it, or null.
     */
    public com.selnotia.spreadsheet.DrawObject getFormulaBytes() {
        return formulaBytes;
    }

    /**
     * The field and item references of the formula, in the order its tokens index them.
     */
    public RefToken.RefArray getFormulaRefs() {
        return formulaRefs;
    }

    /**
     * Takes the parsed formula and its references as read from the binary cache; each reference
     * is bound to its field (and item) of this cache.
     */
    public void loadItems(com.selnotia.spreadsheet.DrawObject formula, ArrayList refs) throws com.selnotia.util.XlsException {
        formulaBytes = formula;
        formulaRefs.reset();
        for (int i = 0; i < refs.size(); i++) {
            RefToken ref = (RefToken) refs.get(i);
            ref.resolveOwner(getContext());
            formulaRefs.add(ref);
        }
    }

    /* ---- shared items ---- */

    public int getSizeCount() {
        return sharedItems.size();
    }

    /**
     * Number of shared items that the file declares; reading checks the items against it.
     */
    public void setSharedItemCount(int count) {
        this.declaredItemCount = count;
        sharedItems.ensureCapacity(count);
    }

    public int getSharedCount() {
        return sharedCount;
    }

    /**
     * True when the records refer to the shared items by index.
     */
    public boolean isIndexed() {
        return !sharedItems.isEmpty();
    }

    public boolean isWithItems() {
        return !sharedItems.isEmpty();
    }

    public boolean hasItems() {
        return getItemCount() > 0;
    }

    /**
     * The items of the field: the group items of a grouped field, else the shared items.
     */
    public int getItemCount() {
        return grouped && !groupItems.isEmpty() ? groupItems.size() : sharedItems.size();
    }

    public SharedItem getIndexedItem(int index) {
        return grouped && !groupItems.isEmpty() ? groupItems.get(index) : sharedItems.get(index);
    }

    /**
     * The shared item at index, as a record refers to it.
     */
    public SharedItem peekItem(int index) {
        return sharedItems.get(index);
    }

    /**
     * Index of the shared item whose text equals text ignoring case, or -1.
     */
    public int indexOf(TextBuffer text) {
        for (int i = 0; i < sharedItems.size(); i++) {
            SharedItem item = sharedItems.get(i);
            if (item != null && text.equalsIgnoreCase(new TextBuffer(item.toString())))
                return i;
        }
        return -1;
    }

    /**
     * Number of items of the base field that a group field groups.
     */
    public int getBaseItemCount() {
        CacheField base = getBaseField();
        return base != null ? base.getSizeCount() : sharedItems.size();
    }

    /**
     * Adds an item read from the file: to the group items of a range group, else to the shared
     * items.
     */
    private SharedItem addShared(SharedItem item) {
        if (grouped && !discreteGroup) {
            groupItems.add(item);
        } else {
            item.setLegacyNewIndex(sharedItems.size());
            sharedItems.add(item);
        }
        return item;
    }

    public SharedItem putBlank() {
        return addShared(missingItem());
    }

    public SharedItem putBooleanValue(boolean value) {
        return addShared(new SharedItem(value));
    }

    public SharedItem putDoubleValue(double value) {
        return addShared(new SharedItem(value));
    }

    public SharedItem putStringItem(String value) {
        return addShared(new SharedStringItem(value, false));
    }

    /**
     * Adds a string item made by a formula of the cache.
     */
    public SharedItem putStringValue(String value) {
        return addShared(new SharedStringItem(value, true));
    }

    public SharedItem putCalendarValue(Calendar value) {
        return addShared(new DateItemValue(value));
    }

    public SharedItem addErrorItem(int code) {
        return addShared(SharedItem.error((short) code));
    }

    /* ---- record values ---- */

    public SharedItem missingItem() {
        return SharedItem.missing();
    }

    public SharedItem numberItem(double value) {
        return new SharedItem(value);
    }

    public SharedItem booleanItem(boolean value) {
        return new SharedItem(value);
    }

    public SharedItem errorItem(short code) {
        return SharedItem.error(code);
    }

    public SharedItem stringItem(String value) {
        return new SharedStringItem(value, false);
    }

    public SharedItem dateItem(Calendar value) {
        return new DateItemValue(value);
    }

    /**
     * Appends the item of the next record.
     */
    public void pushItem(SharedItem item) {
        records.add(item);
    }

    /**
     * Makes room for the count records that are about to be read; records past count are dropped.
     */
    public void setPending(int count) {
        while (records.size() > count)
            records.remove(records.size() - 1);
        records.ensureCapacity(count);
    }

    public void addRecordItem(SharedItem item) {
        pushItem(item);
    }

    /**
     * Appends item to the shared items.
     */
    public SharedItem addItem(SharedItem item) {
        item.setLegacyNewIndex(sharedItems.size());
        sharedItems.add(item);
        return item;
    }

    /**
     * The shared item equal in value to item, or null.
     */
    public SharedItem findItem(SharedItem item) {
        if (item == null)
            return null;
        for (int i = 0; i < sharedItems.size(); i++) {
            SharedItem each = sharedItems.get(i);
            if (each == item || (each.isDate() == item.isDate() && each.equalsValue(item) && each.isMissingItem() == item.isMissingItem()))
                return each;
        }
        return null;
    }

    public void setRecord(int record, SharedItem item) {
        records.set(record, item);
    }

    /**
     * The group item (or, for a field that is not grouped by ranges, the shared item) whose
     * text equals text, added when there is none. used marks an item that is kept as used.
     */
    public SharedItem internItem(com.selnotia.util.TextBuffer text, boolean used) {
        String value = text.toString();
        ArrayList<SharedItem> list = grouped && !discreteGroup ? groupItems : sharedItems;
        for (int i = 0; i < list.size(); i++) {
            SharedItem item = list.get(i);
            if (item.isText() && value.equals(item.getString())) {
                if (used)
                    item.setUsedIndexFlag();
                return item;
            }
        }
        return addShared(new SharedStringItem(value, false));
    }

    /**
     * Puts a group item with text at index (appended when index is negative); replace tells
     * whether it replaces the item at index instead of being inserted there.
     */
    public SharedItem addGroupItem(com.selnotia.util.TextBuffer text, int index, boolean replace) {
        SharedItem item = new SharedStringItem(text.toString(), false);
        if (index < 0 || index > groupItems.size())
            groupItems.add(item);
        else if (replace && index < groupItems.size())
            groupItems.set(index, item);
        else
            groupItems.add(index, item);
        return item;
    }

    /**
     * The number of values a range grouping is found from: the items of the field.
     */
    public int getValueCount() {
        return getBaseItemCount();
    }

    public SharedItem getValue(int index) {
        return getIndexedItem(index);
    }

    /**
     * Brings the type summary of the field up to date after its items changed.
     */
    public void refresh() {
        recalculate();
    }

    /**
     * Tells the tables that show the cache that the items of the field changed.
     */
    public void notifyChanged() {
        recalculate();
        cache.refresh();
    }

    /**
     * Takes the range settings of a grouping; null drops them.
     */
    public void setGroupSettings(GroupSettings settings) {
        if (settings == null) {
            startNum = Double.NaN;
            endNum = Double.NaN;
            groupInterval = 1.0;
            autoStart = true;
            autoEnd = true;
            groupBy = 0;
        } else {
            startNum = settings.start;
            endNum = settings.end;
            groupInterval = settings.interval;
            autoStart = settings.autoStart;
            autoEnd = settings.autoEnd;
            groupBy = (short) settings.groupBy;
        }
    }

    /**
     * Marks a field that a grouping made from another field.
     */
    public void setDerived(boolean derived) {
        this.derived = derived;
    }

    public boolean isDerived() {
        return derived;
    }

    public SharedItem getItemAt(int record) {
        return records.get(record);
    }

    public int getPendingCount() {
        return records.size();
    }

    public void clearRecordItems() {
        records.clear();
    }

    /**
     * Drops the shared and group items.
     */
    public void resetItems() {
        sharedItems.clear();
        groupItems.clear();
    }

    /**
     * Checks the items read against the count declared by the file.
     */
    public void completeItems() {
        if (declaredItemCount > 0 && sharedItems.size() != declaredItemCount)
            throw new IllegalStateException("shared item count " + sharedItems.size() + " differs from " + declaredItemCount);
    }

    /**
     * Finishes the items read from a binary cache: the declared count takes the items read.
     */
    public void finishItems() {
        declaredItemCount = sharedItems.size();
    }

    /**
     * Sets the summary of value types (contains blank, number, integer, date, string and mixed
     * types) and the numeric and date ranges from the shared items, or from the records when the
     * field has no shared items.
     */
    public void recalculate() {
        ArrayList<SharedItem> values = sharedItems.isEmpty() ? records : sharedItems;
        boolean blank = false;
        boolean number = false;
        boolean integer = true;
        boolean date = false;
        boolean string = false;
        boolean other = false;
        double min = Double.NaN;
        double max = Double.NaN;
        Calendar first = null;
        Calendar last = null;
        for (int i = 0; i < values.size(); i++) {
            SharedItem item = values.get(i);
            if (item == null || item.isBlank() || item.isMissingItem()) {
                blank = true;
            } else if (item.isNumber()) {
                number = true;
                double value = item.getNumberValue();
                if (value != Math.rint(value))
                    integer = false;
                if (Double.isNaN(min) || value < min)
                    min = value;
                if (Double.isNaN(max) || value > max)
                    max = value;
            } else if (item.isDate()) {
                date = true;
                Calendar value = item.getDateValue();
                if (first == null || value.before(first))
                    first = value;
                if (last == null || value.after(last))
                    last = value;
            } else if (item.isString()) {
                string = true;
            } else {
                other = true;
            }
        }
        int kinds = (number ? 1 : 0) + (date ? 1 : 0) + (string ? 1 : 0) + (other ? 1 : 0);
        containsBlank = blank;
        containsNumber = number;
        containsInteger = number && integer;
        containsDate = date;
        containsString = string;
        containsNonDate = !date || kinds > 1 || blank;
        containsMixedTypes = kinds > 1;
        containsSemiMixed = string || blank || other;
        minValue = min;
        maxValue = max;
        minDate = first;
        maxDate = last;
    }

    public void setContainsBlank(boolean value) {
        containsBlank = value;
    }

    public void setContainsDate(boolean value) {
        containsDate = value;
    }

    public void setContainsInteger(boolean value) {
        containsInteger = value;
    }

    public void setContainsMixedTypes(boolean value) {
        containsMixedTypes = value;
    }

    public void setContainsNonDate(boolean value) {
        containsNonDate = value;
    }

    public void setContainsNumber(boolean value) {
        containsNumber = value;
    }

    public void setContainsString(boolean value) {
        containsString = value;
    }

    public boolean isEmptyFlag() {
        return containsBlank;
    }

    public boolean getRotated() {
        return containsInteger;
    }

    public boolean isNotedFlag() {
        return containsMixedTypes;
    }

    /**
     * True when no item is other than a date: the inverse of containsNonDate.
     */
    public boolean getEnabled() {
        return !containsNonDate;
    }

    public boolean isFormulaFlag() {
        return containsString;
    }

    public boolean getVertical() {
        return containsSemiMixed;
    }

    public boolean getGrouped() {
        return containsDate;
    }

    public boolean getShrink() {
        return containsNumber;
    }

    /**
     * True when the items are numbers only, besides blanks.
     */
    public boolean isNumericOnly() {
        return containsNumber && !containsString && !containsDate && !containsMixedTypes;
    }

    public boolean isNumeric() {
        return isNumericOnly();
    }

    /**
     * True when the items are dates only, besides blanks.
     */
    public boolean isDate() {
        return containsDate && !containsNonDate;
    }

    public boolean isText() {
        return containsString && !containsNumber && !containsDate;
    }

    public boolean hasNumericRange() {
        return containsNumber && !Double.isNaN(minValue);
    }

    public void setContainsSemiMixedTypes(boolean value) {
        containsSemiMixed = value;
    }

    public void setMinDate(Calendar date) {
        minDate = date;
    }

    public void setMaxDate(Calendar date) {
        maxDate = date;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double value) {
        minValue = value;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double value) {
        maxValue = value;
    }

    /**
     * Serial numbers of the first and last date, counted in days from 30 December 1899.
     */
    public double getMinDateSerial() {
        return minDate != null ? toSerial(minDate) : 0.0;
    }

    public double getMaxDateSerial() {
        return maxDate != null ? toSerial(maxDate) : 0.0;
    }

    private static double toSerial(Calendar date) {
        Calendar base = (Calendar) date.clone();
        base.clear();
        base.set(1899, Calendar.DECEMBER, 30);
        long millis = date.getTimeInMillis() + date.get(Calendar.ZONE_OFFSET) + date.get(Calendar.DST_OFFSET)
                - (base.getTimeInMillis() + base.get(Calendar.ZONE_OFFSET) + base.get(Calendar.DST_OFFSET));
        return millis / 86400000.0;
    }

    /* ---- grouping ---- */

    public boolean hasGroup() {
        return grouped;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    /**
     * True for a discrete group, which maps the items of its base field to group items.
     */
    public boolean isTextGroup() {
        return discreteGroup;
    }

    public void setDiscrete(boolean discreteGroup) {
        this.discreteGroup = discreteGroup;
    }

    /**
     * True for a group field that has a base field, whether its group is a range or discrete.
     */
    public boolean isRangeGroup() {
        return grouped && baseIndex >= 0;
    }

    /**
     * True for a range group by dates.
     */
    public boolean isDateMode() {
        return grouped && !discreteGroup && (startDate != null || endDate != null || containsDate);
    }

    /**
     * Marks the field as one with a parent group field (fieldGroup par).
     */
    public void setUnderline(boolean hasParent) {
        this.hasParent = hasParent;
    }

    public boolean hasParent() {
        return hasParent && parentIndex >= 0;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    /**
     * Sets the parent group field and the base field of the group by their cache indexes.
     */
    public void setGroupRange(int parentIndex, int baseIndex) {
        this.parentIndex = parentIndex;
        this.baseIndex = baseIndex;
        this.grouped = baseIndex >= 0;
    }

    /**
     * The grouping of the field, or null when it is not grouped.
     */
    public FieldGroup getGroup() {
        return FieldGroup.of(this);
    }

    /**
     * True while the field is kept off the row and column axes.
     */
    public boolean isOutsideAxis() {
        return !onAxis;
    }

    public void setOnAxis(boolean onAxis) {
        this.onAxis = onAxis;
    }

    public CacheField getParentField() {
        return hasParent() ? cache.cellAt(parentIndex) : null;
    }

    public int getBaseIndex() {
        return baseIndex;
    }

    private CacheField getBaseField() {
        return baseIndex >= 0 && baseIndex != index ? cache.cellAt(baseIndex) : null;
    }

    /**
     * The base index written for a range group: its own base, or its parent's for a child group.
     */
    public int getBaseFromRange() {
        CacheField parent = getParentField();
        return parent != null && parent.getBaseIndex() >= 0 ? parent.getBaseIndex() : baseIndex;
    }

    /**
     * Maps each item of the base field to the index of its group item.
     */
    public void setDiscreteItems(int[] mapping) {
        this.discreteMapping = mapping;
    }

    public int getDiscreteCount() {
        return discreteMapping != null ? discreteMapping.length : 0;
    }

    public int getDiscreteValue(int index) {
        return discreteMapping[index];
    }

    public int getGroupCount() {
        return groupItems.size();
    }

    public SharedItem getGroupItem(short index) {
        return groupItems.get(index);
    }

    public int getRangeCount() {
        return rangeItems.size();
    }

    /**
     * The group fields made from this field's range.
     */
    public CacheField getRangeItem(int index) {
        return rangeItems.get(index);
    }

    public AbstractPivotNode getGroupItems() {
        return groupItemsNode;
    }

    public void setGroupItems(AbstractPivotNode groupItems) {
        this.groupItemsNode = groupItems;
    }

    public AbstractPivotNode getNode() {
        return node;
    }

    public void setNode(AbstractPivotNode node) {
        this.node = node;
    }

    /**
     * Marks the field as linked to a node of the pivot structure.
     */
    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public boolean isAttached() {
        return linked;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAutoEnd() {
        return autoEnd;
    }

    public void setAutoEnd(boolean autoEnd) {
        this.autoEnd = autoEnd;
    }

    public int getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(short groupBy) {
        this.groupBy = groupBy;
    }

    public void setGroupBy(byte groupBy) {
        this.groupBy = groupBy;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }


    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }


    public double getStartValue() {
        return startNum;
    }

    public void setStartValue(double startNum) {
        this.startNum = startNum;
    }

    public double getEndValue() {
        return endNum;
    }

    public void setEndValue(double endNum) {
        this.endNum = endNum;
    }

    public double getGroupInterval() {
        return groupInterval;
    }

    public void setGroupInterval(double groupInterval) {
        this.groupInterval = groupInterval;
    }

    public ArrayList<Integer> getMemberPropertyMaps() {
        return memberPropertyMaps;
    }

    /* ---- settings of the field header ---- */

    public boolean isKeepItems() {
        return keepItems;
    }

    public void setKeepItems(boolean keepItems) {
        this.keepItems = keepItems;
    }

    /**
     * Number of items that the field header declares.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
}
