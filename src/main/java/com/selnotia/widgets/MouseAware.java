package com.selnotia.widgets;

/**
 * A component that tells whether it wants the mouse events of the component it sits on.
 */
public interface MouseAware {

	boolean acceptsMouseEvents();
}
