package com.selnotia.util;

import java.util.EventListener;
import java.util.Iterator;

/**
 * A class that represents a set of listeners.
 */
public abstract class EventListenerList extends CloneableBase {

    //
    //  The registered listeners
    //

    private final TypedList listeners =
        new TypedList(EventListener.class);

    /**
     * Adds <b>the listener</b> unless it is already registered.
     */
    public void addListener(EventListener listener) {
            // Is the <<listener>> not already in the list?
            if (!hasListener(listener)) {
                // Registration is judged by reference identity, not equals(), so equal but
                // distinct listener objects are both added.
                appendListener(listener);
            }
    }

    @Override
    public final Const clone(CopyInfo recycler) {
	    // no direct support; can be implemented using copyFrom(). 
	    throw new UnsupportedOperationException();
	}

    public void copyFrom(Const source, CopyInfo recycler) {
	    // copies the listener references
	    EventListenerList src = (EventListenerList)source;
	    // Clears first, so the result holds exactly the source's listener references, in the same
	    // order.
	    this.listeners.clear();
   		for (int i=0; i<src.listeners.size(); i++) {
	   		this.listeners.add(src.listeners.get(i));
	   	}
    }

    /**
     * Clears all connected listeners.
     */
    public void clearAll() {
        clearListeners();
    }

    /**
     * Removes <b>the listener</b> as a listener of a list.
     */
    public void removeListener(EventListener listener) {
            int index = indexOfListener(listener);

            // it's only safe to modify the array if we've found the element
            if (index != -1) {
                // Removes only the last matching entry.
                removeListenerAt(index);
            }
    }

    protected boolean hasListener(EventListener listener) {
        return indexOfListener(listener) != -1;
    }

    // returns index or -1 if not found
    private int indexOfListener(EventListener listener) {
            // Search the list in reverse order
			int index = getListenerCount();
            while (--index >= 0) {
                // Compares by reference; a null listener matches a null entry.
                if (listener == getListener(index)) {
                    return index;
                }
            }
            return -1;
    }

    /**
     * Returns the number of listeners.
     */
    protected int getListenerCount() {
    	return listeners.size();
    }

    /**
     * Returns the listener held at the specified index.
     */
    protected EventListener getListener(int index) {
        return (EventListener)listeners.get(index);
    }

    protected Iterator listenerIterator() { 
    	// Iterates the live list; snapshotIterator() iterates a separate list instead.
    	return listeners.iterator(); 
    }

    protected Iterator snapshotIterator() { 
    	CopyInfo copyinfo = CopyInfo.obtain();
    	// The iterator runs over the list returned by createCopy, not over listeners. copyinfo is
    	// recycled only after that list exists.
    	Iterator it = ((TypedList)listeners.createCopy(copyinfo)).iterator();
    	copyinfo.recycle();
    	return it;
    }

    /**
    * Removes the listener at the specified index.
    */
    protected void removeListenerAt(int index) {
    	// remove
        listeners.remove(index, 1);
    }

    protected void clearListeners() {
    	listeners.clear();
    }

    /**
     * Appends <b>the listener</b> to the list of listeners.
     */
    private void appendListener(EventListener listener) {
    	listeners.add(listener);
    }
}
