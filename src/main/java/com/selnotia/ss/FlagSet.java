package com.selnotia.ss;

/**
 * The flags of a row or column; a new set has none.
 */
public class FlagSet {
}
