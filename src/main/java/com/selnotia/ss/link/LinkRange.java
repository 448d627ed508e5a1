package com.selnotia.ss.link;

import com.selnotia.spreadsheet.SheetImpl;

import java.util.ArrayList;

/**
 * The hyperlinks of a sheet that meet a range of its cells, in the order the sheet keeps them.
 */
public class LinkRange {

	private final ArrayList<LinkData> links = new ArrayList<LinkData>();

	/**
	 * The hyperlinks of sheet that meet the cells from r1, c1 to r2, c2.
	 */
	public static LinkRange create(SheetImpl sheet, int r1, int c1, int r2, int c2) {
		LinkRange range = new LinkRange();
		for (int i = 0; i < sheet.getHyperlinkCount(); i++) {
			LinkData link = sheet.getHyperlink(i);
			if (link.getArea().intersects(r1, c1, r2, c2))
				range.links.add(link);
		}
		return range;
	}

	public int size() {
		return links.size();
	}

	public LinkData get(int index) {
		return links.get(index);
	}
}
