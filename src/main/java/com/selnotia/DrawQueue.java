package com.selnotia;

import java.util.ArrayDeque;

/**
 * Drawing work that a sheet painter puts off until its next paint: each job runs once, in the
 * order it was posted.
 */
class DrawQueue
{
	private final SheetPainter painter;
	private final ArrayDeque<Runnable> jobs = new ArrayDeque<Runnable>();

	DrawQueue(SheetPainter painter)
	{
		this.painter = painter;
	}

	SheetPainter getPainter()
	{
		return painter;
	}

	synchronized void post(Runnable job)
	{
		jobs.add(job);
	}

	/**
	 * Runs the jobs posted so far.
	 */
	void flush()
	{
		Runnable job;
		while ((job = next()) != null)
			job.run();
	}

	private synchronized Runnable next()
	{
		return jobs.poll();
	}

	/**
	 * Drops the jobs not yet run.
	 */
	synchronized void release()
	{
		jobs.clear();
	}
}
