/*
 * Declares a single callback for listeners told that something changed.
 */
package com.selnotia.util;

import java.util.EventListener;

public interface ChangeListener extends EventListener
{
	void onChange();
}
