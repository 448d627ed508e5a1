package com.selnotia.view;

/**
 * An object that a view shows.
 */
public interface Displayable {
}
