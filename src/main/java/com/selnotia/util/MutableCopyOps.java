package com.selnotia.util;

/**
 * A mutable value that a merge can fill from another: copying, merging into or replacing its
 * contents.
 */
public interface MutableCopyOps extends Mutable {

	/**
	 * Makes the contents equal to those of source.
	 */
	void copyFrom(Const source, CopyInfo copyInfo);

	/**
	 * Adds the contents of source to these.
	 */
	void mergeFrom(Const source, CopyInfo copyInfo);

	/**
	 * Drops the contents and takes those of source instead.
	 */
	void replaceWith(Const source, CopyInfo copyInfo);
}
