package com.selnotia.util;

/**
 * Defaults of the locale tables.
 */
public final class DefaultBuilder {

	/**
	 * A source of the names of a locale.
	 */
	public interface LocaleNameSource {
	}

	private DefaultBuilder() {
	}

	/**
	 * The locale id that tables are built for when none is given.
	 */
	public static int defaultSize() {
		return FlagUtil.defaultFlags();
	}
}
