package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

/**
 * The settings of the rows, or of the columns, of a sheet, kept as runs of indexes that share
 * them. The runs cover every index from 0 to the last of the sheet, in order, from first on.
 * <p>
 * Row sizes are in twips; column sizes in 1/256 of the width of a character.
 */
public class RowIndex extends MutableBase {

	/** Twips in a point, and units of a column width in a character. */
	private static final int ROW_UNITS = 20;
	private static final int COLUMN_UNITS = 256;

	/** The width of a character of the default font, in twips. */
	private static final int CHAR_WIDTH_TWIPS = 105;

	private final boolean columns;
	private final int maxIndex;

	public RowInfo first;

	/** Whether rows of the default height follow their content. */
	public boolean defaultAutoHeight = true;
	/** Whether the default size follows the content. */
	public boolean heightSynced = true;

	int defaultSize;

	/** Whether the default size was set rather than taken from the default font. */
	public boolean customDefault;

	/** Whether any size of the index was set. */
	public boolean sizeSet;

	/** Whether outline summaries come before their details. */
	public boolean summaryBeforeDetail;

	/** The deepest outline level in use. */
	public int level;

	/** The settings of indexes that have none of their own. */
	private final RowInfo defaultInfo = new RowInfo(0, 0);

	/** The run that reset and advance walk to. */
	public RowInfo current;

	/** The index that locate found, and the offset in it: 1/256 of a row, 1/1024 of a column. */
	public int index;
	public int offset;

	/**
	 * An index of rows (columns false) or of columns, up to the last index of the sheet, whose
	 * indexes have the default size.
	 */
	public RowIndex(boolean columns, int maxIndex, int defaultSize) {
		this.columns = columns;
		this.maxIndex = maxIndex;
		this.defaultSize = defaultSize;
		defaultInfo.height = defaultSize;
		defaultInfo.size = toSize(defaultSize);
		clear();
	}

	/**
	 * The last index of the sheet.
	 */
	public int getMaxIndex() {
		return maxIndex;
	}

	@Override
	protected Mutable newCopy(CopyInfo copyInfo) {
		return new RowIndex(columns, maxIndex, defaultSize);
	}

	@Override
	protected void copyState(Const source, CopyInfo copyInfo) {
		RowIndex other = (RowIndex) source;
		defaultAutoHeight = other.defaultAutoHeight;
		heightSynced = other.heightSynced;
		defaultSize = other.defaultSize;
		customDefault = other.customDefault;
		sizeSet = other.sizeSet;
		summaryBeforeDetail = other.summaryBeforeDetail;
		level = other.level;
		defaultInfo.copySettings(other.defaultInfo);
		RowInfo tail = null;
		for (RowInfo run = other.first; run != null; run = run.next) {
			RowInfo copy = new RowInfo(run, run.firstIndex, run.lastIndex);
			if (tail == null) {
				first = copy;
			} else {
				tail.next = copy;
			}
			tail = copy;
		}
	}

	/**
	 * Drops every setting: one run of the default settings covers all indexes.
	 */
	@Override
	public void clear() {
		first = new RowInfo(0, maxIndex);
		first.height = defaultSize;
		first.size = toSize(defaultSize);
	}

	private double toSize(int units) {
		return (double) units / (columns ? COLUMN_UNITS : ROW_UNITS);
	}

	public int getDefaultHeight() {
		return defaultSize;
	}

	public int getDefaultSize() {
		return defaultSize;
	}

	/**
	 * The size of the headings along the index: that of a default row or column.
	 */
	public int getHeaderSize() {
		return defaultSize;
	}

	/**
	 * The number of runs.
	 */
	public int size() {
		int n = 0;
		for (RowInfo run = first; run != null; run = run.next) {
			n++;
		}
		return n;
	}

	public RowInfo getFirstNode() {
		return first;
	}

