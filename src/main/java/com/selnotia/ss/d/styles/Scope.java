package com.selnotia.ss.d.styles;

/**
 * Which font scheme a predefined style takes: the active (major) one, the secondary (minor) one,
 * or none.
 */
public enum Scope {
	INACTIVE(0), ACTIVE(1), SECONDARY(2);

	public final int fontScheme;

	Scope(int fontScheme) {
		this.fontScheme = fontScheme;
	}
}
