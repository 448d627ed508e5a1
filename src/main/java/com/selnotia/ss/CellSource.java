package com.selnotia.ss;

import com.selnotia.util.Link;

/**
 * The source of the cells of a cell block: the link the cells share and whether they were
 * changed.
 */
public class CellSource {

    public boolean modified;

    public Link link;
}
