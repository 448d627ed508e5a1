package com.selnotia.util;

/**
 * Base of the value objects that are copied, compared and ordered as Const values.
 */
public abstract class SortableBase extends AbstractValue {

	protected SortableBase() {
	}

	protected SortableBase(SortableBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}
}
