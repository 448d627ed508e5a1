package com.selnotia.spreadsheet;

/**
 * What LayoutCursor.prepare finds for one side (frozen or scrolling) of an axis: the first and
 * last span, the indexes they show and the pixels the side covers.
 */
class SpanBounds {
    int firstSpan;
    int lastSpan;
    int firstIndex;
    int lastIndex;
    int startCoord;
    int endCoord;
}
