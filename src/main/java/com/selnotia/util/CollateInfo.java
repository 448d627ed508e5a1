package com.selnotia.util;

/**
 * Options for collated comparisons: the context and format settings to compare with, and
 * whether case is ignored. A null format or environment means the default collation.
 */
public class CollateInfo {

	public EngineContext context;

	public FormatEnv env;

	public FormatContext format;

	/**
	 * Case is ignored by the collated character comparisons.
	 */
	public boolean caseless;

	/**
	 * Case is ignored by the value comparisons.
	 */
	public boolean ignoreCase;

	/**
	 * Objects are compared by content only, not by their order in a table.
	 */
	public boolean contentCompare;

	public CollateInfo(EngineContext context) {
		this.context = context;
	}

	public boolean isContentCompare() {
		return contentCompare;
	}

	/**
	 * Back to the default collation; the context stays.
	 */
	public void reset() {
		env = null;
		format = null;
		caseless = false;
		ignoreCase = false;
		contentCompare = false;
	}
}
