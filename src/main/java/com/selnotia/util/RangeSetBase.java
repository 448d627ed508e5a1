package com.selnotia.util;

import java.text.Normalizer;

/**
 * Collation and classification tables of a code: one weight for each char, made of a primary
 * (bits 0-16), a secondary (bits 17-25) and a tertiary (bits 26-30) weight; bit 31 marks a
 * contraction or expansion entry. A subclass defines the char ranges that get their own weights;
 * a range whose weight string is shorter than the range takes default weights, which order chars
 * by their base letter, then accent, then case.
 */
public abstract class RangeSetBase extends CacheEntry
{
	private static final int KIND = nextHash();

	static final int PRIMARY = 0x0001FFFF;
	static final int SECONDARY = 0x03FE0000;
	static final int TERTIARY = 0x7C000000;
	static final int DEFAULT_SECONDARY = 0x00400000;
	static final int LOWER_TERTIARY = 0x08000000;
	static final int UPPER_TERTIARY = 0x10000000;

	public int[] latin1Weights = new int[256];
	public int[] rangeWeights = new int[0];
	public char rangeStart = 1, rangeEnd = 0;
	/**
	 * Weights of the chars above latin-1 by page of 1024 chars; null for a page without weights.
	 */
	public int[][] pageWeights = new int[64][];
	public int[] contractions = new int[0];
	public int[] expansions = new int[0];
	/**
	 * 1 when secondary weights are compared from the end of the text, as some locales do.
	 */
	public int secondaryDirection;
	private int code;

	protected RangeSetBase()
	{
		for (int ch = 0; ch < 256; ch++)
			latin1Weights[ch] = defaultWeight((char) ch);
		defineRanges();
	}

	/**
	 * Adds the ranges, contractions and expansions of the tables.
	 */
	protected abstract void defineRanges();

	/**
	 * The kind that the tables are cached under.
	 */
	public static int cacheType()
	{
		return KIND;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Sets the code the tables are made for, which is also their cache key.
	 */
	public void setCode(int code)
	{
		this.code = code;
		setKeys(KIND, code, code);
	}

	/**
	 * Gives the chars from start to end their weights: two chars of the string for each weight,
	 * high half first; chars past the end of the string take default weights. The first range
	 * that reaches above latin-1 becomes the range looked up directly.
	 */
	protected void addRange(char start, char end, String weights)
	{
		int count = end - start + 1;
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			char ch = (char) (start + i);
			values[i] = 2 * i + 1 < weights.length()
					? (weights.charAt(2 * i) << 16) | weights.charAt(2 * i + 1) : defaultWeight(ch);
			if (ch < 256) {
				latin1Weights[ch] = values[i];
			} else {
				int[] page = pageWeights[ch >>> 10];
				if (page == null) {
					page = new int[1024];
					for (int j = 0; j < 1024; j++)
						page[j] = defaultWeight((char) (((ch >>> 10) << 10) + j));
					pageWeights[ch >>> 10] = page;
				}
				page[ch & 0x3ff] = values[i];
			}
		}
		if (end >= 256 && rangeEnd < rangeStart) {
			rangeStart = start;
			rangeEnd = end;
			rangeWeights = values;
		}
	}

	/**
	 * Sets the contraction table: two chars of the string for each int.
	 */
	protected void addStrings(String data)
	{
		contractions = toInts(data);
	}

	/**
	 * Sets the expansion table: two chars of the string for each int.
	 */
	protected void addSymbols(String data)
	{
		expansions = toInts(data);
	}

	private static int[] toInts(String data)
	{
		int[] values = new int[data.length() / 2];
		for (int i = 0; i < values.length; i++)
			values[i] = (data.charAt(2 * i) << 16) | data.charAt(2 * i + 1);
		return values;
	}

	/**
	 * The weight of a char with no weight of its own: controls are ignorable; other chars weigh
	 * as their base letter, their accent and their case.
	 */
	static int defaultWeight(char ch)
	{
		if (ch < 0x20 || (ch >= 0x7f && ch < 0xa0))
			return 0;
		String base = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
		char letter = base.charAt(0);
		int secondary = DEFAULT_SECONDARY;
		if (base.length() > 1)
			secondary += ((base.charAt(1) - 0x2ff) & 0xff) << 17;
		int tertiary = Character.isUpperCase(ch) ? UPPER_TERTIARY : LOWER_TERTIARY;
		return (Character.toLowerCase(letter) | 0x00010000) & PRIMARY | secondary & SECONDARY | tertiary;
	}

	/**
	 * The weight of a single char, as the tables give it.
	 */
	public int weightOf(char ch)
	{
		if (ch < 256)
			return latin1Weights[ch];
		if (ch >= rangeStart && ch <= rangeEnd)
			return rangeWeights[ch - rangeStart];
		int[] page = pageWeights[ch >>> 10];
		return page != null ? page[ch & 0x3ff] : defaultWeight(ch);
	}

	/**
	 * The weight bits that a match compares: always the primary; the secondary unless accents are
	 * ignored; the tertiary unless case is ignored.
	 */
	public static int matchMask(boolean caseless, boolean accentless)
	{
		return PRIMARY | (accentless ? 0 : SECONDARY) | (caseless ? 0 : TERTIARY);
	}

	/**
	 * The key a char is matched by: its weight without the entry flag.
	 */
	public int matchKey(char ch)
	{
		return weightOf(ch) & 0x7fffffff;
	}

	/**
	 * The tertiary weight as a full tertiary comparison weighs it: upper case before lower case.
	 */
	public static int mapTertiary(int tertiary)
	{
		if (tertiary == UPPER_TERTIARY)
			return LOWER_TERTIARY;
		if (tertiary == LOWER_TERTIARY)
			return UPPER_TERTIARY;
		return tertiary;
	}

	/**
	 * The plain form of a char: full-width forms of ASCII give the ASCII char, so that '\uff1f'
	 * is read as '?'.
	 */
	public short sortKey(char ch)
	{
		if (ch >= 0xff01 && ch <= 0xff5e)
			return (short) (ch - 0xff01 + 0x21);
		if (ch == 0x3000)
			return (short) ' ';
		return (short) ch;
	}

	/**
	 * The class of a char, which is its plain form.
	 */
	public short classify(char ch)
	{
		return sortKey(ch);
	}

	/**
	 * Whether a sheet name must be quoted in a reference: an empty name, one that begins with a
	 * digit, or one with a char other than a letter, digit, '_' or '.'.
	 */
	public boolean needsQuoting(String name)
	{
		if (name == null || name.isEmpty() || Character.isDigit(name.charAt(0)))
			return true;
		for (int i = 0; i < name.length(); i++) {
			char ch = (char) sortKey(name.charAt(i));
			if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '.')
				return true;
		}
		return false;
	}

	public boolean isNumeric(short charClass)
	{
		return charClass >= '0' && charClass <= '9';
	}

	/**
	 * Whether the char class is reserved for commands: control chars are.
	 */
	public boolean isReserved(short charClass)
	{
		return (charClass & 0xffff) < 0x20 || charClass == 0x7f;
	}
}
