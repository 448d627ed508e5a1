package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.LayoutSettings;

/**
 * The display settings of a pivot table: its name, which fields show their items in outline
 * form, whether every item is shown, and whether a report filter is set.
 */
public class PivotContext {
    private String name;
    private LayoutSettings.Mode showMode = LayoutSettings.Mode.OFF;
    private boolean showAll;
    private boolean filter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LayoutSettings.Mode getShowMode() {
        return showMode;
    }

    public void setShowMode(LayoutSettings.Mode showMode) {
        this.showMode = showMode;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public boolean hasFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
