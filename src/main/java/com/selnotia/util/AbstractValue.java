package com.selnotia.util;

/**
 * Base class for implementations of the Mutable which provides support for
 * accessing a generic mutable interface.
 */
public class AbstractValue extends ConstBase implements Mutable {

	/**
	 * Forwards Mutable calls to the enclosing value. A source passed to copy must be a
	 * MutableHandle or null.
	 */
	protected abstract class MutableHandle extends ConstBridge implements
			Mutable {

		private AbstractValue outer() {
			return AbstractValue.this;
		}

		public void clear() {
			AbstractValue.this.clear();
		}

		public Mutable newInstance(CopyInfo copyInfo) {
			return (Mutable) convert(AbstractValue.this
					.newInstance(copyInfo));
		}

		public void copy(Const source, CopyInfo copyInfo) {
			AbstractValue.this.copy(source != null ? ((MutableHandle) source)
					.outer() : null, copyInfo);
		}

		public void shrink() {
			AbstractValue.this.shrink();
		}
	}

	/**
	 * Default constructor for subclasses that don't need to perform special
	 * initialization.
	 */
	public AbstractValue() {
	}

	/**
	 * Copy constructor for subclasses; copies nothing itself.
	 */
	protected AbstractValue(AbstractValue source,
			CopyInfo copyInfo) {
	}


	public void clear() {
	}


	public void copy(Const source, CopyInfo copyInfo) {
	}

	/**
	 * Copies the state this class keeps into target; subclasses add theirs. This class keeps none.
	 */
	protected void copyTo(Const target, CopyInfo copyInfo) {
	}


	/**
	 * Builds the clone from newInstance and then copy, so a subclass must override newInstance for
	 * clone to work.
	 */
	protected Const _clone(CopyInfo copyInfo) {
		Mutable mutable = newInstance(copyInfo);
		mutable.copy(this, copyInfo);
		return mutable;
	}


	public final Const clone(CopyInfo copyInfo) {
		return _clone(copyInfo);
	}


	public Mutable newInstance(CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}


	public void shrink() {
	}

	/**
	 * Compares two objects for equality by trying several methods of equality
	 * check. First it performs an identity check ("a == b"), and then tests
	 * whether their values are identical.
	 *
	 * @param a
	 *            first object to be compared
	 * @param b
	 *            second object or array to be compared
	 * @return <tt>true</tt> if they are equal, otherwise <tt>false</tt>
	 */
	public static boolean equals(Object a, Object b) {

		// Two nulls are equal; a single null is not.
		return a == b
				|| (a != null && b != null && a.equals(b));
	}

	/**
	 * Compares two object arrays to determine if each corresponding index in
	 * one set matches one in the other array.
	 *
	 * @param a
	 *            The first array to compare.
	 * @param b
	 *            The second array to compare.
	 * @return <code>true</code> if each item matches identically, otherwise
	 *         <code>false</code>
	 */
	public static boolean equals(Object[] a, Object[] b) {
		// Two null arrays are equal. Nested arrays are compared by reference, because their
		// elements go through equals(Object, Object).
		boolean result = true;
		if (a == b)
			result = true;
		else {
			if (a == null || b == null || a.length != b.length)
				result = false;
			else
				for (int ii = a.length; ii-- > 0;) {
					if (!equals(a[ii], b[ii])) {
						result = false;
						break;
					}
				}
		}

		return result;
	}

	public static boolean strEqual(String op1, String op2)
	{
		// Two nulls are equal; exactly one null is not.
		boolean result = (op1 == null) && (op2 == null);
        if (result == false)
        {
            if (op1 == null)
            {
                result = false;
            }
            else
            {
                result = op1.equals(op2);
            }
        }

        return result;

	}

	public static boolean strEqualIgnoreCase(String op1, String op2)
	{
		// Two nulls are equal; exactly one null is not.
		boolean result = (op1 == null) && (op2 == null);
        if (result == false)
        {
            if (op1 == null)
            {
                result = false;
            }
            else
            {
                result = op1.equalsIgnoreCase(op2);
            }
        }

        return result;

	}

    /**
     * Matches the pattern in stringParserSrc against the text without regard to case. '?' matches
     * any one character but not the end, and '*' matches any run. A 0 character is treated as the
     * end.
     */
    public static boolean strMatch(CharBuffer stringParserSrc, CharBuffer stringParserTmp)
    {
        int srcCookie = stringParserSrc.position;
        int tmpCookie = stringParserTmp.position;

        while (true)
        {
            char cr = Character.toUpperCase(stringParserSrc.next());
            char chr = Character.toUpperCase(stringParserTmp.next());
            if (cr == '?')
            {
                if (chr != 0)
                {
                    continue;
                }
            }
            else
            {
                boolean fStarJustStarted;

                if (cr == '*')
                {
                    // A trailing '*' matches the rest; otherwise use the next
                    // pattern character to restrict looping & save time.
                    if (stringParserSrc.peek() == 0)
                    {
                        // A trailing '*' matches whatever text remains.
                        return true;
                    }

                    char nextSRC = Character.toUpperCase(stringParserSrc.peek());
                    fStarJustStarted = true;

                    while (!stringParserTmp.atEnd())
                    {
                        if (nextSRC == chr && fStarJustStarted)
                            stringParserTmp.skip();
                        if (strMatch(stringParserSrc, stringParserTmp))
                        {
                            return true;
                        }
                        stringParserTmp.advance();
                        fStarJustStarted = false;
                    }
                }

                if (cr == chr)
                {
                    if (cr == 0)
                    {
                        return true;
                    }
                    continue;
                }
            }
            break;
        }

        // This case will restore the cursor positions from what they were.
        stringParserSrc.position = srcCookie;
        stringParserTmp.position = tmpCookie;
        return false;

    }

	public static boolean strMatch(String searchString, String destString) {
		WildcardMatcher matcher = new WildcardMatcher();
		// matches takes the text first and the pattern second, the reverse of this method's
		// parameters.
		return matcher.matches(destString, searchString);
	}

	static Class[] copyInfoParams = { CopyInfo.class };

	static Class[] constCopyInfoParams = { Const.class,
		CopyInfo.class };

	static Class[] copyInfoOnlyParams = {
		CopyInfo.class};

}
