package com.selnotia.drawing;

import com.selnotia.border.RecordStream;
import com.selnotia.spreadsheet.ShapeObject;
import com.selnotia.text.TextFont;

import java.util.ArrayList;

/**
 * A drawing as the sheet lists it: the shape object placed on the sheet, its text with the
 * text properties and run fonts, and whether it is hidden.
 */
public class DrawingShape {

	public ShapeObject shape;

	private boolean hidden;

	private final RecordStream textProperties = new RecordStream();

	private String text;

	private final ArrayList<TextFont> fonts = new ArrayList<TextFont>();

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public RecordStream getTextProperties() {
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
	public void setFont(TextFont font) {
		fonts.add(font);
	}

	public int getFontCount() {
		return fonts.size();
	}

	public TextFont getFont(int run) {
		return fonts.get(run);
	}
}
