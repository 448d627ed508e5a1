package com.selnotia.util;

/**
 * The collation of a locale as an environment pools it: the collator of the locale's tables,
 * found again by its kind and the two locale ids it was made for.
 */
public class CachedStyle extends CellRef {
	private static final int kind = nextId();

	/**
	 * The collator that texts of the locale are compared and sorted with.
	 */
	public final RuleBasedCollator collator;

	private CachedStyle(int formatId, int extensiveFormatId, RuleBasedCollator collator) {
		super(kind, formatId, extensiveFormatId);
		this.collator = collator;
	}

	/**
	 * The kind that styles are pooled under.
	 */
	public static int kind() {
		return kind;
	}

	/**
	 * A new style with the collator of the locale formatId; the caller pools it in owner.
	 */
	public static CachedStyle create(FormatEnv owner, int formatId, int extensiveFormatId) {
		return new CachedStyle(formatId, extensiveFormatId, RuleBasedCollator.create(null, formatId, 0));
	}
}
