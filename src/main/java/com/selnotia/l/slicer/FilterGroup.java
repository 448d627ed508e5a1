/*
 * Groups filter items under a column and row layout, starting as a visible, enabled group of 1 by
 * 1.
 */
package com.selnotia.l.slicer;

import java.util.ArrayList;
import java.util.List;

class FilterGroup {
    public int columns;
    public int rows;
    public boolean visible;
    public boolean enabled;
    public int index;

    public List<FilterItem> items;

    public FilterGroup() {
        columns = 1;
        rows = 1;
        visible = true;
        enabled = true;
    }

    /**
     * Creates the list on the first call; reading the items field directly before that sees null.
     */
    public List<FilterItem> getItems() {
        if (this.items == null) {
            items = new ArrayList<FilterItem>();
        }
        return items;
    }
}
