package com.selnotia.util;

import java.util.Collection;

/**
 * An object that listener registrations attach to.
 */
public interface ListenerTarget
{
	/**
	 * The registrations attached to this target; a registration adds and removes itself.
	 */
	Collection<ListenerRegistration> getListeners();
}
