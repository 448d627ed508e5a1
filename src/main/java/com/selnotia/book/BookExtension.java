package com.selnotia.book;

/**
 * An extension of a book that the program adds to it.
 */
public interface BookExtension
{
}
