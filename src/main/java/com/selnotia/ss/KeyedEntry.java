package com.selnotia.ss;

import com.selnotia.util.PoolKey;
import com.selnotia.util.Mutable;

/**
 * Common interface implemented by objects that carry a lookup key.
 */
public interface KeyedEntry extends Mutable {
    /**
     * Must be non-null: EnumKeyLookup calls equals on this key.
     */
    PoolKey getKey();
}
