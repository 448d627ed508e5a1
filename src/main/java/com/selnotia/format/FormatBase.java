/*
 * Declares the abstract contract for a format object: alignment and style flag queries, test and
 * set of an integer flag, and hooks to apply changes and refresh, with no state.
 */
package com.selnotia.format;

import com.selnotia.util.SortableBase;

public abstract class FormatBase extends SortableBase
{
    public abstract int getHorizontalAlign();
    public abstract int getVerticalAlign();
    public abstract boolean isWrapText();
    public abstract boolean isBold();
    public abstract boolean isItalic();
    public abstract boolean isHidden();
    public abstract boolean isLocked();
    public abstract boolean isUnderline();
    public abstract void applyChanges();
    public abstract boolean hasFlag(int flag);
    public abstract boolean setFlag(int flag);
    public abstract void refresh();
}
