package com.selnotia.ss.pivot;

import com.selnotia.util.Definition;

/**
 * The items of a pivot field as a list of names, each of which can be shown or hidden, together
 * with the definition they come from.
 */
public interface CharCounter extends PivotItemFlags {
    Definition getDefinition();
}
