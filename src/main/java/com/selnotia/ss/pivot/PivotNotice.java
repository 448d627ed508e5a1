package com.selnotia.ss.pivot;

/**
 * Notices that pivot tables send to the listeners of the workbook's pivot tables.
 */
public class PivotNotice {

    public enum Kind {
        /**
         * The layout of a table changed: it grew, shrank or moved.
         */
        LAYOUT_CHANGED,
        /**
         * The items of a table changed.
         */
        ITEMS_CHANGED
    }
}
