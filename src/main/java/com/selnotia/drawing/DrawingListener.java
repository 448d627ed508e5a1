package com.selnotia.drawing;

/**
 * An object that follows the drawing of a sheet window, such as the controller that edits its
 * cells.
 */
public interface DrawingListener
{
}
