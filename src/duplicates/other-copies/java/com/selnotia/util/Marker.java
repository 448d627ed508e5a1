/*
 * Empty marker interface; implementing it adds no members or behavior.
 */
package com.selnotia.util;

public interface Marker
{}
