package com.selnotia.ss;

/**
 * An object that draws itself on a sheet view.
 */
public interface Drawable {
}
