/*
 * An abstract value series that keeps two lists. Limits records points as the series reports them
 * added, inserted or removed. Values is filled by putValue and read by getPointAt. Points are read
 * from the primary field at the root and from the secondary field otherwise. refresh compacts the
 * limits and marks each unused, and clearLimits truncates them. Subclasses hold the lower and
 * upper bounds, which adjustRange rounds to whole steps of the threshold.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;

public abstract class ValueFilter extends SeriesBase {
	
	/**
	 * The same value may be recorded more than once as a limit.
	 */
	private final CellValue.ColumnList limits = new CellValue.ColumnList() {
		@Override
		public boolean allowsDuplicates() {
			return true;
		}
	};
	
	private boolean active;// active flag
	
	private boolean ignoreEmpty;//ignore empty cell
	
	private double threshold;
	
	private final CellValue.ColumnList values = new CellValue.ColumnList();
	
    /**
     * Active and ignoreEmpty start true and the threshold starts at 0.
     */
    public ValueFilter(FieldValue primary, FieldValue secondary, int limitCapacity, int seriesCapacity){
    	super(primary,secondary);
	    limits.setCapacity(limitCapacity);
	    values.initialize();
	    values.setCapacity(seriesCapacity);
	    active = true;
	    ignoreEmpty = true;
    }
    
    @Override
    public void copyFrom(Const val, CopyInfo p) {
    	ValueFilter src = (ValueFilter)val;
    	active = src.active;
    	ignoreEmpty = src.ignoreEmpty;
    	threshold = src.threshold;
    	limits.copy(src.limits, p);
    	super.copyFrom(val, p);
    	values.copyItems(src.values, p);
    }
    
    @Override
    protected void onPointAdded(CellValue oneValue) {
		limits.add(oneValue);
	}
	
	@Override
	protected void onPointInserted(CellValue oneValue, int index) {
		limits.insert(index, oneValue);
	}
	
	@Override
	protected void onPointRemoved(CellValue oneValue, int index) {
		// Removal writes the value into the slot at index instead of deleting it, so later limits
		// keep their positions.
		limits.set(oneValue, index);
	}
	
	protected void clearLimits() {
		// Drops the unused limits.
		limits.truncate(0);
	}
	
	@Override
	protected CellValue getPoint(int index) {
		return isRoot() ? getPrimary().peekItem(index)					:
				getSecondary().peekItem(index);
	}
	
	@Override
	protected CellValue getPointBack(int index) {
		return isRoot() ? getPrimary().getPendingItem(index)					:
			getSecondary().getPendingItem(index);
	}
	
	@Override
	protected int getSize() {
		return isRoot() ? getPrimary().getItemCount()					:
			getSecondary().getItemCount();
	}
	
	@Override
	protected CellValue getPointAhead(int index) {
		return limits.get(index);
	}
	
	protected CellValue indexOfValue(CellValue oneValue) {
		// Returns the stored limit equal to the value, not its index, or null when absent.
		int oneIndex = limits.indexOf(oneValue);
		return oneIndex >= 0 ? getPointAhead(oneIndex) : null;
	}
	
	@Override
	protected CellValue getPointAt(int index) {
		return values.get(index);
	}
	
	@Override
	protected int getPointCount() {
		return limits.size();
	}

	/**
	 * Moves an automatic lower limit down and an automatic upper limit up to whole steps of the
	 * threshold.
	 */
	protected void adjustRange() {
		// The lower bound rounds only when active, and the upper only when ignoreEmpty. With step
		// 5, a lower bound of 12 becomes floor(2.4)*5 = 10, and an upper bound of 12 becomes 15.
		double step = getThreshold();
		if (isActive())
			setLower(Math.floor(getLower() / step) * step);
		if (isIgnoreEmpty())
			setUpper(Math.ceil(getUpper() / step) * step);
	}

	protected void clearValues() {
		limits.clear();
	}

	protected void setLimitCount(int limitCount) {
		limits.setCapacity(limitCount);
	}
	
	protected void hideValue(int index) {
		// Marks the value hidden in place; it stays in the list at its index.
		values.setVisible(index, false);
	}
	
	protected void putValue(int index, CellValue oneValue) {
		values.insert(index, oneValue);
	}
	
	@Override
	protected void onReset() {
		limits.reset();
	}
	
	protected void refresh() {
		// The limits are compacted before marking, so the loop covers only the remaining entries.
		limits.compact();
		// Every limit starts the pass unused; those put again are marked used, clearLimits drops the rest.
		for (int i = 0; i < limits.size(); i++)
			limits.get(i).setUnusedIndexFlag();
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isIgnoreEmpty() {
		return ignoreEmpty;
	}

	public void setIgnoreEmpty(boolean ignoreEmpty) {
		this.ignoreEmpty = ignoreEmpty;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}
	
	protected abstract double getUpper();
	protected abstract double getLower();
	protected abstract void setLower(double value);
	protected abstract void setUpper(double value);
	
}
