/*
 * Declares ways of moving state between a mutable value and another Const within a copy operation.
 */
package com.selnotia.util;

public interface ConstOperations extends Mutable {
	void copyInto(Const dest, CopyInfo ci);

	void mergeFrom(Const src, CopyInfo ci);

	Const createView(CopyInfo ci);

	void assignFrom(Const src, CopyInfo ci);
}
