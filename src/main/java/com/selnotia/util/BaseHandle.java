package com.selnotia.util;

/**
 * A handle that callers hold on an object of a book.
 */
public abstract class BaseHandle
{
}
