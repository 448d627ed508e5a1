package com.selnotia.ss.pivot;

import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * The views of a pivot table, in the order they were added.
 */
public class PivotViewList {

    private final ArrayList<Selection> views = new ArrayList<Selection>();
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

    public Selection get(int index) {
        return views.get(index);
    }

    public void add(Selection view) {
        views.add(view);
    }

    public void remove(Selection view) {
        views.remove(view);
    }

    /**
     * Drops the views that no longer have a control, after the table changed.
     */
    public void rebuildIndex() {
        views.removeIf(view -> view.getInfo() == null);
    }

    /**
     * A copy of the list whose views belong to the table that copyInfo copies to.
     */
    public PivotViewList clone(CopyInfo copyInfo) {
        PivotViewList copy = new PivotViewList();
        for (int i = 0; i < views.size(); i++) {
            Selection view = views.get(i);
            PivotTable2 target = view.getOwner() instanceof PivotTable2 ? (PivotTable2) ((PivotTable2) view.getOwner()).getCopy(copyInfo) : null;
            copy.views.add(target != null ? view.copyFor(target) : view);
        }
        return copy;
    }
}
