package com.selnotia.util;

/**
 * Base class of the objects that hold a value for an owner.
 */
public class AbstractHolderBase {

	public AbstractHolderBase() {
	}
}
