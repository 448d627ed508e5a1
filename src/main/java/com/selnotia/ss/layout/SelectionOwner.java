package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.PivotObject;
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

    /**
     * The position of node among the fields the owner holds, -1 where it holds no such node; an
     * owner of predefined styles or of a field set holds no pivot nodes.
     */
    default int indexOf(PivotObject node)
    {
        return -1;
    }
}
