package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EntryKey;
import com.selnotia.util.LookupBase;

public abstract class KeyLookup extends LookupBase {
    /**
     * Returns the matching entry, or null; EnumKeyLookup scans linearly.
     */
    public abstract KeyedEntry lookup(EntryKey searchKey);

    @Override
    public void assign(Const c, CopyInfo copyinfo) {
        super.assign(c, copyinfo);
    }
}
