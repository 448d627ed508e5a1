package com.selnotia.ss.pivot;

import com.selnotia.ss.BookReader;

/**
 * The source a pivot cache stream is read from: the reader of the book that holds it.
 */
interface CacheSource {
	BookReader getBookReader();
}
