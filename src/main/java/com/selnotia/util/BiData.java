package com.selnotia.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A set of listeners of one type; a subclass delivers each event to a listener through deliver.
 */
public abstract class BiData extends ListenerSet {

	public BiData(Class listenerType) {
		super(listenerType);
	}

	/**
	 * Calls the method of listener that event is meant for.
	 */
	protected abstract void deliver(EventListener listener, EventObject event) throws IllegalStateException;

	@Override
	protected final void dispatchEvent(EventListener listener, EventObject event) throws IllegalStateException {
		deliver(listener, event);
	}
}
