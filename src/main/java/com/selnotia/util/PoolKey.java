package com.selnotia.util;

import java.util.Arrays;

/**
 * The key that an intern pool finds an object by: equal keys give the same object.
 */
public class PoolKey {
	private final Object[] parts;

	public PoolKey(Object... parts) {
		this.parts = parts.clone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PoolKey && Arrays.equals(parts, ((PoolKey) other).parts);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(parts);
	}
}
