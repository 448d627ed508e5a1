/*
 * Holds the listeners of one event source in the order they were added, for callers to walk by
 * index from 0 to getListenerCount() minus one.
 */
package com.selnotia.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * The listeners of an event source.
 */
public class ListenerSupport {
	private final Object source;
	private final List<EventListener> listeners = new ArrayList<EventListener>();

	public ListenerSupport(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	public void addListener(EventListener listener) {
		// Null is ignored, and a listener equal to a listed one is skipped.
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(EventListener listener) {
		// Removes only the first equal entry; an absent listener changes nothing.
		listeners.remove(listener);
	}

	public int getListenerCount() {
		return listeners.size();
	}

	public EventListener getListener(int index) {
		return listeners.get(index);
	}
}
