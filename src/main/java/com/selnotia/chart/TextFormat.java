package com.selnotia.chart;

import com.selnotia.style.Font;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TextStyleData;

/**
 * Text format of a chart element: its font, its own text and whether the text is generated, the
 * layout of the text and the colour its runs are filled with.
 */
public interface TextFormat {

	Font getFont();

	void setFont(Font font);

	String getText();

	void setText(String text);

	/**
	 * Sets the formula of the cell reference that gives the text.
	 */
	void setFormula(String formula);

	boolean isAutoText();

	/**
	 * True when a font or a text of its own is set.
	 */
	boolean hasFormat();

	/**
	 * Alignment, reading order, rotation and runs of the text.
	 */
	TextStyleData getTextStyle();

	/**
	 * The text layout as the body properties of a text body are written from it.
	 */
	default TextStyleData getBodyProperties() {
		return getTextStyle();
	}

	/**
	 * The font of the element's own, which its text runs default to; null when it has none.
	 */
	FontFormat getDefaultFont();

	/**
	 * Brings the default font up to date before it is written.
	 */
	void prepare();

	/**
	 * True while the text runs have no fill colour of their own.
	 */
	boolean isFillDefault();

	RgbColor getFillColor();
}
