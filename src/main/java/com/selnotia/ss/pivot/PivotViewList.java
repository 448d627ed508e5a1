package com.selnotia.ss.pivot;

import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * The views of a pivot table, in the order they were added.
 */
public class PivotViewList {

    private final ArrayList<PivotView> views = new ArrayList<PivotView>();
    private final PivotTable2 table;

    public PivotViewList() {
        this(null);
    }

    PivotViewList(PivotTable2 table) {
        this.table = table;
    }

    public int size() {
        return views.size();
    }

    public PivotView get(int index) {
        return views.get(index);
    }

    public void add(PivotView view) {
        views.add(view);
    }

    public void remove(PivotView view) {
        views.remove(view);
    }

    /**
     * Drops the views that no longer have a control, after the table changed.
     */
    public void rebuildIndex() {
        views.removeIf(view -> view.getControl() == null && !view.isInternal());
    }

    /**
     * A copy of the list whose views belong to the table that copyInfo copies to.
     */
    public PivotViewList clone(CopyInfo copyInfo) {
        PivotViewList copy = new PivotViewList();
        for (int i = 0; i < views.size(); i++) {
            PivotView view = views.get(i);
            PivotTable2 target = view.getTable() != null ? (PivotTable2) view.getTable().getCopy(copyInfo) : null;
            copy.views.add(target != null ? view.copyFor(target) : view);
        }
        return copy;
    }
}
