/*
 * TextBuffer is a text buffer that records character runs, each a character and a position. It
 * keeps cursor, anchor and mark positions and moves them together with the runs when text is
 * inserted or replaced. newInstance and copy always throw, so the Mutable copy strategies cannot
 * duplicate it.
 */
package com.selnotia.util;

public class TextBuffer extends BaseText {
	@Override
	public Mutable newInstance(Context copy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(Const other, Context copy) {
		throw new UnsupportedOperationException();
	}

	public void appendChar(char c, int count) {
		int length = (charRuns != null) ? charRuns.length : 0;
		// When the run array is full, it grows to 2*length+1 (0, 1, 3, 7, ...). The new slots are
		// filled with CharRun objects, so appends overwrite existing runs instead of allocating
		// one each time.
		if (runCount == length) {
			final int newLength = 2 * length + 1;
			final CharRun[] newRuns = new CharRun[newLength];
			if (length > 0)
				System.arraycopy(charRuns, 0, newRuns, 0, length);
			for (int i = length; i < newLength; i++)
				newRuns[i] = new CharRun();
			charRuns = newRuns;
		}
		CharRun run = charRuns[runCount];
		run.pos = count;
		run.ch = c;
		runCount++;
	}

	public void appendRun(TextSpan span, int count) {
		// The growth rule is the same as in appendChar; only the stored character comes from the
		// span.
		int length = (charRuns != null) ? charRuns.length : 0;
		if (runCount == length) {
			final int newLength = 2 * length + 1;
			final CharRun[] newRuns = new CharRun[newLength];
			if (length > 0)
				System.arraycopy(charRuns, 0, newRuns, 0, length);
			for (int i = length; i < newLength; i++)
				newRuns[i] = new CharRun();
			charRuns = newRuns;
		}
		CharRun run = charRuns[runCount];
		run.pos = count;
		run.ch = span.ch;
		runCount++;
	}

	public void shiftPositions(int pos, int size) {
		// Every run, cursor, anchor or mark at or after pos moves by size, and a negative size
		// moves it back. For example, with pos 5 and size 3, a run at 5 moves to 8 while one at 4
		// stays.
		for (int i = 0; i < runCount; i++) {
			if (charRuns[i].pos >= pos)
				charRuns[i].pos += size;
		}
		if (cursor >= pos)
			cursor += size;
		if (anchor >= pos)
			anchor += size;
		if (mark >= pos)
			mark += size;
	}

	public void insertAt(int pos) {
		insertChars(fillChar, mark, pos);
		// After the insertion, everything at or after mark is shifted by pos.
		shiftPositions(mark, pos);
	}

	public void resetState() {
		fillChar = '\0';
		underline = italic = false;
		runCount = 0;
		clear();
	}

	public void markBold() {
		bold = true;
	}

	public boolean flushPending() {
		final int length = this.length;
		// pending counts down, and each value is rendered into parent; runs and parent are created
		// on the first pass only. When the rendered text is shorter than the cursor-to-anchor
		// span, that span is replaced and the later positions move back. For example, with cursor
		// 4, anchor 10 and a rendered length of 2, diff is 4 and the anchor moves to 6.
		while (pending > 0) {
			pending--;
			if (runs == null) {
				parent = new BaseText();
				runs = new RunIterator();
			}
			parent.clear();
			runs.set(scale, pending, -1, 0xe, true, 0);
			runs.writeTo(parent, FlagUtil.lookup(null, FlagUtil.defaultKey()).options);
			int diff = (anchor - cursor) - parent.length;
			if (diff > 0) {
				replace(parent.chars, 0, parent.length, cursor, anchor
						- cursor);
				shiftPositions(anchor, -diff);
				return true;
			}
		}
		return false;
	}

	public BaseText copyRuns() {
		BaseText text = new BaseText(this);
		if (charRuns != null) {
			// Runs are walked from last to first, so a space inserted at a later position does not
			// move the earlier positions still to be used.
			for (int i = runCount; i-- > 0;) {
				final char term = charRuns[i].ch;
				if (term != '\0')
					text.insertChar(' ', charRuns[i].pos);
			}
		}
		return text;
	}

	public boolean bold;

	public boolean italic;

	public boolean underline;

	public char fillChar;

	public int position;

	public int cursor;

	public int anchor;

	public int mark;

	public RunIterator runs;

	public BaseText parent;

	public int pending;

	public double scale;

	public CharRun[] charRuns;

	public int runCount;
}
