package com.selnotia.common;

/**
 * A color given by its index in the workbook palette: 8 to 63 are the palette entries (8 black,
 * 9 white, ...), 64 the automatic (window text) color and 65 the window background.
 */
public final class ColorIndex
{
    public static final int AUTOMATIC = 64;
    public static final int BACKGROUND = 65;

    private final int index;

    public ColorIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public boolean isAutomatic()
    {
        return index == AUTOMATIC;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ColorIndex && ((ColorIndex) o).index == index;
    }

    @Override
    public int hashCode()
    {
        return index;
    }

    @Override
    public String toString()
    {
        return "ColorIndex(" + index + ")";
    }
}
