package com.selnotia.chart;

import com.selnotia.style.Point;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Where a chart element lies: its box in pixels, the offset it was moved by in thousandths of the
 * plot area, and the position set by hand, if any.
 */
public class PageLayout extends AbstractValue {

	public int left;

	public int top;

	public int width;

	public int height;

	private final Point offset = new Point();

	private ManualLayout manualLayout;

	public PageLayout() {
	}

	protected PageLayout(PageLayout source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new PageLayout(this, copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		PageLayout other = (PageLayout) source;
		left = other.left;
		top = other.top;
		width = other.width;
		height = other.height;
		offset.x = other.offset.x;
		offset.y = other.offset.y;
		manualLayout = other.manualLayout != null ? other.manualLayout.copy() : null;
		super.copy(source, copyInfo);
	}

	/**
	 * The offset in thousandths of the plot area: x across, y down.
	 */
	public Point getOffset() {
		return offset;
	}

	public void setOffset(int x, int y) {
		offset.x = x;
		offset.y = y;
	}

	/**
	 * Back to an empty box with no offset; clearManual drops the position set by hand too.
	 */
	public void reset(boolean clearManual) {
		left = top = width = height = 0;
		offset.x = offset.y = 0;
		if (clearManual)
			manualLayout = null;
	}

	public boolean hasManualLayout() {
		return manualLayout != null;
	}

	/**
	 * The position set by hand; made on first use.
	 */
	public ManualLayout getManualLayout() {
		if (manualLayout == null)
			manualLayout = new ManualLayout();
		return manualLayout;
	}

	/**
	 * Drops the position set by hand: the chart places the element again.
	 */
	public void clearManualLayout() {
		manualLayout = null;
	}

	/**
	 * True while the element is placed by the chart itself, not by hand.
	 */
	public boolean isLayoutValid() {
		return manualLayout == null || manualLayout.isAutoPosition();
	}

	/**
	 * True while the element is sized by the chart itself, not by hand.
	 */
	public boolean isAutoSize() {
		return manualLayout == null || manualLayout.isAutoSize();
	}
}
