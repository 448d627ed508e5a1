package com.selnotia.ss.layout;

/**
 * The display settings of a pivot table: its name, which fields show their items in outline
 * form, whether every item is shown, and whether a report filter is set.
 */
public class PivotContext {
    private String name;
    private ShowOptions.ShowMode showMode = ShowOptions.ShowMode.NONE;
    private boolean showAll;
    private boolean filter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ShowOptions.ShowMode getShowMode() {
        return showMode;
    }

    public void setShowMode(ShowOptions.ShowMode showMode) {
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
