package com.selnotia.util;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

/**
 * Base class for notifiers that deliver an event to each of their listeners.
 */
public abstract class EventNotifier
  extends ListenerList
{
  /**
   * Deliver the event to every listener.
   */

  public void fire(EventObject event)
    throws IllegalStateException
  {
    // Listeners are notified in iterator order; an exception from one stops delivery to the rest.
    for(Iterator it = listenerIterator(); it.hasNext();)
      notifyListener((EventListener)it.next(),event);
  }

  /**
   * Called by fire for each listener.
   */

  protected abstract void notifyListener(EventListener listener, EventObject event)
    throws IllegalStateException;
}
