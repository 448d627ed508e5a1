package com.selnotia.style;

import java.util.ArrayList;

/**
 * Text prepared for bidirectional display: the original text with its format, the runs it is cut
 * into, the locale settings that shaping and digit substitution follow, and the shaped result.
 */
public class Flagged
{
	/**
	 * A run of characters, from start to end inclusive.
	 */
	public static class Flag
	{
		public int start;
		public int end;

		public Flag()
		{
		}

		public Flag(int start, int end)
		{
			this.start = start;
			this.end = end;
		}
	}

	/** Whether Arabic shaping is done at all. */
	public boolean shapingEnabled;

	/** The locale that shaping and digit substitution follow. */
	public int localeId;

	/** 0 keeps digits as they are, 1 substitutes national digits, 2 follows the context. */
	public int digitMode;

	public char decimalSeparator = '.';
	public char listSeparator = ',';

	/** The text as given. */
	public FormatWriter original = new FormatWriter();

	/** The text after shaping; null until shaping made it. */
	public FormatWriter shaped;

	/** The text to display: the original, or the shaped text. */
	public FormatWriter output = original;

	private final ArrayList<Flag> runs = new ArrayList<Flag>();

	public int runCount()
	{
		return runs.size();
	}

	public Flag getRun(int index)
	{
		return runs.get(index);
	}

	public void addRun(int start, int end)
	{
		runs.add(new Flag(start, end));
	}

	public void clearRuns()
	{
		runs.clear();
	}
}
