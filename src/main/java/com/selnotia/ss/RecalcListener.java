package com.selnotia.ss;

/**
 * Takes part in a recalculation: it is told when the recalculation begins, prepares its next
 * state, commits or discards it, and processes the cells of a pass.
 */
public interface RecalcListener
{
	void onBegin();

	void prepare();

	void commit();

	void discard();

	void process(boolean markUsed, boolean full, boolean silent, short kind) throws InterruptedException;
}
