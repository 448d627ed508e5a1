package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;

public interface PivotFieldState2 {
	/**
	 * sets the field index
	 */
	void setIndex(int index);

	int getLevel();

	void setLevel(int level);

	int getStep();
 
	/**
	 * sets whether this element is hidden
	 */
	void setHidden(boolean blHidden);

	boolean isVisible();

	/**
	 * sets whether this element is selected
	 */
	void setSelected(boolean fSelected);

	boolean isSelected();

	/**
	 * sets whether this element is locked
	 */
	void setLocked(boolean fLocked);

	/**
	 * is locked
	 */
	boolean isLocked();

	void setHighlighted(boolean blred);

	boolean isHighlighted();

	/**
	 * sets whether this element is enabled
	 */
	void setEnabled(boolean fEnabled);

	/**
	 * gets whether this element is enabled
	 */
	boolean isEnabled();

	void setPrinted(boolean fPrinted);

	boolean isPrinted();

	void setStyle(CellRange cellRange);

	/**
	 * sets whether this item is editable
	 */
	void setEditable(boolean fEditable);

	/**
	 * is editable
	 */
	boolean isEditable();

	void setWidth(int width);

	int getWidth();

	/**
	 * sets the format index
	 */
	void setFormat(int format);

	/**
	 * gets the format index
	 */
	int getFormat();

	int getRank();

	IndexedItem findItem(int arrays, boolean blank);

	IndexedItem getItemAt(int index);

	/**
	 * Base with fixed defaults. Most setters ignore their argument, but setIndex, setStyle and
	 * setFormat throw UnsupportedOperationException and must be overridden where used. getRank,
	 * findItem and getItemAt stay abstract.
	 */
	abstract class PivotFieldStateAdapter implements PivotFieldState2 {
		public void setIndex(int index) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Default level is -1 and default step is 1.
		 */
		public int getLevel() {
			return -1;
		}

		public void setLevel(int level) {
			;
		}

		public int getStep() {
			return 1;
		}

		public void setHidden(boolean hidden) {
			;
		}

		/**
		 * By default an element reports visible and printed, but not enabled, selected, locked,
		 * highlighted or editable.
		 */
		public boolean isVisible() {
			return true;
		}

		public void setSelected(boolean selected) {
			;
		}

		public boolean isSelected() {
			return false;
		}

		public void setLocked(boolean locked) {
			;
		}

		public boolean isLocked() {
			return false;
		}

		public void setHighlighted(boolean highlighted) {
			;
		}

		public boolean isHighlighted() {
			return false;
		}

		public void setEnabled(boolean enabled) {
			;
		}

		public boolean isEnabled() {
			return false;
		}

		public void setPrinted(boolean printed) {
			;
		}

		public boolean isPrinted() {
			return true;
		}

		public void setStyle(CellRange cellRange) {
			throw new UnsupportedOperationException();
		}

		public void setEditable(boolean editable) {
			;
		}

		public boolean isEditable() {
			return false;
		}

		public void setWidth(int width) {
			;
		}

		public int getWidth() {
			return 0;
		}

		public void setFormat(int format) {
			throw new UnsupportedOperationException();
		}

		public int getFormat() {
			return 0;
		}

		/**
		 * Package-private, so only classes in this package can extend the adapter.
		 */
		PivotFieldStateAdapter() {
		}
	}
}
