package com.selnotia.ss;

import java.util.ArrayList;

/**
 * A built-in table style definition: its name, whether it is a pivot style, and its elements (a
 * type with a cell style and a stripe size).
 */
public class TableStyleDefinition {
    private String name;
    private int count;
    private boolean pivot;
    private final ArrayList<Object[]> elements = new ArrayList<Object[]>();

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPivot(boolean pivot) {
        this.pivot = pivot;
    }

    /**
     * Sets element index: its type name, its cell style and its stripe size.
     */
    public void setElement(int index, String type, CellStyle style, int size) {
        while (elements.size() <= index)
            elements.add(null);
        elements.set(index, new Object[] { type, style, Integer.valueOf(size) });
    }
}
