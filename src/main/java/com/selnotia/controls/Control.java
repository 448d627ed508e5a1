package com.selnotia.controls;

/**
 * A control that a pane lays out among its children.
 */
public interface Control {
}
