package com.selnotia.util;

/**
 * A character table under the names its format code callers use: a subclass lists its ranges in
 * initRanges (addRange, addSpecial, addOther), setFlags builds the tables for a locale, and
 * classifyChar gives the code that formats compare characters by.
 */
public class CharClassifier extends CharTable {
	/**
	 * The locale flags the tables were built for.
	 */
	public int formatFlags;

	/**
	 * The kind the tables of this class are pooled under, apart from the other character tables.
	 */
	private static final int poolKind = CellRef.nextId();

	protected CharClassifier() {
		super(poolKind, 0);
	}

	/**
	 * The key under which the tables of each locale are pooled.
	 */
	public static int poolKey() {
		return poolKind;
	}

	/**
	 * Lists the ranges of the table; called while setFlags builds it.
	 */
	protected void initRanges() {
	}

	@Override
	protected void onInit() {
		initRanges();
	}

	protected void addRange(char start, char end, String entries) {
		loadRange(start, end, entries);
	}

	protected void addSpecial(String entries) {
		loadPrimary(entries);
	}

	protected void addOther(String entries) {
		loadSecondary(entries);
	}

	/**
	 * Builds the tables for the locale flags.
	 */
	public void setFlags(int flags) {
		formatFlags = flags;
		loadTables(flags);
	}

	/**
	 * The character with its class flags, as the masks of caseMask select them.
	 */
	public final int fold(char ch) {
		return charWithFlags(ch);
	}

	/**
	 * The mask that keeps of a folded character what case-insensitive matching compares.
	 */
	public static int caseMask(boolean alphabetic, boolean punct) {
		return computeFlags(alphabetic, punct);
	}

	public short classifyChar(char ch) {
		return getSimpleChar(ch);
	}

	public short[] classifyChars(char[] chars) {
		return mapChars(chars);
	}
}
