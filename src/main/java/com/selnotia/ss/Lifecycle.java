/*
 * Four no-argument callbacks an implementer supplies: init, reset, close and flush.
 */
package com.selnotia.ss;

public interface Lifecycle
{
	void init();

	void reset();

	void close();

	void flush();
}
