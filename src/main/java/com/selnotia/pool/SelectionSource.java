package com.selnotia.pool;

/**
 * An object that keeps the selection of a view; a host view is attached to it to show the
 * selection.
 */
public interface SelectionSource {
}
