package com.selnotia.ss.pivot;

/**
 * Marker type for the source object of pivot events.
 */
public interface PivotListener {
}
