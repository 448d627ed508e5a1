package com.selnotia.pool;

/**
 * The border a part of a view is drawn with while it is attached to its context.
 */
public interface ShapeBorder
{
}
