package com.selnotia.util;

/**
 * A character table under the names its format code callers use: a subclass lists its ranges in
 * initRanges (addRange, addSpecial, addOther), setFlags builds the tables for a locale, and
 * classifyChar gives the code that formats compare characters by.
 */
public class CharClassifier extends CharTable {

	protected CharClassifier() {
	}

	/**
	 * The key under which the tables of each locale are pooled.
	 */
	public static int poolKey() {
		return getDefaultFlags();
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
		loadTables(flags);
	}

	public short classifyChar(char ch) {
		return getSimpleChar(ch);
	}

	public short[] classifyChars(char[] chars) {
		return mapChars(chars);
	}
}
