package com.selnotia.drawing;

/**
 * Key of a shared drawing style: the string table entry it names. Keys with the same entry are
 * equal, so a list of keys can be searched with a new key.
 */
public class StyleKey {

	private final CommandType.Entry entry;

	public StyleKey(CommandType.Entry entry) {
		this.entry = entry;
	}

	public CommandType.Entry getEntry() {
		return entry;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof StyleKey))
			return false;
		CommandType.Entry otherEntry = ((StyleKey) other).entry;
		return entry == null ? otherEntry == null : entry.equals(otherEntry);
	}

	@Override
	public int hashCode() {
		return entry == null ? 0 : entry.hashCode();
	}
}
