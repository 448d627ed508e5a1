package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a workbook saved as an XML spreadsheet (the ss: namespace of urn:schemas-microsoft-com:
 * office:spreadsheet). The name tables map the codes of the workbook to the names of that
 * format, by index; XmlSpreadsheetWriter writes with the same tables.
 */
public class SpreadsheetXmlReader {

	/** The fill patterns, by pattern code. */
	public static final String[] patternNames = { "None", "Solid", "Gray50", "Gray75", "Gray25", "HorzStripe",
			"VertStripe", "ReverseDiagStripe", "DiagStripe", "DiagCross", "ThickDiagCross", "ThinHorzStripe",
			"ThinVertStripe", "ThinReverseDiagStripe", "ThinDiagStripe", "ThinHorzCross", "ThinDiagCross", "Gray125",
			"Gray0625" };

	/** The fill patterns as the mso-pattern style of a conditional format names them. */
	public static final String[] patternCssNames = { "none", "solid", "gray-50", "gray-75", "gray-25", "horz-stripe",
			"vert-stripe", "reverse-diag-stripe", "diag-stripe", "diag-cross", "thick-diag-cross",
			"thin-horz-stripe", "thin-vert-stripe", "thin-reverse-diag-stripe", "thin-diag-stripe",
			"thin-horz-cross", "thin-diag-cross", "gray-125", "gray-0625" };

	/**
	 * The border edges: 5 and 6 the diagonals (down and up), 7 left, 8 top, 9 bottom and 10 right;
	 * the first five codes name no edge.
	 */
	public static final String[] borderPositionNames = { null, null, null, null, null, "DiagonalLeft",
			"DiagonalRight", "Left", "Top", "Bottom", "Right" };

	/** The border line styles, by style code: the weight, a space and the line style. */
	public static final String[] borderStyleNames = { "None", "1 Continuous", "2 Continuous", "1 Dash", "1 Dot",
			"3 Continuous", "3 Double", "0 Continuous", "2 Dash", "1 DashDot", "2 DashDot", "1 DashDotDot",
			"2 DashDotDot", "2 SlantDashDot" };

	/** The border line styles as the border style of a conditional format names them. */
	public static final String[] borderStyleCssNames = { "none", ".5pt solid", "1.0pt solid", ".5pt dashed",
			".5pt dotted", "1.5pt solid", "2.0pt double", ".5pt hairline", "1.0pt dashed", ".5pt dot-dash",
			"1.0pt dot-dash", ".5pt dot-dot-dash", "1.0pt dot-dot-dash", "1.0pt dot-dash-slanted" };

	/** The operators of an auto filter condition, by operator code; 0 is no operator. */
	public static final String[] conditionalOperatorNames = { null, "LessThan", "Equals", "LessThanOrEqual",
			"GreaterThan", "DoesNotEqual", "GreaterThanOrEqual" };

	/** The kinds of data validation, in the order of DataValidationType. */
	public static final String[] validationTypeNames = { "Any", "Whole", "Decimal", "List", "Date", "Time",
			"TextLength", "Custom" };

	/** The error styles of a data validation, in the order of ErrorAlertStyle. */
	public static final String[] validationErrorStyleNames = { "Stop", "Warn", "Info" };

	/** The visibility of a sheet, by hidden state. */
	public static final String[] sheetStateNames = { "SheetVisible", "SheetHidden", "SheetVeryHidden" };

	/** The type of the data of a cell, spelled as the Type attribute of ss:Data. */
	public enum CellValueType {
		Number, DateTime, Boolean, String, Error
	}

	/** The horizontal alignments, by alignment code; the name is the format's name after HAlign. */
	public enum HorizontalAlignment {
		HAlignGeneral, HAlignLeft, HAlignCenter, HAlignRight, HAlignFill, HAlignJustify,
		HAlignCenterAcrossSelection, HAlignDistributed
	}

	/** The vertical alignments, by alignment code; the name is the format's name after VAlign. */
	public enum VerticalAlignment {
		VAlignTop, VAlignCenter, VAlignBottom, VAlignJustify, VAlignDistributed
	}

	/** The reading orders, by reading order code. */
	public enum ReadingOrder {
		Context, LeftToRight, RightToLeft
	}

