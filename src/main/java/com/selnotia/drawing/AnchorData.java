package com.selnotia.drawing;

/**
 * The form in which a shape's anchor is kept apart from the shape, to be turned back into an
 * anchor of the sheet the shape is placed on.
 */
public interface AnchorData {
}
