package com.selnotia.style;

import java.util.HashMap;

/**
 * Font as seen from a chart label; FontFormat.wrap hands out its implementation.
 */
public interface Font {

	public void setFontName(String fontName);

	public String getFontName();

	public void setColor(RgbColor color);

	public void setBold(boolean bold);

	public boolean isBoldSet();

	public void setItalic(boolean italic);

	public boolean isItalicSet();

	public void setOutline(boolean outline);

	public boolean isOutlineSet();

	public void setStrikeout(boolean strikeout);

	public void setUnderline(boolean underline);

	public void setHeight(int height);

	public int getHeight();

	public void setSuperscript(boolean superscript);

	public boolean isSuperscript();

	public void setFamily(int family);

	public int getFamily();

	public void setCharset(int charset);

	public HashMap<String, String> getProperties();

	/**
	 * The index of the font in the font table of its workbook; 0 is the default font.
	 */
	public int getIndex();
}
