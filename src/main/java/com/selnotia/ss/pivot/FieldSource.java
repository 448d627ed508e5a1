package com.selnotia.ss.pivot;

import com.selnotia.util.SharedConst;

/**
 * What a pivot area rule points at: a field of the cache or a node of the table, a PivotObject
 * that a copy shares. The nodes say so themselves (ArRecord, PivotDataField, the data node), as
 * PivotNodeBase stays an Indexed that the node arrays copy.
 */
public interface FieldSource extends SharedConst, PivotObject {
}
