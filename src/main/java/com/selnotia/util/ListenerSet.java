package com.selnotia.util;

import java.util.EventListener;
import java.util.EventObject;

/** A compact collection of listeners that passes each event to every
 *  registered listener through the dispatchEvent method of a subclass.
 *  Adding, removing and firing are not synchronized.
 */
public abstract class ListenerSet extends AbstractValue {

	/**An array store used only by the ListenerSet class to hold
	 * all the registered listeners.
	 */
	private class ListenerStore extends MutableArray {

		ListenerRegistration[] listenerArray;

		ListenerRegistration getListener(int i) {
			return listenerArray[i];
		}

		/**
		 * The typed view is refreshed whenever the base array is replaced, so getListener always
		 * indexes the current array. The array passed in must be a ListenerRegistration[].
		 */
		protected void setArray(Object[] newArray) {
			super.setArray(newArray);
			listenerArray = (ListenerRegistration[]) newArray;
		}

		public boolean containsListener(ListenerRegistration listener) {
			return super.contains((Object) listener);
		}

		ListenerStore() {
			super(ListenerRegistration.class);
		}
	}

	/** The private array store subclass of ListenerSet class.
	 */
	private final ListenerStore listeners = new ListenerStore();

	private final Class listenerType;

	/**Create a new ListenerSet that expects listeners of the specified
	 * class.
	 */
	public ListenerSet(Class listenerType) {
		this.listenerType = listenerType;
	}


	/**
	 * Because this throws, clone() on any ListenerSet fails with UnsupportedOperationException,
	 * since _clone calls newInstance.
	 */
	public final Mutable newInstance(CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}


	public void copy(Const from, CopyInfo copyInfo) {
		super.copy(from, copyInfo);
	}


	/**
	 * A listener that is already present is not added a second time.
	 */
	public final void addListener(ListenerRegistration listener) {
		if (!containsListener(listener)) {
			listeners.add((Object) listener);
		}
	}


	public void clear() {
		listeners.clear();
	}

	/** Removes the specified listener from the list. Does nothing if the
	 *  listener is not currently present.
	 */
	public final void removeListener(ListenerRegistration listener) {
		int index = listeners.indexOf(listener);
		if (index != -1) {
			listeners.remove(index, 1);
		}
	}

	/**Tests if the specified listener is already in the list or not.
	 */
	public final boolean containsListener(ListenerRegistration listener) {
		return listeners.containsListener(listener);
	}

	/**Returns the count of listeners currently in the list.
	 */
	public final int size() {
		return listeners.size();
	}

	/**
	 * The listener of the registration at index i.
	 */
	public final EventListener getListenerAt(int i) {
		return listeners.getListener(i).getListener();
	}

	/**Notify all registered listeners of an event described by the passed
	 * EventObject instance.
	 */
	public void fire(EventObject event)
			throws IllegalStateException {
		// The size is read again on each pass, so a listener added during dispatch also receives
		// this event.
		for (int i = 0; i < listeners.size(); i++) {
			// Each registration is unwrapped, and the subclass receives the listener it holds.
			dispatchEvent(listeners.getListener(i).getListener(), event);
		}
	}

	/**Expected to be implemented by a subclass - invokes a specific method of
	 * the listener interface that this collection supports.
	 */
	protected abstract void dispatchEvent(
			EventListener listener, EventObject event)
			throws IllegalStateException;
}
