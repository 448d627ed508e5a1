package com.selnotia.registry;

import com.selnotia.util.FontOwner;
import com.selnotia.util.FormatEnv;

/**
 * What a handler is made in: the root format environment and the owner of the fonts it makes.
 */
public interface HandlerParent
{
	FormatEnv getRoot();

	FontOwner getContext();
}
