package com.selnotia.ss.pivot;

import com.selnotia.util.SharedConst;

/**
 * What a pivot area rule points at: a field of the cache or a field of the table. isDirty is
 * true for a field of the cache, which the tables built on the cache share.
 */
public interface FieldSource extends SharedConst {

    boolean isDirty();
}
