/*
 * Typed list of IntPair items: addPair wraps two ints, and getPair casts the stored item back.
 */
package com.selnotia.spreadsheet;

class PairList extends com.selnotia.util.TypedList {

PairList() {
super(IntPair.class);
}

void addPair(int a, int b) throws com.selnotia.util.SpreadsheetException {
add((Object) new IntPair(a, b));
}

IntPair getPair(int index) {
return (IntPair) items[index];
}
}
