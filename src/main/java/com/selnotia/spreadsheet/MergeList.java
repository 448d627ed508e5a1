package com.selnotia.spreadsheet;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;

/**
 * A block of conditional formatting: the cells it covers and its rules, tried in order.
 */
public class MergeList extends AbstractValue {

	/**
	 * The conditional formatting blocks of a sheet.
	 */
	public static class Notifier extends MutableArray {

		public Notifier() {
			super(MergeList.class);
		}

		@Override
		public MergeList get(int index) {
			return (MergeList) super.get(index);
		}

		/**
		 * Called once the covered ranges of the sheet have changed: blocks left covering no cells
		 * are dropped.
		 */
		public void notifyChanged() {
			for (int i = size(); i-- > 0;) {
				if (get(i).getRangeCount() == 0)
					removeRange(i, 1);
			}
		}
	}

	private final SheetImpl sheet;

	private final RangeSet ranges;

	private CellFormat.Entries rules = new CellFormat.Entries();

	/** Whether the block was set for the whole sheet. */
	public boolean wholeSheet;

	/** Whether the block belongs to a pivot table. */
	public boolean pivot;

	private MergeList(SheetImpl sheet) {
		this.sheet = sheet;
		this.ranges = new RangeSet(sheet);
	}

	public static MergeList create(SheetImpl sheet) {
		return new MergeList(sheet);
	}

	/**
	 * An empty block on the sheet that the copy pass copies to.
	 */
	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new MergeList(CopyContext.of(copyInfo, sheet).getTargetSheet());
	}

	/**
	 * Takes the covered cells, copies of the rules and the flags of source.
	 */
	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		MergeList other = (MergeList) source;
		ranges.copy(other.ranges, copyInfo);
		rules.copy(other.rules, copyInfo);
		wholeSheet = other.wholeSheet;
		pivot = other.pivot;
	}

	public SheetImpl getSheet() {
		return sheet;
	}

	public int getRangeCount() {
		return ranges.size();
	}

	public CellRange2 getRange(int index) {
		return ranges.getRangeAt(index);
	}

	/**
	 * The smallest range that covers every covered cell.
	 */
	public CellRange2 getBounds() {
		return new CellRange2(ranges.getBounds());
	}

	public void setRanges(RangeSet set) {
		ranges.clear();
		ranges.addAll(set);
	}

	public void add(CellRange2 range) {
		ranges.add(range);
	}

	public void remove(CellRange2 range) {
		ranges.removeRange(range);
	}

	/**
	 * Takes the block of cells out of the covered cells.
	 */
	public void removeRange(int r1, int c1, int r2, int c2) {
		ranges.subtract(new CellRange2(r1, c1, r2, c2));
	}

	public boolean intersects(int r1, int c1, int r2, int c2) {
		return ranges.intersects(r1, c1, r2, c2);
	}

	/**
	 * A quick test against the bounds of the covered cells: false means the cell is not covered.
	 */
	public boolean mayContain(int row, int col) {
		return ranges.size() > 0 && ranges.getBounds().contains(row, col);
	}

	/**
	 * Whether the block covers exactly the one range given.
	 */
	public boolean matches(Bounds range) {
		return ranges.size() == 1 && range.equals(ranges.getRangeAt(0));
	}

	/**
	 * The covered range that holds the cells given, or null.
	 */
	public CellRange2 findRange(Bounds cells) {
		for (int i = 0; i < ranges.size(); i++) {
			CellRange2 r = ranges.getRangeAt(i);
			if (r.contains(cells))
				return r;
		}
		return null;
	}

	public int getRuleCount() {
		return rules.size();
	}

	public CellFormat getRule(int index) {
		return rules.get(index);
	}

	public void addFormat(CellFormat rule) {
		rules.add(rule);
	}

	public CellFormat.Entries getEntries() {
		return rules;
	}

	/**
	 * Marks the formulas of the rules' operands as used, so that they are kept.
	 */
	public void release() {
		for (int i = 0; i < rules.size(); i++) {
			CellFormat rule = rules.get(i);
			if (rule.operand1.formula != null)
				rule.operand1.formula.setUsed();
			if (rule.operand2.formula != null)
				rule.operand2.formula.setUsed();
		}
	}

	public void setEntries(CellFormat.Entries rules) {
		this.rules = rules;
	}

	/**
	 * The rules, in order, for the book whose format table is given.
	 */
	public CellFormat[] getFormats(Object formatTable) {
		CellFormat[] formats = new CellFormat[rules.size()];
		for (int i = 0; i < formats.length; i++)
			formats[i] = rules.get(i);
		return formats;
	}

	/**
	 * Whether the block has the very rules given, in the same order.
	 */
	public boolean hasFormats(CellFormat[] formats) {
		if (formats.length != rules.size())
			return false;
		for (int i = 0; i < formats.length; i++) {
			if (formats[i] != rules.get(i))
				return false;
		}
		return true;
	}
}
