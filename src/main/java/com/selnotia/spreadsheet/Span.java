/*
 * One laid out row or column: the inclusive pixel range start to end, the sheet index it shows,
 * two outline values, and a flag marking the end of a run.
 */
package com.selnotia.spreadsheet;

class Span {
    int start;
    int end;
    int index;
    int extentA;
    short extentB;
    boolean lastInRun;
    
    /**
     * Both ends are inclusive, so start 40 and end 59 give a length of 20.
     */
    int length() {
        return end - start + 1;
    }
    
    void copyFrom(Span copy) {
        start = copy.start;
        end = copy.end;
        index = copy.index;
        extentA = copy.extentA;
        extentB = copy.extentB;
        lastInRun = copy.lastInRun;
    }
}
