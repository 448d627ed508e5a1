package com.selnotia.util;

/**
 * Base class of the library's mutable objects: a MutableBase whose subclasses implement
 * newInstance and copy, or the createCopy and copyFrom pair.
 */
public class BaseObject extends MutableBase {

	public BaseObject() {
	}

	protected BaseObject(BaseObject source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}
}
