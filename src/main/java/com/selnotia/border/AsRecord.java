package com.selnotia.border;

/**
 * The record that a view on a sheet is saved as.
 */
public interface AsRecord {
}
