package com.selnotia.registry;

import com.selnotia.util.SharedConstHolder;

/**
 * The owner of the state objects of a handler: the handler itself, which gives them the root
 * format environment.
 */
public interface HandlerOwner extends SharedConstHolder
{
}