	/**
	 * The run holding the index.
	 */
	public RowInfo findRun(int index) {
		RowInfo run = first;
		while (run.next != null && run.lastIndex < index) {
			run = run.next;
		}
		return run;
	}

	public RowInfo get(int index) {
		return findRun(index);
	}

	public RowInfo getNode(int index) {
		return findRun(index);
	}

	/**
	 * Splits the runs so that one starts at from and one ends at to; returns the run starting at
	 * from.
	 */
	private RowInfo split(int from, int to) {
		RowInfo run = findRun(from);
		if (run.firstIndex < from) {
			RowInfo tail = new RowInfo(run, from, run.lastIndex);
			tail.next = run.next;
			run.lastIndex = from - 1;
			run.next = tail;
			run = tail;
		}
		RowInfo last = findRun(to);
		if (last.lastIndex > to) {
			RowInfo tail = new RowInfo(last, to + 1, last.lastIndex);
			tail.next = last.next;
			last.lastIndex = to;
			last.next = tail;
		}
		return run;
	}

	/**
	 * Joins neighbouring runs of the same settings.
	 */
	private void merge() {
		RowInfo run = first;
		while (run.next != null) {
			if (run.sameSettings(run.next)) {
				run.lastIndex = run.next.lastIndex;
				run.next = run.next.next;
			} else {
				run = run.next;
			}
		}
	}

	private interface Change {
		void apply(RowInfo run);
	}

	private void change(int from, int to, Change change) {
		if (from < 0) {
			from = 0;
		}
		if (to > maxIndex) {
			to = maxIndex;
		}
		if (from > to) {
			return;
		}
		for (RowInfo run = split(from, to); run != null && run.firstIndex <= to; run = run.next) {
			change.apply(run);
		}
		merge();
	}

	/**
	 * Sets the size of the indexes, in the index's unit.
	 */
	public void setSize(int from, int to, final int units, boolean updateBook, boolean store) {
		sizeSet = true;
		change(from, to, new Change() {
			public void apply(RowInfo run) {
				run.height = units;
				run.size = toSize(units);
				run.customHeight = true;
				run.heightSynced = false;
			}
		});
	}

	/**
	 * Sets the height of rows in points.
	 */
	public void setHeight(int from, int to, final double points) {
		sizeSet = true;
		change(from, to, new Change() {
			public void apply(RowInfo run) {
				run.size = points;
				run.height = (int) Math.round(points * (columns ? COLUMN_UNITS : ROW_UNITS));
				run.customHeight = true;
				run.heightSynced = false;
			}
		});
	}

	public void setHidden(int from, int to, final boolean hidden) {
		change(from, to, new Change() {
			public void apply(RowInfo run) {
				run.hidden = hidden;
			}
		});
	}

	public void setRowHidden(int from, int to, boolean hidden) {
		setHidden(from, to, hidden);
	}

	/**
	 * Hides or shows the one index.
	 */
	public void setFlag(int index, boolean hidden) {
		setHidden(index, index, hidden);
	}

	/**
	 * Sets whether rows of the default height follow their content.
	 */
	public void setFlag(boolean autoHeight) {
		defaultAutoHeight = autoHeight;
	}

	public void setCollapsed(int index, final boolean collapsed) {
		change(index, index, new Change() {
			public void apply(RowInfo run) {
				run.collapsed = collapsed;
			}
		});
	}

	/**
	 * Sets the outline level of the indexes; when additive, level is added to each index's own
	 * level instead. Levels stay within 0 to 7, and the deepest level in use follows.
	 */
	public void setOutlineLevel(int from, final int level, int to, final boolean additive) {
		change(from, to, new Change() {
			public void apply(RowInfo run) {
				run.outlineLevel = Math.max(0, Math.min(7, additive ? run.outlineLevel + level : level));
			}
		});
		this.level = 0;
		for (RowInfo run = first; run != null; run = run.next) {
			this.level = Math.max(this.level, run.outlineLevel);
		}
	}

