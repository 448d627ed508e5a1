package com.selnotia.ss.pivot;

import com.selnotia.util.TextBuffer;

/**
 * A child of a pivot table node.
 */
public interface PivotChild {

    TextBuffer getRange();

    boolean hasFlags();

    boolean isReady();

    boolean isDetached();

    boolean isExternal();

    /**
     * The position of the child among the children of its node, or -1.
     */
    int getPosition();

    void setAllFlags();

    void clearFlags();

    void setFlagValue(boolean value);
}
