/*
 * Wraps a SheetAccessor as an adapter that also serves as a Creator, building views tied to this
 * adapter for a given key. Copying throws.
 */
package com.selnotia.chart;

import com.selnotia.adapter.AdapterBase;
import com.selnotia.registry.Creator;
import com.selnotia.registry.View;
import com.selnotia.registry.ViewKey;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

/**
 * Adapter over a SheetAccessor. Copying it is not supported.
 */
public class OwnerAdapter extends AdapterBase implements Creator {
    private SheetAccessor owner;

    public OwnerAdapter(SheetAccessor owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    protected Mutable createCopy(CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    public View createView(ViewKey key) {
        // Each call returns a new View, since nothing is cached.
        return new View(this, key);
    }
}
