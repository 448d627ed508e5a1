/*
 * Declares an empty public class with no fields or methods.
 */
package com.selnotia.util;

public class Reserved {
}
