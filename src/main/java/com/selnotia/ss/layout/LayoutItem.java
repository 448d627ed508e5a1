package com.selnotia.ss.layout;

/**
 * An item of a pivot layout that the user can set options on.
 */
public interface LayoutItem {
}
