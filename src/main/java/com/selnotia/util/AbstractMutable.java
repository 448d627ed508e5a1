package com.selnotia.util;

/**
 * A MutableBase for small value holders, such as character buffers and their iterators, that
 * implement newInstance and copy themselves.
 */
public abstract class AbstractMutable extends MutableBase {

	public AbstractMutable() {
	}

	protected AbstractMutable(AbstractMutable source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}
}
