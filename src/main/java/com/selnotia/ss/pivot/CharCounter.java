package com.selnotia.ss.pivot;

import com.selnotia.util.Definition;

/**
 * The items of a pivot field as a list of names, each of which can be shown or hidden.
 */
public interface CharCounter {
    int getCount();

    /**
     * The names of the items, in item order.
     */
    String[] getNames();

    boolean isEnabled(int index);

    void setEnabled(int index, boolean value);

    Definition getDefinition();
}
