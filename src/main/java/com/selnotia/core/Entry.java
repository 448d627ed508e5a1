package com.selnotia.core;

/**
 * An entry of the collections that a package reader keeps while it reads the parts.
 */
public interface Entry {
}
