package com.selnotia.spreadsheet;

import com.selnotia.style.FontFormat;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatSettings;
import com.selnotia.util.LocaleInfo;

/**
 * The workbook as its sheets see it: the fonts it holds, its engine context, and the settings
 * that reading and writing its text and references follow.
 */
public interface Book
{
	/**
	 * The workbook's default font.
	 */
	FontFormat getFontDefault();

	/**
	 * The workbook's own instance of a font equal to the given one.
	 */
	FontFormat getFont(FontFormat font);

	/**
	 * The engine context the workbook belongs to.
	 */
	EngineContext getEngine();

	/**
	 * The context whose character tables classify the workbook's text.
	 */
	EngineContext getCharset();

	/**
	 * The owner under which the character block table of the workbook is cached.
	 */
	CacheOwner getCharTableKey();

	/**
	 * The owner under which the character set of names and references is cached.
	 */
	CacheOwner getNameSyntax();

	LocaleInfo getLocaleInfo();

	/**
	 * The settings that formulas and references of the workbook are parsed and formatted with.
	 */
	FormatSettings getFormatSettings();
}
