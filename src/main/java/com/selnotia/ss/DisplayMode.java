package com.selnotia.ss;

/**
 * The ways a sheet is shown: normal, as a page break preview, or in page layout.
 */
public final class DisplayMode {

    private DisplayMode() {
    }

    public enum Mode {
        NORMAL, PAGE_BREAK_PREVIEW, PAGE_LAYOUT
    }

    public static final Mode NORMAL = Mode.NORMAL;
    public static final Mode PAGE_BREAK_PREVIEW = Mode.PAGE_BREAK_PREVIEW;
    public static final Mode PAGE_LAYOUT = Mode.PAGE_LAYOUT;
}
