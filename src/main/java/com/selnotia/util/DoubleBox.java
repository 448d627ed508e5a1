/*
 * Wraps a single mutable double in a public field that callers read and write directly.
 */
package com.selnotia.util;

public class DoubleBox 
{
    public double value;
}
