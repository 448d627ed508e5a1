package com.selnotia.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 * A copyable list of listeners that an event is delivered to, one listener after another.
 */
public class ListenerList extends AbstractValue
{
	private final List<EventListener> listeners = new ArrayList<EventListener>();
	/** The source of the events made by fireEvent. */
	private final Object source;

	public ListenerList()
	{
		this(null);
	}

	public ListenerList(Object source)
	{
		this.source = source;
	}

	/**
	 * Adds listener unless it is already in the list (by identity).
	 */
	public void addListener(EventListener listener)
	{
		for (EventListener l : this.listeners)
			if (l == listener)
				return;
		this.listeners.add(listener);
	}

	public void removeListener(EventListener listener)
	{
		for (int i = this.listeners.size(); --i >= 0;)
			if (this.listeners.get(i) == listener)
			{
				this.listeners.remove(i);
				return;
			}
	}

	public int getListenerCount()
	{
		return this.listeners.size();
	}

	/**
	 * Iterates over a snapshot, so listeners may be added or removed while an event is delivered.
	 */
	protected Iterator listenerIterator()
	{
		return new ArrayList<EventListener>(this.listeners).iterator();
	}

	/**
	 * Delivers event to every listener; an object that is no EventObject is first wrapped in one
	 * from the source of this list.
	 */
	public void fireEvent(Object event) throws NoValueException
	{
		EventObject e = event instanceof EventObject ? (EventObject) event : new EventObject(this.source != null ? this.source : event);
		for (Iterator it = listenerIterator(); it.hasNext();)
			deliver((EventListener) it.next(), e);
	}

	/**
	 * Delivers one event to one listener; subclasses know the listener type.
	 */
	protected void deliver(EventListener listener, EventObject event)
	{
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new ListenerList(this.source);
	}

	/**
	 * Copies the listener references of source.
	 */
	@Override
	public void copy(Const source, CopyInfo copyInfo)
	{
		ListenerList other = (ListenerList) source;
		this.listeners.clear();
		this.listeners.addAll(other.listeners);
	}

	@Override
	public void clear()
	{
		this.listeners.clear();
	}
}
