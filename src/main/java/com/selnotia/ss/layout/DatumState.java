package com.selnotia.ss.layout;

/**
 * The display state of a pivot item that layouts keep while they run: whether it is expanded
 * and whether it was met in the current pass.
 */
public interface DatumState {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    boolean isVisited();

    void setVisited(boolean visited);
}
