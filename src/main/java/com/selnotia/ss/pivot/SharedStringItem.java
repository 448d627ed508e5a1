package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A shared item that holds a string. A calculated string is the name of a calculated item; an
 * active string is one that a table shows.
 */
public class SharedStringItem extends SharedItem {
    private boolean calculated;
    private boolean active;

    public SharedStringItem(String value, boolean calculated) {
        super((byte) 2, 0);
        setString(value);
        this.calculated = calculated;
    }

    protected SharedStringItem(SharedStringItem from, CopyInfo copyInfo) {
        super(from, copyInfo);
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return new SharedStringItem(this, copyInfo);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo) {
        super.copy(source, copyInfo);
        SharedStringItem from = (SharedStringItem) source;
        this.calculated = from.calculated;
        this.active = from.active;
    }

    @Override
    public boolean isMissing() {
        return false;
    }

    @Override
    public boolean isMissingItem() {
        return false;
    }

    @Override
    public boolean isFormula() {
        return calculated;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
