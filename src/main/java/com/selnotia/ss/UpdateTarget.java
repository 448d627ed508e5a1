package com.selnotia.ss;

/**
 * A view that follows an update of a pivot table: finish ends the update, and revert first
 * takes back what an update that did not complete has changed.
 */
public interface UpdateTarget {

    void revert();

    void finish();
}
