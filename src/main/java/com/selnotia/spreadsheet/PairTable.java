/*
 * Groups a count with two pair lists, one for rows and one for columns, both created empty.
 */
package com.selnotia.spreadsheet;

class PairTable extends com.selnotia.util.ListItem {
    int count;
    PairList rows;
    PairList cols;
    
    PairTable() {
        rows = new PairList();
        cols = new PairList();
    }
}
