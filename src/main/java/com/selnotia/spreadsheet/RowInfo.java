package com.selnotia.spreadsheet;

/**
 * A run of rows, or of columns, that share their settings: size, visibility, outline and style.
 * The runs of a sheet's row or column index are chained through next, in order.
 */
public class RowInfo {
	public int firstIndex;
	public int lastIndex;

	/** The size in the index's unit: twips for rows, 1/256 of a character for columns. */
	public int height;
	/** The same size in points for rows, in characters for columns. */
	public double size;
	/** Whether the size follows the content rather than being set. */
	public boolean heightSynced = true;
	/** Whether the size was set rather than being the default. */
	public boolean customHeight;
	/** Whether the run keeps the standard size; refreshState sets it from customHeight. */
	public boolean custom = true;

	public boolean hidden;
	public boolean collapsed;
	public int outlineLevel;

	public int styleIndex;
	public CellData style;

	public RowInfo next;

	/** The option flags and options of the run as its row or column record holds them. */
	public int flags;
	private int options;

	RowInfo(int firstIndex, int lastIndex) {
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
	}

	/**
	 * A run of the same settings as the other, over other indexes.
	 */
	RowInfo(RowInfo other, int firstIndex, int lastIndex) {
		this(firstIndex, lastIndex);
		copySettings(other);
	}

	void copySettings(RowInfo other) {
		height = other.height;
		size = other.size;
		heightSynced = other.heightSynced;
		customHeight = other.customHeight;
		custom = other.custom;
		hidden = other.hidden;
		collapsed = other.collapsed;
		outlineLevel = other.outlineLevel;
		styleIndex = other.styleIndex;
		style = other.style;
	}

	/**
	 * Whether the two runs have the same settings.
	 */
	boolean sameSettings(RowInfo other) {
		return height == other.height && heightSynced == other.heightSynced && customHeight == other.customHeight
			&& custom == other.custom && hidden == other.hidden && collapsed == other.collapsed
			&& outlineLevel == other.outlineLevel && styleIndex == other.styleIndex && style == other.style;
	}

	public int getFirst() {
		return firstIndex;
	}

	public int getFirstRow() {
		return firstIndex;
	}

	public int getLast() {
		return lastIndex;
	}

	public int getLastRow() {
		return lastIndex;
	}

	public int getEnd() {
		return lastIndex;
	}

	public int getHeight() {
		return height;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public int getOptions() {
		return options;
	}

	/**
	 * Sets the size, in the index's unit, and the flags and options.
	 */
	public void apply(int height, int flags, int options) {
		this.height = height;
		this.flags = flags;
		this.options = options;
	}

	/**
	 * Whether the run is hidden because its outline group is collapsed.
	 */
	public boolean isOutlineHidden() {
		return hidden && outlineLevel > 0;
	}

	public int getOutlineLevel() {
		return outlineLevel;
	}

	public CellData getStyle() {
		return style;
	}

	public CellData getFormat() {
		return style;
	}

	/**
	 * Brings the outline state in line with the other settings: a level is never negative nor
	 * above the seven levels a sheet has, and only a hidden run is collapsed.
	 */
	public void normalize() {
		if (outlineLevel < 0) {
			outlineLevel = 0;
		} else if (outlineLevel > 7) {
			outlineLevel = 7;
		}
		if (!hidden) {
			collapsed = false;
		}
	}

	/**
	 * Recomputes whether the run keeps the standard size.
	 */
	public void refreshState() {
		custom = !customHeight;
	}
}
