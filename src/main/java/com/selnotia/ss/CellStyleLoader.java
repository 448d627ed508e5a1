/*
 * Builds cell styles and table style definitions from a styles.xml resource bundled on the
 * classpath, and separately keeps an ordered list of TableStyle objects. loadStyles reads the
 * resource and hands the dxfs section to readDxfs and the tableStyles section to readTableStyles.
 * readDxfs turns each dxf into a CellStyle with only its "modified" parts flagged and appends it
 * to cellStyleList. readTableStyle then looks those CellStyles up by their dxfId position, so dxfs
 * must be read before tableStyles. Colors are resolved against the workbook palette reached
 * through workbookHolder, and finished definitions are stored in the sheet list's tableStyleMap by
 * name.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.TableColumn;
import com.selnotia.format.RGBColor;
import com.selnotia.format.TintedColor;
import com.selnotia.l.NamespaceMap;
import com.selnotia.l.XmlReadException;
import com.selnotia.l.XmlReader;
import com.selnotia.l.XmlReaderFactory;
import com.selnotia.m.XmlAttributeUtil;
import com.selnotia.util.AbstractStyle;
import com.selnotia.util.BadRefException;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.RangeSpec;
import com.selnotia.util.StringUtil;
import com.selnotia.util.TextBuffer;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CellStyleLoader {
	/**
	 * Holds TableStyle objects in insertion order, and the accessors index into it directly.
	 */
	private ArrayList tableStyleList = new ArrayList();
	/**
	 * Gives access to the workbook palette used by parseColor, and to the sheet list that receives
	 * number formats and table style definitions.
	 */
	SheetImpl workbookHolder;

	public CellStyleLoader(SheetImpl workbookHolder) {
		this.workbookHolder = workbookHolder;
	}

	/**
	 * create table style and append it to the table style list
	 *
	 * @param name         id string of the style
	 * @param styleElement TableStyleInfo for the style
	 * @return TableStyle created by the parameters
	 */
	public TableStyle createTableStyle(String name, TableStyleInfo styleElement) {
		// The position index is the list size plus two, so the first style created on an empty
		// list gets 2 and the next gets 3. Removing styles lowers later indices, so two styles can
		// end up sharing one.
		TableStyle tableStyle = new TableStyle(name, styleElement, tableStyleList.size() + 2);
		tableStyle.setName(name);
		tableStyle.setStyleInfo(styleElement);
		tableStyleList.add(tableStyle);
		return tableStyle;
	}

	/**
	 * get count of table style currently defined
	 *
	 * @return count of table style
	 */
	public int getTableStyleCount() {
		return tableStyleList.size();
	}

	/**
	 * add a table style, it will be inserted into the last of table style list
	 *
	 * @param tableStyle a valid TableStyle object
	 */
	public void addTableStyle(TableStyle tableStyle) {
		tableStyleList.add(tableStyle);
	}

	/**
	 * remove a table style from the table style list
	 *
	 * @param tableStyle a TableStyle object to be removed
	 */
	public void removeTableStyle(TableStyle tableStyle) {
		tableStyleList.remove(tableStyle);
	}

	/**
	 * get the TableStyle at the specified index
	 *
	 * @param index index of the target TableStyle
	 * @return target TableStyle
	 */
	public TableStyle getTableStyle(int index) {
		return (TableStyle) tableStyleList.get(index);
	}

	/**
	 * Linear scan that returns the first style whose CellPos matches both type and index, or null
	 * when none matches.
	 */
	public TableStyle findTableStyle(int type, int index) {
		for (int i = 0; i < tableStyleList.size(); i++) {
			TableStyle tableStyle = (TableStyle) tableStyleList.get(i);
			CellPos cellPos = tableStyle.getPosition();
			if (cellPos.getType() == type && cellPos.getIndex() == index)
				return tableStyle;
		}
		return null;
	}

	/**
	 * get the list of table style names
	 *
	 * @param outputs list saving the name of table styles
	 * @param nameMap map of style name to TableStyle
	 */
	public void fillTableStyleNames(ArrayList<String> outputs, HashMap<String, TableStyle> nameMap) {
		// Duplicate names are all added to outputs, but nameMap keeps only the last style with a
		// given name.
		for (int i = 0; i < tableStyleList.size(); i++) {
			TableStyle tableStyle = (TableStyle) tableStyleList.get(i);
			String name = tableStyle.getName();
			outputs.add(name);
			nameMap.put(name, tableStyle);
		}
	}

	/**
	 * resets the custom name of every column of every table style
	 */
	public void resetColumnNames(ViewList book) {
		TableColumnImpl column;
		TableColumn[] columns;
		// Only non-empty custom names are touched, and each is replaced by the empty string.
		for (int i = 0; i < tableStyleList.size(); i++) {
			TableStyle tableStyle = (TableStyle) tableStyleList.get(i);
			columns = tableStyle.getColumns();
			for (TableColumn column1 : columns) {
				column = (TableColumnImpl) column1;
				String s = column.getCustomName();
				if (s != null && s.length() > 0) {
					column.replaceCustomName(s, "");
				}
			}
		}
	}

	/**
	 * Constants named after the local names of stylesheet elements. They are passed to the reader
	 * factory so that children come back as these values and can be switched on.
	 */
	public enum StyleElement {
		styleSheet,
		numFmts,
		numFmt,
		borders,
		border,
		top,
		left,
		right,
		bottom,
		horizontal,
		vertical,
		diagonal,
		color,
		fills,
		fill,
		patternFill,
		bgColor,
		fgColor,
		fonts,
		font,
		b,
		charset,
		condense,
		extend,
		family,
		name,
		i,
		outline,
		scheme,
		shadow,
		strike,
		sz,
		u,
		vertAlign,
		cellStyleXfs,
		xf,
		alignment,
		protection,
		cellStyles,
		cellStyle,
		cellXfs,
		colors,
		indexedColors,
		rgbColor,
		dxfs,
		dxf,
		extLst,
		rFont,
		gradientFill,
		stop,
		tableStyles,
		tableStyle,
		tableStyleElement
	}

	/**
	 * Constants named after stylesheet attribute names, which the reader yields while iterating
	 * attributes.
	 */
	public enum StyleAttribute {
		numFmtId,
		formatCode,
		count,
		diagonalDown,
		diagonalUp,
		outline,
		style,
		patternType,
		val,
		applyAlignment,
		applyBorder,
		applyFill,
		applyFont,
		applyNumberFormat,
		applyProtection,
		borderId,
		fillId,
		fontId,
		pivotButton,
		quotePrefix,
		xfId,
		name,
		builtinId,
		iLevel,
		hidden,
		customBuiltin,
		horizontal,
		indent,
		justifyLastLine,
		readingOrder,
		relativeIndent,
		shrinkToFit,
		textRotation,
		vertical,
		wrapText,
		locked,
		rgb,
		type,
		top,
		bottom,
		left,
		right,
		degree,
		defaultTableStyle,
		defaultPivotStyle,
		pivot,
		dxfId,
		size,
		auto,
		indexed,
		theme,
		tint
	}

	/**
	 * CellStyles built from dxf entries in document order, so a position in this list equals the
	 * dxfId that table style elements refer to.
	 */
	private ArrayList cellStyleList = new ArrayList();

	/**
	 * Collects the auto, indexed, rgb, theme and tint attributes first and then decides, so their
	 * order in the XML does not matter. Precedence is: auto="1", then indexed, then theme over
	 * rgb, with tint applied on top.
	 */
	RGBColor parseColor(XmlReader util) throws XmlReadException {
		int paletteidx = 0;
		String auto = null, indexed = null, rgb = null, theme = null, tint = null;
		Iterator iterator = util.getAttributes().iterator();
		while (iterator.hasNext()) {
			StyleAttribute styleAttr = (StyleAttribute) iterator.next();
			switch (styleAttr) {
			case auto:
				auto = util.getValue();
				break;
			case indexed:
				indexed = util.getValue();
				break;
			case rgb:
				rgb = util.getValue();
				break;
			case theme:
				theme = util.getValue();
				break;
			case tint:
				tint = util.getValue();
				break;
			}
		}

		try {
			// auto="1" returns palette entry 0 at once, and every other attribute is ignored.
			if (auto != null && auto.equalsIgnoreCase("1"))
				return new RGBColor(0);

			// An indexed color is mapped to a palette slot; for example, indexed 64 becomes 0
			// through resolveColorIndex.
			if (indexed != null) {
				paletteidx = Integer.parseInt(indexed);
				paletteidx = resolveColorIndex(paletteidx, 0);
				return new RGBColor(paletteidx);
			}

			int rgbint = -1;
			if (rgb != null) {
				// Parsing as a long accepts eight hex digits with alpha, and the cast keeps the
				// low 32 bits. For example, "FF0000FF" gives 0xFF0000FF, which is a negative int.
				rgbint = (int) Long.parseLong(rgb, 16);
				paletteidx = workbookHolder.getBook().getPalette().findNearestIndex(rgbint, 8);
			}

			// A theme color replaces any rgb value read above, both as the RGB value and as the
			// nearest palette index.
			if (theme != null) {
				Color tmpcolor = TintedColor.getThemeColor(Integer.parseInt(theme));
				rgbint = tmpcolor.getRGB();

				paletteidx = workbookHolder.getBook().getPalette().findNearestIndex(rgbint, 8);
			}

			if (tint != null) {
				double tintval = Double.parseDouble(tint);
				double partialtint = 1 - tintval;

				workbookHolder.getBook().getPalette().getRed(paletteidx);
				workbookHolder.getBook().getPalette().getGreen(paletteidx);
				workbookHolder.getBook().getPalette().getBlue(paletteidx);
				// Without an explicit rgb or theme, the tint is applied to the palette color at
				// paletteidx, which is still 0 in that case.
				int tmprgb = workbookHolder.getBook().getPalette().getColor(paletteidx);//get old rgb
				if (rgbint != -1) {
					tmprgb = rgbint;
				}
				rgbint = ColorUtil.applyTint(new Color(tmprgb), tintval).getRGB();

				paletteidx = workbookHolder.getBook().getPalette().findNearestIndex(rgbint, 8);

				RGBColor rgbcolor = new RGBColor(rgbint, paletteidx);
				// Only a theme-based color keeps the theme number and the tint, wrapped in a
				// TintedColor; a tinted rgb color is returned as a plain RGBColor.
				if (theme != null) {
					return new TintedColor(rgbcolor, Integer.parseInt(theme), rgbint, Double.parseDouble(tint));
				} else {
					return rgbcolor;
				}
			}

			return new RGBColor(rgbint, paletteidx);

		} catch (NumberFormatException exc) {
			exc.printStackTrace();
			return new RGBColor(paletteidx);
		}
	}


	/**
	 * resolve the color defined by paletteidx.
	 *
	 * @param paletteidx     paletteidx defined
	 * @param defaultPalette value returned when paletteidx is above 65
	 * 
	 */
	public static int resolveColorIndex(int paletteidx, int defaultPalette) {
		// Indices 0 to 63 and negative values pass through unchanged, 64 and 65 map to 0 and 1,
		// and anything above 65 returns defaultPalette.
		if (paletteidx <= 63)
			return paletteidx;
		else if (paletteidx <= 65)
			return (paletteidx - 64);
		else
			return defaultPalette;
	}

	public void loadStyles() {
		// If the resource is missing, nothing is loaded and both lists stay as they were.
		try (InputStream in = getClass().getResourceAsStream("/com/selnotia/styles.xml")) {
			if (in != null) {
				XmlReaderFactory parser = new XmlReaderFactory();
				// The spreadsheetml namespace is the default, with the r and mc prefixes
				// registered as well.
				NamespaceMap handler = new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
				handler.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				handler.addNamespace("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
				XmlReader util = parser.createReader(handler, StyleElement.class, StyleAttribute.class, in, null);

				Iterator iterator = util.getChildren().iterator();
				while (iterator.hasNext()) {
					StyleElement styleSheet = (StyleElement) iterator.next();
					// Only dxfs and tableStyles are handled, and other top-level sections are
					// skipped. dxfs comes before tableStyles in the file, which is the order table
					// styles rely on.
					switch (styleSheet) {
					case dxfs:
						readDxfs(util, workbookHolder);
						break;
					case tableStyles:
						readTableStyles(util);
						break;
					}
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private void readDxfs(XmlReader util, SheetImpl workbookHolder) throws BadRefException, XmlReadException {
		// The count attribute is read but not used; the list grows by one CellStyle per dxf
		// element actually present.
		XmlAttributeUtil.readAttribute(util, StyleAttribute.count);

		for (StyleElement styleElement : (Iterable<StyleElement>) util.getChildElements(StyleElement.dxf)) {
			CellStyle cellStyle = new CellStyle(workbookHolder);
			readDxf(util, cellStyle);
			cellStyleList.add(cellStyle);
		}
	}

	private void readDxf(XmlReader util, CellStyle cellStyle) throws BadRefException, XmlReadException {
		// Each child sets its section's modified flag first, so unknown values inside a section
		// still mark it as modified.
		for (StyleElement element : (Iterable<StyleElement>) util.getChildren()) {
			boolean b;
			switch (element) {
			case font:
				cellStyle.setFontModified(true);
				for (StyleElement v : (Iterable<StyleElement>) util.getChildren()) {
					switch (v) {
					// Bold, italic and underline are switched on by the element's presence alone,
					// and underline is always set to 1. Only strike reads a val attribute, which
					// defaults to true when absent.
					case b:
						cellStyle.setFontStyleModified(true);
						cellStyle.setBoldModified(true);
						cellStyle.setBold(true);
						break;
					case i:
						cellStyle.setFontStyleModified(true);
						cellStyle.setItalicModified(true);
						cellStyle.setItalic(true);
						break;
					case u:
						cellStyle.setUnderlineModified(true);
						cellStyle.setUnderline((short) 1);
						break;
					case strike:
						b = readOptionalBoolean(util, StyleAttribute.val, true);
						cellStyle.setStrikeoutModified(true);
						cellStyle.setStrikeout(b);
						break;
					case color:
						cellStyle.setFontColorModified(true);
						cellStyle.setFontColor(parseColor(util));
						break;
					}//switch
				}
				break;
			case fill:
				cellStyle.setFillModified(true);
				for (StyleElement v : (Iterable<StyleElement>) util.getChildren()) {
					switch (v) {
					case patternFill:
						cellStyle.setPatternModified(true);
						String patternType = XmlAttributeUtil.readAttribute(util, StyleAttribute.patternType);
						// A patternFill without patternType is treated as pattern 1, the same as
						// "solid".
						if (patternType != null) {
							cellStyle.setPattern((byte) parsePatternType(patternType));
						} else {
							cellStyle.setPattern((byte) 1);
						}
						RGBColor fgColor = null;
						RGBColor bgColor = null;

						for (StyleElement v1 : (Iterable<StyleElement>) util.getChildren()) {
							switch (v1) {
							case fgColor:
								fgColor = parseColor(util);
								break;
							case bgColor:
								bgColor = parseColor(util);
								break;
							}//inner switch
						}

						if (fgColor != null) {
							cellStyle.setPatternForegroundModified(true);
							cellStyle.setPatternForeground(fgColor);
						}

						if (bgColor != null) {
							// For solid fills, the bgColor becomes the foreground and any fgColor
							// becomes the background. For example, fgColor A with bgColor B ends
							// up as foreground B and background A. Other patterns keep bgColor as
							// the background.
							if (cellStyle.getPattern() == 1) {
								cellStyle.setPatternForegroundModified(true);
								cellStyle.setPatternForeground(bgColor);
								if (fgColor != null) {
									cellStyle.setPatternBackgroundModified(true);
									cellStyle.setPatternBackground(fgColor);
								}
							} else {
								cellStyle.setPatternBackgroundModified(true);
								cellStyle.setPatternBackground(bgColor);
							}
						}

						break;
					}//switch
				}
				break;
			case border:
				cellStyle.setBorderModified(true);
				// style is declared outside the edge loop, so an edge element without its own
				// style attribute reuses the style of the previous edge.
				String style = null;
				int borderStyle = 0;
				for (StyleElement v : (Iterable<StyleElement>) util.getChildren()) {
					// the style attribute of the current border edge
					for (StyleAttribute styleAttr : (Iterable<StyleAttribute>) util.getAttributes()) {
						switch (styleAttr) {
						case style:
							style = util.getValue();
							break;
						}//switch
					}

					// Only the six edges listed here are stored. Other children, such as diagonal,
					// are scanned only for their style attribute.
					switch (v) {
					case left:
						cellStyle.setLeftBorderModified(true);
						borderStyle = parseBorderStyle(style);
						cellStyle.getBorders().leftStyle = (byte) borderStyle;
						for (StyleElement v1 : (Iterable<StyleElement>) util.getChildren()) {
							switch (v1) {
							case color:
								cellStyle.getBorders().leftColor = parseColor(util);
								break;
							}
						}
						break;
					case right:
						cellStyle.setRightBorderModified(true);
						borderStyle = parseBorderStyle(style);
						cellStyle.getBorders().rightStyle = (byte) borderStyle;
						for (StyleElement v1 : (Iterable<StyleElement>) util.getChildren()) {
							switch (v1) {
							case color:
								cellStyle.getBorders().rightColor = parseColor(util);
								break;
							}
						}
						break;
					case top:
						cellStyle.setTopBorderModified(true);
						borderStyle = parseBorderStyle(style);
						cellStyle.getBorders().topStyle = (byte) borderStyle;
						for (StyleElement v1 : (Iterable<StyleElement>) util.getChildren()) {
							switch (v1) {
							case color:
								cellStyle.getBorders().topColor = parseColor(util);
								break;
							}

						}
						break;
					case bottom:
						cellStyle.setBottomBorderModified(true);
						borderStyle = parseBorderStyle(style);
						cellStyle.getBorders().bottomStyle = (byte) borderStyle;
						for (StyleElement v1 : (Iterable<StyleElement>) util.getChildren()) {
							switch (v1) {
							case color:
								cellStyle.getBorders().bottomColor = parseColor(util);
								break;
							}

						}
						break;
					case horizontal:
						cellStyle.setHorizontalBorderModified(true);
						borderStyle = parseBorderStyle(style);
						cellStyle.getBorders().horizontalStyle = (byte) borderStyle;
						for (StyleElement v1 : (Iterable<StyleElement>) util.getChildren()) {
							switch (v1) {
							case color:
								cellStyle.getBorders().horizontalColor = parseColor(util);
								break;
							}

						}
						break;
					case vertical:
						cellStyle.setVerticalBorderModified(true);
						borderStyle = parseBorderStyle(style);
						cellStyle.getBorders().verticalStyle = (byte) borderStyle;
						for (StyleElement v1 : (Iterable<StyleElement>) util.getChildren()) {
							switch (v1) {
							case color:
								cellStyle.getBorders().verticalColor = parseColor(util);
								break;
							}

						}
						break;
					}//switch
				}

				break;
			case alignment:
				cellStyle.setAlignmentModified(true);
				String horizontal = null;
				String vertical = null;
				String indent = null;
				String textRotation = null;
				String wrapText = null;
				String shrinkToFit = null;
				String readingOrder = null;

				for (StyleAttribute v : (Iterable<StyleAttribute>) util.getAttributes()) {
					switch (v) {
					case vertical:
						vertical = util.getValue();
						break;
					case horizontal:
						horizontal = util.getValue();
						break;
					case indent:
						indent = util.getValue();
						break;
					case wrapText:
						wrapText = util.getValue();
						break;
					case shrinkToFit:
						shrinkToFit = util.getValue();
						break;
					case textRotation:
						textRotation = util.getValue();
						break;
					case readingOrder:
						readingOrder = util.getValue();
						break;
					}
				}//for
				// Unrecognized vertical or horizontal values still set the modified flag but leave
				// the alignment value unchanged. Matching ignores case.
				if (vertical != null) {
					cellStyle.setVerticalAlignmentModified(true);
					if (vertical.equalsIgnoreCase("Top"))
						cellStyle.setVerticalAlignment(0);
					else if (vertical.equalsIgnoreCase("Center"))
						cellStyle.setVerticalAlignment(1);
					else if (vertical.equalsIgnoreCase("Bottom"))
						cellStyle.setVerticalAlignment(2);
					else if (vertical.equalsIgnoreCase("justify"))
						cellStyle.setVerticalAlignment(3);
					else if (vertical.equalsIgnoreCase("distributed"))
						cellStyle.setVerticalAlignment(4);
				}
				if (horizontal != null) {
					cellStyle.setHorizontalAlignmentModified(true);
					if (horizontal.equalsIgnoreCase("General"))
						cellStyle.setHorizontalAlignment(0);
					else if (horizontal.equalsIgnoreCase("Left"))
						cellStyle.setHorizontalAlignment(1);
					else if (horizontal.equalsIgnoreCase("Center"))
						cellStyle.setHorizontalAlignment(2);
					else if (horizontal.equalsIgnoreCase("Right"))
						cellStyle.setHorizontalAlignment(3);
					else if (horizontal.equalsIgnoreCase("Fill"))
						cellStyle.setHorizontalAlignment(4);
					else if (horizontal.equalsIgnoreCase("Justify"))
						cellStyle.setHorizontalAlignment(5);
					else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous"))
						cellStyle.setHorizontalAlignment(6);
					else if (horizontal.equalsIgnoreCase("distributed"))
						cellStyle.setHorizontalAlignment(7);
				}

				// The presence of wrapText turns wrapping on, and its value is not consulted.
				if (wrapText != null) {
					cellStyle.setWrapTextModified(true);
					cellStyle.setWrapText(true);
				}

				if (textRotation != null) {
					cellStyle.setRotationModified(true);
					cellStyle.setRotation((short) convertTextRotation(Integer.parseInt(textRotation)));
				}

				if (indent != null) {
					cellStyle.setIndentModified(true);
					cellStyle.setIndent(Integer.parseInt(indent));
				}

				if (readingOrder != null) {
					cellStyle.setReadingOrderModified(true);
					// The short cast keeps only the low 16 bits of the parsed value before
					// widening back to int.
					cellStyle.setReadingOrder((int) (short) Integer.parseInt(readingOrder));
				}
				break;
			case numFmt:
				cellStyle.setNumberFormatModified(true);
				String numFmtId = null;
				String formatCode = null;

				for (StyleAttribute v : (Iterable<StyleAttribute>) util.getAttributes()) {
					switch (v) {
					case numFmtId:
						numFmtId = util.getValue();
						break;
					case formatCode:
						formatCode = StringUtil.unescape(util.getValue());
						break;
					}
				}//for

				// A missing or non-numeric numFmtId leaves -1, which makes resolveStyle look up a
				// stock format instead of parsing formatCode.
				int nFormatId = -1;
				try {
					nFormatId = Integer.parseInt(numFmtId);
				} catch (Exception ex) {
				}

				cellStyle.setNumberFormat(resolveStyle(nFormatId, formatCode));
				break;
			}//switch
		}//for

	}



	/**
	 * The count attribute and the two default style names are read but not used; each tableStyle
	 * child is handled by readTableStyle.
	 */
	private void readTableStyles(XmlReader util) throws BadRefException, XmlReadException {
		String defaultTableStyle = "";
		String defaultPivotStyle = "";
		int count = -1;
		for (StyleAttribute styleAttr : (Iterable<StyleAttribute>) util.getAttributes()) {
			switch (styleAttr) {
			case count:
				count = util.getIntValue();
				break;
			case defaultTableStyle:
				defaultTableStyle = util.getValue();
				break;
			case defaultPivotStyle:
				defaultPivotStyle = util.getValue();
				break;
			}
		}

		for (StyleElement styleElement : (Iterable<StyleElement>) util.getChildElements(StyleElement.tableStyle)) {
			readTableStyle(util);
		}
	}


	private void readTableStyle(XmlReader util) throws BadRefException, XmlReadException {
		ViewList book = workbookHolder.sheetList;
		String styleName = "";
		boolean pivot = false;
		int count = -1;
		for (StyleAttribute styleAttr : (Iterable<StyleAttribute>) util.getAttributes()) {
			switch (styleAttr) {
			case count:
				count = util.getIntValue();
				break;
			case name:
				styleName = util.getValue();
				break;
			case pivot:
				pivot = util.getBooleanValue();
				break;
			}
		}

		TableStyleDefinition tsd = new TableStyleDefinition();
		tsd.setName(styleName);
		tsd.setCount(count);
		tsd.setPivot(pivot);

		// Elements are stored by their position in document order, starting at 0, not by their
		// type.
		int i = 0;
		for (StyleElement styleElement : (Iterable<StyleElement>) util.getChildElements(StyleElement.tableStyleElement)) {
			String type = "";
			int dxf = -1;
			int size = -1;
			for (StyleAttribute styleAttr : (Iterable<StyleAttribute>) util.getAttributes()) {
				switch (styleAttr) {
				case type:
					type = util.getValue();
					break;
				case dxfId:
					dxf = util.getIntValue();
					break;
				case size:
					size = util.getIntValue();
					break;
				}
			}
			// dxfId indexes cellStyleList directly. A missing dxfId (-1) or an index beyond the
			// dxfs read throws IndexOutOfBoundsException, which ends loading in loadStyles.
			CellStyle style = (CellStyle) cellStyleList.get(dxf);
			tsd.setElement(i, type, style, size);
			i++;
		}

		// A later table style with the same name replaces the earlier definition in the map.
		book.tableStyleMap.put(styleName, tsd);
	}


	/**
	 * Returns deflt when the attribute is absent. If the reader yields a different attribute than
	 * the one requested, it throws AssertionError.
	 */
	protected static boolean readOptionalBoolean(XmlReader util, Enum e, boolean deflt) throws XmlReadException {
		Iterator it = util.getAttribute(e).iterator();
		if (it.hasNext()) {
			Enum r = (Enum) it.next();
			if (r == e) {
				return util.getBooleanValue();
			}

			throw new AssertionError();
		}
		return deflt;
	}

	/**
	 * Matching is case-sensitive. A null type gives 0, and an unknown name makes Integer.parseInt
	 * receive null and throw NumberFormatException.
	 */
	public int parsePatternType(String patternType) {
		if (patternType == null) {
			return 0;
		}

		HashMap map = new HashMap();
		map.put("none", "0");
		map.put("solid", "1");
		map.put("mediumGray", "2");
		map.put("darkGray", "3");
		map.put("lightGray", "4");
		map.put("darkHorizontal", "5");
		map.put("darkVertical", "6");
		map.put("darkDown", "7");
		map.put("darkUp", "8");
		map.put("darkGrid", "9");
		map.put("darkTrellis", "10");
		map.put("lightHorizontal", "11");
		map.put("lightVertical", "12");
		map.put("lightDown", "13");
		map.put("lightUp", "14");
		map.put("lightGrid", "15");
		map.put("lightTrellis", "16");
		map.put("gray125", "17");
		map.put("gray0625", "18");

		return Integer.parseInt((String) map.get(patternType));
	}

	/**
	 * Lowercasing the input matches the lowercase keys, so "mediumDashed" gives 8. Null or "none"
	 * gives 0, and unknown names throw NumberFormatException.
	 */
	private static int parseBorderStyle(String style) {
		if (style == null || style.equalsIgnoreCase("none")) {
			return 0;
		}

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("none", "0");
		map.put("thin", "1");
		map.put("medium", "2");
		map.put("dashed", "3");
		map.put("dotted", "4");
		map.put("thick", "5");
		map.put("double", "6");
		map.put("hair", "7");
		map.put("mediumdashed", "8");
		map.put("dashdot", "9");
		map.put("mediumdashdot", "10");
		map.put("dashdotdot", "11");
		map.put("mediumdashdotdot", "12");
		map.put("slantdashdot", "13");

		return Integer.parseInt(map.get(style.toLowerCase()));
	}

	/**
	 * Values 0 to 90 pass through, 91 to 180 become 90 minus the value (for example, 135 becomes
	 * -45), 255 becomes 91, and other values above 180 become 0.
	 */
	private int convertTextRotation(int rotation) {
		int j = rotation;
		if (rotation > 90) {
			if (rotation > 180) {
				if (rotation == 255)
					j = 91;
				else
					j = 0;
			} else
				j = 90 - rotation;
		}
		return j;
	}

	public AbstractStyle resolveStyle(int numFmtId, String formatCode) {
		AbstractStyle cellStyle = null;
		ViewList book = workbookHolder.sheetList;

		if (cellStyle != null) {
			return cellStyle;
		}
		// Without a usable id and format code, the book's stock number format for numFmtId is
		// returned. Otherwise formatCode is parsed into a RangeSpec and registered as a new number
		// format style.
		if (numFmtId == -1 || formatCode == null) {
			cellStyle = book.getNumberFormatStyle(numFmtId);
		} else {
			AbstractStyle tmpStyle = new AbstractStyle();
			FormatOptions fmt = book.getFormatContext().getOption(1073741825);

			RangeSpec refRange = new RangeSpec(book.getFormatContext(),
					new TextBuffer(formatCode));
			tmpStyle.setFormat(book.getFormatContext(), refRange, null, fmt);
			// The style stored by addNumberFormatStyle is returned rather than tmpStyle itself.
			cellStyle = book.addNumberFormatStyle(tmpStyle);
		}
		return cellStyle;
	}
}
