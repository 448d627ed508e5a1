package com.selnotia.base;

import com.selnotia.h.Participant;
import com.selnotia.util.ContextBase;
import com.selnotia.util.EngineContext;

/**
 * Base of a workbook: a shared object that works in an engine context. The book joins its
 * context through initContext, and the context hands itself to setContext when the book joins
 * or leaves it.
 */
public class BookBase extends ContextBase implements Participant
{
	public BookBase()
	{
	}

	/**
	 * Enters the book in the given context, or in a new context of its own when none is given.
	 */
	protected void initContext(EngineContext context)
	{
		(context != null ? context : new EngineContext()).register(this);
	}

	/**
	 * Called by the context when the book joins it, and with null when the book leaves it. The
	 * base keeps no state of its own for the context.
	 */
	@Override
	public void setContext(EngineContext context)
	{
	}
}
