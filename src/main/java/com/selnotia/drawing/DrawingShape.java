package com.selnotia.drawing;

import com.selnotia.spreadsheet.ShapeObject;
import com.selnotia.style.FontFormat;
import com.selnotia.style.TextStyleData;

import java.util.ArrayList;

/**
 * A drawing as the sheet lists it: the shape object placed on the sheet, its text with the
 * text properties and run fonts, and whether it is hidden.
 */
public class DrawingShape {

	public ShapeObject shape;

	private boolean hidden;

	private final TextStyleData textProperties = new TextStyleData();

	private String text;

	private final ArrayList<FontFormat> fonts = new ArrayList<FontFormat>();

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public TextStyleData getTextProperties() {
		return textProperties;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Adds the font of the next text run.
	 */
	public void setFont(FontFormat font) {
		fonts.add(font);
	}

	public int getFontCount() {
		return fonts.size();
	}

	public FontFormat getFont(int run) {
		return fonts.get(run);
	}
}
