package com.selnotia.pool;

/**
 * The formula record a part of a view is bound to while it is attached to its context.
 */
public interface ArRecord
{
}
