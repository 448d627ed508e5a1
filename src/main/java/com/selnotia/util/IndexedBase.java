package com.selnotia.util;

/** Base class for the Indexed implementations.
 */
public abstract class IndexedBase extends AbstractValue implements Indexed {

	/* Index state markers.
	 */
	protected static final int UNUSED = -1;
	/**
	 * The three markers are negative and distinct, so they can be told apart from any index of
	 * zero or more.
	 */
	protected static final int USED = -2;
	protected static final int UNINITIALIZED = -3;

	public IndexedBase() {
	}

	protected IndexedBase(IndexedBase from, CopyInfo copyInfo) {
		super(from, copyInfo);
	}

	public void setUsed() {
		setUsedIndexFlag();
	}
}
