/*
 * Finds a KeyedEntry by a linear scan over an enumeration that subclasses supply through
 * entries(). lookup scans from a fresh enumeration, and findInEntries returns the first element
 * that keyMatches accepts, or null when none does.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.PoolKey;

import java.util.Enumeration;

public abstract class EnumKeyLookup extends KeyLookup {

    protected abstract Enumeration entries();

    public KeyedEntry lookup(PoolKey searchKey) {
        return findInEntries(searchKey, null);
    }

    /**
     * A null enumEntries means starting from a fresh entries() enumeration; a caller can instead
     * pass an enumeration it has already advanced, and the scan resumes from that position.
     */
    protected KeyedEntry findInEntries(PoolKey searchKey, Enumeration enumEntries) {
        if (enumEntries == null)
            enumEntries = entries();
        while (enumEntries.hasMoreElements()) {
            // Every element must be a KeyedEntry, or the cast throws ClassCastException.
            KeyedEntry entry = (KeyedEntry) enumEntries.nextElement();
            if (keyMatches(searchKey, entry)) return entry;
        }
        return null;
    }

    /**
     * The candidate's key must be non-null, since equals is called on it; subclasses can override
     * this to match keys another way.
     */
    protected boolean keyMatches(PoolKey searchKey, KeyedEntry candidate) {
        return candidate.getKey().equals(searchKey);
    }

    /**
     * An overload taking Const, not an override of Object.equals, that compares by identity.
     */
    public boolean equals(Const c) {
        return this == c;
    }

    @Override
    public void assign(Const c, CopyInfo copyinfo) {
        super.assign(c, copyinfo);
    }
}
