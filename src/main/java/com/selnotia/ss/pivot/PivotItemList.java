package com.selnotia.ss.pivot;

import com.selnotia.util.OwnedFormatHolder;
import com.selnotia.util.XlsException;

/**
 * The fields of a row or column axis together with the lines the axis shows.
 */
public interface PivotItemList {

    void add(PivotNodeBase field) throws XlsException;

    int size();

    /**
     * The field at position index.
     */
    PivotNodeBase getItem(int index);

    /**
     * The line at index, made when the axis has fewer lines.
     */
    CellNode getLine(int index);

    /**
     * The number format code of the items the axis shows.
     */
    OwnedFormatHolder getNumberFormat();
}
