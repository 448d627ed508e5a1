package com.selnotia.util;

/**
 * The key of a property that an object gives or takes through getProperty and setProperty.
 */
public interface PropertyKey
{
}
