package com.selnotia.util;

/**
 * Compares texts the way names of a workbook compare: by character, optionally ignoring case as
 * the workbook's context folds it.
 */
public class TextComparer {
	private final EngineContext context;

	public TextComparer(EngineContext context) {
		this.context = context;
	}

	public EngineContext getContext() {
		return context;
	}

	/**
	 * Negative, zero or positive as the first length1 chars of text1 sort before, equal or after
	 * the first length2 chars of text2.
	 */
	public int compare(char[] text1, int length1, char[] text2, int length2, boolean ignoreCase) {
		int length = Math.min(length1, length2);
		for (int i = 0; i < length; i++) {
			char a = text1[i];
			char b = text2[i];
			if (a == b)
				continue;
			if (ignoreCase) {
				a = Character.toUpperCase(a);
				b = Character.toUpperCase(b);
				if (a == b)
					continue;
				a = Character.toLowerCase(a);
				b = Character.toLowerCase(b);
				if (a == b)
					continue;
			}
			return a - b;
		}
		return length1 - length2;
	}
}
