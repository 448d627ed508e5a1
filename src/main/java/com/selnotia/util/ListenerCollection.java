package com.selnotia.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 * A list of listeners that an event is fired to.
 */
public abstract class ListenerCollection
{
	private final List<EventListener> listeners = new ArrayList<EventListener>();

	/**
	 * Adds listener unless it is already in the list (by identity).
	 */
	public void add(EventListener listener)
	{
		for (EventListener l : this.listeners)
			if (l == listener)
				return;
		this.listeners.add(listener);
	}

	public void remove(EventListener listener)
	{
		for (int i = this.listeners.size(); --i >= 0;)
			if (this.listeners.get(i) == listener)
			{
				this.listeners.remove(i);
				return;
			}
	}

	/** Removes every listener. */
	public void reset()
	{
		this.listeners.clear();
	}

	public int size()
	{
		return this.listeners.size();
	}

	/**
	 * Iterates over a snapshot, so listeners may be added or removed while an event is fired.
	 */
	protected Iterator listenerIterator()
	{
		return new ArrayList<EventListener>(this.listeners).iterator();
	}

	/** Fires event to the listeners. */
	public void dispatch(EventObject event) throws XlsException
	{
		fire(event);
	}

	public abstract void fire(EventObject event) throws XlsException;
}
