package com.selnotia.ss.style;

import com.selnotia.border.CellRef;

/**
 * The line style and the colour of one border of a style set.
 */
public class BorderPair {
    private final int type;
    private final CellRef color;

    private BorderPair(int type, CellRef color) {
        this.type = type;
        this.color = color;
    }

    /**
     * The border of the style and colour, or null when neither is given; a missing style is 0.
     */
    public static BorderPair create(Integer type, CellRef color) {
        if (type == null && color == null)
            return null;
        return new BorderPair(type != null ? type.intValue() : 0, color);
    }

    public int getType() {
        return type;
    }

    public CellRef getFormula() {
        return color;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BorderPair))
            return false;
        BorderPair pair = (BorderPair) other;
        return type == pair.type && (color == null ? pair.color == null : color.equals(pair.color));
    }

    @Override
    public int hashCode() {
        return type * 31 + (color != null ? color.hashCode() : 0);
    }
}
