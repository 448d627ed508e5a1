package com.selnotia.ss.pivot;

/**
 * Marker type for the snapshot held by {@link CacheHandle}.
 */
public interface PivotCacheMarker {
}
