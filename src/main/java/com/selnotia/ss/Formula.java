package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.util.CopyInfo;

/**
 * A compiled formula of a cell, a name or a pivot source.
 */
public interface Formula {
    /**
     * This formula as it reads at the target of the copy context.
     */
    Formula translate(CopyContext context);

    /**
     * A copy of this formula for the copy operation, not shared with this one.
     */
    Formula duplicate(CopyInfo copyInfo);

    /**
     * The reference this formula stands for.
     */
    RangeRef toReference();

    /**
     * True when the formula was hit by the last change and must be evaluated again.
     */
    boolean isHit();

    /**
     * Puts the area this formula refers to into range.
     */
    void fillRange(CellRange range);

    /**
     * The sheet this formula refers to.
     */
    Sheet getSheet();

    /**
     * Marks the formula as used, so that it is kept.
     */
    void setUsed();
}
