package com.selnotia.layout;

import com.selnotia.util.ChangeListener;

/**
 * An object that listeners can be told of the changes of.
 */
public interface ChangeSource
{
	void addChangeListener(ChangeListener listener);

	void removeChangeListener(ChangeListener listener);
}
