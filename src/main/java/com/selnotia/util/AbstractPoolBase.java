package com.selnotia.util;

/**
 * A pooled table of the strings of one locale. A string is asked for by its id, an index plus a
 * base bit (1 << 30); the entry is pooled under its kind and, as column, the locale id it was
 * built for.
 */
public abstract class AbstractPoolBase extends CellRef {

	/**
	 * A table that gives its strings by index.
	 */
	public interface PoolIndexed {
		String stringAt(int id);
	}

	public interface PoolIndexedStrings extends PoolIndexed {
	}

	/**
	 * The factories that make the tables of a locale.
	 */
	protected static final FlagUtil.Options primaryFactory = new FlagUtil.Options(false, true, true, false);
	protected static final FlagUtil.Options secondaryFactory = new FlagUtil.Options(false, true, true, false);

	protected AbstractPoolBase(int kind) {
		super(kind, 0, 0);
	}

	/**
	 * A new kind of pooled table.
	 */
	protected static int nextSizeHint() {
		return nextId();
	}

	/**
	 * The index of the string id within its table, or -1 when id lacks the base bit.
	 */
	protected static int indexOf(int id, int base) {
		return (id & base) != 0 ? id & ~base : -1;
	}

	/**
	 * The string with the given id, or null.
	 */
	public abstract String stringAt(int id);

	/**
	 * The first character of the string with the given id, as a token.
	 */
	public FormatToken getToken(FormatEnv env, int id) {
		return new FormatToken(env, stringAt(id).charAt(0));
	}

	/**
	 * The first character of the string with the given id, as a token of the classifier.
	 */
	public FormatToken getToken(CharClassifier classifier, int id) {
		return new FormatToken(classifier, stringAt(id), 0);
	}

	public CellFormat getString(FormatEnv env, int id) {
		return new CellFormat(env, stringAt(id));
	}

	/**
	 * The items of the list that the string with the given id holds, separated by ';' as the name
	 * lists of the locale data are; null when there is no such string.
	 */
	public String[] getStrings(int id) {
		String list = stringAt(id);
		return list == null ? null : list.split(";");
	}
}
