package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.FieldSource;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MutableBase;

/**
 * A part of a pivot selection: a field reference, optionally limited to some of its items, that
 * the cells of a selection must fit.
 */
public abstract class SubSelection extends MutableBase {
    private FieldSource target;
    private boolean selected;
    private boolean matching;

    protected SubSelection(FieldSource target) {
        this.target = target;
    }

    public FieldSource getTarget() {
        return target;
    }

    /**
     * True for a part that limits the items of its field.
     */
    public boolean isItem() {
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * True when the current selection of the table matches the part.
     */
    public boolean isMatching() {
        return matching || (target != null && target.isInvalidated());
    }

    public void setMatching(boolean matching) {
        this.matching = matching;
    }

    /**
     * Whether the part fits the table at the row and column positions of its areas (-1 for
     * none): it does while its field stands in the table.
     */
    public boolean fitsTable(PivotTable table, int position, int axis) {
        return !(target instanceof PivotCell) || ((PivotCell) target).getArea() != null;
    }

    /**
     * Whether the part fits the cells of a line of the area at the index.
     */
    public boolean fitsCells(PivotFieldArea area, CellRun.CellArray cells, int index) {
        if (!(target instanceof PivotItem))
            return true;
        int position = area.indexOf((PivotItem) target);
        return position < 0 || position < cells.size();
    }

    /**
     * Whether the part refers to a field of the table.
     */
    public boolean appliesTo(PivotTable table) {
        return !(target instanceof PivotItem) || ((PivotItem) target).getArea() == null
                || ((PivotItem) target).getArea().getTable() == table;
    }

    /**
     * Brings the part up to date after its table changed.
     */
    public void update() {
        matching = false;
    }

    public boolean isSameAs(SubSelection other) {
        return other != null && other.getClass() == getClass() && other.target == target
                && other.selected == selected;
    }

    /**
     * Takes the state of the other part.
     */
    public void copy(SubSelection other, CopyInfo copyInfo) {
        copyFrom(other, copyInfo);
    }

    @Override
    protected void copyFrom(Const source, CopyInfo copyInfo) {
        SubSelection other = (SubSelection) source;
        target = other.target == null ? null : (FieldSource) other.target.copyShared(copyInfo);
        selected = other.selected;
        matching = other.matching;
        super.copyFrom(source, copyInfo);
    }
}
