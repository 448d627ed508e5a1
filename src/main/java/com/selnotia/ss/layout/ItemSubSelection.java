package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.FieldSource;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A part of a pivot selection that takes one item of its field, or leaves it out.
 */
public class ItemSubSelection extends SubSelection {
    private int item;
    private boolean included;

    public ItemSubSelection(FieldSource target, int item, boolean included) {
        super(target);
        this.item = item;
        this.included = included;
    }

    @Override
    public boolean isItem() {
        return true;
    }

    public int getItem() {
        return item;
    }

    /**
     * True when the item is taken; false when it is left out.
     */
    public boolean isIncluded() {
        return included;
    }

    @Override
    public boolean isSameAs(SubSelection other) {
        return super.isSameAs(other) && ((ItemSubSelection) other).item == item
                && ((ItemSubSelection) other).included == included;
    }

    @Override
    protected Mutable createCopy(CopyInfo copyInfo) {
        return new ItemSubSelection(null, item, included);
    }

    @Override
    protected void copyFrom(Const source, CopyInfo copyInfo) {
        ItemSubSelection other = (ItemSubSelection) source;
        item = other.item;
        included = other.included;
        super.copyFrom(source, copyInfo);
    }
}
