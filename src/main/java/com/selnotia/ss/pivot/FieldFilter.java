package com.selnotia.ss.pivot;

/**
 * A filter that a PivotFieldFilter hands out: the one made for its filter type, or a custom or
 * list filter made on request.
 */
public interface FieldFilter
{
}
