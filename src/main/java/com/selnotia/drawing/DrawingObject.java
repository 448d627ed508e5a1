package com.selnotia.drawing;

import com.selnotia.ss.TextFormat;

/**
 * A shape of a sheet drawing as the VML import reads it: the drawing it belongs to, its anchor,
 * its text and the text format of that text, made on first use.
 */
public class DrawingObject {

	public Drawing drawing;

	public TextFormat textFormat;

	private ShapeAnchor anchor;

	private String text;

	public ShapeAnchor getAnchor() {
		return anchor;
	}

	public void setAnchor(ShapeAnchor anchor) {
		this.anchor = anchor;
	}

	public void createTextFormat() {
		textFormat = new TextFormat();
	}

	public void setText(String text) {
		this.text = text;
	}
}
