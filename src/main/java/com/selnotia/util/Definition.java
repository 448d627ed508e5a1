package com.selnotia.util;

/**
 * The definition that a list of pivot field items is built from.
 */
public interface Definition {
}
