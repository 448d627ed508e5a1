/*
 * Declares a single callback, onChange, through which listeners learn of a change.
 */
package com.selnotia.util;

import java.util.EventListener;

public interface Listener extends EventListener {
    public abstract void onChange();
}
