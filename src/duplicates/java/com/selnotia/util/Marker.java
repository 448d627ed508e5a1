/*
 * Declares an empty marker interface with no methods.
 */
package com.selnotia.util;

public interface Marker
{
}
