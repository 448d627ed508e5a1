package com.selnotia.ss;

/**
 * Context handed to a sheet's hooks when they create a format handler.
 */
public interface FormatContext {
}
