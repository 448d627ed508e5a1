/*
 * Singly linked node pairing a cell value with an integer index.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.CellValue;

class ChainNode {
    CellValue data = new CellValue();

    int index;

    ChainNode next;
}
