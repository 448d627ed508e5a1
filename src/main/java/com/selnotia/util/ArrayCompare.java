package com.selnotia.util;

/**
 * Compares arrays element by element.
 */
public final class ArrayCompare {

	private ArrayCompare() {
	}

	public static boolean equals(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}
}
