package com.selnotia.common;

/**
 * A node of a tree of objects.
 */
public interface Node {
}
