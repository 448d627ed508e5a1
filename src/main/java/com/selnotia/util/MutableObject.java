package com.selnotia.util;

/**
 * A MutableBase that is copied as a whole object: newCopy or createCopy makes the copy and
 * copyFrom fills it.
 */
public class MutableObject extends MutableBase {

	public MutableObject() {
	}

	protected MutableObject(MutableObject source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/**
	 * Gives target, an object of the same class, the state of this one.
	 */
	@Override
	public void copyTo(Const target, CopyInfo copyInfo) {
		((Mutable) target).copy(this, copyInfo);
	}
}
