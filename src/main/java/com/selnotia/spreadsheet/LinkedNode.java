package com.selnotia.spreadsheet;

/**
 * A node of a chain that links each node to the one it was added after.
 */
public class LinkedNode {
	protected final LinkedNode parent;

	protected LinkedNode(LinkedNode parent) {
		this.parent = parent;
	}
}
