package com.selnotia.ss.pivot;

/**
 * Layout settings of a pivot table.
 */
public final class LayoutSettings {

    /**
     * Which fields of an axis in compact or outline form are shown compact: none, all, or only
     * the first field when the axis has two or more.
     */
    public enum Mode {
        OFF, ON, FIRST_ONLY
    }
}
