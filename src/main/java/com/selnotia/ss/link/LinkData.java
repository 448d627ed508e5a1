package com.selnotia.ss.link;

import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.ReferenceFormatter;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.MutableCharBuffer;

/**
 * A hyperlink of a sheet: the cells it covers, its type (kRange to kNet of HyperLink), the address
 * it leads to, the text it shows and its tool tip.
 */
public class LinkData extends MutableBase {

	private final SheetImpl sheet;

	private final CellRange2 area;

	private int type;

	private String address;

	private String displayText;

	private String toolTip;

	/**
	 * A link over the cells r1, c1 to r2, c2; label is its tool tip, which the sheet hands on when
	 * it splits the link.
	 */
	public LinkData(SheetImpl sheet, int r1, int c1, int r2, int c2, int type, String address, String label) {
		this.sheet = sheet;
		this.area = new CellRange2(r1, c1, r2, c2);
		this.type = type;
		this.address = address;
		this.toolTip = label;
	}

	/**
	 * A link copied with its sheet belongs to the sheet's copy.
	 */
	@Override
	protected Mutable createInstance(CopyInfo copyInfo) {
		SheetImpl owner = sheet.isCopied(copyInfo) ? (SheetImpl) sheet.getCopy(copyInfo) : sheet;
		return new LinkData(owner, 0, 0, 0, 0, 0, null, null);
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo) {
		LinkData other = (LinkData) source;
		area.set(other.area.getFirstRow(), other.area.getFirstCol(), other.area.getLastRow(), other.area.getLastCol());
		type = other.type;
		address = other.address;
		displayText = other.displayText;
		toolTip = other.toolTip;
	}

	/**
	 * The file a file link leads to: the address up to a '#' that starts a location in the file,
	 * with its separators made the platform's; null when there is no file part.
	 */
	public static String resolveTarget(String address) {
		if (address == null) {
			return null;
		}
		int hash = address.indexOf('#');
		String file = (hash >= 0 ? address.substring(0, hash) : address).trim();
		if (file.length() == 0) {
			return null;
		}
		return file.replace('/', java.io.File.separatorChar).replace('\\', java.io.File.separatorChar);
	}

	/**
	 * The sheet the link belongs to.
	 */
	public SheetImpl owner() {
		return sheet;
	}

	/**
	 * The cells the link covers.
	 */
	public CellRange2 getArea() {
		return area;
	}

	public void setRange(Bounds range) {
		area.set(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
	}

	/**
	 * The covered cells as an A1 reference.
	 */
	public String getRangeAddress() {
		MutableCharBuffer chars = new MutableCharBuffer();
		ReferenceFormatter.appendArea(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol(),
				false, false, false, false, false, chars);
		return chars.toString();
	}

	public int getType() {
		return type;
	}

	public int getLinkType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return address;
	}

	public String getAddress() {
		return address;
	}

	public void setUrl(String address) {
		this.address = address;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getLabel() {
		return toolTip;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getToolTip() {
		return toolTip;
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}

	/**
	 * The link as it is anchored on its cells.
	 */
	public LinkData getAnchor() {
		return this;
	}

	/**
	 * Lets go of the covered cells once the link is taken off the sheet: unless keepCells, the
	 * cells are updated so they no longer show the link.
	 */
	public void release(SheetImpl sheet, boolean keepCells) {
		if (!keepCells) {
			sheet.updateHyperlinkCells(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
		}
	}
}
