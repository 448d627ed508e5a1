package com.selnotia.adapter;

import com.selnotia.util.MutableBase;

/**
 * The base of an object that stands for an owner in another role; a subclass keeps the owner and
 * says how it is copied.
 */
public abstract class AdapterBase extends MutableBase
{
	protected AdapterBase(Object owner)
	{
	}
}
