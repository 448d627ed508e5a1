package com.selnotia.ss.pivot;

/**
 * An object that holds the fields of a pivot source.
 */
public interface FieldContainer {
}
