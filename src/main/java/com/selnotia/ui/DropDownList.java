package com.selnotia.ui;

import com.selnotia.graphics.Rect;
import com.selnotia.util.CacheOwner;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

/**
 * The editor that is laid over a cell: an edit field that starts with the bounds of the cell and
 * grows with its text, as far as its host makes room, and never beyond its clip bounds.
 */
public class DropDownList extends EditField
{
	private final WidgetHost host;

	private final CacheOwner context;

	private final int popupType;

	private final Font baseFont;

	private final Rectangle cellBounds = new Rectangle();

	private Rectangle clipBounds;

	/**
	 * @param host the side that makes room for the editor as its text grows
	 * @param context the owner of the caches that the texts of the editor are read in
	 * @param popupType the kind of the editor, as the validation of the cell gives it
	 */
	public DropDownList(WidgetHost host, CacheOwner context, int popupType)
	{
		this.host = host;
		this.context = context;
		this.popupType = popupType;
		this.baseFont = getComponent().getFont();
	}

	public CacheOwner getContext()
	{
		return context;
	}

	public int getPopupType()
	{
		return popupType;
	}

	/**
	 * Shows the text at the zoom of the view, 1 for 100%.
	 */
	public void setScale(double scale)
	{
		if (baseFont != null)
			getComponent().setFont(baseFont.deriveFont((float) (baseFont.getSize2D() * scale)));
	}

	public void setShown(boolean shown)
	{
		getComponent().setVisible(shown);
	}

	public Dimension getPreferredSize()
	{
		return getComponent().getPreferredSize();
	}

	/**
	 * The bounds of the cell being edited; right and bottom are exclusive.
	 */
	public void setCellBounds(int left, int top, int right, int bottom)
	{
		cellBounds.setBounds(left, top, right - left, bottom - top);
	}

	/**
	 * The area the editor stays within; right and bottom are exclusive.
	 */
	public void setClipBounds(int left, int top, int right, int bottom)
	{
		clipBounds = new Rectangle(left, top, right - left, bottom - top);
	}

	public void setBounds(int x, int y, int width, int height)
	{
		Rectangle bounds = new Rectangle(x, y, width, height);
		if (clipBounds != null)
			bounds = bounds.intersection(clipBounds);
		getComponent().setBounds(bounds.x, bounds.y, Math.max(bounds.width, 0), Math.max(bounds.height, 0));
	}

	/**
	 * Asks the host for room when the text no longer fits the editor.
	 */
	@Override
	protected void textChanged()
	{
		super.textChanged();
		Component component = getComponent();
		Dimension wanted = component.getPreferredSize();
		if (wanted.width <= component.getWidth() && wanted.height <= component.getHeight())
			return;
		Rect rect = new Rect();
		rect.left = cellBounds.x;
		rect.top = cellBounds.y;
		rect.width = Math.max(cellBounds.width, wanted.width);
		rect.height = Math.max(cellBounds.height, wanted.height);
		if (host.fitEditorRect(rect))
			setBounds(rect.left, rect.top, rect.width, rect.height);
	}
}
