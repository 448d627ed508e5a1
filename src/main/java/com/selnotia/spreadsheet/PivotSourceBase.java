package com.selnotia.spreadsheet;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;

/**
 * The source of a pivot table as an object that copies follow.
 */
public interface PivotSourceBase extends SharedConst {

    /**
     * The object that stands for this source in the copy operation of copyInfo.
     */
    SharedConst resolve(CopyInfo copyInfo);
}
