package com.selnotia.layout;

import com.selnotia.util.SharedBase;

/**
 * The shared object that a shape collection belongs to; a copy of the collection refers to the
 * copy of its owner that the copy operation shares.
 */
public class ShapeBounds extends SharedBase {
}
