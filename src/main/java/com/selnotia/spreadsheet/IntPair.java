/*
 * Holds two ints as a list item; this is the element type stored by PairList.
 */
package com.selnotia.spreadsheet;

class IntPair extends com.selnotia.util.ListItem {
    int first;
    int second;
    
    IntPair(int a, int b) {
        first = a;
        second = b;
    }
}