	/** The error values of a cell, in the order of their codes. */
	private static final String[] ERROR_TEXTS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!",
			"#N/A" };

	private static final byte[] ERROR_CODES = { 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };

	/** An R1C1 reference part: R or C, then an absolute number or a relative one in brackets. */
	private static final Pattern R1C1 = Pattern.compile("(?<![A-Za-z_\\\\.])R(\\[-?\\d+\\]|\\d+)?C(\\[-?\\d+\\]|\\d+)?(?![A-Za-z0-9_(])");

	private final Workbook workbook;

	/** The cell formats of the document by their ss:ID. */
	private final HashMap<String, CellData> styles = new HashMap<String, CellData>();

	public SpreadsheetXmlReader(Workbook workbook) {
		this.workbook = workbook;
	}

	/**
	 * Reads the document into the workbook: its cell formats, names and worksheets. The sheets are
	 * taken in order, and new ones are added when the workbook has fewer.
	 */
	public void readDocument(InputStream stream)
			throws IOException, ParserConfigurationException, SAXException, XlsException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		Element root = factory.newDocumentBuilder().parse(stream).getDocumentElement();
		List<String[]> names = new ArrayList<String[]>();
		int sheetIndex = 0;
		workbook.lockRecalc();
		try {
			for (Element child : children(root)) {
				String name = localName(child);
				if (name.equals("Styles")) {
					for (Element style : children(child)) {
						if (localName(style).equals("Style"))
							readStyle(style);
					}
				} else if (name.equals("Names")) {
					readNames(child, null, names);
				} else if (name.equals("Worksheet")) {
					if (sheetIndex >= workbook.getSheetCount())
						workbook.insertSheets(workbook.getSheetCount(), 1);
					readWorksheet(child, workbook.getSheetAt(sheetIndex), names);
					sheetIndex++;
				}
			}
			for (String[] name : names) {
				SheetImpl scope = name[2] != null ? workbook.getSheetAt(Integer.parseInt(name[2])) : null;
				try {
					workbook.defineName(name[0], toA1(name[1], 0, 0), scope, 0, 0);
				} catch (XlsException e) {
					// A name whose formula cannot be read is left out.
				}
			}
		} finally {
			workbook.clearLoading();
		}
	}

	private void readStyle(Element element) throws XlsException {
		String id = attribute(element, "ID");
		if (id == null)
			return;
		CellData xf = new CellData();
		xf.rowIndex = 2;
		xf.locked = true;
		xf.setFont(workbook.getFontAt(0));
		xf.setNumberFormat(workbook.getFormatFor(0));
		xf.setFontRef(workbook.getDefaultFormat());
		for (Element child : children(element)) {
			String name = localName(child);
			if (name.equals("Font"))
				readFont(child, xf);
			else if (name.equals("Alignment"))
				readAlignment(child, xf);
			else if (name.equals("Interior"))
				readInterior(child, xf);
			else if (name.equals("NumberFormat"))
				readNumberFormat(child, xf);
			else if (name.equals("Borders"))
				readBorders(child, xf);
			else if (name.equals("Protection"))
				readProtection(child, xf);
		}
		styles.put(id, workbook.intern(xf));
	}

	private void readFont(Element element, CellData xf) {
		FontFormat font = new FontFormat(workbook.getContext());
		font.copyFrom(workbook.getFontAt(0));
		String value;
		if ((value = attribute(element, "FontName")) != null)
			font.setFontName(value);
		if ((value = attribute(element, "Size")) != null)
			font.height = (int) Math.round(Double.parseDouble(value) * 20);
		font.bold = "1".equals(attribute(element, "Bold"));
		font.italic = "1".equals(attribute(element, "Italic"));
		font.strikeout = "1".equals(attribute(element, "StrikeThrough"));
		font.outline = "1".equals(attribute(element, "Outline"));
		font.shadow = "1".equals(attribute(element, "Shadow"));
		if ((value = attribute(element, "Underline")) != null && !value.equals("None")) {
			font.underline = true;
			font.underlineStyle = value.equals("Double") ? 2 : value.equals("SingleAccounting") ? -1
					: value.equals("DoubleAccounting") ? -2 : 1;
		}
		if ((value = attribute(element, "VerticalAlign")) != null) {
			font.escapement = value.equals("Superscript") ? 1 : value.equals("Subscript") ? 2 : 0;
			font.superscript = font.escapement == 1;
		}
		if ((value = attribute(element, "Color")) != null && value.startsWith("#"))
			font.setColor(new RgbColor(Integer.parseInt(value.substring(1), 16)));
		xf.setFont(workbook.copyFont(font));
		xf.flagU = true;
	}

	private void readAlignment(Element element, CellData xf) {
		String value;
		if ((value = attribute(element, "Horizontal")) != null) {
			String constant = value.equals("Automatic") ? "HAlignGeneral" : "HAlign" + value;
			for (HorizontalAlignment align : HorizontalAlignment.values()) {
				if (align.name().equals(constant))
					xf.setType((short) align.ordinal());
			}
		}
		if ((value = attribute(element, "Vertical")) != null) {
			for (VerticalAlignment align : VerticalAlignment.values()) {
				if (align.name().equals("VAlign" + value))
					xf.rowIndex = align.ordinal();
			}
		}
		if ((value = attribute(element, "Indent")) != null)
			xf.setCount(Integer.parseInt(value));
		if ((value = attribute(element, "ReadingOrder")) != null) {
			for (ReadingOrder order : ReadingOrder.values()) {
				if (order.name().equals(value))
					xf.readingOrder = order.ordinal();
			}
		}
		if ((value = attribute(element, "Rotate")) != null) {
			int rotation = Integer.parseInt(value);
			// Angles below the horizontal are kept as 90 plus their size, as the writer reads them.
			xf.rotation = (short) (rotation < 0 ? 90 - rotation : rotation);
		}
		if ("1".equals(attribute(element, "VerticalText")))
			xf.rotation = 255;
		xf.wrapText = "1".equals(attribute(element, "WrapText"));
		xf.shrinkToFit = "1".equals(attribute(element, "ShrinkToFit"));
		xf.flagV = true;
	}

	private void readInterior(Element element, CellData xf) {
		String pattern = attribute(element, "Pattern");
		int code = 0;
		for (int i = 0; i < patternNames.length; i++) {
			if (patternNames[i].equals(pattern))
				code = i;
		}
		if (code == 0 && attribute(element, "Color") != null)
			code = 1;
		xf.setFmtAndRanges(code, color(attribute(element, "Color")), color(attribute(element, "PatternColor")));
		xf.flagX = true;
	}

	private void readNumberFormat(Element element, CellData xf) {
		String format = attribute(element, "Format");
		if (format == null)
			return;
		EngineContext context = workbook.getContext();
		NumberFormatCode code = new NumberFormatCode(0, false);
		FormatOptions options = context.configFor(1073741825);
		code.parseInto(context, new CharBuffer(context, new TextBuffer(format)), null, options);
		xf.setNumberFormat(workbook.internFormat(code));
		xf.flagT = true;
	}

	private void readBorders(Element element, CellData xf) {
		for (Element border : children(element)) {
			if (!localName(border).equals("Border"))
				continue;
			String position = attribute(border, "Position");
			String lineStyle = attribute(border, "LineStyle");
			String weight = attribute(border, "Weight");
			String name = weight != null ? weight + " " + lineStyle : lineStyle;
			byte style = 0;
			for (int i = 0; i < borderStyleNames.length; i++) {
				if (borderStyleNames[i].equals(name) || borderStyleNames[i].equals(lineStyle) && style == 0)
					style = (byte) i;
			}
			RgbColor color = color(attribute(border, "Color"));
			if ("Left".equals(position)) {
				xf.data.leftStyle = style;
				xf.data.leftColor = color;
			} else if ("Right".equals(position)) {
				xf.data.rightStyle = style;
				xf.data.rightColor = color;
			} else if ("Top".equals(position)) {
				xf.data.topStyle = style;
				xf.data.topColor = color;
			} else if ("Bottom".equals(position)) {
				xf.data.bottomStyle = style;
				xf.data.bottomColor = color;
			} else if ("DiagonalLeft".equals(position) || "DiagonalRight".equals(position)) {
				xf.data.diagonalStyle = style;
				xf.data.diagonalColor = color;
				if ("DiagonalLeft".equals(position))
					xf.data.showDiagonalDown = true;
				else
					xf.data.showDiagonalUp = true;
			}
		}
		xf.flagW = true;
	}

	private void readProtection(Element element, CellData xf) {
		xf.locked = !"0".equals(attribute(element, "Protected"));
		xf.flagLo = "1".equals(attribute(element, "HideFormula"));
		xf.enabled = true;
	}

	/**
	 * Collects the names of a Names element: name, formula and the index of the sheet they belong
	 * to, or null for the workbook.
	 */
	private void readNames(Element element, String sheetIndex, List<String[]> names) {
		for (Element range : children(element)) {
			String name = attribute(range, "Name");
			String refersTo = attribute(range, "RefersTo");
			if (localName(range).equals("NamedRange") && name != null && refersTo != null
					&& !refersTo.startsWith("=#REF"))
				names.add(new String[] { name, refersTo, sheetIndex });
		}
	}

	private void readWorksheet(Element element, SheetImpl sheet, List<String[]> names) throws XlsException {
		String name = attribute(element, "Name");
		if (name != null)
			sheet.setName(name);
		for (Element child : children(element)) {
			String tag = localName(child);
			if (tag.equals("Names"))
				readNames(child, String.valueOf(sheet.getSheetNumber()), names);
			else if (tag.equals("Table"))
				readTable(child, sheet);
			else if (tag.equals("WorksheetOptions"))
				readOptions(child, sheet);
		}
	}

	private void readTable(Element element, SheetImpl sheet) throws XlsException {
		int column = 0;
		int row = 0;
		FormatOptions options = FormatOptions.create(workbook.getContext().getConfig(), 536870912);
		for (Element child : children(element)) {
			String tag = localName(child);
			if (tag.equals("Column")) {
				column = index(child, column);
				int last = column + integer(attribute(child, "Span"), 0);
				String width = attribute(child, "Width");
				if (width != null) {
					// points to pixels at 96 dpi, then to characters of 7 pixels with 5 pixels of
					// padding, in 1/256 of a character
					double chars = (Double.parseDouble(width) * 96 / 72 - 5) / 7;
					sheet.setColWidth(column, last, (int) Math.round(Math.max(chars, 0) * 256), false);
				}
				if ("1".equals(attribute(child, "Hidden")))
					sheet.setColHidden(column, last, true);
				column = last + 1;
			} else if (tag.equals("Row")) {
				row = index(child, row);
				String height = attribute(child, "Height");
				if (height != null)
					sheet.setRowHeightRange(row, row, Double.parseDouble(height) * 20);
				if ("1".equals(attribute(child, "Hidden")))
					sheet.setRowsHidden(row, row, true);
				readRow(child, sheet, row, options);
				row++;
			}
		}
	}

	private void readRow(Element element, SheetImpl sheet, int row, FormatOptions options) throws XlsException {
		int col = 0;
		for (Element cellElement : children(element)) {
			if (!localName(cellElement).equals("Cell"))
				continue;
			col = index(cellElement, col);
			CellRecord cell = sheet.getCellWithDefaults(row, col, false, true, false);
			CellData style = styles.get(attribute(cellElement, "StyleID"));
			if (style != null)
				cell.setStyle(workbook.copyStyle(style));
			for (Element data : children(cellElement)) {
				if (localName(data).equals("Data"))
					readData(data, cell);
			}
			String formula = attribute(cellElement, "Formula");
			if (formula != null && formula.length() > 0)
				sheet.setCellFormula(options, row, col, new TextBuffer(toA1(formula, row, col)));
			String href = attribute(cellElement, "HRef");
			if (href != null) {
				// An address in the workbook starts with '#'; other addresses are kept whole.
				boolean local = href.startsWith("#");
				sheet.addHyperlink(row, col, row, col, local ? href.substring(1) : href, local ? 0 : 1, null);
			}
			int across = integer(attribute(cellElement, "MergeAcross"), 0);
			int down = integer(attribute(cellElement, "MergeDown"), 0);
			if (across > 0 || down > 0)
				sheet.mergeCells(row, col, row + down, col + across, false);
			col += across + 1;
		}
	}

	private void readData(Element element, CellRecord cell) {
		String type = attribute(element, "Type");
		String text = element.getTextContent();
		if (type == null || text == null)
			return;
		if (type.equals(CellValueType.Number.name())) {
			cell.setNumber(Double.parseDouble(text.trim()));
		} else if (type.equals(CellValueType.DateTime.name())) {
			cell.setNumber(toSerial(text.trim()));
		} else if (type.equals(CellValueType.Boolean.name())) {
			cell.setBoolean("1".equals(text.trim()));
		} else if (type.equals(CellValueType.Error.name())) {
			byte code = ERROR_CODES[2];
			for (int i = 0; i < ERROR_TEXTS.length; i++) {
				if (ERROR_TEXTS[i].equals(text.trim()))
					code = ERROR_CODES[i];
			}
			cell.setByteValue(code);
		} else {
			cell.setString(text);
		}
	}

	private void readOptions(Element element, SheetImpl sheet) throws XlsException {
		for (Element child : children(element)) {
			if (!localName(child).equals("Visible"))
				continue;
			String state = child.getTextContent();
			for (int i = 1; i < sheetStateNames.length; i++) {
				if (sheetStateNames[i].equals(state))
					sheet.setHiddenState((short) i);
			}
		}
	}

	/**
	 * The serial day number of a date and time written as yyyy-mm-ddThh:mm:ss.fff, counted as the
	 * writer counts it (from 1900, with the extra day of 1900 after day 60).
	 */
	static double toSerial(String text) {
		Calendar calendar = new GregorianCalendar();
		calendar.clear();
		int year = Integer.parseInt(text.substring(0, 4));
		int month = Integer.parseInt(text.substring(5, 7));
		int day = Integer.parseInt(text.substring(8, 10));
		calendar.set(year, month - 1, day);
		Calendar base = new GregorianCalendar();
		base.clear();
		base.set(1900, 0, 1);
		long days = Math.round((calendar.getTimeInMillis() - base.getTimeInMillis()) / 86400000.0) + 1;
		if (days >= 60)
			days++;
		double time = 0;
		if (text.length() >= 19) {
			time = (Integer.parseInt(text.substring(11, 13)) * 3600 + Integer.parseInt(text.substring(14, 16)) * 60
					+ Double.parseDouble(text.substring(17))) / 86400;
		}
		return days + time;
	}

	/**
	 * The formula with its R1C1 references written as A1 references, seen from the cell at row and
	 * col (both from 0).
	 */
	static String toA1(String formula, int row, int col) {
		Matcher matcher = R1C1.matcher(formula);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			TextBuffer reference = new TextBuffer();
			int r = part(matcher.group(1), row);
			int c = part(matcher.group(2), col);
			boolean rowAbsolute = matcher.group(1) != null && !matcher.group(1).startsWith("[");
			boolean colAbsolute = matcher.group(2) != null && !matcher.group(2).startsWith("[");
			CellRef.appendRowColRef(r, c, rowAbsolute, colAbsolute, reference);
			matcher.appendReplacement(result, Matcher.quoteReplacement(reference.toString()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** The row or column of one part of an R1C1 reference; a missing number is the cell's own. */
	private static int part(String text, int own) {
		if (text == null)
			return own;
		if (text.startsWith("["))
			return own + Integer.parseInt(text.substring(1, text.length() - 1));
		return Integer.parseInt(text) - 1;
	}

	private static RgbColor color(String text) {
		if (text == null || !text.startsWith("#"))
			return new RgbColor(0);
		return new RgbColor(Integer.parseInt(text.substring(1), 16));
	}

	/** The position of a row, column or cell: its ss:Index (from 1), else the one after the last. */
	private static int index(Element element, int next) {
		String index = attribute(element, "Index");
		return index != null ? Integer.parseInt(index) - 1 : next;
	}

	private static int integer(String text, int absent) {
		return text != null ? Integer.parseInt(text) : absent;
	}

	private static String localName(Node node) {
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	/** The attribute of the given name in any namespace (ss:, x: or none), or null. */
	private static String attribute(Element element, String name) {
		org.w3c.dom.NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (localName(attribute).equals(name))
				return attribute.getNodeValue();
		}
		return null;
	}

	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element)
				list.add((Element) node);
		}
		return list;
	}
}
