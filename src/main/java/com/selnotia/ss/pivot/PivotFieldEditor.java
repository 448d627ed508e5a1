/*
 * Holds an editable copy of a data field's settings. copyFrom loads the name, function, summary
 * type, parent field and item, the all-items and no-items flags, the container's field list and a
 * cloned number format. The setters change these values while holding the owner's lock, and copyTo
 * writes them back to a field. copyFrom must run before setSummaryType or getNumberFormat are
 * called, because summaryType and numberFormat start out null. Moving the summary type into or out
 * of the percentage group of codes swaps the format pattern.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.ContextBase;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatHolder;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.OwnedFormatHolder;
import com.selnotia.util.NoValueException;
import com.selnotia.util.SharedConstHolder;

public class PivotFieldEditor extends ContextBase implements PivotFieldSubtotal, SharedConstHolder {
    private final FormatEnv owner;
    private final PivotNodeBase.PivotNodeList recordList = new PivotNodeBase.PivotNodeList();
    private final String headerText;
    private final String footerText;
    private final TextBuffer nameBuffer = new TextBuffer();
    private String name;
    private PivotFieldSettings.SummaryFunction formatType;
    private boolean useAllItems;
    private boolean useNoItems;
    private SubtotalType summaryType;
    private ArRecord parentField;
    private FilterItem parentItem;
    private OwnedFormatHolder numberFormat;


    /**
     * Reads the header and footer texts from the owner's string table and starts with the NORMAL
     * summary function.
     */
    PivotFieldEditor(FormatEnv _owner) {
        owner = _owner;
        headerText = IndexedStringTable.obtain(getRoot()).stringAt(1073741887);
        footerText = IndexedStringTable.obtain(getRoot()).stringAt(1073741888);
        formatType = PivotFieldSettings.SummaryFunction.NORMAL;
    }

    public void lockOwner() {
        owner.lock();
    }

    public void unlockOwner() {
        owner.unlock();
    }

    public FormatEnv getRoot() {
        return owner;
    }


    /**
     * Looks up a node by the current name, using the shared name buffer; it throws only when that
     * node is a different one, so keeping a field's own name passes.
     */
    private void checkDuplicateName(PivotNodeBase ct) throws NoValueException {
        PivotNodeBase ct2 = ct.getContainer().findNodeByName(nameBuffer.setString(name));
        if (ct2 != null && ct2 != ct)
            throw new NoValueException("DuplicateFieldName");
    }

    /**
     * A null or empty name is refused before the lock is taken.
     */
    public void setName(String h) throws NoValueException {
        if (h == null || h.length() == 0)
            throw new NoValueException("InvalidFieldName");
        lockOwner();
        name = h;
        unlockOwner();
    }

    public PivotFieldSettings.SummaryFunction getFormatType() {
        lockOwner();
        PivotFieldSettings.SummaryFunction result = formatType;
        unlockOwner();
        return result;
    }

    public void setFormatType(PivotFieldSettings.SummaryFunction type) throws NoValueException {
        lockOwner();
        formatType = type;
        unlockOwner();
    }

    /**
     * True for codes 2, 3, 5, 6 and 7, which are COUNT, AVERAGE, MIN, PRODUCT and COUNT_NUMS in
     * SubtotalType.
     */
    private static boolean isNumberFormatType(int i1) {
        switch (i1) {
            default:
                return false;

            case 2: // '\002'
            case 3: // '\003'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                return true;
        }
    }

    /**
     * The pattern changes only when the new type crosses the group. For example, SUM (1) to COUNT
     * (2) sets "0.00%", COUNT to AVERAGE keeps the pattern, and MIN (5) to MAX (4) sets "General".
     */
    public void setSummaryType(SubtotalType type) throws NoValueException {
        lockOwner();
        if (isNumberFormatType(type.getValue())) {
            if (!isNumberFormatType(summaryType.getValue()))
                numberFormat.setPattern("0.00%");
        } else if (isNumberFormatType(summaryType.getValue()))
            numberFormat.setPattern("General");

        summaryType = type;
        unlockOwner();
    }

    public FormatHolder getNumberFormat() {
        lockOwner();
        OwnedFormatHolder result = numberFormat;
        unlockOwner();
        return result;
    }

    /**
     * The name check runs first, so a duplicate name throws before anything is written. If setType
     * then throws, the new name stays on the field. All items writes -1, no items writes -2, and
     * otherwise setParentItem is called, which resets the group index to 0 for a non-null item.
     */
    protected void copyTo(PivotDataField field) throws NoValueException {
        PivotTable2 context = field.getContainer();
        checkDuplicateName(field);
        field.setName(new TextBuffer(name));
        field.setType(formatType.getValue());
        field.setIndexPosition(summaryType.getValue());
        field.setNumberFormat(context.getWorkbook().internFormat(numberFormat.getFormat()));
        field.setParentField(parentField);
        if (useAllItems)
            field.setGroupIndex(-1);
        else
        if (useNoItems)
            field.setGroupIndex(-2);
        else
            field.setParentItem(parentItem);
    }

    /**
     * The name is taken with flag true, so the custom or built name is used, never the
     * total-pattern form.
     */
    protected void copyFrom(PivotDataField field) {
        PivotTable2 context = field.getContainer();
        name = field.getDisplayName(true).toString();
        // The field type indexes PivotFieldSettings.FUNCTIONS directly, so a value outside that array throws.
        formatType = toFormatType(field.getType());
        summaryType = toSummaryType(field.getIndexPosition());

        // Only SUM, AVERAGE, COUNT and MAX keep a parent field; it is found by the legacy index of
        // its parent field's pivot cache.
        if (summaryType == SubtotalType.SUM || summaryType == SubtotalType.AVERAGE
                || summaryType == SubtotalType.COUNT || summaryType == SubtotalType.MAX)
            parentField = context.getField(field.getParentField().getPivotCache().getLegacyNewIndex());
        else
            parentField = null;

        // The item choice applies only to SUM, AVERAGE and COUNT: group index -2 sets no items, -1
        // sets all items, and any other value keeps the parent item.
        if (summaryType == SubtotalType.SUM || summaryType == SubtotalType.AVERAGE
                || summaryType == SubtotalType.COUNT) {
            useNoItems = false;
            useAllItems = false;
            parentItem = null;
            if (field.getGroupIndex() == -2)
                useNoItems = true;
            else
            if (field.getGroupIndex() == -1)
                useAllItems = true;
            else
                parentItem = field.getParentItem();
        } else
            parentItem = null;

        int i1 = context.getFieldCount();
        // Cleared and refilled on each call with every container field, in container order.
        recordList.clear();
        for (int i2 = 0; i2 < i1; i2++) {
            ArRecord pivotField = context.getField(i2);
            recordList.append((Object) pivotField);
        }

        Workbook sheet = context.getWorkbook();
        // A new holder owned by this editor is made on each call, and the format is cloned with
        // the workbook's CopyInfo.
        numberFormat = new OwnedFormatHolder(this);
        numberFormat.setFormat((NumberFormatCode)field.getLayoutHint().clone(sheet.getCopyInfo()));
    }

    private static PivotFieldSettings.SummaryFunction toFormatType(int i1) {
        return PivotFieldSettings.FUNCTIONS[i1];
    }

    /**
     * Codes outside 0 to 8 map to NONE, the same as 0.
     */
    private static SubtotalType toSummaryType(int i1) {
        switch (i1) {
            default:
                return SubtotalType.NONE;

            case 0: // '\0'
                return SubtotalType.NONE;

            case 1: // '\001'
                return SubtotalType.SUM;

            case 2: // '\002'
                return SubtotalType.COUNT;

            case 3: // '\003'
                return SubtotalType.AVERAGE;

            case 4: // '\004'
                return SubtotalType.MAX;

            case 5: // '\005'
                return SubtotalType.MIN;

            case 6: // '\006'
                return SubtotalType.PRODUCT;

            case 7: // '\007'
                return SubtotalType.COUNT_NUMS;

            case 8: // '\b'
                return SubtotalType.STD_DEV;
        }
    }

}
