/*
 * Reads and replaces the first CellHit of a chain.
 */
package com.selnotia.ss;

public interface HitChain {

    public CellHit getHead();

    public CellHit setHead(CellHit newHead);
}
