package com.selnotia.ss.layout;

/**
 * Which row fields of a pivot table show their items in outline form.
 */
public final class ShowOptions {

    /**
     * No field, every field, or only the first of several fields.
     */
    public enum ShowMode {
        NONE, ALL, FIRST
    }

    private ShowOptions() {
    }
}
