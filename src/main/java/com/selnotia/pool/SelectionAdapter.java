package com.selnotia.pool;

/**
 * Helper that works on the selection kept by a selection source.
 */
public class SelectionAdapter {

	private final SelectionSource source;

	public SelectionAdapter(SelectionSource source) {
		this.source = source;
	}

	public SelectionSource getSource() {
		return source;
	}
}
