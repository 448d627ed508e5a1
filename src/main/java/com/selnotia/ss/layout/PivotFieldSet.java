package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.FieldSource;
import com.selnotia.util.SharedBase;

import java.util.ArrayList;

/**
 * A set of field references that multi-area selections belong to; a selection's index picks its
 * reference, from 1 on.
 */
public class PivotFieldSet extends SharedBase implements SelectionOwner {
    private final ArrayList<FieldSource> refs = new ArrayList<FieldSource>();

    /**
     * Adds a reference; the first one added has index 1.
     */
    public int addRef(FieldSource ref) {
        refs.add(ref);
        return refs.size();
    }

    public int getRefCount() {
        return refs.size();
    }

    /**
     * The reference of the index, counted from 1; null when there is none.
     */
    public FieldSource refAt(int index) {
        return index >= 1 && index <= refs.size() ? refs.get(index - 1) : null;
    }
}
