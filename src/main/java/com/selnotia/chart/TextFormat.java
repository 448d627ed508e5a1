package com.selnotia.chart;

import com.selnotia.style.FontFormat;

/**
 * Text format of a chart element: its font, its own text and whether the text is generated.
 */
public class TextFormat {

	private FontFormat font;

	private String text;

	private boolean autoText = true;

	public FontFormat getFont() {
		return font;
	}

	public void setFont(FontFormat font) {
		this.font = font;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isAutoText() {
		return autoText;
	}

	public void setAutoText(boolean autoText) {
		this.autoText = autoText;
	}

	/**
	 * True when a font or a text of its own is set.
	 */
	public boolean hasFormat() {
		return font != null || text != null;
	}
}
