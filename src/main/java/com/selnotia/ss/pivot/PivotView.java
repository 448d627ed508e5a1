package com.selnotia.ss.pivot;

import java.util.ArrayList;

/**
 * A view of the cells of a pivot table: the pivot area that a format applies to, held as
 * references to fields and their items, with the control that applies the format.
 */
public class PivotView implements PivotItem2 {
    private final PivotTable2 table;
    private final WorkbookSheet cache;
    private final ArrayList<PivotValueNode> references = new ArrayList<PivotValueNode>();
    private PivotNodeBase ownerNode;
    private PivotField2 control;
    private int type = 1;
    private boolean dataOnly = true;
    private boolean labelOnly;
    private boolean grandRow;
    private boolean grandCol;
    private boolean cacheIndex;
    private boolean outline = true;
    private boolean internal;
    private int level;
    private int fieldPosition;
    private int offset = -1;
    public boolean collapsed;

    private PivotView(PivotTable2 table, WorkbookSheet cache, boolean internal) {
        this.table = table;
        this.cache = cache;
        this.internal = internal;
    }

    /**
     * A view of table with the settings of area; owner is the node the references start from.
     */
    public static PivotView fromArea(PivotFieldState2 area, PivotTable2 table, int fieldPosition, boolean internal, PivotNodeBase owner) {
        PivotView view = new PivotView(table, table.getPivotCache(), internal);
        view.type = area.getStep();
        view.fieldPosition = fieldPosition;
        view.ownerNode = owner != null ? owner : table.getDataNode();
        return view;
    }

    /**
     * A copy of view for table.
     */
    PivotView copyFor(PivotTable2 target) {
        PivotView copy = new PivotView(target, target.getPivotCache(), internal);
        copy.ownerNode = ownerNode != null ? target.getNode(ownerNode.getLegacyNewIndex()) : null;
        copy.type = type;
        copy.dataOnly = dataOnly;
        copy.labelOnly = labelOnly;
        copy.grandRow = grandRow;
        copy.grandCol = grandCol;
        copy.cacheIndex = cacheIndex;
        copy.outline = outline;
        copy.level = level;
        copy.fieldPosition = fieldPosition;
        copy.offset = offset;
        copy.collapsed = collapsed;
        for (int i = 0; i < references.size(); i++)
            copy.references.add(references.get(i).copyFor(copy, target));
        if (control != null) {
            PivotField2 controlCopy = new PivotField2(target);
            controlCopy.setFormat(control.getFormat());
            controlCopy.setActive(control.isActive());
            controlCopy.setEditable(control.isEditable());
            controlCopy.priority = control.priority;
            controlCopy.scope = control.scope;
            controlCopy.topNType = control.topNType;
            controlCopy.setView(copy);
            copy.control = controlCopy;
        }
        return copy;
    }

    public PivotTable2 getTable() {
        return table;
    }

    public WorkbookSheet getCache() {
        return cache;
    }

    public PivotField2 getControl() {
        return control;
    }

    public void setControl(PivotField2 control) {
        this.control = control;
    }

    /* ---- PivotItem2 ---- */

    @Override
    public void load() {
        if (control == null && table != null) {
            control = new PivotField2(table);
            control.setView(this);
        }
    }

    @Override
    public PivotField2 getField() {
        return control;
    }

    @Override
    public PivotFilterSettings getRuleHolder() {
        load();
        return control;
    }

    @Override
    public Object getOwner() {
        return control;
    }

    /* ---- references ---- */

    public int getReferenceCount() {
        return references.size();
    }

    public PivotValueNode getReference(int index) {
        return references.get(index);
    }

    public void addReference(PivotValueNode reference) {
        references.add(reference);
    }

    public PivotNodeBase getOwnerNode() {
        return ownerNode;
    }

    /**
     * Binds the references again to the fields of table after it changed.
     */
    void refresh(PivotTable2 table) {
        for (int i = 0; i < references.size(); i++)
            references.get(i).refresh(table);
    }

    /* ---- settings ---- */

    /**
     * The pivot area type: 0 none, 1 normal, 2 data, 3 all, 4 origin, 5 button, 6 top end, 7 top
     * start.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDataOnly() {
        return dataOnly;
    }

    /**
     * Takes the dataOnly flag of the area the view is built from, which isDataOnly reports back:
     * with it the view takes only the data cells, without it the labels as well. No area keeps a
     * labelOnly flag, so labelOnly stays off.
     */
    public void setLabelOnly(boolean dataOnly) {
        this.dataOnly = dataOnly;
    }

    public boolean isLabelOnly() {
        return labelOnly;
    }

    public boolean isGrandRow() {
        return grandRow;
    }

    public void setGrandRow(boolean grandRow) {
        this.grandRow = grandRow;
    }

    public boolean isGrandCol() {
        return grandCol;
    }

    public void setGrandCol(boolean grandCol) {
        this.grandCol = grandCol;
    }

    public boolean isCacheIndex() {
        return cacheIndex;
    }

    public void setCacheIndex(boolean cacheIndex) {
        this.cacheIndex = cacheIndex;
    }

    public boolean isOutline() {
        return outline;
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getFieldPosition() {
        return fieldPosition;
    }

    public void setFieldPosition(int fieldPosition) {
        this.fieldPosition = fieldPosition;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * True for a view that a calculation made, which no file stores.
     */
    public boolean isInternal() {
        return internal;
    }
}