	/**
	 * Gives the indexes the style.
	 */
	public void fillStyle(int from, int to, final CellData style) {
		change(from, to, new Change() {
			public void apply(RowInfo run) {
				run.style = style;
			}
		});
	}

	/**
	 * Sets the indexes as a row or column record gives them: the default size where defaultSize
	 * is set, else size (where above 0); whether the size follows the content; the style, the
	 * outline level, and whether they are collapsed and hidden. points, where above 0, gives the
	 * size in points or characters.
	 */
	public void setFormat(int from, int to, final boolean defaultSize, final boolean synced, final int size,
			final CellData style, final int outlineLevel, final boolean collapsed, final boolean hidden, final double points) {
		change(from, to, new Change() {
			public void apply(RowInfo run) {
				run.style = style;
				run.hidden = hidden;
				run.collapsed = collapsed;
				run.outlineLevel = outlineLevel & 0x7;
				RowIndex.this.level = Math.max(RowIndex.this.level, run.outlineLevel);
				run.heightSynced = synced;
				run.customHeight = !defaultSize && (size > 0 || points > 0);
				if (points > 0) {
					run.size = points;
					run.height = (int) Math.round(points * (columns ? COLUMN_UNITS : ROW_UNITS));
				} else {
					run.height = run.customHeight ? size : defaultInfo.height;
					run.size = toSize(run.height);
				}
			}
		});
	}

	/**
	 * Starts the index over: every index takes the default size. The last index of the sheet
	 * (lastIndex) and the base size are not kept.
	 */
	public void init(int lastIndex, int defaultSize, int baseSize, boolean autoHeight) {
		this.defaultSize = defaultSize;
		defaultAutoHeight = autoHeight;
		customDefault = false;
		sizeSet = false;
		level = 0;
		defaultInfo.height = defaultSize;
		defaultInfo.size = toSize(defaultSize);
		clear();
	}

	/**
	 * Sets the default size; runs whose size was not set take it too.
	 */
	public void setDefaultSize(int size, boolean custom) {
		defaultSize = size;
		customDefault = custom;
		defaultInfo.height = size;
		defaultInfo.size = toSize(size);
		for (RowInfo run = first; run != null; run = run.next) {
			if (!run.customHeight) {
				run.height = size;
				run.size = toSize(size);
			}
		}
	}

	public RowInfo getDefaultInfo() {
		return defaultInfo;
	}

	public boolean isSizeSet() {
		return sizeSet;
	}

	/**
	 * Sets the deepest outline level in use.
	 */
	public void setLevel(int level, boolean update) {
		this.level = level;
	}

	public int getSize(int index) {
		return findRun(index).height;
	}

	public int getOutlineLevel(int index) {
		return findRun(index).outlineLevel;
	}

	/**
	 * 1 when the index closes a collapsed outline group, 0 otherwise.
	 */
	public short getOutlineType(int index) {
		return (short) (findRun(index).collapsed ? 1 : 0);
	}

	/**
	 * Sets the settings of the indexes from first to last. A size of 0 or less keeps the sizes;
	 * customWidth, where above 0, gives the size in points or characters.
	 */
	public void setRange(int first, int last, final boolean hidden, final boolean collapsed, final int outlineLevel,
			final CellData format, final int size, final boolean customSize, final boolean bestFit, boolean update,
			final double customWidth) {
		if (customSize) {
			sizeSet = true;
		}
		if (outlineLevel > level) {
			level = outlineLevel;
		}
		change(first, last, new Change() {
			public void apply(RowInfo run) {
				run.hidden = hidden;
				run.collapsed = collapsed;
				run.outlineLevel = outlineLevel;
				run.style = format;
				if (customWidth > 0) {
					run.size = customWidth;
					run.height = (int) Math.round(customWidth * (columns ? COLUMN_UNITS : ROW_UNITS));
				} else if (size > 0) {
					run.height = size;
					run.size = toSize(run.height);
				}
				run.customHeight = customSize;
				run.heightSynced = bestFit;
			}
		});
	}

