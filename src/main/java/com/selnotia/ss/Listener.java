package com.selnotia.ss;

/**
 * A listener of reference formatting; it is told nothing beyond being registered.
 */
public interface Listener {
}
