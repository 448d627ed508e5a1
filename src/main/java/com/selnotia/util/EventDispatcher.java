/*
 * Passes an event to each listener from the inherited collection in iteration order, leaving the
 * delivery call to subclasses.
 */
package com.selnotia.util;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

/**
 * Provides services for notification of a collection of listeners.
 */
public abstract class EventDispatcher extends ListenerCollection
{
    /**
     * An exception from any listener ends the loop, so later listeners miss the event.
     */
    public void fire(EventObject evt) throws XlsException
    {
        for (Iterator iterator = listenerIterator(); iterator.hasNext(); )
            notifyListener((EventListener)iterator.next(), evt);
    }

    protected abstract void notifyListener(EventListener el, EventObject evt) throws XlsException;
}
