package com.selnotia.ss.layout;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;

/**
 * What a pivot selection belongs to: a pivot table, a set of pivot fields, or the workbook that
 * keeps the predefined styles. A copied selection belongs to the copy of its owner.
 */
public interface SelectionOwner
{
    /**
     * The copy of the owner within the copy operation.
     */
    SharedConst getCopy(CopyInfo copyInfo);
}
