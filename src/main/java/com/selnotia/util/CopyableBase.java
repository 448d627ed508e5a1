package com.selnotia.util;

/**
 * A mutable object that copies itself in two steps, createCopy and copyFrom, and whose subclasses
 * carry their own state through copy constructors that pass the source on.
 */
public class CopyableBase extends MutableBase {

	public CopyableBase() {
	}

	protected CopyableBase(CopyableBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}
}
