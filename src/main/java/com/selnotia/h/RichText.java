package com.selnotia.h;

/**
 * Painter that a sheet painter creates to print onto a print target.
 */
public interface RichText {
}
