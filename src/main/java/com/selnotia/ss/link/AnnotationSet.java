package com.selnotia.ss.link;

import java.util.ArrayList;

/**
 * The hyperlinks of a sheet that meet a block of cells.
 */
public class AnnotationSet {

	private final ArrayList<LinkData> links = new ArrayList<LinkData>();

	public void add(LinkData link) {
		links.add(link);
	}

	public int size() {
		return links.size();
	}

	public LinkData get(int index) {
		return links.get(index);
	}
}
