package com.selnotia.b.a.curve;

/**
 * Marks the parts of a path that are kept as elements of the path's side array.
 */
public interface ArrayStrategy {
}
