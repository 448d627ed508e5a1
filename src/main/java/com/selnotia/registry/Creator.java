package com.selnotia.registry;

/**
 * Makes the view of the object that a key names.
 */
public interface Creator
{
	View createView(ViewKey key);
}
