package com.selnotia.util;

/**
 * An object that a merge ties to its counterpart on the other side of a copy.
 */
public interface Linkable {

	/**
	 * Ties this object to other in the copy operation.
	 */
	void link(Linkable other, CopyInfo copyInfo);
}
