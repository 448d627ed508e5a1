package com.selnotia.h;

import com.selnotia.util.EngineContext;

/**
 * An object that works in an engine context; the context tells it when it joins or leaves.
 */
public interface Participant
{
	/**
	 * Sets the context the object works in; null when it leaves its context.
	 */
	void setContext(EngineContext context);
}
