/*
 * Extends a text buffer with a list of runs, each a character and a position, and with the offset,
 * limit and anchor markers. shiftAfter keeps runs and markers in step when text is inserted or
 * removed, and both insertSpace and trimTrailing rely on it. copyVisible returns a copy with a
 * space at each run that has a nonzero character. newInstance and copy throw
 * UnsupportedOperationException.
 */
package com.selnotia.util;

public class TextRunBuilder extends TextBuffer {
	public boolean pending;

	public boolean fillFlag;

	public boolean skipFlag;

	public int pendingCount;

	public double scale;

	public char lastChar;

	public TextBuffer runBuffer;

	public DoubleFormatter cursor;

	public TextSegment[] runs;

	public int runCount;

	public int state;

	public int anchor;

	public int offset;

	public int limit;

	/**
	 * Whether a number format gave the text a color, and that color's palette index.
	 */
	public boolean hasColor;

	public int color;

	/**
	 * Whether years are written with four digits whatever the format says.
	 */
	public boolean fullYear;

	@Override
	public Mutable newInstance(CopyInfo ci) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(Const pcell, CopyInfo ci) {
		throw new UnsupportedOperationException();
	}

	/**
	 * When full, the run array grows from n to 2n+1 slots (0, 1, 3, 7), and each new slot gets a
	 * TextSegment so that its fields can be written directly. Both font and ch take the character.
	 */
	public void appendRun(char ch, int pos) {
		int oldSize = runs != null ? runs.length : 0;
		if (runCount == oldSize) {
			int newSize = oldSize * 2 + 1;

			TextSegment[] newRuns = new TextSegment[newSize];
			if (oldSize > 0) {
				System.arraycopy(runs, 0, newRuns, 0, oldSize);
			}

			for (int i = oldSize; i < newSize; ++i)
				newRuns[i] = new TextSegment();

			runs = newRuns;
		}
		runs[runCount].position = pos;
		runs[runCount].font = ch;
		runs[runCount++].ch = ch;
	}

	/**
	 * Same growth and layout as appendRun, with the character taken from writer.ch.
	 */
	public void appendRunFrom(CellWriter writer, int pos) {
		int oldSize = runs != null ? runs.length : 0;
		if (runCount == oldSize) {
			int newSize = oldSize * 2 + 1;

			TextSegment[] newRuns = new TextSegment[newSize];
			if (oldSize > 0) {
				System.arraycopy(runs, 0, newRuns, 0, oldSize);
			}

			for (int i = oldSize; i < newSize; ++i)
				newRuns[i] = new TextSegment();

			runs = newRuns;
		}
		runs[runCount].position = pos;
		runs[runCount].font = writer.ch;
		runs[runCount++].ch = writer.ch;
	}

	/**
	 * A position equal to start moves as well. Example: a run at 5 with shiftAfter(5, 2) ends up
	 * at 7, after the two inserted characters.
	 */
	public void shiftAfter(int start, int delta) {
		for (int i = 0; i < runCount; ++i)
			if (runs[i].position >= start)
				runs[i].position += delta;

		if (offset >= start)
			offset += delta;
		if (limit >= start)
			limit += delta;
		if (anchor >= start)
			anchor += delta;
	}

	public void insertSpace(int delta) {
		// The inserted character is lastChar, repeated delta times at anchor. The shift that
		// follows moves anchor itself past the new text.
		insertRepeated(lastChar, anchor, delta);
		shiftAfter(anchor, delta);
	}

	/**
	 * Leaves pending, pendingCount, scale, offset, limit and anchor as they were.
	 */
	public void reset() {
		lastChar = 0;
		fillFlag = skipFlag = hasColor = false;
		runCount = 0;
		clear();
	}

	public void markDirty() {
		pending = true;
	}

	// reformats the scaled value with fewer digits until it fits between offset and limit
	public boolean trimTrailing() {

		// Each pass lowers pendingCount by one and formats scale with it as the second argument,
		// using the factory locale's decimal separator. The first result strictly shorter than
		// offset..limit replaces that span, and later positions move left by the difference.
		// Example: a span of 8 and a result of 6 give shiftAfter(limit, -2). If no result fits,
		// pendingCount ends at 0 and false is returned.
		int runStart = offset;
		int runLimit = limit;
		int spaceCount = length;

		while (pendingCount > 0) {
			--pendingCount;

			// The scratch buffer and formatter are created on first use and kept for later calls.
			if (cursor == null) {
				runBuffer = new TextBuffer();
				cursor = new DoubleFormatter();
			}

			runBuffer.clear();
			cursor.setValue(scale, pendingCount, -1, 14, true, 0);

			final FormatOptions fo = LocaleIdUtil.createFormatOptions(null, LocaleIdUtil.getFactoryId());
			cursor.format(runBuffer, fo.decimalSeparator);
			int trailingSpaces = runLimit - runStart - runBuffer.length;
			if (trailingSpaces > 0) {
				replace(runBuffer.chars, 0, runBuffer.length, runStart, runLimit - runStart);
				shiftAfter(runLimit, -trailingSpaces);
				return true;
			}
		}
		return false;
	}

	public TextBuffer copyVisible() {
		TextBuffer copy = new TextBuffer(this);
		{
			if (runs != null)
				for (int i = runCount; i-- > 0;) {
					if (runs[i].ch != '\0')
						copy.insertChar(' ', runs[i].position);
				}
		}
		return copy;
	}

}
