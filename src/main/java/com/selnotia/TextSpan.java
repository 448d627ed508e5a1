package com.selnotia;

/**
 * A record that a record factory parses from a buffer.
 */
public interface TextSpan {
}
