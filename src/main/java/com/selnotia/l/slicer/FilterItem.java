/*
 * Holds one filter item's index and its selected and hasData flags, both false at construction.
 */
package com.selnotia.l.slicer;

class FilterItem {
    public boolean selected;
    public boolean hasData;
    public int index;

    public FilterItem() {
        selected = false;
        hasData = false;
    }
}
