/*
 * Declares an interface with no members, usable only as a type tag.
 */
package com.selnotia.util;

public interface Marker {
}
