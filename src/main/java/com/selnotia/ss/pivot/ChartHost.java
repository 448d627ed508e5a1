/*
 * Contract for a host of pivot field settings: read access to its range node, model, subtotal,
 * counter, title and visible and enabled flags, a check on field accessors, and item-store
 * creation; createStore and the three setters may throw NoValueException.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.NoValueException;

public interface ChartHost {
    PivotNodeBase getRange();

    ItemStore createStore(String str, String str2) throws NoValueException;

    boolean accepts(FieldAccessor fieldAccessor);

    CharCounter getCounter();

    PivotFieldModel getModel();

    String getTitle();

    PivotFieldSubtotal getSubtotal();

    boolean isVisible();

    boolean isEnabled();

    void setCounter(CharCounter charCounter) throws NoValueException;

    void setModel(PivotFieldModel pivotFieldModel) throws NoValueException;

    void setSubtotal(PivotFieldSubtotal pivotFieldSubtotal) throws NoValueException;
}
