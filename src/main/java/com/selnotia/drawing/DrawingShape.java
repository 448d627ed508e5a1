package com.selnotia.drawing;

import com.selnotia.style.FontFormat;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * A drawing shape that holds text read from a text body: the text properties of its paragraphs
 * and the fonts of its text runs. Its text and whether it is hidden are those of the shape.
 */
public abstract class DrawingShape extends Shape {

	private final TextStyleData textProperties = new TextStyleData();

	private final ArrayList<FontFormat> fonts = new ArrayList<FontFormat>();

	protected DrawingShape(ShapeModel model, ShapeAnchor anchor, short kind) {
		super(model, anchor, kind);
	}

	protected DrawingShape(DrawingShape source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo) {
		super.copyFrom(source, copyInfo);
		DrawingShape other = (DrawingShape) source;
		textProperties.copy(other.textProperties, copyInfo);
		fonts.clear();
		fonts.addAll(other.fonts);
	}

	public TextStyleData getTextProperties() {
		return textProperties;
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
