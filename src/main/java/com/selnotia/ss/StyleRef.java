package com.selnotia.ss;

/**
 * The named cell style that a cell format record is based on.
 */
public class StyleRef {
    private final String name;
    private final int builtInId;

    public StyleRef(String name, int builtInId) {
        this.name = name;
        this.builtInId = builtInId;
    }

    public String getName() {
        return name;
    }

    /**
     * The id of a built-in style, or -1.
     */
    public int getBuiltInId() {
        return builtInId;
    }
}
