package com.selnotia.drawing;

import com.selnotia.util.Mutable;

/**
 * Anchor of a shape: where the shape sits on the sheet or in its chart. The implementations
 * keep it in cells with offsets or as a rectangle.
 */
public interface ShapeAnchor extends Mutable {
}
