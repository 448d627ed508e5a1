/*
 * Marker interface with no members; SheetScrollPane implements it and passes itself to setHost.
 */
package com.selnotia.ss;

public interface ScrollHost
{
}
