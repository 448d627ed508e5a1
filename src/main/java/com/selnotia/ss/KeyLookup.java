/*
 * Abstract BaseEntry whose subclasses resolve a PoolKey to a KeyedEntry; assign just defers
 * upward.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.PoolKey;
import com.selnotia.util.BaseEntry;

public abstract class KeyLookup extends BaseEntry {
    public abstract KeyedEntry lookup(PoolKey searchKey);

    @Override
    public void assign(Const c, CopyInfo copyinfo) {
        super.assign(c, copyinfo);
    }
}