	/**
	 * Moves the settings of count indexes from from to to; indexes left behind take the default
	 * settings.
	 */
	public void move(int to, int from, int count) {
		if (count <= 0 || to == from) {
			return;
		}
		RowInfo[] settings = new RowInfo[count];
		for (int i = 0; i < count; i++) {
			settings[i] = new RowInfo(findRun(from + i), 0, 0);
		}
		change(from, from + count - 1, new Change() {
			public void apply(RowInfo run) {
				run.copySettings(defaultInfo);
			}
		});
		for (int i = 0; i < count; i++) {
			final RowInfo setting = settings[i];
			change(to + i, to + i, new Change() {
				public void apply(RowInfo run) {
					run.copySettings(setting);
				}
			});
		}
	}

	/**
	 * Starts a walk over the runs at the first.
	 */
	public void reset() {
		current = first;
	}

	/**
	 * Steps to the next run; false at the end.
	 */
	public boolean advance() {
		if (current == null || current.next == null) {
			return false;
		}
		current = current.next;
		return true;
	}

	/**
	 * Finds the index at a position in twips and the offset in it, into index and offset.
	 */
	public void locate(long twips) {
		double position = 0;
		for (RowInfo run = first; run != null; run = run.next) {
			double size = twips(run);
			int count = run.lastIndex - run.firstIndex + 1;
			if (run.next == null || position + size * count > twips) {
				int i = size > 0 ? (int) Math.min(count - 1, Math.floor((twips - position) / size)) : 0;
				index = run.firstIndex + Math.max(i, 0);
				double rest = twips - position - size * Math.max(i, 0);
				offset = size > 0 ? (int) Math.round(rest / size * (columns ? 1024 : 256)) : 0;
				return;
			}
			position += size * count;
		}
	}

	/**
	 * As locate, for a position in twips given by a scaled bound.
	 */
	public void locateTwips(long twips) {
		locate(twips);
	}

	/**
	 * Gives count indexes from to the settings of srcCount indexes of the source from src,
	 * repeated as often as they fit. Without keepFormats the styles stay as they are.
	 */
	public void copyRange(int to, int count, int src, int srcCount, RowIndex source, final boolean keepFormats,
			CopyContext context) {
		if (count <= 0 || srcCount <= 0) {
			return;
		}
		RowInfo[] settings = new RowInfo[srcCount];
		for (int i = 0; i < srcCount; i++) {
			settings[i] = new RowInfo(source.findRun(src + i), 0, 0);
		}
		for (int i = 0; i < count; i++) {
			final RowInfo from = settings[i % srcCount];
			change(to + i, to + i, new Change() {
				public void apply(RowInfo run) {
					CellData style = run.style;
					int styleIndex = run.styleIndex;
					run.copySettings(from);
					if (!keepFormats) {
						run.style = style;
						run.styleIndex = styleIndex;
					}
				}
			});
		}
	}

	/**
	 * The size of an index in twips.
	 */
	private double twips(RowInfo run) {
		if (run.hidden) {
			return 0;
		}
		return columns ? (double) run.height / COLUMN_UNITS * CHAR_WIDTH_TWIPS : run.height;
	}

	/**
	 * The position in twips of a point in the index, given by its offset: in 1/1024 of the width
	 * for columns, in 1/256 of the height for rows.
	 */
	public double offset(int index, short offset) {
		double position = 0;
		for (RowInfo run = first; run != null && run.firstIndex <= index; run = run.next) {
			int last = Math.min(run.lastIndex, index - 1);
			if (last >= run.firstIndex) {
				position += (last - run.firstIndex + 1) * twips(run);
			}
		}
		return position + twips(findRun(index)) * offset / (columns ? 1024.0 : 256.0);
	}

	/**
	 * The position as offset gives it, rounded to whole twips.
	 */
	public long scaledOffset(int index, short offset) {
		return Math.round(offset(index, offset));
	}
}
