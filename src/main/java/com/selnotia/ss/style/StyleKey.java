package com.selnotia.ss.style;

/**
 * Attributes of a style set. Each key has its own bit in a set mask; the ordinal is what a
 * stored style set writes for the key.
 */
public enum StyleKey {
    NUMBER_FORMAT,
    FONT_NAME,
    FONT_SIZE_TWIPS,
    FONT_ITALIC,
    FONT_STRIKETHROUGH,
    FONT_BOLD,
    FONT_UNDERLINE,
    FONT_FAMILY,
    FONT_CHARSET,
    FONT_COLOR,
    ALIGNMENT_HORIZONTAL,
    ALIGNMENT_WRAP,
    ALIGNMENT_VERTICAL,
    ALIGNMENT_ROTATION,
    ALIGNMENT_ABSOLUTE_INDENT,
    ALIGNMENT_SHRINK_TO_FIT,
    ALIGNMENT_MERGE_CELLS,
    ALIGNMENT_READING_ORDER,
    ALIGNMENT_RELATIVE_INDENT,
    BORDER_LEFT,
    BORDER_RIGHT,
    BORDER_TOP,
    BORDER_BOTTOM,
    BORDER_DIAGONAL,
    BORDER_DIAGONAL_DOWN,
    BORDER_DIAGONAL_UP,
    FILL_PATTERN,
    FILL_BACKGROUND_COLOR,
    FILL_FOREGROUND_COLOR,
    PROTECTION_LOCKED,
    PROTECTION_HIDDEN;

    /**
     * The bit of this key in a set mask.
     */
    public long mask() {
        return 1L << ordinal();
    }
}
