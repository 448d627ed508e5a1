package com.selnotia.util;

/**
 * Character tables of a culture: the blocks of chars that get their own weights and the
 * special characters, defined by a subclass, kept by a cache owner under the culture.
 */
public abstract class CharBlockBase extends RangeSetBase {

	@Override
	protected final void defineRanges() {
		defineBlocks();
	}

	/**
	 * Adds the blocks, characters and special characters of the tables.
	 */
	protected abstract void defineBlocks();

	protected void defineBlock(char start, char end, String weights) {
		addRange(start, end, weights);
	}

	protected void defineCharacters(String data) {
		addStrings(data);
	}

	protected void defineSpecialCharacters(String data) {
		addSymbols(data);
	}

	public void setCulture(int culture) {
		setCode(culture);
	}

	public int getCulture() {
		return getCode();
	}

	/**
	 * The kind that the tables are cached under.
	 */
	public static int getCacheKey() {
		return cacheType();
	}
}
