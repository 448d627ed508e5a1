/*
 * Lays out and paints the sheet's scroll area: three ScrollBar children and a set of rectangles,
 * all derived from the model's SheetViewState. updateLayout rebuilds them when layout is dirty or
 * the view's frozen flag has flipped. paint calls updateLayout first, so drawing uses current
 * geometry. Drag handlers call scrollByPixels, scrollToPixelChecked and setHorizontalPixel; these
 * change the view state and then re-fit it with clampTopRow. The split region is laid out only
 * when hasSplit is set and the view is not collapsed.
 */
package com.selnotia.ss;

import com.selnotia.border.AbstractBorder;
import com.selnotia.border.Bounds;
import com.selnotia.border.FontInfo;
import com.selnotia.border.Graphics2;
import com.selnotia.border.GraphicsState;
import com.selnotia.border.Rect;
import com.selnotia.style.RenderContext;
import com.selnotia.controls.Control;
import com.selnotia.ui.MouseDispatcher;
import com.selnotia.ui.Pane;
import com.selnotia.ui.PaneEvent;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class SheetScrollPane extends Pane implements ScrollHost
{
	private SheetViewState getView()
	{
		return sheetModel.getViewState();
	}

	boolean isTopOnly()
	{
		return getView().isCollapsed();
	}

	private boolean isSplitVisible()
	{
		return hasSplit && !isTopOnly();
	}

	Control getScrollBar()
	{
		return hScrollBar;
	}

	/**
	 * getVisibleRows, reset and setTopRow all work on the view's caption width, which updateLayout
	 * clamps and uses as the frozen label's width.
	 */
	int getVisibleRows()
	{
		return getView().getCaptionWidth();
	}

	void reset()
	{
		getView().resetCaptionWidth();
	}

	void setTopRow(int row)
	{
		getView().setCaptionWidth(row);
	}

	/**
	 * Height of the scroll rectangle, plus the divider and a 3-pixel gap when the split is shown;
	 * for example, 40 and 60 give 103. VScrollDragHandler uses it as its drag origin.
	 */
	int getScrollHeight()
	{
		int res = scrollRect.height();
		if(isSplitVisible())
			res += dividerRect.height() + 3;
		return res;
	}



	void scrollByPixels(int pixels)
	{
		// Rounds pixels to the nearest whole row, with a minimum of one. With 16-pixel rows, 40
		// pixels gives (40 + 8) / 16 = 3 and 5 pixels gives 1.
		int rh = getRowHeight();
		setRowOffset(Math.max(1, (pixels + rh / 2) / rh));
	}

	void setRowOffset(int offset)
	{
		SheetViewState vs = getView();
		boolean cond = vs.resizeRows(offset);
		// The view is re-fitted only when resizeRows reports true.
		if(cond)
			clampTopRow(false);
	}

	/**
	 * Fits the row count to the client area while keeping 6 rows of height spare. Height 200 with
	 * 16-pixel rows allows 200 / 16 - 6 = 6 rows, capped at the current count and never below 1.
	 * Nothing changes while collapsed or when the count already fits.
	 */
	private void clampTopRow(boolean good)
	{
		SheetViewState vs = getView();
		if(vs.isCollapsed())
			return;

		int rh = getRowHeight();
		int maxRow = Math.max(1, Math.min(vs.getRowCount(), sheetModel.getClientArea().getHeight() / rh - 6));
		if(maxRow != vs.getRowCount())
		{
			// A single row with no split becomes 4 rows with split row 1; otherwise at least 2
			// rows are kept.
			if(maxRow == 1 && !hasSplit)
				vs.setRows(4, 1, true);
			else
			{
				maxRow = Math.max(maxRow, 2);
				int k;

				// With good set, the split keeps its distance from the bottom; otherwise it is
				// capped one row above the last. For split row 7 of 10 shrinking to 6 rows, good
				// gives 3 and otherwise it gives 5.
				k = good
					? Math.max(1, vs.getSplitRow() + maxRow - vs.getRowCount())
					: Math.max(1, Math.min(vs.getSplitRow(), maxRow - 1));
				vs.setRows(maxRow, k, false);
			}
		}
	}

	int getDataHeight()
	{
		// The checked methods expect a visible split, but the assertions run only when Java
		// assertions are enabled.
		assert isSplitVisible();
		return scrollRect.height();
	}

	void scrollToPixelChecked(int pixels)
	{
		assert isSplitVisible();
		int rh = getRowHeight();
		// Same rounding as scrollByPixels, but the offset moves the split through resizeSplit.
		setRowOffsetChecked(Math.max(1, (pixels + rh / 2) / rh));
	}

	void setRowOffsetChecked(int offset)
	{
		assert isSplitVisible();
		if(getView().resizeSplit(offset))
			clampTopRow(false);
	}

	int getScrollWidth()
	{
		assert isSplitVisible();
		return scrollRect.width();
	}

	void setHorizontalPixel(int x)
	{
		assert isSplitVisible();
		// Turns a pixel offset into a fraction of the data width; for example, 100 of 400 gives
		// 0.25. updateLayout maps the stored ratio back to the split column.
		setScrollRatio((double)x / dataRect.width());
	}

	void setScrollRatio(double fraction)
	{
		assert isSplitVisible();
		getView().setSplitRatio(fraction);
	}


	@Override
	public void updateLayout()
	{
		// layoutDirty is sampled before the base layout runs, and a flip of the view's frozen flag
		// also forces a rebuild.
		boolean changed = layoutDirty;
		super.updateLayout();

		if(frozen != sheetModel.getViewState().isFrozen())
		{
			frozen = !frozen;
			changed = true;
		}
		if(changed)
		{
			SheetViewState vs = getView();
			int rh = getRowHeight();

			getInnerBounds(viewRect);
			if(viewRect.width > 0)
			{
				// Clamps the caption width to leave 64 pixels of view width, so 280 in a 300-wide
				// view becomes 236. The rows are then re-fitted with the split kept at its
				// distance from the bottom.
				vs.setCaptionWidth(Math.max(0, Math.min(vs.getCaptionWidth(), viewRect.width - 64)));
				clampTopRow(true);
			}
			// The frozen label is one line tall at the top of the view. Its left and right edges
			// stay 0 unless frozen, in which case a square frame sits just right of it.
			frozenRect.setEdges(0, viewRect.top, 0, viewRect.top + getLineHeight());

			// frozen rect
			if(frozen)
			{
				frozenRect.left = viewRect.left;
				frozenRect.right = viewRect.left + vs.getCaptionWidth();
				frameRect.setEdges(
					frozenRect.right,
					frozenRect.top,
					frozenRect.right + frozenRect.height(),
					frozenRect.bottom);
			}
			else
			{
				frameRect.clear();
			}
			// The data area starts 64 pixels past the frozen label and stops 5 pixels above the
			// view's bottom.
			dataRect.setEdges(
				frozenRect.right + 64,
				viewRect.top,
				viewRect.left + viewRect.width,
				viewRect.top + viewRect.height - 4 - 1);
			// scroll rect
			if(isSplitVisible())
			{
				// Computes the split column from the stored ratio, rounded; left 100, width 400
				// and ratio 0.25 give 200.
				int x0 = dataRect.left + (int)(dataRect.width() * vs.getSplitRatio() + 0.5);

				// scrollRect covers the split rows left of the column, and dividerRect the
				// remaining rows below it. headerRect covers the right side over all rows but the
				// last.
				scrollRect.setEdges(
					dataRect.left,
					dataRect.top,
					x0,
					dataRect.top + rh * vs.getSplitRow() + 1);
				// focusRect is a 5-pixel band across the split row boundary and clipRect a 5-pixel
				// band around the column; both are ZoomDragHandler's handles. borderRect, the
				// bottom 5 pixels, belongs to VScrollDragHandler.
				focusRect.setEdges(
					viewRect.left,
					scrollRect.bottom - 2,
					x0 + 2,
					scrollRect.bottom + 3);
				dividerRect.setEdges(
					dataRect.left,
					scrollRect.bottom + 2,
					x0,
					scrollRect.bottom + 2 + rh * (vs.getRowCount() - vs.getSplitRow()) + 1);
				borderRect.setEdges(
					viewRect.left,
					viewRect.getBottom() - 5,
					viewRect.getRight(),
					viewRect.getBottom());
				topTextRect.setEdges(
					viewRect.left,
					dividerRect.top,
					dividerRect.left,
					dividerRect.top + rh + 1);
				// header rect
				scrollRect.right = x0;
				headerRect.setEdges(x0 + 2, dataRect.top,
					dataRect.right + 1,
					dataRect.top + rh * (vs.getRowCount() - 1) + 1);
				clipRect.setEdges(
					x0 - 2,
					viewRect.top,
					x0 + 3,
					viewRect.getBottom() - 4);
				bottomTextRect.setEdges(headerRect.left,
					headerRect.bottom,
					headerRect.right,
					headerRect.bottom + rh + 1);
			}
			else
			{
				// Without a split, scrollRect takes the whole data area and the split-only
				// rectangles are cleared. topTextRect and bottomTextRect are kept, since only the
				// split branch of paintLabels reads them.
				scrollRect.setEdges(
					dataRect.left,
					dataRect.top,
					dataRect.right + 1,
					viewRect.getBottom() - 3);
				borderRect.setEdges(
					viewRect.left,
					viewRect.getBottom() - 4,
					viewRect.getRight(),
					viewRect.getBottom());
				dividerRect.clear();
				focusRect.clear();
				headerRect.clear();
				clipRect.clear();
			}
			// Bars are inset one pixel on the right and bottom, and the size is floored at 0 so a
			// cleared rectangle gives an empty bar.
			hScrollBar.setBounds(
				scrollRect.left,
				scrollRect.top,
				Math.max(0, scrollRect.width() - 1),
				Math.max(0, scrollRect.height() - 1));
			freezeScrollBar.setBounds(
				dividerRect.left,
				dividerRect.top,
				Math.max(0, dividerRect.width() - 1),
				Math.max(0, dividerRect.height() - 1));
			vScrollBar.setBounds(
				headerRect.left,
				headerRect.top,
				Math.max(0, headerRect.width() - 1),
				Math.max(0, headerRect.height() - 1));
			// hScrollBar scrolls only without a split and vScrollBar only with one.
			hScrollBar.setFrozen(vs.isCollapsed());
			hScrollBar.setScrollEnabled(!isSplitVisible());
			vScrollBar.setScrollEnabled(isSplitVisible());
			container.scrollBarsChanged();
		}
	}

	private ScrollBar createScrollBar()
	{
		// The controller's UI factory must be a ScrollBarFactory, or this cast fails.
		ScrollBar bar =
			((ScrollBarFactory)container.getUiFactory()).newScrollBar(this);
		bar.setHost(this);
		return bar;
	}

	public SheetScrollPane(SheetController con)
	{
		super(con.model.getParentPane(), con.getUiFactory());
		container = con;
		sheetModel = con.model;
		hScrollBar = createScrollBar();
		con.setHScrollBar(hScrollBar);
		vScrollBar = createScrollBar();
		con.setVScrollBar(vScrollBar);
		freezeScrollBar = createScrollBar();
		con.setFreezeScrollBar(freezeScrollBar);
		addChild(hScrollBar, false);
		addChild(freezeScrollBar, false);
		addChild(vScrollBar, false);
	}

	@Override
	protected PaneEvent adjustEvent(PaneEvent event)
	{
		return super.adjustEvent(event.retarget((Pane)this, (MouseDispatcher)null).commit());
	}

	@Override
	protected Mutable newMutable(CopyInfo copyinfo)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyinfo)
	{
		throw new UnsupportedOperationException();
	}

	public int getPreferredHeight()
	{
		SheetViewState vs = getView();

		// Row count times row height plus 4, plus 4 more when expanded. Ten 16-pixel rows give
		// 168; collapsed gives 20.
		return getRowHeight()
			* (vs.isCollapsed() ? 1 : vs.getRowCount())
			+ 4 + (vs.isCollapsed() ? 0 : 4);
	}

	public int getRowHeight()
	{
		// Computed once as the bar's preferred height per line (for example 48 / 3 = 16) and then
		// cached, with 0 meaning not yet measured. paintLabels reads the field directly, so it
		// needs an earlier call here.
		if(rowHeight == 0)
		{
			rowHeight = hScrollBar.getPreferredSize().height
				/ hScrollBar.getLineCount();
		}
		return rowHeight;
	}

	public int getLineHeight()
	{
		return getRowHeight();
	}

	@Override
	public RenderContext getRenderContext()
	{
		return sheetModel.getRenderContext();
	}

	@Override
	public void paint(Graphics2 g, int x, int y, int w, int h)
	{
		// Layout is refreshed first. The graphics state and border saved here are restored at the
		// end, so colour and pen changes do not leak to the caller.
		updateLayout();
		GraphicsState state = g.getState();
		AbstractBorder border = g.getBorder();

		g.setBrushColor(2);
		g.fillRect(
			viewRect.left,
			viewRect.top,
			viewRect.width,
			viewRect.height);
		paintLabels(g);

		g.setBrushColor(5);
		g.fillRect(
			scrollRect.left,
			scrollRect.top,
			scrollRect.width() + 1,
			scrollRect.height() + 1);
		g.setPenColor(72);
		g.drawLine(
			scrollRect.left - 1,
			scrollRect.top,
			scrollRect.left - 1,
			viewRect.getBottom() - 4);
		if(isSplitVisible())
		{
			g.fillRect(
				headerRect.left - 1,
				headerRect.top,
				headerRect.width() + 1,
				headerRect.height());
			g.fillRect(
				dividerRect.left,
				dividerRect.top - 1,
				dividerRect.width() + 1,
				dividerRect.height() + 1);
			g.drawLine(
					headerRect.left - 1,
					headerRect.bottom,
					headerRect.right,
					headerRect.bottom);

			g.setPenColor(83);
			g.drawLine(
				viewRect.left,
				dividerRect.top - 2,
				headerRect.left - 3,
				dividerRect.top - 2);
			g.drawLine(
				headerRect.left - 2,
				dataRect.top,
				headerRect.left - 2,
				dataRect.bottom);
		}
		// Lines at 4, 1 and 3 pixels above the bottom outline the border strip, with a short tick
		// at its left end.
		g.setPenColor(72);
		g.drawLine(
			viewRect.left,
			viewRect.getBottom() - 4,
			viewRect.getRight(),
			viewRect.getBottom() - 4);
		g.setPenColor(71);
		g.drawLine(
			viewRect.left,
			viewRect.getBottom() - 1,
			viewRect.getRight(),
			viewRect.getBottom() - 1);
		g.setPenColor(67);
		g.drawLine(
			viewRect.left,
			viewRect.getBottom() - 3,
			viewRect.getRight(),
			viewRect.getBottom() - 3);
		g.drawLine(
			viewRect.left,
			viewRect.getBottom() - 3,
			viewRect.left,
			viewRect.getBottom() - 2);

		g.setState(state);
		g.setBorder(border);
	}

	public void updateHeaderText()
	{
		updateLayout();
		// The new caption is built in tooltipText. cachedText, which paintLabels draws, is
		// replaced and the label repainted only when the text differs.
		if(frozen)
		{
			tooltipText.clear();
			CopyUtil.formatCaption(
				sheetModel.getLayoutHost(),
				sheetModel.getActiveSheet(),
				false,
				false,
				tooltipText);
			if(!cachedText.equalsContent(tooltipText))
			{
				cachedText.assign(tooltipText);
				repaintArea(frozenRect.left, frozenRect.top,
					frozenRect.width(),
					frozenRect.height());
			}
		}
	}

	private void paintClippedText(
		Graphics2 g,
		TextBuffer cs,
		Rect rect,
		long flags)
	{
		// Text that is too wide is shown as "..." followed by its longest tail that fits. With a
		// 50-pixel rect and a 10-pixel ellipsis, the tail may be 40 pixels. If no tail fits, only
		// the ellipsis is drawn.
		if(g.textWidth(cs) > rect.width())
		{
			int cw;
			textBuffer.setText("...");
			cw = g.textWidth(textBuffer);

			int i = 0;
			while(i < cs.length
				&& g.substringWidth(cs, i, cs.length - i) + cw > rect.width())
				i++;

			textBuffer.append(cs.chars, i, cs.length - i);
			g.drawText(textBuffer, rect, flags);
		}
		else
			g.drawText(cs, rect, flags);
	}

	private void paintLabels(Graphics2 g)
	{
		// Everything below is drawn only while frozen, including the split hints and the frame
		// glyph.
		if(!frozen)
			return;

		g.setFont(
			new FontInfo(
				getFontContext(),
				"SansSerif",
				180,
				false,
				false));
		g.setBrushColor(1);
		g.fillRect(
			frozenRect.left,
			frozenRect.top,
			frozenRect.width(),
			frozenRect.height() + 1);
		g.setTextColor(0);
		g.drawText(cachedText, frozenRect, 1058L);

		// A one-row-wide strip left of the scroll area is highlighted while hScrollBar is
		// highlighted or the controller has a drag source.
		if(hScrollBar.isHighlighted() || container.dragSource != null)
		{
			g.setBrushRgb(51, 2, 77);
			g.fillRect(
				scrollRect.left - rowHeight,
				scrollRect.top,
				rowHeight,
				scrollRect.height() + 1);
		}
		if(isSplitVisible())
		{
			if(freezeScrollBar.isHighlighted())
			{
				g.setBrushRgb(51, 2, 77);
				g.fillRect(
					dividerRect.left - rowHeight,
					dividerRect.top - 1,
					rowHeight,
					dividerRect.height() + 1);
			}
			if(vScrollBar.isHighlighted())
			{
				g.setBrushRgb(52, 77, 2);
				g.fillRect(
					headerRect.left - 1,
					headerRect.bottom,
					headerRect.width(),
					rowHeight - 1);
			}
			g.setPenColor(3);
			// up down split text
			textRect.setTo(topTextRect);
			// Each hint gives up a square at its glyph end, and the glyph is drawn there only when
			// that hint is non-empty.
			textRect.right -= textRect.height();
			textRect.left++;

			paintClippedText(
				g,
				upperHintText,
				textRect,
				1057L);
			textRect.setTo(bottomTextRect);
			textRect.left += textRect.height();
			paintClippedText(
				g,
				lowerHintText,
				textRect,
				1057L);

			// up down image
			g.setFont(
				new FontInfo(
					getFontContext(),
					"SansSerif",
					135,
					false,
					false));

			if(upperHintText.length() > 0)
			{
				textRect.setTo(topTextRect);
				textRect.left = textRect.right - textRect.height();
				g.drawText(
					new TextBuffer("?"),
					textRect,
					1058L);
			}
			if(lowerHintText.length() > 0)
			{
				textRect.setTo(bottomTextRect);
				textRect.right = textRect.left + textRect.height();
				g.drawText(
					new TextBuffer("\u25b2"),
					textRect,
					1058L);
			}

		}
		short fmctrl = g.getShapeMode();
		g.setShapeMode((short)1);
		// The frame glyph is inset by a fifth on each side and drawn as four shapes offset by one
		// pixel. A 20-pixel frame gives a 12-pixel glyph starting 4 pixels in.
		int fw = frameRect.width() / 5;
		int fh = frameRect.height() / 5;
		int fx = frameRect.left + fw;
		int fy = frameRect.top + fh;
		int fc = frameRect.width() - 2 * fw;
		int fb = frameRect.height() - 2 * fh;

		g.setBrushColor(67);
		g.paintShape(fx, fy, fc, fb);
		g.setBrushColor(72);
		g.paintShape(fx, fy, fc - 1, fb - 1);
		g.setBrushColor(67);
		g.paintShape(fx + 1, fy + 1, fc - 1, fb - 1);
		g.setBrushColor(2);
		g.paintShape(fx + 1, fy + 1, fc - 2, fb - 2);

		g.setShapeMode(fmctrl);
	}

	void resetScroll()
	{
		// Marks layout dirty and repaints the view, so the next paint rebuilds the geometry.
		invalidateLayout();
		repaintBounds(viewRect);
	}

	// fields

	private final SheetController container;
	private final SheetModel sheetModel;
	private final TextBuffer textBuffer = new TextBuffer();
	private final Bounds cellRef = new Bounds();
	private final Rect textRect = new Rect();
	private final Bounds viewRect = new Bounds();
	private final Rect frozenRect = new Rect();
	private final Rect topTextRect = new Rect();
	private final Rect bottomTextRect = new Rect();
	private int rowHeight;
	private boolean hasSplit;
	/**
	 * Mirrors the view's frozen flag as of the last layout; updateLayout compares against it to
	 * detect a change.
	 */
	private boolean frozen;
	private ScrollBar hScrollBar;
	private ScrollBar freezeScrollBar;
	private ScrollBar vScrollBar;
	private final Rect dataRect = new Rect();
	private final Rect scrollRect = new Rect();
	private final Rect headerRect = new Rect();
	private final Rect dividerRect = new Rect();
	/**
	 * These are package-private so the drag handlers can hit-test against them.
	 */
	final Rect frameRect = new Rect();
	final Rect borderRect = new Rect();
	final Rect focusRect = new Rect();
	final Rect clipRect = new Rect();
	/**
	 * cachedText is the caption last painted; tooltipText is scratch space for building the next
	 * one.
	 */
	private final TextBuffer cachedText = new TextBuffer();
	private final TextBuffer tooltipText = new TextBuffer();
	private final TextBuffer upperHintText = new TextBuffer();
	private final TextBuffer lowerHintText = new TextBuffer();
}
