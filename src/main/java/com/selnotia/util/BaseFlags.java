package com.selnotia.util;

/**
 * Base class of objects that keep a set of flags in a short.
 */
public abstract class BaseFlags {
	protected short flags;

	protected BaseFlags() {
	}

	protected BaseFlags(short flags) {
		this.flags = flags;
	}
}
