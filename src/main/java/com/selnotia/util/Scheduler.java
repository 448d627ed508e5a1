package com.selnotia.util;

/**
 * Runs tasks on the executor of a book.
 */
public class Scheduler
{
	private final BookHandle book;

	public Scheduler(BookHandle book)
	{
		this.book = book;
	}

	/**
	 * Hands the task to the executor of the book, which is made ready first.
	 */
	public void schedule(Runnable task)
	{
		book.prepareExecutor();
		book.getExecutor().execute(task);
	}
}
