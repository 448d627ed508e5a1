/*
 * Callback that maps an integer offset to an index.
 */
package com.selnotia.util;

public interface IntMapper
{
    int mapIndex(int offset);
}
