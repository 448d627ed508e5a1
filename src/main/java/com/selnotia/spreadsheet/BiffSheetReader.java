/*
 * Loads a binary spreadsheet package into the Workbook given to the constructor. writeParts runs
 * the stages in order: the theme, the styles part, the shared strings, the workbook part with
 * every worksheet part, and last the properties through OoxmlStyleReader. Most stages share one
 * RecordReader and rebind it to their part with setInputStream. Each loop pulls records with
 * nextRecord, switches on getRecordType and stops at -1. Later records look up the style tables
 * filled first (fonts, fills, borders, cell formats, format properties and format strings) by
 * position, so the stage order matters. Formulas are decoded by the codec in defaultStyle straight
 * from the reader's buffer.
 */
package com.selnotia.spreadsheet;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.selnotia.core.Entry;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.XmlHelper;
import com.selnotia.ss.pivot.PivotTableReader;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.RichString;
import com.selnotia.style.ThemeColor;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.XmlException;
import java.util.Hashtable;
import com.selnotia.connection.ConnectionParser;
import com.selnotia.enums.TableStyleType;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.FormulaCodec;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import java.lang.reflect.Array;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Guid;
import com.selnotia.util.Marker;
import com.selnotia.util.Uuid;
import com.selnotia.enums.CfTemplate;
import com.selnotia.enums.DatePeriod;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.rules.cf.CfOperator;
import com.selnotia.rules.cf.CfTextOperator;
import com.selnotia.rules.cf.CfType;
import com.selnotia.enums.ConditionOp;
import com.selnotia.formula.ExternName;
import com.selnotia.formula.FormulaToken;
import com.selnotia.l.condition.CfContext;
import com.selnotia.l.condition.RuleKind;
import com.selnotia.l.condition.SortType;
import com.selnotia.ss.filter.AutoFilter2;
import com.selnotia.ss.filter.RowGroup;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import com.selnotia.enums.DataBarAxisPosition;
import com.selnotia.enums.DataBarDirection;
import com.selnotia.rules.OleLinkType;
import com.selnotia.connection.Connection;
import com.selnotia.l.querytable.ChangeEntry;
import com.selnotia.l.querytable.ChangeMode;
import com.selnotia.l.querytable.ConnectionInfo;
import com.selnotia.l.querytable.SourceType;
import com.selnotia.l.querytable.XmlDataType;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.style.WrapLayout;
import java.io.ByteArrayInputStream;
import java.util.Iterator;
import com.selnotia.l.querytable.SingleXmlCellReader;
import com.selnotia.l.slicer.SlicerCacheReader;
import com.selnotia.l.slicer.SlicerReader;
import com.selnotia.ss.pivot.WorkbookSheet;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.ss.pivot.WorkbookRecordReader;
import java.util.Map;
import com.selnotia.ss.Workbook;

/**
 * Reads the binary workbook parts of a spreadsheet package into a {@link Workbook}.
 * Reads one worksheet part of the package record by record.
 * Reads binary sheet-related parts record by record; record type -1 from the reader marks the end
 * of a stream.
 * Biff sheet reader
 */
public class BiffSheetReader extends OoxmlPartBase {
	/**
	 * Holds one StyleKey per border record, in record order. readCellXf looks entries up by the
	 * border index of an xf, so that index must equal the record's position among border records.
	 */
	private ArrayList borderRecords;
	/**
	 * Cell xfs read by readCellXf with styleXf false, in record order. readRow, readColumnInfo and
	 * readFormulaCell copy the entry at an xf index, and record 618 copies entry 0 into the
	 * workbook default style.
	 */
	private ArrayList cellFormats;
	/**
	 * FormatProperties built by readCellFormat, one per 507 record. Conditional format rules,
	 * table styles, tables, sort conditions and getNameAt all address them by position, so those
	 * records must come after the 507 records they use.
	 */
	private ArrayList cellFormats2;
	/**
	 * One GradientFillKey per fill record (45), in record order, looked up by the fill index of an
	 * xf.
	 */
	private ArrayList fillRecords;
	/**
	 * Fonts from font records (43) in record order. After the styles part is read, entry 0 also
	 * sets the name and height of the workbook default font.
	 */
	private ArrayList auxList;
	/**
	 * Number-format code text keyed by format id. It is filled from number-format records and from
	 * code 38 entries of format-property records, and a later entry for the same id replaces the
	 * earlier one.
	 */
	private HashMap rowMap;
	/**
	 * Shared strings in the order of their records, so the index a shared-string cell stores is a
	 * position in this list.
	 */
	private ArrayList sharedStringList;

	/**
	 * Pairs an Entry with a LinkedNode built from the given parent node.
	 */
	private static final class EntryNode extends LinkedNode {
		final Entry entry;

		EntryNode(Entry entry, LinkedNode parent) {
			super(parent);
			this.entry = entry;
		}
	}

	/**
	 * The parsed theme DOM, set only while loadTheme runs.
	 */
	private Document themeDocument = null;
	/**
	 * Holds the stream of whichever part the shared reader is bound to at the moment: shared
	 * strings, styles, the workbook or a worksheet. Each reading method drops the reference when
	 * it ends.
	 */
	private InputStream sharedStringsStream = null;
	/**
	 * Starts as an empty scheme. loadTheme replaces it only after the theme part has parsed, so
	 * colors read without a theme use this empty one.
	 */
	private ThemeColorScheme themeColorScheme = new ThemeColorScheme();
	private PivotTableReader pivotReader;
	private EntryNode[] entryNodes;
	/**
	 * The record reader most stages share. It is created for the workbook in the constructor and
	 * rebound to each part with setInputStream, so a stage that rebinds it leaves it on that
	 * stage's part.
	 */
	private RecordReader reader;
	/**
	 * The formula codec used for the package's formulas. The first workbook pass registers extern
	 * books, add-in functions and names on it before the second pass parses defined-name formulas.
	 */
	FormulaCodec defaultStyle = null;
	private Workbook workbook2;

	/**
	 * Every lookup list starts empty, so the style readers can append in record order and later
	 * records can index by position.
	 */
	public BiffSheetReader(PackageStore packageStore, Workbook sheet) {
		super(packageStore, sheet);
		this.workbook2 = sheet;
		sharedStringList = new ArrayList();
		auxList = new ArrayList();
		fillRecords = new ArrayList();
		borderRecords = new ArrayList();
		cellFormats = new ArrayList();
		cellFormats2 = new ArrayList();
		rowMap = new HashMap();
		// Load state on the workbook is reset before the record reader is bound to it.
		workbook2.resetContents(true);
		workbook2.clearCaches();
		// The reader is bound to the workbook and to this object before any part stream is set on
		// it.
		reader = new RecordReader(sheet, this);
		// The codec comes from the workbook's calc engine and is created after the workbook reset
		// above.
		defaultStyle = sheet.calcEngine().createCodec(sheet, (short) 3);

	}

	/**
	 * Returns the formula codec. dispose sets it to null, so once a load has finished this returns
	 * null.
	 */
	public FormulaCodec getDefaultStyle() {
		return defaultStyle;
	}

	public Workbook getWorkbook() {
		return workbook2;
	}

	/**
	 * Exceptions from the XML parser and its configuration are rethrown as IOException carrying
	 * only the message. IOException and XlsException from the readers pass through unchanged.
	 */
	@Override
	public void writeParts() throws IOException, XlsException {
		try {
			// The flag is cleared in the finally block whatever way load ends.
			workbook2.lockRecalc();
			workbook2.saveRequired = false;
			// The theme must be loaded before any record that calls readColor, since theme colors
			// are resolved through themeColorScheme.
			loadTheme();
			// Styles come before the workbook part because worksheet records index the font, fill,
			// border, cell-format and format-property lists this fills.
			readStyles();
			// Shared strings are loaded before any worksheet, because shared-string cells look up
			// their text by index in sharedStringList.
			loadSharedStrings();
			readWorkbookPart();
			// Runs after every sheet has been read, with a fresh OoxmlStyleReader on the same
			// workbook and package.
			postProcess();
			workbook2.refreshViews();
		} catch (XmlException ex) {
			throw new IOException(ex.getMessage());
		} catch (SAXException ex) {
			throw new IOException(ex.getMessage());
		} catch (ParserConfigurationException ex) {
			throw new IOException(ex.getMessage());
		} finally {
			workbook2.clearLoading();
			// Releases the reader and nulls the lookup tables, so an instance can be loaded only
			// once.
			dispose();
		}
	}

	/**
	 * Drops only the shared string list, the format string map, the reader, the codec and the
	 * pivot reader. Fonts, fills, borders and both format lists stay, so getFont and getNameAt
	 * still answer after a load.
	 */
	public void dispose() {
		if (sharedStringList != null) {
			sharedStringList.clear();
			sharedStringList = null;
		}
		if (rowMap != null) {
			rowMap.clear();
			rowMap = null;
		}
		if (reader != null) {
			reader.release();
			reader = null;
		}
		if (defaultStyle != null) {
			defaultStyle = null;
		}
		if (pivotReader != null) {
			pivotReader = null;
		}
	}

	private void postProcess() {
		// Builds a new reader for the workbook's properties on each call.
		new OoxmlStyleReader(workbook2, packageStore).readProperties();
	}

	/**
	 * A failure to open or parse the theme part is swallowed without output, leaving the empty
	 * starting scheme. A failure while turning the theme back into text is printed, and the scheme
	 * already loaded from it is kept.
	 */
	private void loadTheme() {
		try {
			themeDocument = XmlHelper
					.parseXml(packageStore
							.openPart("/xl/theme/theme1.xml"));
			Element rootElement = themeDocument.getDocumentElement();
			themeColorScheme = new ThemeColorScheme();
			// The scheme is replaced before loading, so a failure inside loadFromElement leaves a
			// partly filled scheme.
			themeColorScheme.loadFromElement(rootElement);
			// An identity transform serializes the theme root element into this writer.
			StringWriter writer = new StringWriter();
			try {
				TransformerFactory.newInstance().newTransformer()
						.transform(new DOMSource(rootElement),
								new StreamResult(writer));
				String themeXml = writer.toString();
				// Stores the serialized theme XML on the workbook.
				workbook2.setLastSheetName(themeXml);
				// The finally block still runs on this return.
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (Exception ex) {
		} finally {
			// Runs on every path, so the theme DOM is not kept once this method has finished.
			themeDocument = null;
		}
	}

	@Override
	public ThemeColorScheme getColorScheme() {
		return themeColorScheme;
	}

	/**
	 * n is the position of the font record among font records. An index past the end throws from
	 * ArrayList.get.
	 */
	public FontFormat getFont(int n) {
		return (FontFormat) auxList.get(n);
	}

	/**
	 * Reads the shared strings part through the shared reader. A missing part leaves the list
	 * empty instead of failing.
	 */
	private void loadSharedStrings() {
		try {
			sharedStringsStream = packageStore
					.openPart("/xl/sharedStrings.bin");
			// Without the part the shared string list stays empty.
			if (sharedStringsStream == null) {
				return;
			}
			reader.setInputStream(sharedStringsStream);
			// Type 159 carries two counts, which are read here but not used to size the list.
			int recordId = 0;
			int uniqueCount = 0;
			int totalCount = 0;
			while (true) {
				reader.nextRecord();
				recordId = reader.getRecordType();
				// A record type of -1 marks the end of the stream.
				if (recordId == -1) {
					break;
				}
				// Only record 19 adds an entry. Record 159 consumes its two ints, 160 is passed
				// over, and any other type is reported by printRecordId before the loop moves on.
				switch (recordId) {
				case 159: { // 9F
					totalCount = reader.readInt(); // total count
					uniqueCount = reader.readInt(); // unique count
					continue;
				}
				case 19: { // 13
					TextBuffer text = reader.readFlaggedString();// shared text
					// A null string still takes a slot, keeping list positions equal to shared
					// string indexes.
					if (text == null) {
						text = new TextBuffer();
					}
					sharedStringList.add(text);
					continue;
				}
				case 160: { // A0
					continue;
				}
				default: {
					reader.printRecordId(recordId);
					continue;
				}
				}
			}
		} catch (Exception ex) {
			// An exception ends reading. Strings already added stay, and the load goes on to the
			// workbook part.
			ex.printStackTrace();
		} finally {
			// Only the field is cleared here.
			sharedStringsStream = null;
		}
	}

	/**
	 * Always consumes 8 bytes (mode, index, 2-byte tint, red, green, blue, alpha) before
	 * interpreting any of them, so the stream position after the call is the same for every color
	 * type.
	 */
	private RgbColor readColor() throws XlsException, IOException {
		// The palette slot nearest to the resolved color. For indexed and auto colors it keeps its
		// starting value of 0.
		int colorIndex = 0;
		// The bits above the low one are shifted down into typ below; a mode byte of 7 gives type
		// 3 with the low flag set.
		byte mode = reader.readByte();// low bit flag, remaining bits color type
		byte index = reader.readByte();
		short tintValue = reader.readShort();// tint
		byte red = reader.readByte();// red
		byte gren = reader.readByte();// green
		byte blue = reader.readByte();// blue
		byte alpha = reader.readByte();// alpha

		// Bits above the low bit select the kind: 0 auto, 1 indexed, 2 rgb, 3 theme.
		byte typ = (byte) (mode >> 1); // Extract the type of color
		boolean theme = (mode & 0x1) != 0;

		boolean isAuto = typ == 0; // Auto
		boolean isIndexed = typ == 1; // Indexed
		boolean isRgb = typ == 2; // rgb
		boolean isTheme = typ == 3; // theme

		try {
			// Starts as an automatic color, which any type value outside 0 to 3 keeps.
			RgbColor thisColor = new RgbColor(true);

			// 0xFFFFFFFF marks that no direct RGB value has been found yet. The tint step falls
			// back to the palette color while it still holds this value.
			int newrgb = 0xFFFFFFFF;
			if (isTheme) { // Theme color
				// The second byte is the theme slot. The palette slot nearest to the theme RGB is
				// stored with the color.
				newrgb = themeColorScheme.getColor(index).getRGB(); // Theme ID
				colorIndex = workbook2.getPalette().findNearestIndex(newrgb, 8);
				thisColor = new RgbColor(newrgb, colorIndex);
			} else if (isRgb) {
				// Masking with 0xFF stops sign extension of the bytes; alpha 0xFF, red 0x12, green
				// 0x34, blue 0x56 gives 0xFF123456.
				int argb = (alpha & 0xFF) << 24 | (red & 0xFF) << 16
						| (gren & 0xFF) << 8 | (blue & 0xFF) << 0;
				colorIndex = workbook2.getPalette().findNearestIndex(argb, 8);

				thisColor = new RgbColor(argb, colorIndex);
				newrgb = argb;
			} else if (isIndexed) {

				// Indexed colors use the second byte as their palette index.
				thisColor = new RgbColor(index);
			} else if (isAuto) {
				thisColor = new RgbColor(true);
			}
			// Tint
			if (!theme && tintValue != 0) {
				// This tint step runs only when the low mode bit is clear and a tint is present.
				// Colors with that bit set skip it and keep the untinted value.
				final double inverseTint = 1.0 - tintValue;
				int redValue = workbook2.getPalette().getRed(colorIndex);
				int g = workbook2.getPalette().getGreen(colorIndex);
				int e = workbook2.getPalette().getBlue(colorIndex);
				int init = workbook2.getPalette().getColor(colorIndex);
				if (newrgb != 0xFFFFFFFF) {
					init = newrgb;
				}
				Color color = new Color(init);
				// tint receives the raw 16-bit value, not the scaled factor computed further down
				// for theme colors.
				newrgb = tint(new Color(init), tintValue).getRGB();

				// The tinted color replaces the result and is matched to its nearest palette slot
				// again.
				colorIndex = workbook2.getPalette().findNearestIndex(newrgb, 8);
				thisColor = new RgbColor(newrgb, colorIndex);
			}
			// Type 3 colors are wrapped with their theme index and the tint as a fraction, after
			// any tint step above has run.
			if (isTheme) {

				double tintFactor = 0;
				if (tintValue != 0) {
					// Scales the signed 16-bit tint to about -1..1, e.g. 16383 gives about 0.5 and
					// -16384 about -0.5.
					tintFactor = tintValue / 32767.0;
				}
				thisColor = new ThemeColor(thisColor, index, tintFactor);// theme id,
																// tint
			}
			return thisColor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return new RgbColor(colorIndex);
		}
	}

	private void readBorderEdge(final StyleKey record, final int n)
			throws XlsException, IOException {
		// Each edge is one style byte, one skipped byte, then an 8-byte color; n is the edge slot
		// 0-3 read back by readCellXf.
		record.sizes[n] = reader.readByte();
		reader.skipBytes(1);
		record.colors[n] = readColor();
	}

	/**
	 * Same 10-byte layout as readBorderEdge. It also stores the two flag bits taken from the first
	 * byte of the border record.
	 */
	private void readBorderEdgeFlags(final StyleKey record, final int n,
			final boolean bold, final boolean italic) throws XlsException, IOException {
		record.sizes[n] = reader.readByte();
		reader.skipBytes(1);
		record.colors[n] = readColor();
		record.bold = bold;
		record.italic = italic;
	}

	/**
	 * Reads one font record and appends it to auxList. The fields are read in a fixed order, so a
	 * change to any read size moves every later field.
	 */
	private void readFont() throws XlsException, IOException {
		short charHeight = reader.readShort();
		short fontEffectBits = reader.readShort();
		short nFontWeightVal = reader.readShort();
		short fontVariantBits = reader.readShort();
		byte underlineStyle = reader.readByte();
		byte fontFamilyId = reader.readByte();
		byte charsetId = reader.readByte();

		reader.skipBytes(1);
		// The color follows one padding byte after the family id.
		RgbColor color = readColor(); // font color
		byte nSuperScript = reader.readByte();
		// The font name is a 4-byte count followed by the text, and that count is passed to
		// readStringData.
		int nameLength = reader.readInt();
		TextBuffer nameStrBuf = reader.readStringData(
				(RichString) null, 0, nameLength);

		FontFormat font = new FontFormat((EngineContext) null);
		font.fontName = nameStrBuf.toString();
		font.height = charHeight;
		// Masking with 0xFF keeps bytes above 127 positive, so a stored byte of -1 becomes 255.
		font.family = fontFamilyId & 0xFF;
		font.underlineStyle = underlineStyle & 0xFF;
		font.underline = font.underlineStyle != 0;
		// escapement gets the whole variant word, and superscript is set only when that word
		// equals 1.
		font.escapement = fontVariantBits;
		font.superscript = fontVariantBits == 1;

		// Font effect bits
		if ((fontEffectBits & 64) != 0) {
			font.condense = true; // bit 6 Condensed style font

		}
		// The effect bits are tested one by one. For example, 0x0A sets italic and strikeout and
		// nothing else.
		if ((fontEffectBits & 32) != 0) {
			font.shadow = true; // Shadow style font
		}
		// Any weight other than 400 sets bold, so 100 and 700 both do.
		if (nFontWeightVal != 400) {
			font.bold = true; // any weight other than 400 counts as bold
		}

		if ((fontEffectBits & 2) != 0) {
			font.italic = true; // Italic font
		}

		font.charset = charsetId & 0xFF;

		if ((fontEffectBits & 16) != 0) {
			font.outline = true;// Outline font
		}
		if ((fontEffectBits & 8) != 0) {
			font.strikeout = true;// Strikeout formatting applied to text

		}
		// The color from readColor is attached last; any failure inside readColor was already
		// handled there.
		font.setColor(color);

		// Fonts are appended in record order; getFont and readCellXf index auxList by that
		// position.
		auxList.add(font);
	}

	/**
	 * Reads a number-format record: a 16-bit format id followed by the format code text, which is
	 * parsed into the workbook's number format with that id.
	 */
	private void readSharedString() throws XlsException, IOException {
		short stringIdentifier = reader.readShort();
		// A 4-byte count for the format code text.
		int stringByteCount = reader.readInt();

		TextBuffer nonFlaggedText = reader.readStringData(
				(RichString) null, 0, stringByteCount);
		// Keyed by format id so readCellXf can reparse the text for an ifmt; id -1 is stored here
		// but not registered as a number format.
		rowMap.put((int) stringIdentifier, nonFlaggedText);

		// register the number format
		if (stringIdentifier != -1) {
			Workbook workbook = workbook2;
			// The format is created or fetched with the same value passed as both of its ids.
			NumberFormatCode formatData = workbook.getOrCreateNumberFormat(stringIdentifier,
					stringIdentifier, false);
			FormatOptions formatOptions = workbook.getContext().configFor(
					1073741825);
			CharBuffer strBuf = new CharBuffer(workbook.getContext(),
					new TextBuffer(nonFlaggedText));

			if (!formatData.parseInto(workbook.getContext(), strBuf,
					null, formatOptions)) {
				strBuf.clear(); // clear chars


				// After a failed parse the buffer is cleared, and whatever text it then holds
				// becomes the format's literal text.
				formatData.literalText = new TextBuffer(strBuf
						.toString());
			}
			// Defines every id from 0 up to this one that is still missing, so lookups by any
			// lower id do not return null.
			for (int k = 0; k <= stringIdentifier; k++) {
				// For example, id 3 with only id 0 defined creates ids 1 and 2; id 3 itself
				// already exists from the call above.
				final NumberFormatCode formatCode = workbook.getFormatFor(k);
				if (formatCode == null) {
					workbook.getOrCreateNumberFormat(k, k, false);
				}
			}
			// After the gap-filling loop, the format for the id is looked up again and the same
			// text is parsed into it once more.
			formatData = workbook2.getFormatFor(stringIdentifier);

			strBuf = new CharBuffer(workbook.getContext(), new TextBuffer(
					nonFlaggedText));

			formatData.parseInto(workbook.getContext(), strBuf, null,
					formatOptions);
		}
	}

	/**
	 * Reads one fill record: a 4-byte value, two colors, and, when the value is 40, a gradient
	 * block of type, angle, rectangle and stops. Exactly one GradientFillKey is added per record.
	 */
	private void readGradientFill() throws XlsException, IOException {
		int stringByteCount = reader.readInt();
		RgbColor fillForeground = readColor();
		RgbColor fillBackground = readColor();

		GradientFillKey styleKey = new GradientFillKey();
		// The first int is kept in rowIndex, which readCellXf later passes first to
		// setFmtAndRanges.
		styleKey.rowIndex = stringByteCount;
		styleKey.fillForeground = fillForeground;
		styleKey.fillBackground = fillBackground;

		// Only a record whose first int is 40 carries gradient data; any other value keeps just
		// the two colors, with the int stored in rowIndex.
		if (stringByteCount == 0x28) { // 40 Gradient fill
			// Type 1 uses the rectangle below and type 0 the angle. Any other type skips the
			// rectangle and uses neither.
			int nFillType = reader.readInt();
			double dfShadingAngle = reader.readDouble();
			if (nFillType == 1) {
				double dfLeft = reader.readDouble();
				double dfRight = reader.readDouble();
				double dfTop = reader.readDouble();
				double dfBottom = reader.readDouble();

				// All four edges at 0.5 means the gradient starts from the center.
				if (dfTop == 0.5 && dfBottom == 0.5 && dfLeft == 0.5
						&& dfRight == 0.5) {
					// The rectangle tests run in this order, so the all-0.5 and all-1.0 cases are
					// caught before the looser two-edge tests.
					styleKey.shadingAngle = parseFillDirection("From_Center");
					styleKey.shadingVariant = 1; // shadingVariant
				} else if (dfTop == 1.0 && dfBottom == 1.0 && dfLeft == 1.0
						&& dfRight == 1.0) {
					styleKey.shadingAngle = parseFillDirection("From_Corner");
					styleKey.shadingVariant = 4;
				} else if (dfTop == 1.0 && dfBottom == 1.0) {
					// Top and bottom both 1.0, without all four edges at 1.0, gives variant 3.
					// Left and right both 1.0 on their own gives variant 2.
					styleKey.shadingAngle = parseFillDirection("From_Corner");
					styleKey.shadingVariant = 3;
				} else if (dfLeft == 1.0 && dfRight == 1.0) {
					styleKey.shadingAngle = parseFillDirection("From_Corner");
					styleKey.shadingVariant = 2;
				} else if (dfTop == 0.0 && dfBottom == 0.0 && dfLeft == 0.0
						&& dfRight == 0.0) {
					// A rectangle that matches none of these tests leaves shadingAngle and
					// shadingVariant at their defaults.
					styleKey.shadingAngle = parseFillDirection("From_Corner");
					styleKey.shadingVariant = 1;
				}
			} else {
				// The four rectangle doubles (32 bytes) are present for every gradient but only
				// used for path fills.
				reader.skipBytes(32); // Skip to Number of Stops
			}
			int nNumberOfStops = reader.readInt();
			ArrayList list = new ArrayList();
			// Stops are read until fewer than 8 bytes remain, not by nNumberOfStops; each stop is
			// an 8-byte color followed by a double position.
			while (reader.available() >= 8) {
				RgbColor stopColor = readColor();
				// The position is read only to move past it; just the colors are kept.
				double dfStopPosition = reader.readDouble();
				list.add(stopColor);
			}
			if (nFillType == 0) { // linear

				final double angle3 = dfShadingAngle;
				// Exactly three stops use the fixed angle table; other counts go through
				// applyGradientAngle.
				if (list.size() == 3) {
					styleKey.shadingVariant = 3; // shadingVariant
					// An angle other than 0, 45, 90 or 135 sets the variant to 3 but leaves
					// shadingAngle at its default.
					if (angle3 == 90) {
						styleKey.shadingAngle = parseFillDirection("Horizontal");
					}
					if (angle3 == 135) {
						styleKey.shadingAngle = parseFillDirection("Diagonl_Down");
					}
					if (angle3 == 0) {
						styleKey.shadingAngle = parseFillDirection("Vertical");
					}
					if (angle3 == 45) {
						styleKey.shadingAngle = parseFillDirection("Diagonl_Up");
					}
				} else {
					// Any stop count other than three takes this path.
					applyGradientAngle(styleKey, angle3); // translate the
															// angle
				}
			}
			// Needs at least two stops, otherwise get throws.
			styleKey.fillForeground = (RgbColor) list.get(0); // start
			styleKey.fillBackground = (RgbColor) list.get(1); // end

			// For a gradient, the value read first (40) is replaced here by 51, so readCellXf
			// passes 51 to setFmtAndRanges.
			styleKey.rowIndex = 51;
		}
		// One entry per record keeps the fill index of an xf equal to the record's position among
		// fill records.
		fillRecords.add(styleKey);
	}

	/**
	 * Builds a CellData from the workbook defaults and overrides only what the record's indexes
	 * and apply bits select. Style xfs go to the given list and cell xfs to cellFormats.
	 */
	private void readCellXf(boolean styleXf, List<CellData> list)
			throws XlsException, IOException {
		int horizontalAlign = 0;
		int indentCount = 0;
		Workbook workbook = workbook2;
		CellData cellData = new CellData();
		// rowIndex receives the vertical alignment below; 2 stays unless an applied alignment sets
		// another value.
		cellData.rowIndex = 2;
		cellData.locked = true;
		cellData.flagLo = false;


		// The defaults come from the workbook: its default format, number format 0 and font 0.
		cellData.setFontRef(workbook.getDefaultFormat());
		cellData.setNumberFormat(workbook.getFormatFor(0));
		cellData.setFont(workbook.getFontAt(0));

		cellData.locked = true;
		cellData.flagLo = false;


		// The parent style index is read only to move past it.
		short ixfe = reader.readShort();// style index

		short ifmt = reader.readShort(); // format index
		short ifnt = reader.readShort();// font index
		short fill = reader.readShort(); // fill index
		short border = reader.readShort();// border index
		byte rotation = reader.readByte();
		byte indent = reader.readByte();
		byte align = reader.readByte();
		byte cellEffectBits = reader.readByte();
		// alignType holds the apply bits tested below for alignment and protection.
		byte alignType = reader.readByte();

		// Index 0 keeps the workbook defaults set above; the font, fill and border tables below
		// are indexed the same way, with 0 never looked up.
		if (ifmt > 0) { // number format
			cellData.flagT = true;
			// Text stored for this id in rowMap is parsed into a new format that the workbook
			// interns. Without text, the workbook's own format for the id is used.
			TextBuffer content = (TextBuffer) rowMap.get((int) ifmt);
			if (content != null) {
				NumberFormatCode formatCode = new NumberFormatCode(0, false);
				FormatOptions formatOptions = workbook.getContext().configFor(
						1073741825);
				CharBuffer strBuf = new CharBuffer(workbook.getContext(), content);
				formatCode.parseInto(workbook.getContext(), strBuf,
						null, formatOptions);
				cellData.setNumberFormat(workbook.internFormat(formatCode));

			} else {
				cellData.setNumberFormat(workbook.getFormatFor(ifmt));
			}
		}

		if (ifnt > 0) {
			cellData.flagU = true;
			FontFormat style = workbook.copyFont((FontFormat) auxList
					.get(ifnt));
			cellData.setFont(style);
			// A font whose color index is 4 gets RgbColor(0) on the cell's font.
			if (style.getColor().getIndex() == 4) {
				cellData.font.setColor(new RgbColor(0));
			}
		}

		if (fill > 0) {
			GradientFillKey record = (GradientFillKey) fillRecords
					.get(fill);
			// spanRows and spanCols carry the fill's shading angle and variant.
			cellData.spanRows = record.shadingAngle;
			cellData.spanCols = record.shadingVariant;

			// Passes the value kept in rowIndex (51 for gradient fills) together with the two fill
			// colors.
			cellData.setFmtAndRanges(record.rowIndex,
					record.fillForeground, record.fillBackground);

			cellData.flagX = true;
		}
		// border
		if (border > 0) {
			cellData.flagW = true;
			StyleKey borderRecord = (StyleKey) borderRecords.get(border);

			// Only edges with a nonzero style are copied. Slots 0 to 3 are applied as top, bottom,
			// left and right.
			if (borderRecord.sizes[0] != 0) {
				cellData.data.topStyle = (byte) borderRecord.sizes[0];
				cellData.data.topColor = borderRecord.colors[0];
			}
			if (borderRecord.sizes[1] != 0) {
				cellData.data.bottomStyle = (byte) borderRecord.sizes[1];
				cellData.data.bottomColor = borderRecord.colors[1];
			}
			if (borderRecord.sizes[2] != 0) {
				cellData.data.leftStyle = (byte) borderRecord.sizes[2];
				cellData.data.leftColor = borderRecord.colors[2];
			}
			if (borderRecord.sizes[3] != 0) {
				cellData.data.rightStyle = (byte) borderRecord.sizes[3];
				cellData.data.rightColor = borderRecord.colors[3];
			}
		}

		// alignment
		boolean applyAlign = (alignType & 4) != 0;
		// For a style xf a clear 0x04 bit means the alignment applies; for a cell xf a set bit
		// does. The 0x20 test below follows the same rule.
		if (styleXf ^ applyAlign) {
			cellData.flagV = true;

			// The low 3 bits hold horizontal alignment and bits 3-5 vertical; align 0x1A gives
			// horizontal 2 and vertical 3.
			horizontalAlign = align & 0x7;// 0-7
			// Masking leaves 0 to 7. Values 5 to 7 match no branch and keep rowIndex as it was set
			// before.
			final int verticalAlign = align >> 3 & 0x7;
			if (verticalAlign > -1) {
				if (verticalAlign == 0) {
					cellData.rowIndex = 0;
				} else if (verticalAlign == 1) {
					cellData.rowIndex = 1;
				} else if (verticalAlign == 2) {
					cellData.rowIndex = 2;
				} else if (verticalAlign == 3) {
					cellData.rowIndex = 3;
				} else if (verticalAlign == 4) {
					cellData.rowIndex = 4;
				}
			}
			// Each value from 0 to 7 passes the same number to setType.
			if (horizontalAlign > -1) {
				if (horizontalAlign == 0) {
					cellData.setType((short) 0);
				} else if (horizontalAlign == 1) {
					cellData.setType((short) 1);
				} else if (horizontalAlign == 2) {
					cellData.setType((short) 2);
				} else if (horizontalAlign == 3) {
					cellData.setType((short) 3);
				} else if (horizontalAlign == 4) {
					cellData.setType((short) 4);
				} else if (horizontalAlign == 5) {
					cellData.setType((short) 5);
				} else if (horizontalAlign == 6) {
					cellData.setType((short) 6);
				} else if (horizontalAlign == 7) {
					cellData.setType((short) 7);
				}
			}
			// A zero indent leaves the count unset.
			if (indent != 0) {
				indentCount = indent;
				cellData.setCount(indentCount);
			}

			// Bit 0x40 of the alignment byte sets wrapText.
			if ((align & 0x40) != 0) {
				cellData.wrapText = true;
			}
			if ((cellEffectBits & 0x1) != 0) {
				cellData.shrinkToFit = true;
			}
			if (rotation != 0) {
				// rotation is stored as an unsigned byte (0-180, 255)
				cellData.rotation = (short) convertRotation(rotation & 0xFF);
			}

			// Bits 2-3 of cellEffectBits; bit 0, 0x10, 0x20 and 0x80 are read separately.
			cellData.readingOrder = (cellEffectBits >> 2 & 0x3);

			cellData.quotePrefix = (cellEffectBits & 0x80) != 0;
		}
		// style flags
		boolean applyFlags = (alignType & 0x20) != 0;
		if (styleXf ^ applyFlags) {
			cellData.enabled = true;
			// For example, cellEffectBits 0x30 sets both locked and flagLo. When the apply bit
			// does not select this block, they keep the true and false set at the start.
			cellData.locked = (cellEffectBits & 0x10) != 0;
			cellData.flagLo = (cellEffectBits & 0x20) != 0;
		}

		// The styleXf flag alone picks the destination list, so the caller's block state decides
		// it.
		if (styleXf) { // style xf
			list.add(cellData);
		} else { // cell xf
			cellFormats.add(cellData);
		}

	}


	/**
	 * Reads a named style record and appends a FormatRef that points at an earlier style xf by its
	 * position in list.
	 */
	private void readNamedStyleRef(final List<CellData> list)
			throws XlsException, IOException {

		int extXfIdx = reader.readInt();
		short bitFlags1 = reader.readShort();
		byte byte0 = reader.readByte();
		byte byte1 = reader.readByte();
		// The style name is read as a nullable string and stored as read.
		String dName = reader.readNullableString();

		// Bits 0 to 2 of the flags word; for example, 5 marks the style as built-in and custom.
		boolean builtIn = (bitFlags1 & 0x1) != 0;
		boolean hidden = (bitFlags1 & 0x2) != 0;
		boolean custom = (bitFlags1 & 0x4) != 0;
		// extXfIdx indexes style xfs already added to list by readCellXf, so those records must be
		// read first.
		CellData cellData = list.get(extXfIdx);
		Workbook.FormatRef formatRef = workbook2.newFormatRef();
		formatRef.style = cellData;
		formatRef.name = dName;
		formatRef.startIndex = byte0;
		formatRef.endIndex = byte1;
		formatRef.builtIn = builtIn;
		formatRef.hidden = hidden;
		formatRef.custom = custom;
		workbook2.formatRefs.add(formatRef);
	}


	/**
	 * Angles 0-90 are kept; 91-180 map to 90 minus the value, so 135 gives -45 and 180 gives -90;
	 * 255 gives 91; 181-254 give 0.
	 */
	private int convertRotation(final int rotation) {
		int degree = 0;
		if (rotation > 90) {
			if (rotation > 180) {
				if (rotation == 255) {
					degree = 91; // stacked vertical text
				}
			} else {
				final int rightAngle = 90;
				degree = rightAngle - rotation;// negative
			}
		} else { // 0-90
			degree = rotation;
		}
		return degree;
	}

    private ArrayList cellFormatRecords;

   	/**
   	 * Keeps an array formula together with the range it covers.
   	 */
   	private static final class ScopeHolder extends CellRange2 {
		final ArrayFormula source;
		ScopeHolder(ArrayFormula f, CellRange2 range) {
			super(range);
			this.source = f;
		}
	}
    FormulaCodec formulaCodec = null;

    /**
     * Reads one format-property record and appends the result to cellFormats2. The record is a
     * counted list of entries, each a 16-bit code, a 16-bit header and a value whose size depends
     * on the code.
     */
    private void readCellFormat() throws XlsException, IOException {
        // Formats are built against the first sheet, so the workbook must already hold at least
        // one sheet.
        SheetImpl sheet = workbook2.getSheetAt(0);
        FormatProperties format = new FormatProperties(sheet);

        // The record's flags word is read and not used.
        reader.readShort(); // flags

        short numberFormatId = 0;
        if(cellFormats2.size() == 27) {
            numberFormatId = 0;
        }

        reader.skipBytes(2); // unused
        // Number of code entries that follow.
        short count = reader.readShort();

        byte fillPattern = 0;
        for (int i = 0; i < count; ++i)
        {
            short code = reader.readShort();
            reader.readShort();  // header

            // Each case must read exactly the value size of its codes, because nothing realigns
            // after a wrong read. A code that is not listed reads no value at all.
            switch(code) {
                case 0:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 37:
                case 43:
                case 44: {
                    // These codes carry a single byte.
                    byte value = reader.readByte();
                    if (code == 0) {
                        format.setBorderRightSet(true);
                        format.setBorderTopSet(true);
                        format.setFillStyle(value);
                        fillPattern = value;
                    }
                    if (code == 28) {
                        format.setFontBold(true);
                        format.setFontItalic(true);
                        format.setFontStrike(true);
                        // Underline is true only for the value 1.
                        format.setFontUnderline(value == 1);
                    }
                    if (code == 29) {
                        format.setFontBold(true);
                        format.setFontCondensed(true);
                        format.setFontExtended(value == 1);
                    }
                    if (code == 19) {
                        format.setWrapped(true);
                        format.setLocked(true);
                        // The value byte is the indent level.
                        format.setIndentLevel((int) value);
                    }
                    if (code == 20) {
                        format.setWrapped(true);
                        format.setJustified(true);
                        format.setAngled(value == 1);
                    }
                    if (code == 17) {
                        format.setWrapped(true);
                        format.setCentered(true);
                        // The value byte is stored directly as the rotation angle.
                        format.setRotationAngle(value);
                    }
                    if (code == 19) {
                        format.setWrapped(true);
                        format.setLocked(true);
                        format.setIndentLevel((int) value);
                    }
                    if (code == 22) {
                        format.setWrapped(true);
                        format.setQuotePrefix(true);
                        format.setMirrored(value == 1);
                    }
                    if (code == 30) {
                        format.setLeftBorder(true);
                        format.setIgnoreErrors(value == 1);
                    }
                    if (code == 43) {
                        format.setIndentSet(true);
                        format.setReservedFlag(true);
                        format.setReservedFlag3(value == 1);
                    }
                    if (code == 44) {
                        format.setIndentSet(true);
                        format.setReservedFlag2(true);
                        format.setReservedFlag4(value == 1);
                    }
                    if (code == 16) {
                        format.setWrapped(true);
                        format.setMerged(true);
                        // Only values 0 to 4 are applied; any other value leaves the vertical
                        // alignment as it was.
                        if (value == 0) {
                            format.setVerticalAlign(0);
                        } else if (value == 1) {
                            format.setVerticalAlign(1);
                        } else if (value == 2) {
                            format.setVerticalAlign(2);
                        } else if (value == 3) {
                            format.setVerticalAlign(3);
                        } else if (value == 4) {
                            format.setVerticalAlign(4);
                        }
                    }
                    if (code == 15) {
                        format.setWrapped(true);
                        format.setShrinkToFit(true);
                        // Only values 0 to 7 are applied; any other value leaves the horizontal
                        // alignment as it was.
                        if (value == 0) {
                            format.setHorizontalAlign(0);
                        } else if (value == 1) {
                            format.setHorizontalAlign(1);
                        } else if (value == 2) {
                            format.setHorizontalAlign(2);
                        } else if (value == 3) {
                            format.setHorizontalAlign(3);
                        } else if (value == 4) {
                            format.setHorizontalAlign(4);
                        } else if (value == 5) {
                            format.setHorizontalAlign(5);
                        } else if (value == 6) {
                            format.setHorizontalAlign(6);
                        } else if (value == 7) {
                            format.setHorizontalAlign(7);
                        }
                    }
                    break;
                }
                case 1:
                case 2:
                case 5: {
                    // Codes 1, 2 and 5 each carry one 8-byte color.
                    RgbColor color = readColor();
                    if (code == 5) {
                        format.setFontBold(true);
                        format.setShrinkFlag(true);
                        // Code 5 stores the color as the fill color.
                        format.setFillColor(color);
                    }
                    if (code == 1) {
                        format.setBorderRightSet(true);
                        format.setBorderBottomSet(true);
                        // Code 1 stores the color in the border-colour slot and sets the right and
                        // bottom flags.
                        format.setBorderColor(color);
                    }
                    if (code == 2) {
                        format.setBorderRightSet(true);
                        // fillPattern is only known if a code 0 entry came earlier in the same
                        // record. If code 2 comes first, the colour is always stored as a pattern
                        // colour.
                        if (fillPattern == 1) {
                            // a solid fill keeps its colour in the foreground slot
                            format.setBorderBottomSet(true);
                            format.setBorderColor(color);
                            break;
                        }
                        format.setDiagonalSet(true);
                        format.setPatternColor(color);
                    }
                    break;
                }
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12: {
                    // Codes 10 to 12 read their colour and style only to stay aligned. Apart from
                    // the left-border flag set for all of these codes, they change nothing.
                    RgbColor color = readColor();
                    // Each of these codes carries a color followed by a 16-bit style, of which
                    // only the low byte is kept.
                    short style = reader.readShort();
                    format.setLeftBorder(true);
                    if (code == 6) {
                        format.setRightBorder(true);
                        format.getBorders().rightStyle = (byte) style;
                        format.getBorders().rightColor = color;
                    }
                    if (code == 7) {
                        format.setBottomBorder(true);
                        format.getBorders().bottomStyle = (byte) style;
                        format.getBorders().bottomColor = color;
                    }
                    if (code == 8) {
                        format.setTopBorder(true);
                        format.getBorders().topStyle = (byte) style;
                        format.getBorders().topColor = color;
                    }
                    if (code == 9) {
                        format.setDiagonalUp(true);
                        format.getBorders().diagonalStyle = (byte) style;
                        format.getBorders().diagonalColor = color;
                    }
                    break;
                }
                case 13: {
                    byte value = reader.readByte();
                    // Only the value 1 turns the flag on; any other value turns it off.
                    format.getBorders().showDiagonalUp = value == 1;
                    break;
                }
                case 14: {
                    byte value = reader.readByte();
                    format.getBorders().showDiagonalDown = value == 1;
                    break;
                }
                case 18:
                case 25:
                case 26:
                case 27:
                case 41:
                case 42: {
                    // These codes carry a 16-bit value.
                    short value = reader.readShort();
                    if (code == 18) {
                        format.setWrapped(true);
                        format.setIndented(true);
                        // Code 18 stores its value as the pattern index.
                        format.setPatternIndex(value);
                    }
                    if (code == 41) {
                        // The id stays 0 unless a code 41 entry comes before the code 38 text
                        // entry in the same record.
                        numberFormatId = value;
                    }
                    if (code == 25) {
                        format.setFontBold(true);
                        format.setFontItalic(true);
                        format.setFontShadow(true);
                        // Any value other than 400 sets the outline flag.
                        format.setFontOutline(value != 400);
                    }
                    if (code == 26) {
                        format.setFontBold(true);
                        format.setFontCharset(true);
                        // Code 26 stores the value as the font weight.
                        format.setFontWeight(value);
                    }
                    break;
                }
                case 24:
                case 38: {
                    // Codes 24 and 38 carry a 16-bit length followed by text.
                    short length = reader.readShort();
                    TextBuffer text = reader.readStringData((RichString) null, 0, (int) length);
                    if (code == 24) {
                        // Code 24 stores the text as the format name.
                        format.formatName = text.toString();
                        format.textRotated = true;
                        format.setFontBold(true);
                        break;
                    }
                    if (code == 38) {
                        format.setDiagonalBorder(true);
                        String formatCode = text.toString();
                        // The text replaces any earlier rowMap entry for this id, so readCellXf
                        // later parses this text for xfs that use the id.
                        rowMap.put((int) numberFormatId, text);
                        if (numberFormatId != -1) {
                            Workbook wb = workbook2;
                            // Fills every missing number-format slot from 0 up to the id, so
                            // getFill below finds an entry at numberFormatId. An id of -1 skips
                            // the number format entirely; only rowMap records the text.
                            for (int formatIdx = 0; formatIdx <= numberFormatId; formatIdx++)
                            {
                                if (wb.getFill(formatIdx) == null)
                                    wb.getOrCreateNumberFormat(formatIdx, formatIdx, false);
                            }
                            NumberFormatCode numberFormat = workbook2.getFill(numberFormatId);
                            FormatOptions options = wb.getContext().configFor(1073741825);
                            CharBuffer buffer = new CharBuffer(wb.getContext(), new TextBuffer(formatCode));
                            numberFormat.parseInto(wb.getContext(), buffer, null, options);
                            // The parsed number format is attached to the format properties.
                            format.setEmbeddedObject(numberFormat);
                        }
                    }
                    break;
                }
                case 36: {
                    // Code 36 carries a 4-byte height.
                    int heightTwips = reader.readInt();
                    format.setFontBold(true);
                    format.setFontKerning(true);
                    format.setFontHeight(heightTwips);
                    break;
                }
                default:
                    break;
            }
        }

        // A pattern colour with neither the bottom nor the top flag set is rewritten as a solid
        // fill: the pattern colour moves into the border-colour slot and the diagonal flag is
        // cleared.
        if(format.isDiagonalSet() && !format.isBorderBottomSet() && !format.isBorderTopSet()) {
            format.setBorderRightSet(true);
            format.setBorderTopSet(true);
            format.setFillStyle((byte)1);
            format.setDiagonalSet(false);
            format.setBorderBottomSet(true);
            format.setBorderColor(format.getPatternColor());
        }

        // Appended even when no entry matched, so positions in cellFormats2 always follow record
        // order.
        cellFormats2.add(format);
    }

    /**
     * Reads the styles part record by record. The order of records decides which lists later
     * records can index. Any exception ends the part, and the entries read so far are kept.
     */
    private void readStyles() {
        try {
            // Opened with openStream, whereas the other parts use openPart.
            sharedStringsStream = this.packageStore.openStream("/xl/styles.bin");
            if (sharedStringsStream == null) {
                return;
            }
            reader.setInputStream(sharedStringsStream);
            int regionIndex = 0;
            // Starts false, so xf records before any 626 record are read as cell xfs.
            boolean count = false;
            // Style xfs, local to this call; named style records index into it by position.
            ArrayList cellXfs = new ArrayList<>();
            // The table style most recently started by a 510 record, along with its name.
            TableStyle lastTable = null;
			String lastTableName = null;
            // Element slot of the current table style, advanced by each 512 record.
            int pos = 0;
            while (true) {
                reader.nextRecord();
                int type = reader.getRecordType();
                // A record type of -1 ends the stream.
                if (type == -1) {
                    break;
                }
                switch (type) {
                    case 35:
                        // Record 35 consumes one int and sets the reader's stopped flag; record 36
                        // clears it.
                        reader.readInt();
                        reader.stopped = true;
                        break;
                    case 36:
                        reader.stopped = false;
                        break;
                    case 37:
                    case 38:
                    case 278:
                    case 279:
                    case 473:
                    case 474:
                    case 505:
                    case 506:
                    case 509:
                    case 565:
                    case 566:
                    case 569:
                    case 570:
                    case 572:
                    case 604:
                    case 612:
                    case 614:
                    case 616:
                    case 620:
                    case 1025:
                    case 1129:
                    case 1132:
                    case 1143:
                    case 1144:
                    case 1145:
                    case 1171:
                    case 1173:
                    case 2097:
                    case 2099:
                    case 3072:
                    case 3073:
                        // These record types are ignored here; nothing in their payload is read.
                        break;
                    case 43:
                        readFont();
                        break;
                    case 44:
                        readSharedString();
                        break;
                    case 45:
                        readGradientFill();
                        break;
                    case 46: {
                        // Bits 0 and 1 of the first byte become the two flags of the fifth edge; a
                        // byte of 3 sets both.
                        boolean borderFlagA = false;
                        boolean borderFlagB = false;
                        byte flagsByte = reader.readByte();
                        if ((flagsByte & 1) != 0) borderFlagA = true;
                        if ((flagsByte & 2) != 0) borderFlagB = true;

                        OoxmlPartBase.StyleKey borderEdge = new OoxmlPartBase.StyleKey();
                        // Each edge takes 10 bytes (style, padding and an 8-byte color), so with
                        // the flags byte the record reads 1 + 5 × 10 = 51 bytes.
                        readBorderEdge(borderEdge, 0);
                        readBorderEdge(borderEdge, 1);
                        readBorderEdge(borderEdge, 2);
                        readBorderEdge(borderEdge, 3);
                        readBorderEdgeFlags(borderEdge, 4, borderFlagA, borderFlagB);
                        // One entry per record keeps border indexes equal to record positions.
                        borderRecords.add(borderEdge);
                        break;
                    }
                    case 47:
                        // count is true only between a 626 and a 627 record, which lets readCellXf
                        // tell which block an entry belongs to. cellXfs is shared with the
                        // named-style references read by 48.
                        readCellXf(count, cellXfs);
                        break;
                    case 48:
                        readNamedStyleRef(cellXfs);
                        break;
                    case 475: {
                        // Each channel is masked before it is stored, so a red byte of -56 becomes
                        // 200.
                        byte red = reader.readByte();
                        byte green = reader.readByte();
                        byte blue = reader.readByte();
                        reader.readByte();
                        // Palette slots are assigned in record order starting at 0; the fourth
                        // byte of each entry is read and ignored.
                        workbook2.getPalette().setArgb(regionIndex++, red & 0xFF, green & 0xFF, blue & 0xFF);
                        break;
                    }
                    case 507:
                        readCellFormat();
                        break;
                    case 508: {
                        // An int is skipped, then the default table style name and the default
                        // pivot style name are read in that order.
                        reader.readInt();
                        String s1 = reader.readString();
                        String s2 = reader.readString();
                        workbook2.defaultTableStyle = s1;
                        workbook2.defaultPivotStyle = s2;
                        break;
                    }
					case 510: {
						// The first short holds the stripe flags, and the int after it is the
						// style's element count.
						short len = reader.readShort();
						int len2 = reader.readInt();
						// The name is kept so the closing 511 record can register the table under
						// it.
						lastTableName = reader.readString();
						// Bit 2 of the flags marks row stripes and bit 4 marks column stripes.
						boolean tableStyleValue3 = (len & 2) != 0;
						boolean tableStyleValue4 = (len & 4) != 0;
						lastTable = new TableStyle();
						lastTable.setName(lastTableName);
						lastTable.setStyleCount(len2);
						lastTable.setRowStripes(tableStyleValue3);
						lastTable.setColStripes(tableStyleValue4);
						// Element positions restart at 0 for each table-style record.
						pos = 0;
						break;
					}
					case 511: {
						// The table registered here is the most recent one started by a 510
						// record; the same object goes into both maps.
						workbook2.partsByName.put(lastTableName, lastTable);
						workbook2.stylesByName.put(lastTableName, lastTable);
						break;
					}
					case 512: {
						// elementType indexes TableStyleType.values(), so a value outside the enum
						// throws and ends style reading.
						int elementType = reader.readInt();
						int stripeSize = reader.readInt();
						int styleIndex = reader.readInt();
						// styleIndex points into cellFormats2, which is filled only by code 507
						// records. Those must therefore come before any table-style element that
						// uses them, or get throws.
						FormatProperties fmt = (FormatProperties) cellFormats2.get(styleIndex);
						// Elements read while no table style is open are dropped.
						if(lastTable != null)
							lastTable.setElement(pos, TableStyleType.values()[elementType].name(), fmt, stripeSize);
						// pos advances even when no table is open, so element slots keep counting
						// in record order.
						pos++;
						break;
					}
					case 603:
                        // These records carry one int each, read only to move past it.
                        reader.readInt();
                        break;
					case 611:
                        reader.readInt();
                        break;
					case 613:
                        reader.readInt();
                        break;
					case 615:
                        reader.readInt();
                        break;
					case 617:
                        reader.readInt();
                        break;
                    case 618:
                        // With no cell-format records yet, the workbook default cell format is
                        // left unchanged.
                        if (cellFormats.size() > 0) {
                            // Entry 0 is the first xf read outside a 626 to 627 block.
                            CellData defaultXf = (CellData) cellFormats.get(0);
                            workbook2.getDefaultStyle().copy(defaultXf, new CopyInfo());
                        }
                        break;
                    case 619:
                        reader.readInt();
                        // Record 619 starts a new list, so named style refs added by 48 records
                        // before it are dropped.
                        workbook2.formatRefs = new ArrayList<>();
                        break;
                    case 626: {
                        // Record 626 carries one int, which is skipped.
                        reader.readInt();
                        count = true;
                        break;
                    }
                    case 627:
                        count = false;
                        break;
                    case 1128: {
                        // The extension block and the string after it are read only to move past
                        // them.
                        readExtensionBlock(reader);
                        reader.readString();
                        break;
                    }
                    case 1130:
                    	// The extension block and two ints are read and discarded.
                    	readExtensionBlock(reader);
                        reader.readInt();
                        reader.readInt();
                        break;
                    case 1131: {
                        byte[] mergedDataType = reader.readRecordDataUntil(1132);
                        // Raw bytes up to the closing record are kept under a fixed key rather
                        // than parsed.
                        workbook2.customData.put("stylesheetExt14", mergedDataType);
                        break;
                    }
                    case 1142: {
                        // The extension flags decide which optional parts come first;
                        // readExtensionsFromReader reads them and discards them.
                        readExtensionsFromReader();
                        int dxfxId2 = reader.readInt();
                        // The text length passed here is twice the stored count, unlike the 2098
                        // record below, which passes its count unchanged.
                        reader.readStringData((RichString) null, 0, dxfxId2 * 2);
                        break;
                    }
					case 1172: {
						byte[] mergedData = reader.readRecordDataUntil(1173);
	                    // Same raw capture as the 1131 record, up to the 1173 record and under its
	                    // own key; 2096 does the same up to 2097.
	                    workbook2.customData.put("dfx14s", mergedData);
						break;
					}
                    case 2096: {
                        byte[] cellStyleXfs = reader.readRecordDataUntil(2097);
                        workbook2.customData.put("stylesheetExt15", cellStyleXfs);
                        break;
                    }
                    case 2098: {
                        // An int is skipped, then a count and text of that count.
                        reader.readInt();
						int dxfxId2 = reader.readInt();
						reader.readStringData((RichString) null, 0, dxfxId2);
                        break;
                    }
                    default:
                        // Unlisted types are only reported; reading goes on with the next record.
                        reader.printRecordId(type);
						break;
                }
            }
            // The first font read becomes the workbook default font; with no fonts, the default is
            // left unchanged.
            if(auxList.size() >= 1) {
				FontFormat defaultFont = (FontFormat)auxList.get(0);
                // The workbook default font takes the name and height of the first font record.
                workbook2.setFontAt(defaultFont.fontName, defaultFont.getHeight());
            }
        }
        catch (Exception ex) {
        	// Any exception ends the styles part. Lists filled before it stay, and the load goes
        	// on.
        	ex.printStackTrace();
        }
        finally {
            // The field is cleared here but not closed.
            sharedStringsStream = null;
        }
    }

	/**
	 * Reads the binary connections part that the given relationship id points to.
	 */
	private void readPartStream(String rId) {
		// The target is resolved against "xl/" and opened as an absolute path in the package. The
		// reader is switched to this stream, so anything reading later must set its own stream
		// again.
		String name = resolvePartPath("xl/", rId);
		try {
			// A failure to open or parse the part is printed, and the load continues without
			// connections.
			InputStream is = packageStore.openStream("/" + name);
			reader.setInputStream(is);
			ConnectionParser p = new ConnectionParser();
			p.readBinaryConnections(reader, workbook2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Loads relationships, connections and persons first. Then it reads the workbook part and
     * every sheet in two passes, copies several relationship kinds to the workbook and reads sheet
     * metadata.
     */
    private void readWorkbookPart()
        throws XlsException, IOException, XmlException, SAXException, ParserConfigurationException
    {
		// The same relationships part is read twice, through two readers. workbookRel serves only
		// the slicer cache lookup and the copy of custom XML properties.
		Relationships workbookRel = readWorkbookRelationships("/xl/_rels/workbook.bin.rels");
		Relationships rels = readRelationships("/xl/_rels/workbook.bin.rels");
		// Maps relationship ids to Relationship objects; readWorkbook resolves each sheet's rId
		// through it.
		Hashtable relTable = rels.getMap();

		// Connections and persons are loaded before any sheet is read.
		Relationship r = rels.findFirstByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections");
		if(r != null) {
			readPartStream(r.getId());
		}
		String id = rels.getIdByType("http://schemas.microsoft.com/office/2017/10/relationships/person");
		if(id != null) {
			loadPersons(id, workbook2);
		}

		// The workbook and every sheet are read twice, once with true and then with false. The
		// second pass starts only after all sheets have finished the first. Sheet i is fetched by
		// index, so readWorkbook must create sheets in the order of sheetNames.
		String[] sheetNames = readWorkbook(relTable, true);
		// Null means the first pass threw or met no 0x90 record, since only that record fills the
		// returned array.
		if (sheetNames == null) {
			throw new IOException("Workbook part could not be read");
		}

		for (int i = 0; i < sheetNames.length; i++) {
			SheetImpl sheet = workbook2.getSheetAt(i);
			// The first worksheet pass handles only record 661, so the tables of all sheets are
			// loaded before any sheet's full read.
			readWorksheetPart(sheetNames[i], sheet,true);
		}
		// The second pass reads only defined names, after every sheet of the first pass exists;
		// its return value is not used.
		readWorkbook(relTable, false);
		for (int i = 0; i < sheetNames.length; i++) {
			SheetImpl sheet = workbook2.getSheetAt(i);
			// The second pass reads every other record of the sheet, then its pivot, single-cell
			// and query tables.
			readWorksheetPart(sheetNames[i], sheet,false);
		}

		workbookRel.findAllByTypeList("application/vnd.ms-excel.slicerCache+xml");
        this.copyRelationshipsToWorkbook(workbookRel, "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
        this.copyRelationshipsToWorkbook(rels, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
        // Parts under customXml/ are loaded by path prefix, not by relationship.
        this.loadPartsContaining("customXml/");
        this.copyRelationshipsToWorkbook(rels, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections");
        this.copyRelationshipsToWorkbook(rels, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps");
        this.copyRelationshipsToWorkbook(rels, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/usernames");
        this.copyRelationshipsToWorkbook(rels, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/revisionHeaders");
        r = rels.findFirstByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/sheetMetadata");
        if(r != null) {
        	// The sheet metadata relationship's id goes to loadWorkbook, which resolves it against
        	// xl/.
        	this.loadWorkbook(r.getId());
        }

        this.loadDeferredSheets();

        // The default view is copied to the views before they are refreshed.
        this.workbook2.copyViews(this.workbook2.getDefaultView());
        this.workbook2.refreshViews();
    }

    private void loadDeferredSheets() throws XlsException {
        // Removes the entries that have all four flags set.
        int sheetCount = this.workbook2.getDefinedNameCount();
        if(sheetCount > 0) {
            for(int s = 0; s < sheetCount; ++s) {
                DefinedName ref = this.workbook2.getNameEntry(s);
                String name = ref.getName();
                if(ref.hidden && ref.isBuiltIn() && ref.deleted && ref.invalid) {
                	this.workbook2.deleteDefinedName(name);
                }
            }
        }
    }

	/**
	 * Relative references are formatted against the given row and column.
	 */
	private String formulaToText(DrawObject formula, int row, int col)
	{
		Workbook wb = workbook2;
		// The engine result for the formula, evaluated against the workbook at row and col, is
		// turned into text with toString.
		return wb.calcEngine().evalFormula(formula, wb, null, row, col, wb.getContext().configFor(536870912)).toString();
	}

	private String formulaToString(DrawObject formula)
	{
		// A null formula yields null; otherwise the text is formatted relative to cell 0,0.
		if (formula == null)
			return null;
		Workbook wb = workbook2;
		return wb.calcEngine().evalFormula(formula, wb, null, 0, 0, wb.getContext().configFor(536870912)).toString();
	}

	/**
	 * Reads an optional header whose flag word says which parts follow: ranges into rangesA,
	 * ranges into rangesB, formulas into shapes, and a text. Parts that are not flagged stay null,
	 * and callers read the rest of their record after it.
	 */
	public SheetBlockInfo readExtensionBlock(RecordReader reader) throws IOException, XlsException {

		SheetBlockInfo info = new SheetBlockInfo();
        // Fewer than 4 bytes left means no flags word, so an empty info is returned.
        int chunkStart = reader.available();
        if(chunkStart < 4) {
            return info;
        }
		else {

			// For example, flags 0x5 mean ranges for rangesA followed by formulas, with no rangesB
			// and no text.
			int xlS                    = reader.readInt();
				boolean fMdtinfo = (xlS&0x0001) != 0;
				boolean fSqref   = (xlS&0x0002) != 0;
				boolean fCrfx    = (xlS&0x0004) != 0;
				boolean fAddCol  = (xlS&0x0008) != 0;

            if(fMdtinfo) {
				int numRefs = reader.readInt();
				// An int after the range count is skipped.
				reader.readInt();
				// Each range is 16 bytes: row top, row bottom, first column and last column. The
				// constructor takes them in row, column, row, column order.
				info.rangesA = new CellRange2[checkedCount(reader, numRefs, 16)];
				for (int i = 0; i < numRefs; i++) {
					int rowTop = reader.readInt();
					int rowBottom = reader.readInt();
					int colFirst = reader.readInt();
					int colLast = reader.readInt();
					info.rangesA[i] = new CellRange2(rowTop, colFirst, rowBottom, colLast);
				}
            }

            if(fSqref) {
				int cbSqref = reader.readInt();
				int optionSqref = reader.readInt();
				int crfx = reader.readInt();
				// A first int other than 1 only prints a diagnostic line; reading goes on the same
				// way.
				if (cbSqref != 1)
					System.out.println("fSqref optionsSqref:" + cbSqref + " option:" + optionSqref + " crfx:" + crfx);
				// The third int is the number of ranges that follow.
				info.rangesB = new CellRange2[checkedCount(reader, crfx, 16)];
				for (int i = 0; i < crfx; i++) {
					int rowTop = reader.readInt();
					int rowBottom = reader.readInt();
					int colFirst = reader.readInt();
					int colLast = reader.readInt();
					info.rangesB[i] = new CellRange2(rowTop, colFirst, rowBottom, colLast);
				}
			}
            if(fCrfx) {
				int cAddedfmls = reader.readInt();
				// Each entry has a 12-byte header: an ignored int and two sizes. Only the first
				// formula is parsed and the second is skipped. An entry whose first size is 0
				// leaves null in its slot.
				info.shapes = new ArrayFormula[checkedCount(reader, cAddedfmls, 12)];
				for (int i = 0; i < cAddedfmls; i++) {
					reader.readInt();
					int cbFmla1 = reader.readInt();
					int cbFmla2 = reader.readInt();
					if(cbFmla1 > 0) {
						byte[] data = reader.readBytes(cbFmla1);
						// parseFormulaBytes leaves the reader where the codec stopped, so any
						// second formula is skipped from that point.
						info.shapes[i] = parseFormulaBytes(null, data, 0, 0, 0);
					}
					if(cbFmla2 > 0) {
						reader.skipBytes(cbFmla2);
					}
				}
            }
            if(fAddCol) {
				// The text length is a 2-byte count read just before the text.
				info.text = reader.readStringData((RichString)null, 0, (int) reader.readShort()).toString();
            }
		}
		return info;
    }

	/**
	 * Reads the same flagged layout as readExtensionBlock through this object's reader, for
	 * records whose contents are consumed but not kept.
	 */
	public int readExtensionsFromReader() throws IOException, XlsException {
		int chunkStart = reader.available();
		if(chunkStart < 4) {
			return 0;
		}

		int xlS                    = reader.readInt();
			boolean overrideSort = (xlS&0x0001) != 0;
			boolean useSortOnDblClk = (xlS&0x0002) != 0;
			boolean saveFormattingForModifiedTables = (xlS&0x0004) != 0;
			boolean markTableAsSavedWithRecord = (xlS&0x0008) != 0;

		SheetBlockInfo info = new SheetBlockInfo();
		if (overrideSort)
		{
			int numRefs = reader.readInt();
			reader.readInt();
			// Counts are checked against the remaining bytes before the arrays are sized, as in
			// readExtensionBlock.
			info.rangesA = new CellRange2[checkedCount(reader, numRefs, 16)];
			for (int i = 0; i < numRefs; i++)
			{
				int rowTop = reader.readInt();
				int rowBottom = reader.readInt();
				int colFirst = reader.readInt();
				int colLast = reader.readInt();
				info.rangesA[i] = new CellRange2(rowTop, colFirst, rowBottom, colLast);
			}
		}
		if (useSortOnDblClk)
		{
			reader.readInt();
			reader.readInt();
			int crfx = reader.readInt();
			info.rangesB = new CellRange2[checkedCount(reader, crfx, 16)];
			for (int i = 0; i < crfx; i++)
			{
				int rowTop = reader.readInt();
				int rowBottom = reader.readInt();
				int colFirst = reader.readInt();
				int colLast = reader.readInt();
				info.rangesB[i] = new CellRange2(rowTop, colFirst, rowBottom, colLast);
			}

		}
		if (saveFormattingForModifiedTables)
		{
			int numDxf = reader.readInt();
			// Same layout as in readExtensionBlock. Here the formula is parsed from the copied
			// bytes at offset 0, so the reader's position is not reset by the codec.
			info.shapes = new DrawObject[checkedCount(reader, numDxf, 12)];
			for (int i = 0; i < numDxf; i++)
			{
				reader.readInt();
				int cbFmla = reader.readInt();
				int cbFmla2 = reader.readInt();
				if (cbFmla > 0)
				{
					byte[] data = reader.readBytes(cbFmla);
			    	// The length is also passed as the available size for the codec.
			    	info.shapes[i] = defaultStyle.parseFormula(data, 0, cbFmla, cbFmla, null, 0, 0, 0);
				}
				if (cbFmla2 > 0)
				{
					reader.skipBytes(cbFmla2);
				}
			}
		}
		if (markTableAsSavedWithRecord)
		{
			short sid = reader.readShort();
			// The length passed is twice the stored short.
			reader.readStringData((RichString)null,0, sid * 2);
		}
		// Always returns 0; the parsed ranges and formulas are not kept.
		return 0;
	}

	/**
	 * Rejects negative counts and counts that could not fit in the unread part of the record,
	 * before any array is sized from them. With 40 bytes remaining and 16-byte entries, at most 2
	 * entries pass (40 / 16 = 2 by integer division).
	 */
	private static int checkedCount(RecordReader in, int count, int entrySize) throws IOException {
		if (count < 0 || count > in.available() / entrySize) {
			throw new IOException("Invalid entry count in record: " + count);
		}
		return count;
	}

	private DrawObject readSheetFormula(SheetImpl sheet) throws XlsException, IOException {
		// The size comes first, as a 4-byte int.
		int cbFmla = reader.readInt();
		// 0xFFFFFFFF is -1 as an int; both -1 and 0 mean there is no formula.
		if (cbFmla == 0xFFFFFFFF || cbFmla == 0)
			return null;
		byte[] data = reader.readBytes(cbFmla);
		// Parsed with row and column 0.
		DrawObject f = parseFormulaBytes(sheet, data, 0, 0, 0);
		return f;
	}

	/**
	 * Only the length of data is used: readBytes has already moved the reader past those bytes, so
	 * parsing restarts in the reader's own buffer at position minus that length. For example,
	 * position 120 and a 20-byte formula parse from 100. The reader then resumes wherever the
	 * codec stopped.
	 */
	private DrawObject parseFormulaBytes(SheetImpl sheet, byte[] data, int row, int col, int options) {
		int dataLen = data.length;
		// The available size passed includes the formula bytes again, since readBytes has already
		// moved past them.
		DrawObject f = defaultStyle.parseFormula(reader.data, reader.position-dataLen, dataLen, reader.available()+dataLen, sheet, row, col, options);
		// The codec's end position wins over position plus length, so the bytes the codec consumes
		// decide where the next field starts.
		reader.position = defaultStyle.getParsedEnd();
		return f;
	}

	/**
	 * The caller supplies the size and the reader is already at the first formula byte; a size of
	 * 0 returns null without moving.
	 */
	private DrawObject parseFormulaAt(SheetImpl sheet, int cbFmla, int row, int col, int options) {
		if (cbFmla == 0) {
			return null;
		}
		byte[] buffer = reader.data;
		int availableSize = reader.available();
		// Parses in place from the reader's buffer at its current position, then moves the reader
		// to the codec's end.
		DrawObject f = defaultStyle.parseFormula(buffer, reader.position, cbFmla, availableSize, sheet, row, col, options);
		reader.position = defaultStyle.getParsedEnd();
		return f;
	}

	private DrawObject parseFormulaSized(SheetImpl sheet, int row, int col, int options) throws XlsException, IOException {
		if(row == 337 && col == 0) {
			col = 0;
		}
		// For example, a size of 12 parses the 12 bytes after the size field, and the reader
		// resumes where the codec stopped.
		int cbFmla = reader.readInt();
		if(cbFmla == 0) {
			return null;
		}
		DrawObject f = defaultStyle.parseFormula(reader.data, reader.position, cbFmla, reader.available(), sheet, row, col, options);
		reader.position = defaultStyle.getParsedEnd();
		return f;
	}

	/**
	 * Parses from the given reader, but uses this object's codec to find where the formula ends.
	 */
	private DrawObject parseFormulaFrom(RecordReader reader, SheetImpl sheet, int row, int col, int options) throws XlsException, IOException {
		// Unlike parseFormulaSized, this does not filter a size of 0; it is passed on to the
		// codec.
		int cbFmla = reader.readInt();
		DrawObject f = defaultStyle.parseFormula(reader.data, reader.position, cbFmla, reader.available(), sheet, row, col, options);
		// The position is set on the reader passed in, not on this object's reader.
		reader.position = defaultStyle.getParsedEnd();
		return f;
	}

    /**
     * One ScopeHolder per column, set for each column that an array or shared formula covers. It
     * is reset to empty at the start of every worksheet, and readFormulaCell looks cells up in it
     * by column.
     */
    private ScopeHolder[] scopes;

    /**
     * Reads one defined-name record into name slot sheetIndex2 and returns the next slot, so names
     * fill slots 0, 1, 2 in record order.
     */
    private int readDefinedName(int sheetIndex2)
            throws XlsException, IOException
    {
        Workbook workbook = workbook2;
        // Name formulas are parsed against sheet 0.
        SheetImpl sheet = workbook2.getSheetAt(0);

        // The name's flag word, decoded further down.
        int v = reader.readInt();
        reader.readByte();
        // A scope sheet index. A value of 0 or more ties the name to that sheet, while -1 leaves
        // it at workbook level.
        int sheetIndex = reader.readInt();
        String name = reader.readString();
        if (name.equals("TabSBF"))
            sheetIndex = sheetIndex + 1 - 1;
        // The formula is a sized block parsed at row and column 0; a size of 0 leaves the name
        // without a formula.
        DrawObject formel = parseFormulaSized(sheet, 0, 0, 0);
        String formel2 = null;
        if (formel != null)
            formel2 = formulaToString(formel);
        // An optional comment that follows the formula.
        String comment = reader.readNullableString();
        // For example, flags 0x21 mark the name hidden and built-in.
        boolean hidden = (v & 1) != 0;
        boolean function = (v & 2) != 0;
        boolean builtin = (v & 0x20) != 0;
        boolean useCustomMenu = (v & 8) != 0;
        boolean compiled = (v & 0x10) != 0;
        boolean procedure = (v & 4) != 0;
        // Bits 6 to 10; flags 0x80 give function group 2.
        int functionGroup = (v >> 6) & 0x1f;
        boolean xml = (v & 0x8000) != 0;
        boolean multithreadUnsafe = (v & 0x10000) != 0;
        boolean complex = (v & 0x20000) != 0;
        // Built-in names with the menu flag may carry four length-prefixed texts. They are read
        // only when more than 16 bytes remain, and then discarded.
        if (useCustomMenu && builtin)
        {
            if (reader.available() > 16)
            {
                int l = reader.readInt();
                reader.readStringData((RichString)null, 0, l);

                l = reader.readInt();
                reader.readStringData((RichString)null, 0, l);

                l = reader.readInt();
                reader.readStringData((RichString)null, 0, l);

                l = reader.readInt();
                reader.readStringData((RichString)null, 0, l);
            }
        }
        String cleanName = "";

        cleanName = name.toString();
        // The "_xlnm." prefix is cut off, so "_xlnm.Print_Area" is stored as "Print_Area".
        if (cleanName.startsWith("_xlnm."))
            cleanName = cleanName.substring(6);
        try
        {
            if (formel2 == null || formel2.indexOf("#REF") != -1)
            {
                String cleanName2 = "#REF!";
            }
            if (cleanName.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON"))
            {
                int xxx = 0;
                xxx++;
            }
            // The slot is taken before it is filled, and the post-increment makes the returned
            // value one past it.
            DefinedName dName = workbook.getOrCreateName(sheetIndex2++);
            dName.setFormula(formel);
            dName.setName(cleanName);
            if (comment != null)
                dName.comment = comment;
            dName.setProcedure(procedure);
            dName.setHidden(hidden);
            dName.setFunction(function);
            dName.setBuiltin(builtin);
            dName.setFunctionGroup(functionGroup);
            dName.setExtended(useCustomMenu);
            dName.setComplex(complex);
            dName.compiled = compiled;
            if (sheetIndex > -1)
            {
                dName.sheet = workbook.getSheetAt(sheetIndex);
            }
        }
        catch (Exception dnex)
        {
            // A failure while filling the name is printed. The slot counter has already advanced,
            // so the next name goes to the next slot.
            dnex.printStackTrace();
        }
        return sheetIndex2;
    }

    /**
     * Reads the workbook part in one of two passes and returns the sheet part paths in sheet
     * order. It returns null when the part failed or held no 0x90 record, which is always the case
     * in the second pass.
     */
    private String[] readWorkbook(Hashtable h, boolean useArrayFormulas)
    {
        String[] sheetNames2;
        // Sized to the number of relationships; the 0x90 record later trims it to the sheets
        // actually found.
        String[] sheetNames = new String[h.size()];
        int definedNameIndex = 0;
        String[] sheetNames3 = null;
        int i = 0;

        // Sheets are created at consecutive indexes, in the order of their 0x9C records.
        int sheetIndex2 = 0;
        Workbook workbook = workbook2;
        // The external link map is cleared only in the first pass; 0x163 records fill it again.
        if (useArrayFormulas)
            replacements = null;
        try
        {
            // Each pass opens the workbook part afresh from its start.
            sharedStringsStream = packageStore.openPart("/xl/workbook.bin");
            reader.setInputStream(sharedStringsStream);
            int recordType;
            while (true)
            {
                reader.nextRecord();
                recordType = reader.getRecordType();
                if (recordType == -1)
                    break;
                // one pass reads only the defined names, the other pass everything else
                if (((useArrayFormulas && recordType == 0x27) ||
                    (!useArrayFormulas && recordType != 0x27)))
                {
                    continue;
                }

                switch (recordType)
                {
                    case 0x10:
                    case 0x25:
                    case 0x26:
                    case 0x83:
                    case 0x84:
                    case 0x87:
                    case 0x88:
                    case 0x8F:
                    case 0x161:
                    case 0x162:
                    case 0x229:
                    case 0x29a:
                    case 0x29b:
                    case 0x42e:
                    case 0x42f:
                    case 0x431:
                    case 0x82B:
                    case 0xC00:
                    case 0xC01:
                    case 0x13E7:
                    case 0x13E8:
                    case 0x13E9:
                        {
                            break;
                        }
                    case 0x23:
                        reader.readInt();  //not used
                        reader.stopped = true;
                        break;
                    case 0x24:
                        reader.stopped = false;
                        break;
                    case 0x27:
                        // The slot index carries from one defined-name record to the next.
                        definedNameIndex = readDefinedName(definedNameIndex);
                        break;
                    case 0x80:
                        {
                            // The GUID is followed by four strings, stored as app name, last
                            // edited, lowest edited and build, in that order.
                            Uuid uuid = reader.readGuid();
                            String v1 = reader.readString();
                            String v2 = reader.readString();
                            String v3 = reader.readString();
                            String v4 = reader.readString();
                            Workbook.AppVersion version = workbook.getAppInfo();
                            version.rupBuild = v4;
                            version.lowestEdited = v3;
                            version.lastEdited = v2;
                            version.appName = v1;
                            version.versionInfo = new Guid(uuid.value);
                            break;
                        }
                    case 0x90:
                        {
                            // Copies the i sheet paths found so far, so this record must come
                            // after the 0x9C records.
                            sheetNames2 = new String[i];
                            for (int i2 = 0; i2 < i; i2++)
                                sheetNames2[i2] = sheetNames[i2];
                            sheetNames3 = sheetNames2;
                            break;
                        }
                    case 0x99:
                        {
                            // A flag word, the active tab and a length-prefixed code name.
                            int v = reader.readInt();
                            int initiallyActive = reader.readInt();
                            int len = reader.readInt();
                            TextBuffer workbookCodeName = reader.readStringData((RichString)null, 0, len);
                            if (workbookCodeName != null && workbookCodeName.length() > 0)
                                workbook.setCodeName(workbookCodeName.toString());
                            boolean date1904 = (v & 0x1) != 0;
                            boolean horizontalScroll = (v & 0x4) != 0;
                            boolean showTabs = (v & 0x8) != 0;
                            boolean grp = (v & 0x10) != 0;
                            boolean visibilityTabs = (v & 0x20) != 0;
                            boolean fullScreen2 = (v & 0x40) != 0;
                            boolean min = (v & 0x80) != 0;
                            int weightates = (v >> 8) & 0x3;
                            boolean useStyles = (v & 0x400) != 0;
                            boolean showXBox = (v & 0x800) != 0;
                            boolean showOverflow = (v & 0x1000) != 0;
                            int localeLang = (v & 0x6000) >> 12;
                            boolean showSVG = (v & 0x8000) != 0;
                            boolean backupOverflowCells = (v & 0x10000) != 0;
                            boolean usePreciseAPI = (v & 0x40000) != 0;
                            // Only four bits are applied: 0x1 to date1904, 0x8 to
                            // showHorizontalScroll, 0x400 to fullScreen and 0x20 to showTabs.
                            workbook.setDate1904(date1904);
                            workbook.showHorizontalScroll = showTabs;
                            workbook.fullScreen = useStyles;
                            workbook.showTabs = visibilityTabs;
                            workbook.activeTab = initiallyActive;
                            break;
                        }
                    case 0x9A:
                        {
                            reader.readByte();
                            break;
                        }
                    case 0x9B:
                        {
                            reader.readByte();
                            break;
                        }
                    case 0x9C:
                        {
                            // Sheet state, sheet id, relationship id and name, in that order.
                            int sheetState = reader.readInt();
                            int sheetId = reader.readInt();
                            String rId = reader.readString();
                            String sheetName2 = reader.readString();
                            Relationship rel = (Relationship) h.get(rId);
                            // An rId missing from the table gives a null relationship, so this
                            // call throws and the catch ends the pass.
                            String sname = rel.getId();
                            String path = "xl/";
                            // The target is resolved against "xl/" and kept as the sheet path at
                            // slot i.
                            sname = resolvePartPath(path, sname);
                            sheetNames[i] = sname;
                            String tRel = rel.getType();
                            // With no relationship type, neither i nor the sheet index advances,
                            // and the next sheet record writes over the same slot.
                            if (tRel != null)
                            {
                                SheetImpl isheet = workbook.ensureSheet(sheetIndex2++, (Marker)null);
                                isheet.setRowTitle(sheetName2, false, false);
                                isheet.setHiddenState((short)sheetState);
                                // A chart sheet gets a placeholder chart. readDrawing later
                                // removes it once the sheet's drawing adds more objects.
                                if (tRel.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"))
                                {
                                    TextRun cSheet = new TextRun(isheet, new ControlAnchor());
                                    isheet.getDrawingContainer().add(cSheet);
                                    isheet.resetSheet();
                                }
                                else if(tRel.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/dialogsheet"))
                                    isheet.setSheetType((short)4);
                                else if(
                                    tRel.equals("http://schemas.microsoft.com/office/2006/relationships/xlMacrosheet") ||
                                    tRel.equals("http://schemas.microsoft.com/office/2006/relationships/xlIntlMacrosheet"))
                                {
                                    // Both macro sheet relationship kinds set type 2, while a
                                    // dialog sheet gets type 4.
                                    isheet.setSheetType((short)2);
                                }
                                // The record's sheet id is stored in firstPageNumber.
                                isheet.firstPageNumber = sheetId;
                                i++;
                            }
                            break;
                        }
                    case 0x9D:
                        {
                            // Calc id, recalc mode, a skipped int, the iteration delta, a skipped
                            // int and two flag bytes.
                            int v = reader.readInt();
                            int manualRecalc = reader.readInt();
                            reader.readInt();
                            double v2 = reader.readDouble();
                            reader.readInt();
                            byte v0 = reader.readByte();
                            byte v1 = reader.readByte();
                            boolean calcOnLoad = (v0 & 0x1) != 0;
                            boolean updateExtRefs = (v0 & 0x2) != 0;
                            boolean iterative = (v0 & 0x4) != 0;
                            boolean useFullPrecision = (v0 & 0x8) != 0;
                            boolean fullCalcOnLoad = (v0 & 0x10) != 0;
                            boolean saveWithValsOnUpdate = (v0 & 0x20) != 0;
                            boolean pointBased = (v0 & 0x40) != 0;
                            boolean saveCalculation = (v0 & 0x80) != 0;
                            boolean pivotTablesNeedRecalculation = (v1 & 0x1) != 0;
                            Workbook.CalcSettings calcSettings = workbook.getCalcInfo();
                            calcSettings.calcId = v;
                            calcSettings.pointBased = pointBased;
                            calcSettings.forceFullCalc = calcOnLoad;
                            // Automatic calculation is set when the second int is nonzero.
                            workbook.setAutoCalc(manualRecalc != 0);
                            calcSettings.calcOnSave = saveWithValsOnUpdate;
                            // needsRecalc follows the same 0x20 bit as calcOnSave.
                            workbook.needsRecalc = saveWithValsOnUpdate;
                            calcSettings.fullPrecision = useFullPrecision;
                            workbook.setIterate(iterative);
                            workbook.setIterationDelta(v2);
                            break;
                        }
                    case 0x9E:
                        {
                            int x = reader.readInt();
                            int y = reader.readInt();
                            int width = reader.readInt();
                            int height = reader.readInt();
                            int tabRatio = reader.readInt();
                            int visibility = reader.readInt();
                            int min = reader.readInt();
                            byte flags = reader.readByte();
                            boolean min4 = (flags & 0x4) != 0;
                            boolean min1 = (flags & 0x20) != 0;
                            // Width and height are added to the origin to give the far corner, and
                            // the tab ratio is divided by 1000, so 600 becomes 0.6.
                            workbook.getDefaultView().setState(x, y, x + width, y + height, min, visibility, tabRatio / 1000.0, false, min4, (short)(min1 ? 1 : 0));
                            break;
                        }
                    case 0x163:
                        {
                            int len = reader.readInt();
                            String s2 = reader.readStringData((RichString)null, 0, len).toString();
                            // The length-prefixed text is a relationship id; the returned map of
                            // linked book paths replaces replacements.
                            replacements = readSheetRelations(s2, h);
                            break;
                        }
                    case 0x165:
                        {
                            boolean v = true;
                            // The self reference lists only the sheets that exist when this record
                            // is read.
                            String sheetName = workbook.getBookName();
                            int snl = workbook.getSheetCount();
                            String[] sheetNames5 = new String[snl];
                            for (int i2 = 0; i2 < snl; i2++)
                            {
                                sheetNames5[i2] = workbook.getSheetAt(i2).getName();
                            }
                            defaultStyle.addExternBook(v, false, sheetName, sheetNames5);
                            break;
                        }
                    case 0x166:
                        {
                            // Registers an extern book with a one-character name of code 0 and no
                            // sheet names.
                            defaultStyle.addExternBook(false, false, (char)0+"", null);
                            break;
                        }
                    case 0x169:
                        {
                            String name = reader.readString();
                            defaultStyle.addAddinFunction(name, false, -1);
                            break;
                        }
                    case 0x16a:
                        {
                            // A count followed by that many triples of ints, each passed to the
                            // codec with the count and its index.
                            int l2 = reader.readInt();
                            for (int i2 = 0; i2 < l2; i2++)
                            {
                                int l1 = reader.readInt();
                                int id2 = reader.readInt();
                                int l4 = reader.readInt();
                                defaultStyle.addName(l2, i2, l1, id2, l4);
                            }
                            break;
                        }
                    case 0x180:
                          readDataTables(workbook, h, false);
                    break;
                    case 0x18d:
                    {
                        // The raw bytes are kept on the workbook and also parsed by readSettings.
                        byte[] b = reader.readRecordData(0x18d);
                        workbook2.customData.put("UserBookViewb", b);
                        readSettings(b);
                        break;
                    }
                    case 0x216:
                        {
                            // The first short is kept as the password key when protection applies.
                            short minimumOOXMVersion = reader.readShort();
                            reader.readShort();
                            short v = reader.readShort();
                            boolean write = (v & 0x1) != 0;
                            boolean cryptProvider = (v & 0x2) != 0;
                            boolean algorithm = (v & 0x4) != 0;
                            if (write || cryptProvider)
                            {
                                // For example, a flags short of 3 sets both bits and passes
                                // 0xC0000000.
                                int flags = 0;
                                flags |= write ? Integer.MIN_VALUE : 0;
                                flags |= cryptProvider ? 0x40000000 : 0;
                                workbook.protectStructure(true, null, flags);
                                workbook.passwordKey = minimumOOXMVersion;
                            }
                            break;
                        }
                    case 0x224:
                    {
                        short flags = reader.readShort();
                        reader.readShort();
                        int len = reader.readInt();
                        // The text is kept as the author only when it is not empty.
                        TextBuffer docInfo = reader.readStringData((RichString)null, 0, len);
                        if (docInfo != null && docInfo.length() > 0)
                        {
                            Workbook.SecurityInfo sInfo = workbook.docInfo;
                            // The security info is created on first use, by this record or by
                            // 0x2A4.
                            if (sInfo == null)
                                sInfo = workbook.docInfo = workbook.getSecurityInfo();
                            sInfo.author = docInfo.toString();
                            sInfo.flags = flags;
                        }

                        break;
                    }
                    case 0x298:
                        {
                            reader.readByte();
                            break;
                        }
                    case 0x299:
                        {
                            reader.readString();
                            break;
                        }
                    case 0x2A4:
                        {
                            // Spin count, a skipped short, author text, hash bytes, salt bytes and
                            // the hash algorithm name, in that order.
                            int spinCount = reader.readInt();
                            reader.readShort();
                            int len = reader.readInt();
                            TextBuffer docInfo = reader.readStringData((RichString)null, 0, len);
                            if (docInfo != null && docInfo.length() > 0)
                            {
                                Workbook.SecurityInfo sInfo = workbook.docInfo;
                                if (sInfo == null)
                                    sInfo = workbook.docInfo = workbook.getSecurityInfo();
                                sInfo.author = docInfo.toString();
                            }
                            // Each byte block is checked against the record's remaining length
                            // before it is read.
                            byte[] hashValue = readLengthPrefixedBytes();
                            workbook.hashValue = hashValue;
                            byte[] salt = readLengthPrefixedBytes();
                            workbook.salt = salt;
                            len = reader.readInt();
                            String hashAlgorithm = reader.readStringData((RichString)null, 0, len).toString();
                            workbook.hashAlgorithm = hashAlgorithm;
                            workbook.spinCount = spinCount;
                            break;
                        }
                    case 0x430:
                    {
                        // The extension block's text is the relationship id of the shared part to
                        // load.
                        loadSharedPart(workbook, readExtensionBlock(reader).text, h);
                        break;
                    }
                    case 0x459:
                        readDataTables(workbook, h, true);
                    break;
                    case 0x45D:
                        {
                            // The fields are read to move past them; none is kept.
                            reader.readInt();
                            byte flags3 = reader.readByte();
                            boolean v = (flags3 & 0x1) != 0;
                            reader.readInt();
                            reader.readInt();
                            break;
                        }

                    case 0x817:
                        {

                            String cp = reader.readString();
                            workbook.codePage = cp;
                            break;
                        }
                    default:
                        {
                            reader.printRecordId(recordType);
                            break;
                        }
                }
            }

            // The finally block still clears the stream field after this return.
            return sheetNames3;
        }
        catch (Exception ex)
        {
            // Any exception is printed and ends the pass with null, which the first-pass caller
            // turns into an IOException.
            ex.printStackTrace();
        }
        finally
        {
            sharedStringsStream = null;
        }
        return null;
    }

    /**
     * Reads the sheet properties record: flags, a byte, the tab color, two ints and a
     * length-prefixed code name.
     */
    private void readPageSetup(SheetImpl sheet)
            throws XlsException, IOException
    {
        SheetImpl.SheetFlags format = sheet.createFormatter();
        short printFlags = reader.readShort();
        Byte pageStartNumbers = reader.readByte();
        RgbColor tabColor = readColor();
        int rotation = reader.readInt();
        int freeFormWidth = reader.readInt();
        int len = reader.readInt();
        TextBuffer chartSheetCodeName = reader.readStringData((RichString)null, 0, len);
        // A clear 0x40 bit puts row summaries before detail and sets the row flag, and a clear
        // 0x80 bit does the same for columns. So flags 0x40 give rows false and columns true.
        boolean expandable = (printFlags & 0x40) == 0;
        sheet.rowInfo.summaryBeforeDetail = expandable;
        if (expandable)
            format.setRowHeightSet(true);
        expandable = (printFlags & 0x80) == 0;
        sheet.colInfo.summaryBeforeDetail = expandable;
        if (expandable)
            format.setColWidthSet(true);
        // Bit 0x100 is the fit-to-page print flag.
        boolean fitToPage = (printFlags & 0x100) != 0;
        sheet.getPrintInfo().setPrintFlag(fitToPage);
        if (chartSheetCodeName != null)
        {
            sheet.setCodeNameRaw(chartSheetCodeName.toString());
        }
        // The tab color is applied only when its palette index is not 0.
        if (tabColor.getIndex() != 0)
            sheet.setPrintSettings(tabColor);

    }

    /**
     * Reads a sheet view record: flags, view type, top-left cell, zoom values and skipped fields,
     * in a fixed order.
     */
    private void readSheetView(SheetImpl sheet)
            throws XlsException, IOException
    {
        short v = reader.readShort();
        int viewType = reader.readInt();
        int topRow = reader.readInt();
        int leftColumn = reader.readInt();
        reader.readInt();
        short zoom = reader.readShort();
        reader.readShort();
        short normalZoom = reader.readShort();
        short pageZoom = reader.readShort();
        reader.readInt();

        boolean grid = (v & 0x1) != 0;
        boolean rowCol = (v & 0x2) != 0;
        boolean formulas = (v & 0x4) != 0;
        boolean groups = (v & 0x8) != 0;
        boolean zooms = (v & 0x10) != 0;
        boolean rightToLeft = (v & 0x20) != 0;
        boolean tabs = (v & 0x40) != 0;
        boolean selected = (v & 0x100) != 0;
        boolean active = (v & 0x200) != 0;

        int initialZoomValue = 100;
        SheetViewInfo sva = sheet.getAnnotationList();
        // The decoded flags are passed in the order applySplit takes them, along with the top row
        // and left column.
        sva.applySplit(rowCol, formulas, groups, false, zooms, active, rightToLeft, selected, false, tabs, topRow, leftColumn, null);
        // Both header visibilities follow the 0x8 bit.
        sheet.setRowHeaderVisible(groups);
        sheet.setColHeaderVisible(groups);
        // A zoom of 100 is not stored.
        if (zoom != initialZoomValue)
            sva.setZoom(zoom);
        boolean pLayout = viewType == 2;
        boolean cLayout = viewType == 1;
        // Because initialZoomValue is 100, both zoom calls always run; the view type only decides
        // their second argument.
        if (cLayout || initialZoomValue != 0)
            sva.setNormalZoom(normalZoom, cLayout);
        if (pLayout || initialZoomValue != 0)
            sva.setPageZoom(pageZoom, pLayout);
    }

    /**
     * Reads a selection record: the pane, the active cell, a skipped int and a counted list of
     * ranges.
     */
    private void readMergedCells(SheetImpl sheet)
            throws XlsException, IOException
    {
        SheetViewInfo sva = sheet.getAnnotationList();
        int activePane = reader.readInt();
        int r = reader.readInt();
        int c = reader.readInt();
        reader.readInt(); //not used
        PaneSelection ps = sva.getPaneSelection(activePane);
        ps.setActiveCell(r, c);
        int num = reader.readInt();
        int r1, r2, c1, c2;
        DisplayOptions selection = sva.getDisplayOptions();
        // Ranges come as first row, last row, first column, last column. The first sets the
        // display area with the active cell, and the rest are added to it.
        for (int i = 0; i < num; i++)
        {
            r1 = reader.readInt();
            r2 = reader.readInt();
            c1 = reader.readInt();
            c2 = reader.readInt();
            ps.addSelection(r1, r2, c1, c2);
            if (i == 0)
                selection.setArea(r1, c1, r2, c2, r, c, r, c);
            else
                selection.add(new CellRange2(r1, c1, r2, c2));
        }
    }

    /**
     * Reads a pane record: two doubles, three ints and a flag byte.
     */
    private void readDrawingAnchor(SheetImpl sheet)
            throws XlsException, IOException
    {
        SheetViewInfo sva = sheet.getAnnotationList();
        double left = reader.readDouble();
        double top = reader.readDouble();
        int p1 = reader.readInt();
        int p2 = reader.readInt();
        int p3 = reader.readInt();
        Byte b = reader.readByte();
        // Either of the two low bits marks the pane frozen, while only 0x2 marks frozen panes. The
        // two doubles are truncated to int.
        boolean frozen = (b.byteValue() & 0x1) != 0 || (b.byteValue() & 0x2) != 0;
        boolean freezePanes = (b.byteValue() & 0x2) != 0;
        sva.applyPaneSplit(frozen, freezePanes, (int)left, (int)top, p1, p2, p3);
    }

    /**
     * Reads the sheet format record: default column width, row height and flags.
     */
    private void readColumnWidth(SheetImpl sheet)
            throws XlsException, IOException
    {
        SheetImpl.SheetFlags format = sheet.createFormatter();
        int c1 = reader.readInt();
        short charWidth = reader.readShort();
        short height = reader.readShort();
        short flags = reader.readShort();
        byte reserved1 = reader.readByte();
        byte reserved2 = reader.readByte();
        boolean defCol = (flags & 0x1) != 0;
        boolean hidden = (flags & 0x2) != 0;
        boolean checked = (flags & 0x4) != 0;
        boolean autoBestFit = (flags & 0x8) != 0;
        // A custom row height is flagged when bit 0x1 is clear.
        format.setCustomRowHeight(!defCol);
        if (c1 != -1)
        {
            format.setDefaultColWidth(c1);
            sheet.zoomScale = (int)charWidth;
        }
        else
        {
            sheet.zoomScale = (int)charWidth;
            // With no explicit width, one is derived from charWidth: 8 gives (8 +
            // 0.7142857142857143) × 256 = 2230.86, stored as 2230.
            format.setDefaultColWidth((int)((charWidth + 0.7142857142857143) * 256.0));
        }
        format.setDefaultRowHeight(height);
        if (hidden)
        {
            // The hidden bit hides the range 0 to 0xFFFFF where it is visible and sets
            // gridlinesVisible.
            sheet.setHiddenIfVisible(0, 0xFFFFF,  true);
            sheet.gridlinesVisible = true;
        }
    }

    /**
     * Reads the sheet protection record: a password hash and sixteen ints, each of which counts as
     * true only when it equals 1.
     */
    private void readSheetOptions(SheetImpl sheet)
            throws XlsException, IOException
    {
        short passwordHash = reader.readShort();
        int protectedFlag = reader.readInt();
        int objects = reader.readInt();
        int scenarios = reader.readInt();
        int formatCells = reader.readInt();
        int formatColumns = reader.readInt();
        int formatRows = reader.readInt();
        int insertColumns = reader.readInt();
        int insertRows = reader.readInt();
        int insertHyperlinks = reader.readInt();
        int deleteColumns = reader.readInt();
        int deleteRows = reader.readInt();
        int selLockedCells = reader.readInt();
        int sort = reader.readInt();
        int autoFilter = reader.readInt();
        int pivotTables = reader.readInt();
        int selUnlockedCells = reader.readInt();
        SheetImpl.SheetFlags format = sheet.createFormatter();
        format.setFormatCells(formatCells == 1);
        format.setFormatColumns(formatColumns == 1);
        format.setFormatRows(formatRows == 1);
        format.setInsertColumns(insertColumns == 1);
        format.setInsertRows(insertRows == 1);
        format.setInsertHyperlinks(insertHyperlinks == 1);
        format.setDeleteColumns(deleteColumns == 1);
        format.setDeleteRows(deleteRows == 1);
        format.setSort(sort == 1);
        format.setAutoFilter(autoFilter == 1);
        format.setPivotTables(pivotTables == 1);
        format.setObjects(objects == 1);
        format.setScenarios(scenarios == 1);
        boolean selLock = selLockedCells == 1;
        format.setSelectLockedCells(selLock);
        boolean selUnlock = selUnlockedCells == 1;
        format.setSelectUnlockedCells(selUnlock);
        format.setPasswordHash(passwordHash);
        format.setProtectedFlag(protectedFlag == 1);
        // Under protection, objects and scenarios are turned off again unless their field is 1.
        if (format.isProtectedFlag())        {
            if (objects != 1)
                format.setObjects(false);
            if (scenarios != 1)
                format.setScenarios(false);
        }
    }

    /**
     * Reads a row record, applies its style, height and outline level, and returns the row index,
     * which the caller keeps as the current row.
     */
    private int readRow(SheetImpl sheet) throws XlsException, IOException
    {
        int r = reader.readInt();
        int styleIndex = reader.readInt();
        short height = reader.readShort();
        reader.readByte();
        byte rowFlags = reader.readByte();
        reader.readByte();
        // A count of int pairs. The outline level is the largest second int, so pairs (0,2) and
        // (0,1) give 2.
        int rightBlock = reader.readInt();
        int outlineLevel = 0;
        for (int i = 0; i < rightBlock; i++)
        {
            reader.readInt();
            int level = reader.readInt();
            outlineLevel = outlineLevel > level ? outlineLevel : level;
        }
        boolean customHeight = (rowFlags & 0x8) != 0;
        boolean formatted = (rowFlags & 0x10) != 0;
        boolean extraSpace = (rowFlags & 0x20) != 0;
        boolean phonticGuide = (rowFlags & 0x40) != 0;
        // ensureSize receives the outline level plus one.
        sheet.getOrCreateRow(r).ensureSize(outlineLevel + 1, false);
        // A row without the 0x10 bit is marked not hidden.
        if (!formatted)
            sheet.rowInfo.setRowHidden(r, r, false);

        boolean overrideDefaultHeight = height == sheet.getDefaultRowHeight();
        overrideDefaultHeight =  !overrideDefaultHeight;
        // The row style is a copy of the cell xf at styleIndex; an index past cellFormats throws
        // and ends the sheet.
        CellData data = workbook2.copyStyle((CellData)cellFormats.get(styleIndex));
        // The third argument is true when the height equals the sheet default, and the fourth when
        // bit 0x20 is clear. The low three flag bits are passed as a number.
        sheet.setRowStyleRange(r, r, !overrideDefaultHeight, !extraSpace,
                height, data, rowFlags & 0x7, customHeight, formatted, 0.0d);
        if (scopes.length <= outlineLevel)
            scopes = (ScopeHolder[])resizeArray(scopes, outlineLevel);
        return r;
    }

    private byte[] readLengthPrefixedBytes()
            throws XlsException, IOException
    {
        // The length is checked against the bytes left in the record before the array is
        // allocated.
        int len = reader.readInt();
        if (len < 0 || len > reader.available())
            throw new IOException("Invalid record length: " + len);
        byte[] data = new byte[len];
        reader.readFully(data, 0, len);
        return data;
    }

    private static Object[] resizeArray(Object[] array, int newLength)
    {
        // The new array keeps the runtime component type, so the caller's cast to ScopeHolder[]
        // holds. It is cut short or padded with null to newLength.
        Object[] newArray = (Object[])Array.newInstance(array.getClass().getComponentType(), newLength);
        System.arraycopy(array, 0, newArray, 0, Math.min(array.length, newLength));
        return newArray;
    }


    /**
     * Reads one cell record of types 1 to 11 and stores it in rowObject at its column, which is
     * returned. Types 8 to 11 also carry a formula.
     */
    private int readFormulaCell(Workbook workbook, SheetImpl sheet, int row, CellRow rowObject, int recordType,
            HashMap<CellRange2, DrawObject> sharedFormulaMap) throws XlsException, IOException {
        int col = reader.readInt();
        // For example, 0x01000005 gives xf index 5.
        int xfRecordIdx = reader.readInt() & 0xFFFFFF;//24 bits: Index to an XF record in the list of XF records

        RecalcEngine calcEngine = workbook.calcEngine();

        //Value
        double fNumber = 0;
        byte fByte = 0;		//bool,error
        int sstIdx = 0;		//String
        TextBuffer sFormula = null;//Formula result which is a String

        DrawObject drw = null;

        // The value layout depends on the type: 2 an RK number, 3 and 11 an error byte, 4 and 10 a
        // boolean byte, 5 and 9 a double, 6 and 8 a string, 7 a shared-string index, and 1 no
        // value.
        if (recordType == 2) {
            fNumber = reader.readRkNumber();	//number result
        } else if (recordType == 3 || recordType == 11) {
            fByte = reader.readByte();
        } else if (recordType == 4 || recordType == 10) {
            fByte = reader.readByte();
        } else if (recordType == 5 || recordType == 9) {
            fNumber = reader.readDouble();	//double result
        } else if (recordType == 6 || recordType == 8) {
            int sLen = reader.readInt();
            sFormula = reader.readStringData((RichString) null, 0, sLen);
            if (sFormula == null) {
                sFormula = new TextBuffer();
            }
        } else if (recordType == 7) {
            sstIdx = reader.readInt();
        }

        // record types 8 to 11 carry a formula
        if (recordType == 8 || recordType == 9
                || recordType == 10 || recordType == 11) {
            if (row==1 && col ==9) {
                row += 0;
            }
            int flags;
            // The formula flag word, read before the formula size.
            flags = reader.readShort();
            boolean bArrayMember = (flags & 0x0002) != 0;

            int formulaLength = reader.readInt();

            //look ahead if the formula belongs to an array or shared formula
            if (reader.peekByte() == 1) {
                reader.readByte();
                reader.readInt();
                reader.readInt();
                reader.readInt();

                // The lookup tries the array or shared formula whose scope covers this cell, then
                // the shared-formula map. A map entry is removed once used, so each cell takes it
                // only once.
                if (scopes.length > col) {
                    ScopeHolder shr = scopes[col];
                    if (shr != null && shr.contains(row, col)) {
                        drw = shr.source;
                    }
                }
                if (drw == null) {
                    //compute region range and search shared formula
                    CellRange2 cr = new CellRange2(row, col);
                    if (sharedFormulaMap.containsKey(cr)) {
                        drw = sharedFormulaMap.get(cr);
                        sharedFormulaMap.remove(cr);
                    }
                }

                if (drw == null) {
                    //not found so far, so read the next record
                    reader.nextRecord();

                    // The record read just above is consumed here. If it is neither 426 nor 427,
                    // its contents stay unread and the worksheet loop never dispatches it.
                    int st = reader.getRecordType();

                    if (st == 426) {
                        int rows = reader.readInt();
                        int rowe = reader.readInt();
                        int cols = reader.readInt();
                        int cole = reader.readInt();

                        reader.readByte();
                        // An array formula: its range, a byte, then the formula parsed at this
                        // cell.
                        drw = parseFormulaSized(sheet, row, col, 24576);

                        // scopes grows to cole + 1, so every covered column has a slot.
                        if (scopes.length <= cole) {
                            ScopeHolder[] shr = new ScopeHolder[cole + 1];
                            if (scopes.length > 0) {
                                System.arraycopy(scopes, 0, shr, 0, scopes.length);
                            }
                            scopes = shr;
                        }
                        drw.draw(calcEngine, rows, cols, rowe, cole);
                        ((ArrayFormula) drw).checkDynamic(workbook);
                        formulaToText(drw, row, col);
                        ScopeHolder shr2 = new ScopeHolder((ArrayFormula) drw,
                                new CellRange2(rows, cols, rowe, cole));
                        for (int cx = cols; cx <= cole; cx++) {
                            scopes[cx] = shr2;
                        }
                    } else if (st == 427) {
                        // A shared formula: its range and formula, registered below for every
                        // other cell of the range.
                        int rows = reader.readInt();
                        int rowe = reader.readInt();
                        int cols = reader.readInt();
                        int cole = reader.readInt();
                        drw = parseFormulaSized(sheet, row, col, 8192);
                        formulaToText(drw, row, col);

                        CellRange2 cx = new CellRange2(rows, cols, rowe, cole);

                        //register all other cells of the range
                        for (int rx = rows; rx <= rowe; rx++) {
                            for (int cxx = cols; cxx <= cole; cxx++) {
                                if (rx != rows || cxx != cols) {
                                    sharedFormulaMap.put(new CellRange2(rx, cxx), drw);
                                }
                            }
                        }
                    } else {
                        reader.getRecordType();
                    }
                }

            } else {
                // A plain formula is parsed in place, using the size read above.
                drw = parseFormulaAt(sheet, formulaLength, row, col, 8192);
            }
        }

        //-----------------------------------------
        CellData x = workbook.copyStyle((CellData) cellFormats.get(xfRecordIdx));
        CellRecord any;
        // Value-only cells get a plain record, while formula cells come from the sheet's factory
        // with the formula attached.
        if (recordType < 8) {
            any = new CellRecord(sheet, x);
        } else {
            any = createCell(sheet, row, col, (ArrayFormula) drw);
            any.setStyle(x);
        }

        if (sFormula == null && (recordType == 6 || recordType == 8)) {
            sFormula = null;
        }

        // A formula cell with no style index whose formula is locked and has a dynamic reference
        // gets style index 1.
        if (drw != null && any.styleIndex == -1) {
            //scope-identify array members
            if (drw.isLocked() && ((ArrayFormula) drw).hasDynamicRef) {
                any.styleIndex = 1;
            }
        }
        //------------------------------------------

        if (recordType == 2) {
            any.setNumber(fNumber);
        } else if (recordType == 3 || recordType == 11) {
            any.setByteValue(fByte);
        } else if (recordType == 4 || recordType == 10) {
            any.setBoolean(fByte != 0);
        } else if (recordType == 5 || recordType == 9) {
            //double
            any.setNumber(fNumber);
        } else if (recordType == 6 || recordType == 8) {
            //String
            any.setText(sFormula);
        } else if (recordType == 7) {
            // A shared string that is rich text is stored as rich text; any other is stored as
            // plain text.
            TextBuffer sst = (TextBuffer) sharedStringList.get(sstIdx);
            if (sst instanceof RichString) {
                any.setRichText((RichString) sst);
            } else {
                any.setText(sst);
            }
        }
        // The row grows to hold the column before the cell is set.
        rowObject.growIfNeeded(col);
        rowObject.setCell(col, any);
        return col;
    }

    /**
     * reads cells from spreadsheet
     * @throws XlsException
     * @throws IOException
     */
    public void readMultiCellRange(Workbook workbook, SheetImpl sheet, int row, CellRow rowObject, int recordType,
            HashMap<CellRange2, DrawObject> sharedFormulaMap) throws XlsException, IOException {

        // The range in first row, last row, first column, last column order, then the formula.
        int rows = reader.readInt();
        int rowe = reader.readInt();
        int cols = reader.readInt();
        int cole = reader.readInt();

        // Parsed relative to the range's top-left cell.
        DrawObject drw = parseFormulaSized(sheet, rows, cols, 0);

        //register all cells except the first
        for (int rx = rows; rx <= rowe; rx++) {
            // Later cell records in the range find this formula in the map instead of parsing
            // their own.
            for (int cxx = cols; cxx <= cole; cxx++) {
                if (rx != rows || cxx != cols) {
                    sharedFormulaMap.put(new CellRange2(rx, cxx), drw);
                }
            }
        }

        //create cells and assign formula
        for (int r = rows; r <= rowe; r++) {
            // Every cell of the range, including the top-left one, gets a cell that shares the
            // same formula object.
            CellRow row2 = sheet.getOrCreateRow(r);
            row2.growIfNeeded(cole);
            for (int cx = cols; cx <= cole; cx++) {
                row2.setCell(cx, createCell(sheet, r, cx, (ArrayFormula) drw));
            }
        }


    }

    //reads multi-cell region by shared formulas
    private void readSharedFormulaRange(Workbook workbook, SheetImpl sheet, int row, CellRow rowObject, int recordType)
            throws XlsException, IOException {

        // Reads an array formula block outside a cell record and spreads it over its range.
        RecalcEngine calcEngine = workbook.calcEngine();

        int rows = reader.readInt();
        int rowe = reader.readInt();
        int cols = reader.readInt();
        int cole = reader.readInt();

        // One byte between the range and the formula is skipped.
        reader.readByte();

        //make shared formula covering range, assign it to all cells in the range
        DrawObject drw = parseFormulaSized(sheet, rows, cols, 16384);

        // scopes grows so that the last column of the range has a slot.
        if (scopes.length <= cole) {
            ScopeHolder[] shr = new ScopeHolder[cole + 1];
            if (scopes.length > 0) {
                System.arraycopy(scopes, 0, shr, 0, scopes.length);
            }
            scopes = shr;
        }
        // The formula is laid over its full range before the scopes point at it.
        drw.draw(calcEngine, rows, cols, rowe, cole);

        ScopeHolder shr2 = new ScopeHolder((ArrayFormula) drw, new CellRange2(rows, cols, rowe, cole));
        // Every column of the range points at the same holder, so cells read later inside it reuse
        // this formula.
        for (int cx = cols; cx <= cole; cx++) {
            scopes[cx] = shr2;

        }


        //create cells and assign formula
        for (int r = rows; r <= rowe; r++) {
            CellRow row2 = sheet.getOrCreateRow(r);
            row2.growIfNeeded(cole);
            for (int cx = cols; cx <= cole; cx++) {


                row2.setCell(cx, createCell(sheet, r, cx, (ArrayFormula) drw));

            }


        }
    }

    private CellRecord createCell(SheetImpl sheet, int row, int col, ArrayFormula drw) {
        // The cell comes from the sheet's factory and carries the formula; setHAlign is given
        // 65535.
        CellRecord cr = sheet.getCellUsingFactory(row, col, false, true, false);
        cr.setArrayFormula(drw);
        cr.setHAlign(65535);

        return cr;
    }

    //reads a link object
    private void readHyperlink(Relationships relSet, SheetImpl sheet) throws XlsException, IOException {

        // The range comes as first row, last row, first column, last column.
        int rf1 = reader.readInt();
        int rl1 = reader.readInt();
        int cf1 = reader.readInt();
        int cl1 = reader.readInt();

        // Four length-prefixed texts follow: a relationship id, a link text used when there is no
        // relationship, a text passed to addHyperlink, and the display text. A length of 0 or less
        // leaves that text null.
        int sLen1 = reader.readInt();
        String s1 = null;
        if (sLen1 > 0) {
            TextBuffer sFormula1 = reader.readStringData((RichString) null, 0, sLen1);
            s1 = sFormula1.toString();
        }
        int sLen2 = reader.readInt();
        String s2 = null;
        if (sLen2 > 0) {
            TextBuffer sFormula1 = reader.readStringData((RichString) null, 0, sLen2);
            s2 = sFormula1.toString();
        }
        int sLen3 = reader.readInt();
        String s3 = null;
        if (sLen3 > 0) {
            TextBuffer sFormula1 = reader.readStringData((RichString) null, 0, sLen3);
            s3 = sFormula1.toString();
        }
        int sLen4 = reader.readInt();
        String s4 = null;
        if (sLen4 > 0) {
            TextBuffer sFormula1 = reader.readStringData((RichString) null, 0, sLen4);
            s4 = sFormula1.toString();
        }

        // Without a relationship, the second text is the link.
        String hlink = s2;
        int level;

        if (s1 != null) {
            //this is the real target
            String rid = relSet.getIdOf(s1);
            hlink = rid;
            if (rid.startsWith("file:///")) {
                hlink = rid.substring("file:///".length());
                level = 3;
            } else if (rid.startsWith("mailto:") || rid.indexOf("://") >= 0) {
                level = 1;
            } else {
                level = 4;
            }
        } else {
            level = 0;
        }

        //decode percent-escaped characters
        hlink = hlink.replaceAll("%20", " ");
        hlink = hlink.replaceAll("%2D", "-");
        // Running last, this turns %25 into %, so "%2520" ends as "%20" rather than a space.
        hlink = hlink.replaceAll("%25", "%");

        // Passed as first row, first column, last row, last column.
        sheet.addHyperlink(rf1, cf1, rl1, cl1, hlink, level, s3).setDisplayText(s4);
    }


    //reads print options
    private void readPrintOptions(SheetImpl sheet) throws XlsException, IOException {
        PrintInfo pts = sheet.getPrintInfo();
        short flags = reader.readShort();

        // For example, flags 0x9 center the print horizontally and print gridlines.
        boolean bPrintGridLines = (flags & 0x0008) != 0;
        boolean bPrintRowColHeaders = (flags & 0x0004) != 0;
        boolean bPrintHorizCentered = (flags & 0x0001) != 0;
        boolean bPrintVertCentered = (flags & 0x0002) != 0;
        boolean printRows = (flags & 0x0010) != 0;

        pts.setHorizCentered(bPrintHorizCentered);
        pts.setPrintHorizCentered(bPrintHorizCentered);
        pts.setVertCentered(bPrintVertCentered);
        pts.setPrintGridLines(bPrintGridLines);
        pts.setPrintRowColHeaders(bPrintRowColHeaders);
    }

    //reader page margins
    private void readPageMargins(SheetImpl sheet) throws XlsException, IOException {
        PrintInfo pts = sheet.getPrintInfo();
        // Six doubles, in the order left, right, top, bottom, header, footer.
        double oLeft = reader.readDouble();
        double oRight = reader.readDouble();
        double oTop = reader.readDouble();
        double oBottom = reader.readDouble();
        double oHeader = reader.readDouble();
        double oFooter = reader.readDouble();
        pts.setBottomMargin(oBottom);
        pts.setFooterMargin(oFooter);
        pts.setHeaderMargin(oHeader);
        {
            pts.setLeftMargin(oLeft);
            pts.setRightMargin(oRight);
            pts.setTopMargin(oTop);
        }
    }
    private void readHeaderFooter(SheetImpl sheet) throws XlsException, IOException {
        PrintInfo pts = sheet.getPrintInfo();
        // An options word read before the six texts.
        short dopts = reader.readShort();


        // Six length-prefixed texts follow. Only the first two are used, as header and footer, and
        // a length of 0 or less reads no text.
        int sLen1 = reader.readInt();
        String s1 = null;
        if (sLen1 > 0) {
            TextBuffer sFormula1 = reader.readStringData((RichString) null, 0, sLen1);
            s1 = sFormula1.toString();
        }

        int sLen2 = reader.readInt();
        String s2 = null;
        if (sLen2 > 0) {
            TextBuffer sFormula1 = reader.readStringData((RichString) null, 0, sLen2);
            s2 = sFormula1.toString();
        }

        int sLen11 = reader.readInt();
        String s11 = null;
        if (sLen11 > 0) {
            TextBuffer sFormula11 = reader.readStringData((RichString) null, 0, sLen11);
            s11 = sFormula11.toString();
        }

        int sLen22 = reader.readInt();
        String s22 = null;
        if (sLen22 > 0) {
            TextBuffer sFormula22 = reader.readStringData((RichString) null, 0, sLen22);
            s22 = sFormula22.toString();
        }

        int sLen3 = reader.readInt();
        String s3 = null;
        if (sLen3 > 0) {
            TextBuffer sFormula1 = reader.readStringData((RichString) null, 0, sLen3);
            s3 = sFormula1.toString();
        }

        int sLen4 = reader.readInt();
        String s4 = null;
        if (sLen4 > 0) {
            TextBuffer sFormula1 = reader.readStringData((RichString) null, 0, sLen4);
            s4 = sFormula1.toString();
        }
        if (s1 != null) {
            pts.setHeader(s1);
        }
        if (s2 != null) {
            pts.setFooter(s2);
        }


    }

    //reader page setup
    private void readSheetProperties(Relationships relSet, SheetImpl sheet) throws XlsException, IOException {
        // Reads a page setup record. The fixed fields come before the length-prefixed relationship
        // id of the printer settings.
        int iPaperSize = reader.readInt();
        int iScaling = reader.readInt();
        int fUsePage = reader.readInt();
        int iVres = reader.readInt();
        short iCopies = reader.readShort();

        short XCaption = reader.readShort();

        int sLen = reader.readInt();
        TextBuffer caption = reader.readStringData((RichString) null, 0, sLen);

        boolean bCommpressed = (XCaption & 0x0001) != 0;
        boolean bDraft = (XCaption & 0x0002) != 0;
        boolean bPrintBlackAndWhite = (XCaption & 0x0004) != 0;
        boolean bUnusedRefer = (XCaption & 0x0008) != 0;
        boolean bOnlyLoadedSheet = (XCaption & 0x0010) != 0;
        boolean bNoColor = (XCaption & 0x0020) != 0;

        Workbook book = this.workbook2;
        PrintInfo pti = sheet.getPrintInfo();

        // Sizes above 41 and sizes of 0 or less both become 1, so 50 and 0 give 1.
        if (iPaperSize > 41) {
            iPaperSize = 1;
        }
        pti.setPaperSize(iPaperSize <= 0 ? (short) 1 : (short) iPaperSize);
        // The copies setting comes from the fourth int.
        pti.setCopies(iVres);

        // Landscape follows bit 0x1 of the flags word.
        pti.setLandscape(bCommpressed);
        pti.setBlackAndWhite(bPrintBlackAndWhite);
        pti.setPageStart(iCopies);


        // The text is a relationship id; its target is loaded only the first time the id is
        // registered on the sheet.
        if (caption != null) {
            String s1 = caption.toString();
            Relationship rel = relSet.getById(s1);

            pti.setPrinterSettingsId(s1);

            Relationships cRefs = sheet.getColRefs();
            if (rel != null && !cRefs.containsId(s1)) {
                cRefs.put(s1, rel);

                loadRelationshipTarget("xl/worksheets", rel);
            }
        }
    }

    //reader page setup
    private void readSheetLayout(Relationships relSet, SheetImpl sheet) throws XlsException, IOException {
        // Reads the other page setup layout: eight ints, a flags word and a length-prefixed
        // relationship id.
        int paperSize = reader.readInt();
        int scale = reader.readInt();
        int iVres = reader.readInt();
        int iHres = reader.readInt();
        int copies = reader.readInt();

        int iPageStart = reader.readInt();
        int fFitWidth = reader.readInt();
        int iFitHeight = reader.readInt();
        short XCaption = reader.readShort();

        int sLen = reader.readInt();
        TextBuffer caption = reader.readStringData((RichString) null, 0, sLen);

        {
            boolean bCommpressed = (XCaption & 0x0001) != 0;
            boolean bDraft = (XCaption & 0x0010) != 0;
            boolean bPrintBlackAndWhite = (XCaption & 0x0004) != 0;
            boolean bUnusedRefer = (XCaption & 0x0008) != 0;
            boolean bOnlyLoadedSheet = (XCaption & 0x0010) != 0;
            boolean bNoColor = (XCaption & 0x0020) != 0;
            boolean bFewVertMem = (XCaption & 0x0040) != 0;
            boolean bRuhTattaa1 = (XCaption & 0x0080) != 0;
            boolean bSpecialVerticAdjust = (XCaption & 0x0100) != 0;
            int bPutinFileAttached = (XCaption & 0x0600) >> 9;

            Workbook book = this.workbook2;
            PrintInfo pti = sheet.getPrintInfo();

            if (paperSize > 41) {
                paperSize = 1;
            }
            pti.setPaperSize(paperSize <= 0 ? (short) 1 : (short) paperSize);
            pti.setScale(scale);
            pti.setCopies(copies);
            // Here landscape follows bit 0x2, usePage bit 0x80, overThenDown bit 0x1, draft bit
            // 0x10 and black-and-white bit 0x8.
            pti.setLandscape((XCaption & 0x0002) != 0);

            pti.setUsePage(bRuhTattaa1 ? 1 : 0);
            pti.setPageStart(iPageStart);
            pti.setFitHeight(iFitHeight);

            pti.overThenDown = bCommpressed;
            pti.setDraft(bDraft);
            pti.setBlackAndWhite(bUnusedRefer);
            pti.setFitToWidth(fFitWidth);


            // An empty id is treated as no id.
            if (caption != null && caption.length() > 0) {

                String s1 = caption.toString();
                Relationship rel = relSet.getById(s1);

                pti.setPrinterSettingsId(s1);

                Relationships cRefs = sheet.getColRefs();
                if (rel != null && !cRefs.containsId(s1)) {
                    cRefs.put(s1, rel);

                    loadRelationshipTarget("xl/worksheets", rel);
                }
            }
        }
    }

    // translate CF types to rule type codes
    private short toConditionalType(CfType maintype, CfTemplate type, int msoCfOp, int[] txt_DatePeriod) {
        // Maps a rule type and template to a rule-type code and returns 0 when nothing matches.
        // Cell-is rules also write an operator code into slot 0 of the array, and time-period
        // templates write a period ordinal into slot 1.
        int typeCode = txt_DatePeriod[0];
        // Slot 1 must already hold a valid DatePeriod ordinal, or values() throws.
        DatePeriod datePeriod = DatePeriod.values()[txt_DatePeriod[1]];
        switch (maintype) {

            case CF_TYPE_CELLIS:
                // For example, CF_OPER_GT writes 5 into slot 0 and returns 1. A cell-is rule
                // without the expression template falls through to 0.
                if (type == CfTemplate.CF_TEMPLATE_EXPR) {
                    CfOperator os = CfOperator.fromCode(msoCfOp);
                    switch (os) {
                        case CF_OPER_BN:
                            typeCode = 1;
                            break;
                        case CF_OPER_NB:
                            typeCode = 2;
                            break;
                        case CF_OPER_EQ:
                            typeCode = 3;
                            break;
                        case CF_OPER_NE:
                            typeCode = 4;
                            break;
                        case CF_OPER_GT:
                            typeCode = 5;
                            break;
                        case CF_OPER_LT:
                            typeCode = 6;
                            break;
                        case CF_OPER_GE:
                            typeCode = 7;
                            break;
                        case CF_OPER_LE:
                            typeCode = 8;
                            break;
                        default:
                            break;
                    }
                    txt_DatePeriod[0] = typeCode;
                    return 1;
                }
                break;

            case CF_TYPE_EXPRIS:
                switch (type) {
                    case CF_TEMPLATE_EXPR:
                    case CF_TEMPLATE_FMLA:
                        return 2;
                    // Text rules map by operator: contains gives 10, not contains 15, ends with
                    // 12, begins with 19, and any other operator 10.
                    case CF_TEMPLATE_CONTAINSTEXT:
                        CfTextOperator td = CfTextOperator.fromCode(msoCfOp);
                        switch (td) {
                            case CF_TEXTOPER_CONTAINS:
                                return 10;
                            case CF_TEXTOPER_NOTCONTAINS:
                                return 15;
                            case CF_TEXTOPER_ENDSWITH:
                                return 12;
                            case CF_TEXTOPER_BEGINSWITH:
                                return 19;
                            default:
                                return 10;
                        }
                    case CF_TEMPLATE_CONTAINSBLANKS:
                        return 8;
                    case CF_TEMPLATE_CONTAINSNOBLANKS:
                        return 13;
                    case CF_TEMPLATE_CONTAINSERRORS:
                        return 9;
                    case CF_TEMPLATE_CONTAINSNOERRORS:
                        return 14;
                    // Every time-period template returns 16; they differ only in the period stored
                    // in slot 1.
                    case CF_TEMPLATE_TIMEPERIODTODAY:
                        txt_DatePeriod[1] = DatePeriod.Today.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODTOMORROW:
                        txt_DatePeriod[1] = DatePeriod.Tomorrow.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODYESTERDAY:
                        txt_DatePeriod[1] = DatePeriod.Yesterday.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODLAST7DAYS:
                        txt_DatePeriod[1] = DatePeriod.Last7Days.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODLASTMONTH:
                        txt_DatePeriod[1] = DatePeriod.LastMonth.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODNEXTMONTH:
                        txt_DatePeriod[1] = DatePeriod.NextMonth.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODTHISWEEK:
                        txt_DatePeriod[1] = DatePeriod.ThisWeek.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODNEXTWEEK:
                        txt_DatePeriod[1] = DatePeriod.NextWeek.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODLASTWEEK:
                        txt_DatePeriod[1] = DatePeriod.LastWeek.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODTHISMONTH:
                        txt_DatePeriod[1] = DatePeriod.ThisMonth.ordinal();
                        return 16;
                    case CF_TEMPLATE_DUPLICATEVALUES:
                        return 11;
                    // All four average templates share code 7.
                    case CF_TEMPLATE_ABOVEAVERAGE:
                        return 7;
                    case CF_TEMPLATE_BELOWAVERAGE:
                        return 7;
                    case CF_TEMPLATE_EQUALABOVEAVERAGE:
                        return 7;
                    case CF_TEMPLATE_EQUALBELOWAVERAGE:
                        return 7;
                    case CF_TEMPLATE_UNIQUEVALUES:
                        return 18;
                    default:
                        return 0;
                }
            case CF_TYPE_MULTISTATE:
                if (type == CfTemplate.CF_TEMPLATE_MULTISTATE) {
                    return 6;
                }
                break;
            case CF_TYPE_GRADIENT:
                if (type == CfTemplate.CF_TEMPLATE_GRADIENT) {
                    return 3;
                }
                break;
            case CF_TYPE_DATABAR:
                if ((type == CfTemplate.CF_TEMPLATE_DATABAR || type == CfTemplate.CF_TEMPLATE_EXPR)) {
                    return 4;
                }
                break;
            case CF_TYPE_FILTER:
                if (type == CfTemplate.CF_TEMPLATE_FILTER) {
                    return 17;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Reads one conditional format rule into set[idx]. Formulas are turned to text relative to the
     * top-left cell of the first range.
     */
    private void readConditionalFormat(SheetImpl sheet, CellRange2[] sel, CellFormat[] set, int idx) throws XlsException, IOException {
        int rows = set.length;
        int startRow = 0;
        int startCol = 0;
        if (sel != null && sel.length > 0) {
            CellRange2 cr = sel[0];//need any of the ranges, first can be taken
            startRow = cr.getFirstRow();
            startCol = cr.getFirstCol();
        }
        set[idx] = new CellFormat(sheet);

        // Rule type, template, format index, priority and operator, followed by eight skipped
        // bytes and a flags word.
        int ctType = reader.readInt();
        int fctTemplate = reader.readInt();
        int dxf = reader.readInt();
        int priority = reader.readInt();
        int txtType = reader.readInt();

        reader.skipBytes(8);

        short grbit = reader.readShort();

        // These three sizes only say whether each formula is present; a present formula carries
        // its own length before its bytes.
        int cbF1 = reader.readInt();
        int cbF2 = reader.readInt();
        int cbNotUsed = reader.readInt();

        boolean bStopIfTrue = (grbit & 0x0002) != 0;

        String s1 = reader.readString();
        String s2 = null;
        String s3 = null;
        if (cbF1 > 0) {
            int len = reader.readInt();
            // The formula text is made relative to the first range's corner, and four bytes after
            // each formula are skipped.
            s2 = formulaToText(parseFormulaBytes(sheet, reader.readBytes(len), startRow, startCol, 0), startRow, startCol);
            reader.skipBytes(4);
        }
        if (cbF2 > 0) {
            int len = reader.readInt();
            s3 = formulaToText(parseFormulaBytes(sheet, reader.readBytes(len), startRow, startCol, 0), startRow, startCol);
            reader.skipBytes(4);
        }
        if (cbNotUsed > 0) {
            int len = reader.readInt();
            // A third formula is parsed and its text dropped.
            formulaToText(parseFormulaBytes(sheet, reader.readBytes(len), startRow, startCol, 0), startRow, startCol);
            reader.skipBytes(4);
        }

        // Slot 0 starts at 0 and slot 1 at Yesterday, so a rule that is not time-based keeps that
        // period.
        int[] txtDate = new int[]{0, DatePeriod.Yesterday.ordinal()};
        short type = toConditionalType(CfType.fromCode(ctType), CfTemplate.fromCode(fctTemplate), txtType, txtDate);
        txtType = txtDate[0];
        DatePeriod datePeriod = DatePeriod.values()[txtDate[1]];
        set[idx].setRuleType(type);
        set[idx].priority = priority;
        set[idx].stopIfTrue = bStopIfTrue;

        // -1 means the rule has no format.
        if (dxf > -1) {
            FormatProperties any = (FormatProperties) cellFormats2.get(dxf);
            set[idx].setFormat(any);
        }
        //time period templates
        if (fctTemplate >= 0x0F && fctTemplate <= 0x18) {
            // Templates 0x0F to 0x18 are time periods, and for them typeCode is set to 0 here.
            set[idx].typeCode = 0;
            set[idx].datePeriod = datePeriod;

        }
        if (s1 != null) {
            set[idx].text = s1;
        }
        // A positive rule type overwrites typeCode with slot 0. toConditionalType changes that
        // slot only for cell-is rules, so for a time-period rule it is still 0.
        if (ctType > 0) {
            set[idx].typeCode = (short) txtType;
        }
        if (s2 != null) {
            set[idx].setFormula1(s2, startRow, startCol);
        }
        if (s3 != null) {
            set[idx].setFormula2(s3, startRow, startCol);
        }
    }


    /**
     * A cell range that carries a formula token.
     */
    private static final class TokenRange extends CellRange2 {
        final FormulaToken element;

        TokenRange(FormulaToken element, CellRange2 range) {
            super(range);
            this.element = element;
        }
    }

    /**
     * The conditional format rule of the sheet that carries guid, read before from another record
     * of the same rule; null when there is none or guid is empty.
     */
    private CellFormat readCfFormat(Uuid guid, SheetImpl sheet) {
        // An empty guid never matches a rule.
        if (guid.sameAs(new Uuid())) {
            return null;
        }
        String id = guid.format();
        // Every rule of every row's list is checked in turn, and the first matching guid wins.
        for (int i = 0; i < sheet.countRows(); i++) {
            MergeList list = sheet.findListener(i);
            for (int j = 0; j < list.getRuleCount(); j++) {
                CellFormat rule = list.getRule(j);
                if (id.equals(rule.guid)) {
                    return rule;
                }
            }
        }
        return null;
    }

    /**
     * Reads a conditional-format rule record into {@code cfs[formatCnt]}.
     */
    private void readFormatRecord(SheetImpl sheet, CellRange2[] cf_ranges, CellFormat[] cfs, int formatCnt) throws XlsException, IOException {

        // The formulas come first, in an extension block; the three counts below only say which of
        // them to use.
        SheetBlockInfo block = readExtensionBlock(reader);
        DrawObject[] formulas = block.shapes;

        int type = reader.readInt();
        int template = reader.readInt();
        int dxfID = reader.readInt();
        int priority = reader.readInt();
        int eOp = reader.readInt();
        // Eight bytes after the operator and four after the counts are skipped.
        reader.skipBytes(8);
        short flags = reader.readShort();

        int ccf1 = reader.readInt();
        int ccf2 = reader.readInt();
        int ccf3 = reader.readInt();
        reader.skipBytes(4);
        // The GUID is used both to find an earlier rule with the same id and to tag the result.
        Uuid timePeriodGUID = reader.readGuid();
        int formatParamSize = reader.readInt();
        String message = null;

        // Only the contains-text template carries a message string.
        if (template == CfTemplate.CF_TEMPLATE_CONTAINSTEXT.code) {
            message = reader.readNullableString();
        }

        boolean stopIfTrue = (flags & 0x0002) != 0;
        boolean aboveAverage = (flags & 0x0004) != 0;
        boolean percent = (flags & 0x0008) != 0;
        boolean bottom = (flags & 0x0010) != 0;

        CellFormat cff = readCfFormat(timePeriodGUID, sheet);

        //get formula text in current context
        int row = 0;
        int col = 0;
        // The ranges of the enclosing block, set by a 1046 or 461 record, must hold at least one
        // range.
        CellRange2 firstCf = cf_ranges[0];
        row = firstCf.getFirstRow();
        col = firstCf.getFirstCol();

        // A rule read earlier under the same guid is updated in place instead of replaced.
        cfs[formatCnt] = cff == null ? new CellFormat(sheet) : cff;

        String formula1 = null;
        String formula2 = null;
        String formula3 = null;
        if (ccf1 > 0) {
            formula1 = formulaToText(formulas[0], row, col);
        }
        if (ccf2 > 0) {
            formula2 = formulaToText(formulas[1], row, col);
        }

        if (ccf3 > 0) {
            formula3 = formulaToText(formulas[2], row, col);
        }
        // toConditionalType fills in the relative day count and the date period ordinal
        int[] txtDate = new int[2];
        txtDate[1] = DatePeriod.Yesterday.ordinal();
        short condType = toConditionalType(CfType.fromCode(type), CfTemplate.fromCode(template), eOp, txtDate);
        int relativeDays = txtDate[0];
        DatePeriod dp = DatePeriod.values()[txtDate[1]];
        cfs[formatCnt].setType(condType);
        // Type 4 leaves priority and hasPriority unset, while rulePriority is always set.
        if (type != 4) {
            cfs[formatCnt].priority = priority;
        }
        cfs[formatCnt].rulePriority = priority;
        cfs[formatCnt].stopIfTrue = stopIfTrue;
        cfs[formatCnt].guid = timePeriodGUID.format();
        if (type != 4) {
            cfs[formatCnt].hasPriority = true;
        }

        if (dxfID > -1) {
            FormatProperties dxf = (FormatProperties) cellFormats2.get(dxfID);
            cfs[formatCnt].setFormat(dxf);
        }

        // Templates 15 to 24 are time periods: the operator is cleared and the period stored.
        if (template >= 15 && template <= 24) {
            cfs[formatCnt].operator = 0;
            cfs[formatCnt].datePeriod = dp;
        }

        if (message != null) {
            cfs[formatCnt].text = message;
        }
        // A positive type then overwrites the operator with slot 0.
        if (type > 0) {
            cfs[formatCnt].operator = (short) relativeDays;
        }

        if (formula1 != null) {
            cfs[formatCnt].setFormula1(formula1, row, col);
        }

        if (formula2 != null) {
            cfs[formatCnt].setFormula2(formula2, row, col);
        }

    }

    /**
     * Reads a threshold value whose formula follows inline.
     */
    private void readCfCellIsRule(ConditionValue cfEntry, SheetImpl sheet) throws XlsException, IOException {
        // Value type, a double value, a skipped int, the comparison flag and a sized formula.
        int type = reader.readInt();
        double curImg = reader.readDouble();
        int curIcon2 = reader.readInt();
        int type2 = reader.readInt();
        int formulaLength = reader.readInt();
        String formula = null;
        if (formulaLength > 0) {
            DrawObject formula_var = parseFormulaBytes(sheet, reader.readBytes(formulaLength), 0, 0, 0);
            formula = formulaToString(formula_var);
        }

        ConditionOp dvOp = ConditionOp.fromCode(type);
        // A flag of 1 makes the comparison greater than or equal; any other value makes it greater
        // than.
        cfEntry.compareOperator = type2 == 1 ? ConditionValue.ComparisonOperator.GreaterThanorEqualTo : ConditionValue.ComparisonOperator.GreaterThan;
        cfEntry.setType(dvOp.getType());
        // The double is stored as text, so 50 gives "50.0". Only a formula-type value replaces it
        // with the formula text.
        cfEntry.setValue(String.valueOf(curImg));
        if (dvOp == ConditionOp.formula && formula != null) {
            cfEntry.setValue(formula);
        }

    }

    /**
     * Reads a threshold value whose formula comes from the extension block.
     */
    private void readCfCellIsRuleExt(ConditionValue cfEntry, SheetImpl sheet) throws XlsException, IOException {
        // The extension block comes first and supplies the formula; the fixed fields follow it.
        SheetBlockInfo block = readExtensionBlock(reader);
        DrawObject[] formulas = block.shapes;
        int type = reader.readInt();
        double curImg = reader.readDouble();
        int curIcon2 = reader.readInt();
        int type2 = reader.readInt();
        int iconset = reader.readInt();
        // Only the first formula of the block is used.
        DrawObject formula = (formulas != null) && formulas.length > 0 ? formulas[0] : null;
        String formula_var = formula != null ? formulaToString(formula) : null;

        ConditionOp dvOp = ConditionOp.fromCode(type);
        cfEntry.compareOperator = type2 == 1 ? ConditionValue.ComparisonOperator.GreaterThanorEqualTo : ConditionValue.ComparisonOperator.GreaterThan;

        cfEntry.setType(dvOp.getType());
        cfEntry.setValue(String.valueOf(curImg));
        if (dvOp == ConditionOp.formula && formula_var != null) {
            cfEntry.setValue(formula_var);
        }
    }

    /**
     * Reads a column-info record and applies width, style and outline to the columns.
     */
    private void readColumnInfo(SheetImpl sheet) throws XlsException, IOException {

        // First and last column, width, xf index and a flags word.
        int min = reader.readInt();
        int max = reader.readInt();
        int width = reader.readInt();
        int xfIndex = reader.readInt();
        short flags = reader.readShort();

        boolean hidden = (flags & 0x0001) != 0;
        boolean custom = (flags & 0x0002) != 0;
        boolean bestFit = (flags & 0x0004) != 0;
        boolean phonetic = (flags & 0x0008) != 0;
        // Bits 8 to 10 give the outline level, so flags 0x0201 give level 2 with the hidden bit
        // set.
        int outlineLevel = (flags >> 8) & 0x007;
        boolean collapsed = (flags & 0x1000) != 0;

        Workbook wb = workbook2;
        double defWidth = (sheet.getDefaultColWidth() / 256d);
        // The style is a copy of the cell xf at xfIndex. It is passed with the range, width,
        // outline level and the collapsed and hidden flags.
        sheet.setColStyleRange(min, max, false, width, wb.copyStyle((CellData) cellFormats.get(xfIndex)), outlineLevel, collapsed, hidden);

    }

    /**
     * Reads a data validation list whose formulas follow each entry inline.
     */
    private void readAutoFilter(SheetImpl sheet) throws XlsException, IOException {
        // A flags word, a row range, four skipped bytes and a count. After them, entries are read
        // as separate records until 574 or the end.
        short filterEnabled = reader.readShort();
        int rowFirst = reader.readInt();
        int rowEnd = reader.readInt();
        reader.skipBytes(4);
        int count = reader.readInt();

        boolean showDetail = (filterEnabled & 0x0001) != 0;
        ColumnInfo col = new ColumnInfo();
        col.setShowDetail(showDetail);
        col.setFirst(rowFirst);
        col.setLast(rowEnd);
        while (true) {
            reader.nextRecord();
            int recordType = reader.getRecordType();
            if (recordType == -1) {
                return;
            }
            switch (recordType) {
                case 64: {
                    // Type is in bits 0 to 3, error style in 4 to 6 and operator in 20 to 23. For
                    // example, 0x00300103 gives type 3, allowBlank and operator 3.
                    int flag = reader.readInt();
                    int type = flag & 0x000f;
                    int errorStyle = (flag & 0x0070) >> 4;
                    boolean stringLookup = (flag & 0x0080) != 0;
                    boolean allowBlank = (flag & 0x0100) != 0;
                    boolean suppressDropDown = (flag & 0x0200) != 0;
                    int imeMode = (flag & 0x0002fc00) >> 10;
                    boolean showInput = (flag & 0x00040000) != 0;
                    boolean showError = (flag & 0x00080000) != 0;
                    int operator = (flag & 0xf00000) >> 20;

                    // A counted list of ranges in first row, last row, first column, last column
                    // order.
                    int rangeCount = reader.readInt();
                    RangeSet rs = new RangeSet();
                    for (int i = 0; i < rangeCount; i++) {
                        int firstRow = reader.readInt();
                        int lastRow = reader.readInt();
                        int firstCol = reader.readInt();
                        int lastCol = reader.readInt();
                        rs.add(new CellRange2(firstRow, firstCol, lastRow, lastCol));
                    }

                    ConditionalFormat cond = new ConditionalFormat(sheet);
                    cond.setRanges(rs);
                    cond.setType(type);
                    cond.setErrorStyle(errorStyle);
                    cond.setOperator(operator);
                    cond.allowBlank = allowBlank;
                    // showDropDown takes the suppress bit unchanged.
                    cond.showDropDown = suppressDropDown;
                    cond.showErrorMessage = showError;
                    cond.showInputMessage = showInput;

                    // Four length-prefixed texts follow: error title, error message, prompt title
                    // and prompt. A length of 0 or less reads no text.
                    int errorTitleLength = reader.readInt();
                    if (errorTitleLength > 0) {
                        cond.setErrorTitle(reader.readStringData(null, 0, errorTitleLength).toString());
                    }
                    int errorLength = reader.readInt();
                    if (errorLength > 0) {
                        cond.setErrorMessage(reader.readStringData(null, 0, errorLength).toString());
                    }
                    int promptTitleLength = reader.readInt();
                    if (promptTitleLength > 0) {
                        cond.setInputTitle(reader.readStringData(null, 0, promptTitleLength).toString());
                    }
                    int promptLength = reader.readInt();
                    if (promptLength > 0) {
                        cond.setInputMessage(reader.readStringData(null, 0, promptLength).toString());
                    }

                    // Two formulas, each parsed at row and column 0 and followed by four skipped
                    // bytes.
                    DrawObject formula0 = readSheetFormula(sheet);
                    reader.skipBytes(4);
                    String formulaString0 = formula0 != null ? formulaToString(formula0) : null;
                    DrawObject formula1 = readSheetFormula(sheet);
                    reader.skipBytes(4);
                    String formulaString1 = formula1 != null ? formulaToString(formula1) : null;
                    if (formulaString0 != null) {
                        cond.setFormula1(formulaString0, 0, 0);
                    }

                    if (formulaString1 != null) {
                        cond.setFormula2(formulaString1, 0, 0);
                    }
                    sheet.addMerge(cond);
                    break;
                }
                case 37:
                case 38:
                case 3072:
                    break;
                case 574:
                    // Record 574 closes the list and hands control back to the worksheet loop.
                    return;
                default:
                    reader.printRecordId(recordType);
                    break;
            }
        }
    }

    /**
     * Reads a data validation list whose ranges and formulas come from extension blocks.
     */
    private void readDataValidations(SheetImpl sheet) throws XlsException, IOException {
        // A size, a flags word, a row range, four skipped bytes and a count, followed by entries
        // as 1053 records until 1154 or the end.
        int dataValSize = reader.readInt();
        short flags = reader.readShort();
        int rowFirst = reader.readInt();
        int rowEnd = reader.readInt();
        reader.skipBytes(4);
        int count = reader.readInt();

        boolean showDetail = (flags & 0x0001) != 0;
        ColumnInfo col = new ColumnInfo();
        col.setShowDetail(showDetail);
        col.setFirst(rowFirst);
        col.setLast(rowEnd);
        while (true) {
            reader.nextRecord();
            int recordType = reader.getRecordType();
            if (recordType == -1) {
                return;
            }
            switch (recordType) {
                case 1053: {
                    SheetBlockInfo block = readExtensionBlock(reader);
                    // Each entry's ranges and formulas come from its extension block.
                    CellRange2[] ranges = block.rangesB;
                    DrawObject[] formulas = block.shapes;
                    RangeSet rs = new RangeSet();
                    if (ranges != null) {
                        for (int i = 0; i < ranges.length; i++) {
                            rs.add(ranges[i]);
                        }
                    }
                    DrawObject formula1 = null;
                    DrawObject formula2 = null;
                    if (formulas != null && formulas.length >= 1) {
                        formula1 = formulas[0];
                        // A second formula is used only when the block holds exactly two.
                        if (formulas.length == 2) {
                            formula2 = formulas[1];
                        }
                    }
                    int flag = reader.readInt();
                    int type = flag & 0x000f;
                    int errorStyle = (flag & 0x0070) >> 4;
                    boolean stringLookup = (flag & 0x0080) != 0;
                    boolean allowBlank = (flag & 0x0100) != 0;
                    boolean suppressDropDown = (flag & 0x0200) != 0;
                    int imeMode = (flag & 0x0002fc00) >> 10;
                    boolean showInput = (flag & 0x00040000) != 0;
                    boolean showError = (flag & 0x00080000) != 0;

                    boolean hasFormula1 = (flag & 0x01000000) != 0;
                    boolean hasFormula2 = (flag & 0x02000000) != 0;
                    int operator = (flag & 0xf00000) >> 20;

                    ConditionalFormat cond = new ConditionalFormat(sheet);
                    cond.setRanges(rs);
                    cond.setType(type);
                    cond.setErrorStyle(errorStyle);
                    cond.setOperator(operator);
                    cond.isExtended = true;
                    cond.allowBlank = allowBlank;
                    cond.showDropDown = suppressDropDown;
                    cond.showErrorMessage = showError;
                    cond.showInputMessage = showInput;

                    cond.setErrorTitle(reader.readNullableString());
                    cond.setErrorMessage(reader.readNullableString());
                    cond.setInputTitle(reader.readNullableString());
                    cond.setInputMessage(reader.readNullableString());

                    // Formulas are made relative to the top-left cell of the first range, so each
                    // entry needs at least one range.
                    int row = rs.getRangeAt(0).getFirstRow();
                    int col2 = rs.getRangeAt(0).getFirstCol();
                    String formulaString0 = formula1 != null ? formulaToText(formula1, row, col2) : null;
                    String formulaString1 = formula2 != null ? formulaToText(formula2, row, col2) : null;
                    if (formulaString0 != null) {
                        cond.setFormula1(formulaString0, 0, 0);
                    }

                    if (formulaString1 != null) {
                        cond.setFormula2(formulaString1, 0, 0);
                    }
                    sheet.addMerge(cond);
                    break;
                }
                case 37:
                case 38:
                case 3072:
                    break;
                case 1154:
                    return;
                default:
                    reader.printRecordId(recordType);
                    break;
            }
        }
    }

    /**
     * Reads a flag byte and two doubles. The second double is passed as text and the first is
     * truncated to int.
     */
    private void readCfDataBar(AutoFilter2 csEntry, RecordReader reader) throws XlsException, IOException {
        byte type = reader.readByte();
        double lowerCtrl = reader.readDouble();
        double upperBound = reader.readDouble();
        boolean hasBorderColor = (type & 0x01) != 0;
        boolean hasFillColor = (type & 0x02) != 0;
        boolean showIcon = (type & 0x04) != 0;
        csEntry.setNumericCondition(String.valueOf(upperBound), hasBorderColor, hasFillColor, (int) lowerCtrl);
    }

    /**
     * Reads an auto filter with its filter columns and sort state.
     */
    public RowGroup readConditionalFormatting(RecordReader reader, SheetImpl sheet, boolean useSheet) throws XlsException, IOException {

        // The filter range comes first.
        CellRange2 range = reader.readRange();

        AutoFilter2 cf = null;
        RowGroup rowGroup = null;

        // With useSheet, the sheet's own filter is reused and rows are inserted for the range;
        // otherwise a new filter is made, as for a table.
        if (useSheet) {
            //apply existing autofilter
            rowGroup = sheet.getFormatInfo();
            RowGroup.RowInserter insert = rowGroup.newInserter();
            rowGroup.setRange(range);
            insert.insertRows(range);
        } else {//read autofilter range
            rowGroup = new RowGroup(sheet);
            rowGroup.setRange(range);
        }

        // Up to two pending conditions with their operators and texts.
        int opDv[] = {0, 0};
        String formulas[] = {null, null};
        int type = 0;
        int conditionCount = 0;
        int nCondition = 0;
        int nFormula = 0;
        while (true) {
            reader.nextRecord();
            int recordType = reader.getRecordType();
            if (recordType == -1) {
                return rowGroup;
            }
            switch (recordType) {
                case 162:
                    return rowGroup;
                case 163: {
                    // A filter column. With useSheet, the entry for that index is looked up;
                    // otherwise a new one is added. Later condition records apply to it.
                    int row = reader.readInt();
                    short flag = reader.readShort();
                    boolean show_btn = (flag & 0x01) != 0;
                    boolean no_header = (flag & 0x02) != 0;
                    if (useSheet) {
                        cf = rowGroup.getRow(row);
                    } else {
                        cf = rowGroup.addRow();
                    }
                    cf.selectedIndex = row;
                    cf.dirtyFlag = show_btn;
                    cf.autoRecalc = no_header;
                    break;
                }
                case 164:
                    // A single pending condition is flushed when the column ends.
                    if (nCondition != 0) {
                        cf.setFilterCondition(opDv[0], opDv[1], formulas[0], formulas[1], type == 1);
                    }
                    break;
                case 165:
                    // An int of 1 adds a null slot to the pending text filters.
                    if (reader.readInt() == 1) {
                        formulas[nFormula] = null;
                        nFormula++;
                    }
                    break;
                case 166:
                case 173:
                case 531:
                case 532:
                case 533:
                    break;
                case 167: {
                    int length = reader.readInt();
                    // Text filters are applied in pairs, as soon as two are pending.
                    formulas[nFormula] = reader.readStringData(null, 0, length).toString();
                    nFormula++;
                    if (nFormula == 2) {
                        cf.setFilter(formulas[0], formulas[1]);
                        nFormula = 0;
                    }
                    break;
                }
                case 170:
                    readCfDataBar(cf, reader);
                    break;
                case 172:
                    type = reader.readInt();
                    break;
                case 174: {
                    // Each condition has a value type and an operator, then eight value bytes: a
                    // double for type 4, otherwise a byte (the value for type 8) and seven more
                    // bytes.
                    byte op_value = reader.readByte();
                    byte operator = reader.readByte();
                    double value1 = 0.0;
                    if (op_value == 4) {
                        value1 = reader.readDouble();
                    } else {
                        byte byteValue = reader.readByte();
                        if (op_value == 8) {
                            value1 = byteValue;
                        }
                        reader.readByte();
                        reader.readShort();
                        reader.readInt();
                    }
                    // Type 6 adds a string, 12 and 14 store an empty text, and 4 and 8 store the
                    // number as text; other types leave the slot unchanged.
                    if (op_value == 6) {
                        formulas[nCondition] = reader.readString();
                    } else if (op_value == 12 || op_value == 14) {
                        formulas[nCondition] = "";
                    } else if (op_value == 4 || op_value == 8) {
                        formulas[nCondition] = String.valueOf(value1);
                    }
                    opDv[nCondition] = operator;
                    nCondition++;
                    // Two conditions form a pair that is applied at once, and counting starts
                    // again.
                    if (nCondition == 2) {
                        cf.setFilterCondition(opDv[0], opDv[1], formulas[0], formulas[1], type == 1);
                        nCondition = 0;
                    }
                    break;
                }
                case 175: {
                    // The fields are read to move past them; none is kept.
                    reader.readShort();
                    reader.readShort();
                    reader.readInt();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readInt();
                    reader.readInt();
                    break;
                }
                case 530:
                    // A nested sort state is read with the same reader and kept on the filter.
                    rowGroup.sortState = readSortState(sheet, reader);
                    break;
                default:
                    reader.printRecordId(recordType);
                    break;
            }

        }
    }

    /**
     * Reads a sort state and its sort conditions.
     */
    public CfContext readSortState(SheetImpl sheet, RecordReader in) throws XlsException, IOException {
        CfContext suffix = new CfContext(sheet);

        // A flags word and the sort range.
        short flag = in.readShort();
        CellRange2 range = in.readRange();

        boolean hideDetail = (flag & 0x0001) != 0;
        boolean vertical = (flag & 0x0002) != 0;
        boolean outline = (flag & 0x0004) != 0;

        CfContext ctx = new CfContext(sheet);
        // Bit 0x2 is stored in changed.
        ctx.changed = vertical;
        ctx.range = range;
        while (true) {
            in.nextRecord();
            int recordType = in.getRecordType();
            if (recordType == -1) {
                return ctx;
            }
            switch (recordType) {
                case 532: {
                    // A flags word and a range, then eight bytes whose layout depends on the sort
                    // type, then an optional name.
                    flag = in.readShort();
                    int firstRow = in.readInt();
                    int lastRow = in.readInt();
                    int firstCol = in.readInt();
                    int lastCol = in.readInt();
                    boolean descending = (flag & 0x0001) != 0;
                    // For example, flags 0x03 give a descending cell-color condition, which sorts
                    // OnBottom.
                    int type = (flag & 0x01e) >> 1;
                    int idx = 0;
                    if (type == 0) {
                        in.skipBytes(8);
                    } else if (type == 1 || type == 2) {
                        idx = in.readInt();
                        in.skipBytes(4);
                    } else if (type == 3) {
                        in.readInt();
                        in.readInt();
                    }
                    String name = in.readNullableString();
                    SortType sort = SortType.OnTop;

                    RuleKind ruleType = type == 0 ? RuleKind.value : type == 1 ? RuleKind.cellColor : type == 2 ? RuleKind.fontColor : RuleKind.icon;
                    CellRange2 srtRange = new CellRange2(firstRow, firstCol, lastRow, lastCol);
                    // The rule is keyed by the range's first column minus one.
                    int columnIndex = srtRange.getFirstCol() - 1;
                    if (descending && ruleType != RuleKind.value) {
                        sort = SortType.OnBottom;
                    } else if (descending) {
                        sort = SortType.Descending;
                    }

                    com.selnotia.l.condition.CfRule rule = ctx.ruleSet.addRule(columnIndex, srtRange, ruleType, sort);
                    if (ruleType != RuleKind.value) {
                        // Color sorts take the format at idx from cellFormats2; an icon sort uses
                        // index 0.
                        rule.setFormat((FormatProperties) cellFormats2.get(idx));
                    }
                    break;
                }
                case 533:
                    break;
                case 531:
                    return ctx;
                default:
                    in.printRecordId(recordType);
                    break;
            }
        }
    }

    /**
     * Sets the sheet's default protection options.
     *
     * @param sheet
     */
    private void applyProtectionFlags(SheetImpl sheet) {
        // These defaults hold until the sheet's protection record, which overwrites each of these
        // flags.
        SheetImpl.SheetFlags flags = sheet.createFormatter();
        flags.setSelectLockedCells(true);
        flags.setSelectUnlockedCells(true);
        flags.setFormatCells(true);
        flags.setFormatColumns(true);
        flags.setFormatRows(true);
        flags.setInsertColumns(true);
        flags.setInsertRows(true);
        flags.setInsertHyperlinks(true);
        flags.setDeleteColumns(true);
        flags.setDeleteRows(true);
        flags.setSort(true);
        flags.setAutoFilter(true);
        flags.setPivotTables(false);
        flags.setObjects(false);
        flags.setScenarios(false);
        flags.setProtectedFlag(true);
    }

    /**
     * Reads an external link part: linked books, sheet names, add-in functions
     * and cached external name values.
     *
     * @param id
     * @return the linked workbook paths keyed by their 1-based index
     */
    private Hashtable readSheetRelations(String id, Hashtable relation) throws Exception {
        Workbook wb = workbook2;
        // Sheet 0 serves as the context for cached cells and formulas.
        SheetImpl sheet = workbook2.ensureSheet(0, null);

        String rid = ((Relationship) relation.get(id)).getId();
        String path = resolvePartPath("xl/", rid);
        int pos = rid.lastIndexOf('/');
        // The external link part's own relationships map its book ids to targets.
        Relationships spRel = readRelationships("/" + relsPathFor(path));
        int ix = 1;

        Hashtable links = new Hashtable();
        String extName = null;
        ArrayList extNames = new ArrayList();
        ArrayList addinNames = new ArrayList();
        CellData xf = workbook2.getXf(0);
        CellRow row = null;
        int extRow = 0;
        int extCol = 0;
        ExternName extn = null;
        InputStream nameStream = packageStore.openStream("/" + path);
        // A separate reader keeps the shared reader on the workbook part, which readWorkbook is
        // still reading.
        RecordReader in = new RecordReader(wb, this);
        in.setInputStream(nameStream);
        while (true) {
            in.nextRecord();
            int recordType = in.getRecordType();
            if (recordType == -1) {
                return links;
            }
            switch (recordType) {
                case 360: {
                    // Flag 0 reads a book relationship id and registers its target under the next
                    // index, counting from 1. Flags 1 and 2 read two texts and drop them.
                    short flag = in.readShort();
                    if (flag == 0) {
                        int length = in.readInt();
                        extName = spRel.getIdOf(in.readStringData(null, 0, length).toString());
                        // For example, "a%2520b" becomes "a%20b" and "a%20b" becomes "a b".
                        extName = extName.replaceAll("%20", " ").replaceAll("%2520", "%20");
                        links.put(String.valueOf(ix++), extName);
                    }
                    if (flag == 1) {
                        in.readStringData(null, 0, in.readInt());
                    }
                    if (flag == 2) {
                        in.readStringData(null, 0, in.readInt());
                    }

                    if (flag == 0) {
                        in.readStringData(null, 0, in.readInt());
                    }

                    if (flag == 1) {
                        in.readStringData(null, 0, in.readInt());
                    }
                    if (flag == 2) {
                        in.readStringData(null, 0, in.readInt());
                    }

                    break;
                }
                case 359: {
                    // Sheet names of the latest book; they are registered with the book name from
                    // the latest flag 0 record.
                    int count = in.readInt();
                    ArrayList nameList = new ArrayList();
                    for (int i = 0; i < count; i++) {
                        String name = in.readString().toString();
                        nameList.add(name);
                        extNames.add(name);
                    }
                    String[] names = (String[]) nameList.toArray(new String[nameList.size()]);
                    defaultStyle.addExternBook(false, false, extName, names);
                    break;
                }
                case 577: {
                    // Add-in names that are not empty are registered on the codec.
                    TextBuffer text = in.readStringData(null, 0, in.readInt());
                    if (text != null && text.length() > 0) {
                        addinNames.add(text.toString());
                        defaultStyle.addAddinFunction(text.toString(), false, -1);
                    }
                    break;
                }
                case 585: {
                    DrawObject formula = parseFormulaBytes(sheet, in.readBytes(in.readInt()), 0, 0, 0);
                    String nameFormulaString = formula != null ? formulaToString(formula) : null;
                    break;
                }
                case 363: {
                    // Starts the cached values of an extern name: its earlier cells are cleared
                    // and the size counters reset.
                    int nameIndex = in.readInt();
                    boolean isOLE = (in.readByte() & 0x01) != 0;
                    extn = defaultStyle.getExternName(nameIndex);
                    extn.clearCells();
                    extRow = 0;
                    extCol = 0;
                    break;
                }
                case 364:
                    // The size is the largest row index, and the largest column of a string cell,
                    // seen since the last 363 record.
                    extn.setSize(extRow, extCol);
                    break;
                case 366: {
                    int rowIndex = in.readInt();
                    row = extn.getOrCreateRow(rowIndex, sheet);
                    extRow = Math.max(extRow, rowIndex);
                    break;
                }
                case 367: {
                    int colIndex = in.readInt();
                    // Each cached cell record adds a cell at its column in the current row,
                    // growing the row as needed.
                    CellRecord extCell = new CellRecord(sheet, xf);
                    extCell.setEmpty();
                    row.growIfNeeded(colIndex);
                    row.setCell(colIndex, extCell);
                    break;
                }
                case 370: {
                    int colIndex = in.readInt();
                    byte cellType = in.readByte();
                    CellRecord extCell = new CellRecord(sheet, xf);
                    extCell.setType(cellType);
                    row.growIfNeeded(colIndex);
                    row.setCell(colIndex, extCell);
                    break;
                }
                case 371: {
                    int colIndex = in.readInt();
                    String cellString = in.readString();
                    CellRecord extCell = new CellRecord(sheet, xf);
                    extCell.setTextList(new TextBuffer(cellString));
                    row.growIfNeeded(colIndex);
                    row.setCell(colIndex, extCell);
                    extCol = Math.max(extCol, colIndex);
                    break;
                }
                case 37:
                case 38:
                case 368:
                case 369:
                case 586:
                case 587:
                case 588:
                case 3072:
                case 5108:
                    break;
                default:
                    in.printRecordId(recordType);
                    break;
            }
        }
    }

    /**
     * Reads the drawing part referenced by the current record.
     *
     * @param sheet
     * @param relation
     * @throws XlsException
     * @throws java.io.IOException
     */
    private void readDrawing(SheetImpl sheet, Relationships relation) throws XlsException, IOException {
        // The record holds a relationship id, which is mapped to the drawing part's path before
        // the part is read.
        String rid = reader.readUnicodeString().toString();
        String drawingPath = relation.getIdOf(rid);
        TextRun placeholder = sheet.getChartSheetChart();
        partWriter.readDrawing(packageStore, sheet, drawingPath);
        // the chart that the drawing of a chart sheet holds takes the place of the empty one that
        // the workbook part gave the sheet
        if (placeholder != null && sheet.getDrawingContainer().size() > 1) {
            sheet.getDrawingContainer().remove(placeholder);
        }
    }

    /**
     * Reads the legacy drawing part referenced by the current record, then the
     * sheet's comments and threaded comments.
     *
     * @param sheet
     * @param relation
     */
    private void readCommentsPart(SheetImpl sheet, Relationships relation) throws XlsException, IOException {
        String rid = reader.readUnicodeString().toString();
        String commentPath = relation.getIdOf(rid);

        partWriter.readShapes(packageStore, sheet, commentPath, true);

        // Without a comments relationship, the sheet's chart objects are removed instead.
        String commentRId = relation.getIdByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
        if (commentRId != null) {
            readSheet(sheet, commentRId);
        } else {
            sheet.removeChartObjects();
        }

        String personRId = relation.getIdByType("http://schemas.microsoft.com/office/2017/10/relationships/threadedComment");
        if (personRId != null) {
            partWriter.readThreadedComments(packageStore, sheet, personRId, this);
        }
    }


    /**
     * Reads len bytes in chunks of at most 8192, so a large stated length is not allocated up
     * front; 20000 is read as 8192, 8192 and 3616.
     */
    private byte[] readLengthPrefixed(int len) throws IOException, XlsException {
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            this.reader.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reads one worksheet part in fast or full mode. Fast mode handles only record 661. Full mode
     * handles every other record, then loads pivot, single-cell and query tables.
     */
    private void readWorksheetPart(String sheetPath, SheetImpl targetSheet, boolean fast) {
        try {

            Workbook book2 = this.workbook2;
            // Array and shared formula scopes belong to one sheet.
            this.scopes = new ScopeHolder[0];
            this.applyProtectionFlags(targetSheet);
            targetSheet.getPrintInfo().setHeaderText("");
            targetSheet.getPrintInfo().setFooterText("");
            int index = sheetPath.lastIndexOf("/");
            // For example, "xl/worksheets/sheet1.bin" gives "xl/worksheets/_rels/sheet1.bin.rels".
            String rels_dir = sheetPath.substring(0, index) + "/_rels" + sheetPath.substring(index) + ".rels";

            Relationships relRels = readRelationships("/" + rels_dir);
            this.sharedStringsStream = this.packageStore.openPart("/" + sheetPath);
            this.reader.setInputStream(this.sharedStringsStream);
            CellRow rowzx = null;
            int rowPosition = 0;
            int pos = 0;
            int newCRule = 0;
            // The last column, taken from the dimension record; a cell read in that column moves
            // rowPosition on.
            int columnPosition = -1;
            // When set, blank cells of type 1 are skipped.
            boolean isEnd = book2.skipRecords;
            boolean isShareLL = false;
            CellRange2[] ranges = null;
            CellFormat[] cellformats = null;
            ColorScale colorScale = null;
            DataBar bar2007Other = null;
            DataBar bar2007Dist = null;

            int cfType = 0;
            PercentSet newPercentSet = null;
            ArrayList newCriteria = new ArrayList<>();
            int newCriterionIndex = 0;
            int cfvoIndex = 0;
            int newPercentStepIndex = 0;
            int[] breaks = null;
            int counter = 0;
            int nFilePass = 0;

            HashMap sharedFormulaStartMap = new HashMap<>();

            while (true) {
                this.reader.nextRecord();
                int recordType = this.reader.getRecordType();
                if (recordType == -1)
                    break;
                // record 661 is read only in the fast pass, all others only in the full pass
                if ((fast && recordType != 661) || (!fast && recordType == 661))
                    continue;
                switch (recordType) {
                    case 0: //ROW
                        // The row index read becomes the current row for the cell records after
                        // it.
                        rowPosition = this.readRow(targetSheet);
                        rowzx = targetSheet.getOrCreateRow(rowPosition);
                        break;
                    case 1:
                        // The continue goes on to the next record, skipping the cell.
                        if (isEnd)
                            continue;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // a cell in the last column moves on to the next row
                        rowzx = targetSheet.getOrCreateRow(rowPosition);
                        if (this.readFormulaCell(book2, targetSheet, rowPosition, rowzx, recordType, sharedFormulaStartMap) == columnPosition) {
                            rowPosition++;
                        }
                        break;
                    case 35:
                        this.reader.readInt();
                        this.reader.stopped = true;
                        break;
                    case 36:
                        this.reader.stopped = false;
                        break;
                    case 37:
                    case 38:
                    case 129:
                    case 130:
                    case 133:
                    case 134:
                    case 138:
                    case 139:
                    case 140:
                    case 142:
                    case 145:
                    case 178:
                    case 390:
                    case 391:
                    case 424:
                    case 425:
                    case 480:
                    case 495:
                    case 496:
                    case 497:
                    case 498:
                    case 499:
                    case 506:
                    case 531:
                    case 533:
                    case 537:
                    case 638:
                    case 640:
                    case 643:
                    case 645:
                    case 648:
                    case 650:
                    case 662:
                    case 1042:
                    case 1056:
                    case 1057:
                    case 1058:
                    case 1059:
                    case 1079:
                    case 1080:
                    case 1082:
                    case 1135:
                    case 1136:
                    case 3072:
                    case 3073:
                    case 9999:
                        // Records in this group are passed over without reading their data.
                        break;
                    case 49:
                        // These carry one int, read only to move past it.
                        this.reader.readInt();
                        break;
                    case 50:
                        this.reader.readInt();
                        break;
                    case 60:
                        // Column records apply width and style to a column range.
                        this.readColumnInfo(targetSheet);
                        break;
                    case 137:
                        this.readSheetView(targetSheet);
                        break;
                    case 141: {
                        // A flags word and two ints; only the first int is passed to setLevel.
                        short readValue = this.reader.readShort();
                        int hasActiveComment = (readValue & 1) != 0 ? 1 : 0;
                        int nDspScale = (readValue & 2) != 0 ? 1 : 0;
                        int nRwBottom = this.reader.readInt();
                        int nColLeft = this.reader.readInt();
                        targetSheet.getAnnotationList().setLevel(nRwBottom);
                        break;
                    }
                    case 146:
                        targetSheet.shrink();
                        break;
                    case 147:
                        this.readPageSetup(targetSheet);
                        break;
                    case 148: {
                        this.reader.readInt();
                        int lastRow = this.reader.readInt();
                        this.reader.readInt();
                        // The fourth int is the last column, and the row table grows to hold the
                        // last row.
                        columnPosition = this.reader.readInt();
                        targetSheet.rowTable.ensureCapacity(lastRow + 1);
                        break;
                    }
                    case 151:
                        this.readDrawingAnchor(targetSheet);
                        break;
                    case 152:
                        this.readMergedCells(targetSheet);
                        break;
                    case 161:
                        this.readConditionalFormatting(this.reader, targetSheet, true);
                        break;
                    case 176: {
                        int firstRow = this.reader.readInt();
                        int lastRow = this.reader.readInt();
                        // Arguments are evaluated left to right, so the record order is first row,
                        // last row, first column, last column.
                        targetSheet.mergeCells(firstRow, this.reader.readInt(), lastRow, this.reader.readInt(), false);
                        break;
                    }
                    case 177:
                        this.reader.readInt();
                        break;
                    case 392:
                    case 394: {
                        int nHPageBrk = this.reader.readInt();
                        int nVPageBrk = this.reader.readInt();
                        // The break array is sized to the larger of the two counts before its
                        // entries arrive.
                        breaks = new int[Math.max(nHPageBrk, nVPageBrk)];
                        break;
                    }
                    case 393:
                        // The collected values become the row breaks; 395 does the same for
                        // columns. The counter restarts only at these two records.
                        targetSheet.getPrintInfo().getRowBreaks().setValues(breaks);
                        counter = 0;
                        break;
                    case 395:
                        targetSheet.getPrintInfo().getColBreaks().setValues(breaks);
                        counter = 0;
                        break;
                    case 396: {
                        // Each break entry stores only its first int, in the order of arrival.
                        int rowBreak = this.reader.readInt();
                        int colSt = this.reader.readInt();
                        int colEn = this.reader.readInt();
                        int readInt3 = this.reader.readInt();
                        int readInt4 = this.reader.readInt();
                        breaks[counter++] = rowBreak;
                        break;
                    }
                    case 422: {
                        // The raw bytes up to record 425 are parsed by readSheetProperties and
                        // also kept under the sheet index.
                        byte[] byteFormula = this.reader.readRecordDataUntil(425);
                        readSheetProperties(targetSheet, byteFormula, relRels);
                        String key = "UserShViewsb" + targetSheet.sheetIndex;
                        this.workbook2.customData.put(key, byteFormula);
                        break;
                    }
                    case 423: {
                        // The fields of this record are read and decoded only to move past them;
                        // nothing is stored.
                        TextBuffer bf = new TextBuffer();
                        bf.append(this.reader.readInt());
                        bf.append(this.reader.readShort() & 0xffff);
                        bf.append(this.reader.readShort() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        this.reader.readInt();
                        this.reader.readInt();
                        this.reader.readInt();
                        int flags4 = this.reader.readInt();
                        this.reader.readInt();
                        this.reader.readInt();
                        this.reader.readInt();
                        this.reader.readInt();
                        int showPageBreaks = (flags4 & 1) != 0 ? 1 : 0;
                        int showFormulas = (flags4 & 2) != 0 ? 1 : 0;
                        int showGridlines = (flags4 & 4) != 0 ? 1 : 0;
                        int showHeadings = (flags4 & 8) != 0 ? 1 : 0;
                        int showOutline = (flags4 & 0x10) != 0 ? 1 : 0;
                        int showZeros = (flags4 & 0x20) != 0 ? 1 : 0;
                        int centerHorizontally = (flags4 & 0x40) != 0 ? 1 : 0;
                        int centerVertically = (flags4 & 0x80) != 0 ? 1 : 0;
                        int printHeadings = (flags4 & 0x100) != 0 ? 1 : 0;
                        int printGridlines = (flags4 & 0x200) != 0 ? 1 : 0;
                        int fitToPage = (flags4 & 0x400) != 0 ? 1 : 0;
                        int hasPrintArea = (flags4 & 0x800) != 0 ? 1 : 0;
                        int onePrintArea = (flags4 & 0x1000) != 0 ? 1 : 0;
                        int filterMode = (flags4 & 0x2000) != 0 ? 1 : 0;
                        int autoFilter = (flags4 & 0x4000) != 0 ? 1 : 0;
                        int splitVertical = (flags4 & 0x8000) != 0 ? 1 : 0;
                        int splitHorizontal = (flags4 & 0x20000) != 0 ? 1 : 0;
                        int hiddenRows = (flags4 & 0x40000) != 0 ? 1 : 0;
                        int hiddenMode = (flags4 & 0x180000) >> 19;
                        int filterUnique = (flags4 & 0x200000) != 0 ? 1 : 0;
                        int layoutMode = (flags4 & 0xc00000) >> 22;
                        int showRuler = (flags4 & 0x2000000) != 0 ? 1 : 0;
                        int showWhitespace = (flags4 & 0x4000000) != 0 ? 1 : 0;
                        int showLayout = (flags4 & 0x8000000) != 0 ? 1 : 0;
                        int showAll = (flags4 & 0x20000000) != 0 ? 1 : 0;
                        break;
                    }
                    case 426:
                        this.readSharedFormulaRange(book2, targetSheet, rowPosition, rowzx, recordType);
                        break;
                    case 427:
                        this.readMultiCellRange(book2, targetSheet, rowPosition, rowzx, recordType, sharedFormulaStartMap);
                        break;
                    case 461: {
                        // Rule count, a shared flag and the ranges of a conditional format block.
                        int nDV = this.reader.readInt();
                        isShareLL = this.reader.readInt() == 1;
                        int count = this.reader.readInt();
                        cellformats = new CellFormat[nDV];
                        if (count >= 0) {
                            ArrayList<CellRange2> rangeList = new ArrayList<>();
                            for (int i = 0; i < count; i++) {
                                int nRow = this.reader.readInt();
                                int nRowEnd = this.reader.readInt();
                                int nCol = this.reader.readInt();
                                int nColEnd = this.reader.readInt();
                                rangeList.add(new CellRange2(nRow, nCol, nRowEnd, nColEnd));
                            }
                            ranges = rangeList.toArray(new CellRange2[0]);
                        }
                        break;
                    }
                    case 462:
                        // Rules are ordered by their order field before being added with the
                        // block's ranges.
                        Arrays.sort(cellformats, new Comparator() {
                            public int compareCellFormats(CellFormat source, CellFormat target) {
                                if (source.order > target.order)
                                    return 1;
                                else if (source.order < target.order)
                                    return -1;
                                else
                                    return 0;
                            }

                            @Override
                            public int compare(Object obj1, Object obj2) {
                                CellFormat source = (CellFormat) obj1;
                                CellFormat target = (CellFormat) obj2;
                                return compareCellFormats(source, target);
                            }
                        });
                        targetSheet.appendConditionalFormats(cellformats, ranges, isShareLL);
                        // The rule counter restarts for the next block.
                        newCRule = 0;
                        break;
                    case 463:
                        readConditionalFormat(targetSheet, ranges, cellformats, newCRule);
                        break;
                    case 464:
                        newCRule++;
                        break;
                    case 465: {
                        // Starts the step set of the current rule; its steps come from later 471
                        // and 1112 records.
                        newPercentSet = cellformats[newCRule].percentSet();
                        int nDV = this.reader.readInt();
                        short fGreaterThanOrEqual = this.reader.readShort();
                        boolean GTOE = (fGreaterThanOrEqual & 2) != 0;
                        boolean bForPercentRule = (fGreaterThanOrEqual & 4) != 0;
                        // Sets the preset index, the series flag from bit 0x4, and the value flag
                        // from a clear bit 0x2.
                        newPercentSet.setPreset(nDV);
                        newPercentSet.setShowSeries(bForPercentRule);
                        newPercentSet.setShowValue(!GTOE);
                        newPercentStepIndex = 0;
                        break;
                    }
                    case 466:
                        newPercentSet = null;
                        break;
                    case 467: {
                        // Min and max length and the show-value flag. cfvoIndex restarts, so the
                        // next two criteria set the minimum and then the maximum.
                        bar2007Dist = cellformats[newCRule].dataBar;

                        byte alowPercent = this.reader.readByte();
                        byte blowPercent = this.reader.readByte();
                        byte fShowCaf = this.reader.readByte();

                        bar2007Dist.setMinLength(alowPercent);
                        bar2007Dist.setMaxLength(blowPercent);
                        bar2007Dist.setShowValue(fShowCaf == 1);

                        cfvoIndex = 0;
                        break;
                    }
                    case 468:
                        // The bar is kept for a later 1146 record, which attaches its extension
                        // id.
                        bar2007Other = bar2007Dist;
                        bar2007Dist = null;
                        break;
                    case 469:
                        // The color scale's criteria are cleared and rebuilt from the records that
                        // follow.
                        colorScale = cellformats[newCRule].colorScale();
                        newCriteria = colorScale.getRules();
                        newCriteria.clear();
                        newCriterionIndex = 0;
                        break;
                    case 470:
                        colorScale = null;
                        break;
                    case 471: {
                        // A criterion goes to whichever of color scale, data bar and step set is
                        // open. Scale criteria start with RgbColor(0) and get their color from a
                        // later 564 record.
                        ColorScaleCriterion ccr = new ColorScaleCriterion();
                        readCfCellIsRule(ccr, targetSheet);
                        if (colorScale != null) {
                            ColorScaleCriterion cXX = new ColorScaleCriterion(ccr.getType(), ccr.getValue(),
                                    new com.selnotia.style.RgbColor(0));
                            cXX.compareOperator = ccr.compareOperator;
                            newCriteria.add(cXX);
                        }
                        if (bar2007Dist != null) {
                            if (cfvoIndex++ == 0) {
                                bar2007Dist.setMinCriterion(ccr);
                            } else {
                                bar2007Dist.setMaxCriterion(ccr);
                            }
                        }
                        if (newPercentSet != null) {
                            PercentStep step = new PercentStep(newPercentSet.getPresetIndex(), newPercentStepIndex, ccr.getType(), ccr.getValue());
                            step.compareOperator = ccr.compareOperator;
                            newPercentSet.getItems()[newPercentStepIndex] = step;
                            newPercentStepIndex++;
                        }
                        break;
                    }
                    case 476:
                        this.readPageMargins(targetSheet);
                        break;
                    case 477:
                        this.readPrintOptions(targetSheet);
                        break;
                    case 478:
                        this.readSheetLayout(relRels, targetSheet);
                        break;
                    case 479:
                        this.readHeaderFooter(targetSheet);
                        break;
                    case 485:
                        this.readColumnWidth(targetSheet);
                        break;
                    case 494:
                        this.readHyperlink(relRels, targetSheet);
                        break;
                    case 505:
                        this.reader.readInt();
                        break;
                    case 507:
                        this.readCellFormat();
                        break;
                    case 530: {
                        // The second and third ints are swapped, so the range is built in row,
                        // column, row, column order.
                        short flag = this.reader.readShort();
                        int rowEnd = this.reader.readInt();
                        int columnEnd = this.reader.readInt();
                        int rowBottom = this.reader.readInt();
                        int rowEnd0 = this.reader.readInt();
                        int fBackground = (flag & 1) != 0 ? 1 : 0;
                        boolean is = (flag & 2) != 0;
                        int isxls = (flag & 4) != 0 ? 1 : 0;
                        CellRange2 range = new CellRange2(rowEnd, rowBottom, columnEnd, rowEnd0);
                        // A new sort context replaces the sheet's earlier one.
                        targetSheet.ruleContext = new CfContext(targetSheet);
                        targetSheet.ruleContext.changed = is;
                        targetSheet.ruleContext.range = range;
                        break;
                    }
                    case 532: {
                        short short2 = this.reader.readShort();
                        int rowEnd = this.reader.readInt();
                        int columnEnd = this.reader.readInt();
                        int rowBottom = this.reader.readInt();
                        int rowEnd0 = this.reader.readInt();
                        int fBackground = (short2 & 1) != 0 ? 1 : 0;
                        // Bits 1 to 4 give the sort type and bit 0 the descending flag, as in
                        // readSortState.
                        int type2 = ((short2 & 0x1e) >> 1);
                        int fmtIndex = 0;
                        if (type2 == 0) {   //value
                            this.reader.skipBytes(8);
                        } else {
                            if (type2 == 1 || type2 == 2) {
                                fmtIndex = this.reader.readInt();
                                this.reader.skipBytes(4);
                            } else if (type2 == 3) {
                                this.reader.readInt();
                                this.reader.readInt();
                            }
                        }

                        this.reader.readNullableString();
                        SortType sT = SortType.OnTop;
                        RuleKind rT = type2 == 0 ? RuleKind.value : (type2 == 1 ? RuleKind.cellColor : (type2 == 2 ? RuleKind.fontColor : RuleKind.icon));
                        CellRange2 itemRange = new CellRange2(rowEnd, rowBottom, columnEnd, rowEnd0);
                        // The rule is keyed by the range's row span minus one.
                        int Rank = itemRange.getRowSpan() - 1;
                        if (fBackground != 0 && rT != RuleKind.value)
                            sT = SortType.OnBottom;
                        else if (fBackground != 0) {
                            sT = SortType.Descending;
                        }
                        com.selnotia.l.condition.CfRule aRule = targetSheet.ruleContext.ruleSet.addRule(Rank, itemRange, rT, sT);
                        if (rT != RuleKind.value) {
                            aRule.setFormat((FormatProperties) this.cellFormats2.get(fmtIndex));
                        }
                        break;
                    }
                    case 535:
                        this.readSheetOptions(targetSheet);
                        // The flags taken here are applied to the sheet after the full pass ends.
                        nFilePass = targetSheet.consumeProtectionFlags();
                        break;
                    case 536: {
                        // Flags, a counted range list and a name, then optional security data
                        // whose four texts are read with their count times four and dropped.
                        short rangeFlags = this.reader.readShort();
                        int count = this.reader.readInt();
                        if (count < 0) {
                            throw new IOException("Invalid range count: " + count);
                        }
                        ArrayList<CellRange2> protectedRangeList = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            int nRow = this.reader.readInt();
                            int nRowEnd = this.reader.readInt();
                            int nCol = this.reader.readInt();
                            int nColEnd = this.reader.readInt();
                            protectedRangeList.add(new CellRange2(nRow, nCol, nRowEnd, nColEnd));
                        }
                        CellRange2[] protectedRanges = protectedRangeList.toArray(new CellRange2[0]);
                        OoxmlPartBase.ProtectedRange protectedRange = new OoxmlPartBase.ProtectedRange();
                        protectedRange.flags = rangeFlags;
                        protectedRange.ranges = protectedRanges;
                        protectedRange.name = this.reader.readString();
                        if (this.reader.readInt() > 0) {
                            this.reader.readByte();
                            this.reader.readByte();
                            this.reader.readShort();
                            int len1 = this.reader.readInt();
                            int len2 = this.reader.readInt();
                            int len3 = this.reader.readInt();
                            int len4 = this.reader.readInt();
                            if (len1 > 0) {
                                this.reader.readStringData((RichString) null, 0, len1 * 4);
                            }
                            if (len2 > 0) {
                                this.reader.readStringData((RichString) null, 0, len2 * 4);
                            }
                            if (len3 > 0) {
                                this.reader.readStringData((RichString) null, 0, len3 * 4);
                            }
                            if (len4 > 0) {
                                this.reader.readStringData((RichString) null, 0, len4 * 4);
                            }
                        }
                        targetSheet.getProtectedRanges().add(protectedRange);
                        break;
                    }
                    case 550:
                        // Drawings, legacy drawings with comments, and shape parts are each named
                        // by a relationship id in the record.
                        this.readDrawing(targetSheet, relRels);
                        break;
                    case 551:
                        this.readCommentsPart(targetSheet, relRels);
                        break;
                    case 552:
                        this.readCellChangeNames(targetSheet, relRels);
                        break;
                    case 564: {
                        // The color goes to the next scale criterion in order and to the open data
                        // bar.
                        com.selnotia.style.RgbColor clr = this.readColor();
                        if (colorScale != null) {
                            ColorScaleCriterion cc = (ColorScaleCriterion) newCriteria.get(newCriterionIndex++);
                            cc.setColors(clr);
                        }
                        if (bar2007Dist != null) {
                            bar2007Dist.setColor(new Color(clr.getRgb()));
                        }
                        break;
                    }
                    case 573:
                        this.readAutoFilter(targetSheet);
                        break;
                    case 625:
                        // Arguments are read left to right: a part id, then a nullable
                        // relationship id.
                        this.readPartText(targetSheet, this.reader.readString(), this.reader.readNullableString(), relRels);
                        break;
                    case 639: {
                        // Type, a skipped int, an index and a flags word, followed by a name.
                        int nParamsRecType = this.reader.readInt();
                        this.reader.readInt();
                        int columnEnd0 = this.reader.readInt();
                        short rowEnd0 = this.reader.readShort();

                        int fBackground = (rowEnd0 & 1) != 0 ? 1 : 0;
                        int fMemories = (rowEnd0 & 2) != 0 ? 1 : 0;

                        String name = this.reader.readString();
                        com.selnotia.rules.ConnectionInfo cs = new com.selnotia.rules.ConnectionInfo(targetSheet);
                        cs.name = name;
                        cs.enabled = nParamsRecType == 4;
                        cs.index = columnEnd0;
                        // Bit 0x1 marks a link, whose formula text becomes the server. Otherwise a
                        // relationship id names an embedded part, which is loaded and registered
                        // on the sheet.
                        if (fBackground != 0) {
                            DrawObject sf = this.readSheetFormula(targetSheet);
                            cs.embedType = OleLinkType.Link;
                            cs.server = formulaToString(sf);
                        } else {
                            String relid = this.reader.readString();
                            cs.database = relid;
                            cs.embedType = OleLinkType.Embed;
                            Relationship fpRel = relRels.getById(relid);
                            partWriter.loadWorksheet(targetSheet, fpRel, cs);
                            targetSheet.getColRefs().put(relid, fpRel);
                        }
                        targetSheet.getEmbeddedObjects().add(cs);
                        break;
                    }
                    case 644:
                        this.readNameRef(targetSheet, relRels);
                        break;
                    case 649:
                        this.reader.readInt();
                        this.reader.readRanges();
                        break;
                    case 651: {
                        // A skipped short and a color come before the code name text.
                        this.reader.readShort();
                        this.readColor();
                        int textLen = this.reader.readInt();
                        TextBuffer text = this.reader.readStringData((RichString) null, 0, textLen);
                        if (text != null) {
                            targetSheet.setCodeNameRaw(text.toString());
                        }
                        break;
                    }
                    case 652:
                        this.readSheetProperties(relRels, targetSheet);
                        break;
                    case 660:
                        this.reader.readInt();
                        break;
                    case 661:
                        // Only the fast pass reads this, so every sheet's tables exist before any
                        // sheet's cells are read.
                        this.readTableFromRelation(targetSheet, relRels);
                        break;
                    case 663: {
                        int bMore = this.reader.readByte() & 255;
                        int fMemories = bMore & 1;
                        break;
                    }
                    case 669:
                        this.reader.readShort();
                        this.reader.readInt();
                        this.reader.readInt();
                        break;
                    case 678: {
                        // Seventeen ints are skipped, then two length-prefixed byte blocks are
                        // read in chunks and dropped, then a string.
                        for (int i = 0; i < 17; i++) {
                            this.reader.readInt();
                        }
                        int firstLen = this.reader.readInt();
                        byte[] firstBytes = readLengthPrefixed(firstLen);
                        int secondLen = this.reader.readInt();
                        byte[] secondBytes = readLengthPrefixed(secondLen);
                        this.reader.readNullableString();
                        break;
                    }
                    case 1024:
                        // the row's descent, which the sheet does not keep
                        this.reader.readShort();
                        break;
                    case 1041:
                        // An extension header, a short, eight 8-byte colors (64 bytes), three
                        // doubles and an int, all read only to move past them.
                        this.readExtensionsFromReader();
                        this.reader.readShort();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.reader.readDouble();
                        this.reader.readDouble();
                        this.reader.readDouble();
                        this.reader.readInt();
                        break;
                    case 1043:
                        this.readExtensionsFromReader();
                        break;
                    case 1045:
                        // the default descent of the rows, which the sheet does not keep
                        this.reader.readShort();
                        break;
                    case 1046: {
                        // Starts an extended conditional format block whose ranges come from the
                        // extension header.
                        CellRange2[] oRefs = readExtensionBlock(this.reader).rangesB;
                        int nDV = this.reader.readInt();
                        isShareLL = this.reader.readInt() == 1;
                        ranges = oRefs;
                        cellformats = new CellFormat[nDV];
                        break;
                    }
                    case 1047:
                        // Blocks are sorted and added only while cfType is 0. Once a 1156 record
                        // has been seen, later blocks in this sheet are no longer added.
                        if (cfType == 0) {
                            Arrays.sort(cellformats, new Comparator() {
                                public int compareCellFormats(CellFormat source, CellFormat target) {
                                    if (source.order > target.order)
                                        return 1;
                                    else if (source.order < target.order)
                                        return -1;
                                    else
                                        return 0;
                                }

                                @Override
                                public int compare(Object obj1, Object obj2) {
                                    CellFormat source = (CellFormat) obj1;
                                    CellFormat target = (CellFormat) obj2;
                                    return compareCellFormats(source, target);
                                }
                            });
                            targetSheet.appendConditionalFormats(cellformats, ranges, isShareLL);
                        }
                        newCRule = 0;
                        break;
                    case 1048:
                        // Extended rule records are read into the current slot of the block.
                        readFormatRecord(targetSheet, ranges, cellformats, newCRule);
                        break;
                    case 1049:
                        newCRule++;
                        break;
                    case 1050: {
                        // Same as 471, except that a color scale criterion replaces the one at the
                        // current index instead of being appended.
                        ConditionValue rule1 = new ConditionValue();
                        readCfCellIsRuleExt(rule1, targetSheet);

                        if (colorScale != null) {
                            ColorScaleCriterion cXX = new ColorScaleCriterion(rule1.getType(), rule1.getValue(),
                                    new com.selnotia.style.RgbColor(0));
                            cXX.compareOperator = rule1.compareOperator;
                            newCriteria.set(newCriterionIndex, cXX);
                        }
                        if (bar2007Dist != null) {
                            if (cfvoIndex++ == 0) {
                                bar2007Dist.setMinCriterion(rule1);
                            } else {
                                bar2007Dist.setMaxCriterion(rule1);
                            }
                        }
                        if (newPercentSet != null) {
                            PercentStep sep = new PercentStep(newPercentSet.getPresetIndex(), newPercentStepIndex, rule1.getType(), rule1.getValue());
                            sep.compareOperator = rule1.compareOperator;
                            newPercentSet.getItems()[newPercentStepIndex] = sep;
                            newPercentStepIndex++;
                        }
                        break;
                    }
                    case 1051: {
                        this.reader.readInt();
                        // A skipped int, then min and max length, show value, axis position,
                        // direction, a flags byte and a skipped byte.
                        byte minLength = this.reader.readByte();
                        byte maxLength = this.reader.readByte();
                        byte showValue = this.reader.readByte();
                        byte axisPosition = this.reader.readByte();
                        byte direction = this.reader.readByte();
                        byte flags2 = this.reader.readByte();
                        this.reader.readByte();
                        boolean border = (flags2 & 1) != 0;
                        boolean gradient = (flags2 & 2) != 0;
                        boolean negativeFillSame = (flags2 & 4) != 0;
                        boolean negativeBorderSame = (flags2 & 8) != 0;
                        bar2007Dist = cellformats[newCRule].dataBar;
                        if (bar2007Dist != null) {
                            bar2007Dist.gradient = gradient;
                            bar2007Dist.setMinLength(minLength);
                            bar2007Dist.setMaxLength(maxLength);
                            bar2007Dist.setShowValue(showValue != 0);
                            // Direction and axis position index their enums, so a value outside
                            // them throws and ends the sheet.
                            bar2007Dist.direction = DataBarDirection.values()[direction];
                            bar2007Dist.border = border;
                            bar2007Dist.axisPosition = DataBarAxisPosition.values()[axisPosition];
                            bar2007Dist.negativeFillSameAsPositive = negativeFillSame;
                            bar2007Dist.negativeBorderSameAsPositive = negativeBorderSame;
                            // The bar counts as extended when the rule has an extension index.
                            bar2007Dist.extended = cellformats[newCRule].extensionIndex != -1;
                            cfvoIndex = 0;
                            newCriterionIndex = 0;
                        }
                        break;
                    }
                    case 1052: {
                        readExtensionBlock(this.reader);
                        // Preset index and flags: bit 0x1 sets dirty, bit 0x2 clears show value,
                        // and bit 0x4 sets show series.
                        int nDV = this.reader.readInt();
                        short flags = this.reader.readShort();
                        boolean fNeedRecalc = (flags & 1) != 0;
                        boolean fConvert = (flags & 2) != 0;
                        boolean bForPercentRule01 = (flags & 4) != 0;

                        newPercentSet = cellformats[newCRule].percentSet();
                        newPercentSet.setPreset(nDV);
                        newPercentSet.setShowSeries(bForPercentRule01);
                        newPercentSet.setShowValue(!fConvert);
                        newPercentSet.setDirty(fNeedRecalc);

                        newPercentStepIndex = 0;
                        cfvoIndex = 0;
                        break;
                    }
                    case 1054:
                        this.readDataValidations(targetSheet);
                        break;
                    case 1055: {
                        // A skipped int, then the color for the next scale criterion or the bar.
                        this.reader.readInt();
                        com.selnotia.style.RgbColor clr = this.readColor();
                        if (colorScale != null) {
                            ColorScaleCriterion cc = (ColorScaleCriterion) newCriteria.get(newCriterionIndex++);
                            cc.setColors(clr);
                        }
                        if (bar2007Dist != null) {
                            bar2007Dist.setIndexedColor(0, -1, newCriterionIndex++, clr);
                        }
                        break;
                    }
                    case 1081: {
                        // The extension header's text is the relationship id of a slicer part.
                        String sPrivateSheet = readExtensionBlock(this.reader).text;
                        this.loadWorksheet(targetSheet, sPrivateSheet, relRels);
                        break;
                    }
                    case 1112: {
                        readExtensionBlock(this.reader);
                        // Row and column for the step at cfvoIndex; a column of -1 is stored as 0.
                        int nRow = this.reader.readInt();
                        int nCol = this.reader.readInt();
                        if (nCol == -1) {
                            nCol = 0;
                        }
                        PercentStep step = (PercentStep) newPercentSet.getItems()[cfvoIndex];
                        step.setRow(nRow);
                        step.setCol(nCol);
                        cfvoIndex++;
                        break;
                    }
                    case 1146: {
                        this.reader.readInt();
                        // The GUID goes to the bar that the last 468 record closed.
                        Uuid uuid = this.reader.readGuid();
                        if (bar2007Other != null) {
                            bar2007Other.setExtensionEnabled(true);
                            bar2007Other.uuid = uuid;
                        }
                        break;
                    }
                    case 1155:
                        newPercentSet = null;
                        break;
                    case 1156:
                        bar2007Dist = null;
                        // Ends the data bar and stops later extended blocks from being added.
                        cfType = 1;
                        break;
                    default:
                        this.reader.printRecordId(recordType);
                        break;
                }
            }
            if (!fast) {
                // Only the full pass clears the shared-formula map, loads pivot, single-cell and
                // query tables, and applies the protection bits taken from record 535.
                sharedFormulaStartMap.clear();
                this.loadPivotTables(targetSheet, relRels);
                this.loadSingleCellTables(targetSheet, relRels);
                this.loadQueryTables(targetSheet, relRels);
                targetSheet.setProtectionBits((long) nFilePass);
            }
        } catch (Exception e) {
            // Any exception ends this sheet only; the next sheet is still read.
            e.printStackTrace();
        } finally {
            if (this.sharedStringsStream != null) {
                try {
                    // The reader's source is closed only when a stream was opened for this sheet.
                    this.reader.closeSource();
                    this.sharedStringsStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


	/**
	 * Registers a relationship on the sheet only if the id resolves in rels and the sheet does not
	 * already hold that id, so repeated records for one id add one entry.
	 */
	private void readNameRef(SheetImpl sheet, Relationships rels) throws XlsException, IOException {
		// Index, relationship id and content type name.
		int sheetIndex = reader.readInt(); // index
		String relId = reader.readString(); // relId
		String name = reader.readString(); // name
		Relationship rel = rels.getById(relId);
		Relationships relPart = sheet.getColRefs();
		if (rel != null && !relPart.containsId(relId)) {
			relPart.put(relId, rel);
			OoxmlPartBase.PartEntry part = new OoxmlPartBase.PartEntry();
			part.index = sheetIndex;
			part.name = relId;
			part.contentType = name;
			part.relationship = rel;
			sheet.getScenarios().add(part);
		}

	}

	/**
	 * Linear scan of the sheet's drawing objects for a threaded comment of kind 4 at the given row
	 * and column; returns null when none matches.
	 */
	private ThreadedCommentThread findCell(SheetImpl sheet, int rowIndex,
			int colIndex) {
		com.selnotia.drawing.ShapeGroup objects = sheet.getDrawingContainer();
		int count = objects.size();
		for (int i = 0; i < count; i++) {
			Shape shape = objects.get(i);
			if (shape instanceof ThreadedCommentThread
					&& shape.kind == 4) {
				int row = ((ThreadedCommentThread) shape).getRow();
				short column = ((ThreadedCommentThread) shape).getColumn();
				if (rowIndex == row && colIndex == column)
					return (ThreadedCommentThread) shape;
			}
		}
		return null;
	}

	/**
	 * Reads a comments part. Author records are collected in order, 635 records pick the thread at
	 * a cell and set its author, and 637 records give that thread its text.
	 */
	public void readSheet(SheetImpl sheet, String part) {
		Workbook workbook = this.workbook2;
		String partFolder = "";
		// The part name is resolved against xl/worksheets/.
		part = OoxmlPartBase.resolvePartPath("xl/worksheets/", part);

		// the comments' authors, referenced by index
		ArrayList sst = new ArrayList();
		com.selnotia.drawing.ThreadedCommentThread comment = null;
		try {
			InputStream in = packageStore.openPart(part = "/" + part);

			int rectype;
			RecordReader rs = new RecordReader(workbook, this);
			rs.setInputStream(in);
			for (;;) {
				rs.nextRecord();
				rectype = rs.getRecordType();
				if (rectype == -1) {
					return;
				}
				switch (rectype) {
				case 3072: {

					break;
				}

				case 628: {

					break;
				}
				case 629: {
					break;
				}
				case 630: {

					break;
				}
				case 631: {

					break;
				}
				case 632: {

					sst.add(rs.readUnicodeString());

					break;
				}
				case 633: {

					break;
				}
				case 634: {

					break;
				}
				case 635: {

					// The first int is the author's index into sst and the next values give the
					// cell; the found thread becomes the target for any following 637 record.
					int run = rs.readInt();
					int rw = rs.readInt();
					rs.readInt();
					int cl = rs.readInt();
					rs.readInt();
					// If no thread is found at the cell, the author call fails and the catch ends
					// the part.
					comment = findCell(sheet, rw, cl);
					comment.setAuthor(((TextBuffer) sst.get(run)).toString());

					break;
				}
				case 636: {

					break;
				}
				case 37: {

					break;
				}

				case 38: {

					break;
				}
				// Applies to the thread chosen by the most recent 635 record; for rich text the
				// plain text then replaces the value just set.
				case 637: {

					TextBuffer text = rs.readFlaggedString();
					WrapLayout layout = comment.shapeText.getLayout();
					layout.setText(text);
					if (text instanceof RichString) {

						layout.setText(((RichString) text).toString());
					}

					break;
				}
				default: {
					rs.printRecordId(rectype);
				}
				}
			}
		} catch (Exception e) {
			// Any exception is printed and ends the part.
			e.printStackTrace();
		}

	}

	private void readCellChangeNames(SheetImpl sheet, Relationships rels) throws XlsException, IOException {
		// The record names a relationship whose target holds the shapes; false is passed where the
		// legacy drawing passes true.
		String relId = rels.getIdOf(reader.readUnicodeString().toString()); // name
		partWriter.readShapes(packageStore, sheet, relId, false);
	}

	private void readPartText(SheetImpl sheet, String partId, String relId, Relationships rels) throws XlsException, IOException {

		// Backslashes are turned into forward slashes because package part names use '/'.
		String part = OoxmlPartBase.resolvePartPath("xl/worksheets", rels.getById(relId).getId());
		part = part.replace('\\', '/');
		InputStream istream = packageStore.openPart("/" + part);
		// When the part cannot be opened, nothing is stored for partId.
		if (istream != null) {
			// The whole part is read into memory.
			byte[] data = readAllBytes(istream);
			// Bytes are decoded with the platform default charset.
			String text = new String(data);
			// The text is kept under the part id.
			sheet.getCustomProperties().put(partId, text);
		}

	}

	/**
	 * The record holds a name that is mapped to a relationship id before the table part is read.
	 */
	private void readTableFromRelation(SheetImpl sheet, Relationships rels) throws XlsException, IOException {
		String relId = reader.readUnicodeString().toString();
		String relIdR = rels.getIdOf(relId);
		readTable(sheet, relIdR);
	}

	/**
	 * -1 means no format; an index at or past the end is also ignored, e.g. with 3 formats index 3
	 * maps nothing.
	 */
	private void mapDxf(int formatIndex, List<FormatProperties> cellFormats, HashMap<String, FormatProperties> sourceMap, String type) {
		// Of the negative values, only -1 is filtered; any other negative index makes get throw.
		if (formatIndex == -1 || formatIndex >= cellFormats.size())
			return;

		sourceMap.put(type, cellFormats.get(formatIndex));
	}

	/**
	 * Reads a table part into a new sheet table; for a query table it then reads the linked query
	 * table part.
	 */
	public void readTable(SheetImpl sheet, String part) throws XlsException, IOException {

		Workbook workbook = this.workbook2;
		String partFolder = "";
		part = OoxmlPartBase.resolvePartPath("xl/worksheets/", part);
		// The table's own relationships, used after parsing to find its query table part.
		Relationships rels = readRelationships("/" + relsPathFor(part));
		SpreadsheetTable table = null;
		try {
			InputStream in = packageStore.openPart(part = "/" + part);

			int rectype;
			RecordReader rs = new RecordReader(workbook, this);
			rs.setInputStream(in);
			// Index of the next column for 347 records.
			int i = 0;
			// Column records are matched to the table's columns in order through counter i, so the
			// 343 record must come before any 347 record.
			ArrayList columns = null;
			Column column = null;
			for (;;) {
				rs.nextRecord();
				rectype = rs.getRecordType();
				if (rectype == -1) {
					break;
				}
				switch (rectype) {

				case 37: {

					break;
				}

				case 38: {

					break;
				}

				case 3072: {
					break;
				}
				case 35: {

					rs.readInt();
					rs.stopped = true;
					break;
				}
				case 36: {
					rs.stopped = false;
					break;
				}

				case 161: {

					// Needs the table created by a preceding 343 record.
					table.chartLink = readConditionalFormatting(rs, sheet, false);

					break;
				}
				case 343: {
					// The range in top, bottom, left, right order, then the type, the index and
					// the style indexes.
					int top = rs.readInt();
					int bottom = rs.readInt();
					int left = rs.readInt();
					int right = rs.readInt();
					int type = rs.readInt();
					int index = rs.readInt();
					// An int between the index and the total row count is skipped.
					rs.readInt();
					int totalRowCount = rs.readInt();
					int valrecord = rs.readInt();
					int headerDXFID = rs.readInt();
					int dxfData = rs.readInt();
					int dxfTotal = rs.readInt();
					int dxfBorder = rs.readInt();
					int dxfHeaderBorder = rs.readInt();
					int dxfTotalBorder = rs.readInt();

					rs.readInt();
					// Name and display name, followed by four more texts that are read and
					// dropped.
					TextBuffer name = rs.readStringData(null, 0, rs.readInt()); // name
					TextBuffer displayName = rs.readStringData(null, 0, rs.readInt()); // displayName
					rs.readStringData(null, 0, rs.readInt());
					rs.readStringData(null, 0, rs.readInt());
					rs.readStringData(null, 0, rs.readInt());
					rs.readStringData(null, 0, rs.readInt());

					// Bits 0 to 4 of valrecord; e.g. valrecord 5 sets headerRow and showTotal.
					boolean headerRow = (valrecord & 1) != 0;
					boolean lastColumn = (valrecord & 2) != 0;
					boolean showTotal = (valrecord & 4) != 0;
					boolean firstColumn = (valrecord & 8) != 0;
					boolean firstRow = (valrecord & 16) != 0;

					// Table name falls back to the display name, then to an empty string.
					String stringName;
					if (name != null && name.length() > 0) {

						stringName = name.toString();
					} else if (displayName != null && displayName.length() > 0) {
						stringName = displayName.toString();
					} else {
						stringName = "";
					}
					// The table's range is built from the record's corners.
					table = sheet.getTables().createTable(stringName, new StyleSource(top, left, bottom, right, sheet));
					table.setIndex(index);

					table.setTableType(SourceType.fromCode(type));
					if (displayName != null)
						table.setDisplayName(displayName.toString());
					table.setTotalRowCount(totalRowCount);
					// setShowTotalRow is called, with true, only when bit 0x1 is set.
					if (headerRow)
						table.setShowTotalRow(headerRow);

					// Level is 1 only when bit 8 of valrecord is set.
					table.setLevel(firstColumn ? 1 : 0);

					columns = table.getColumns();

					// Each style index selects an entry from cellFormats2, stored under its
					// attribute name.
					mapDxf(headerDXFID, cellFormats2, table.cellStyles, "headerRowDxfId");
					mapDxf(dxfHeaderBorder, cellFormats2, table.cellStyles, "headerRowBorderDxfId");
					mapDxf(dxfTotal, cellFormats2, table.cellStyles, "totalsRowDxfId");
					mapDxf(dxfTotalBorder, cellFormats2, table.cellStyles, "totalsRowBorderDxfId");
					mapDxf(dxfData, cellFormats2, table.cellStyles, "dataDxfId");
					mapDxf(dxfBorder, cellFormats2, table.cellStyles, "tableBorderDxfId");

					break;
				}
				case 344: {
					break;
				}
				case 345: {
					rs.readInt();
					break;
				}
				case 346: {
					break;
				}
				case 347: {

					// Column id, subtotal function, three style indexes and a level, followed by
					// six nullable texts.
					int id = rs.readInt(); // id
					int function = rs.readInt(); // function
					int headerDXFID = rs.readInt();
					int dataDXFID = rs.readInt();
					int totalsRowDXFID = rs.readInt();
					int level = rs.readInt(); // level
					String title = rs.readNullableString();
					String name = rs.readNullableString();
					String caption = rs.readNullableString();
					rs.readNullableString();
					rs.readNullableString();
					rs.readNullableString();
					// Each 347 record takes the next column; more 347 records than the table has
					// columns fails at get.
					column = (Column) columns.get(i++);
					column.setIndex(id);
					column.setOutlineLevel(level);
					if (name != null)
						column.setName(name);
					if (title != null)
						column.setTitle(title);
					if (caption != null && caption.length() > 0)
						column.setCaption(caption.toString());
					// Function codes map to names, so 6 gives "sum".
					if (function != 0)
						column.setSubtotalFunction(functionName(function));

					mapDxf(headerDXFID, cellFormats2, column.properties, "headerRowDxfId");
					mapDxf(dataDXFID, cellFormats2, column.properties, "dataDxfId");
					mapDxf(totalsRowDXFID, cellFormats2, column.properties, "totalsRowDxfId");

					break;
				}
				case 348: {

					break;
				}
				case 349: {

					int id = rs.readInt(); // id
					// The XML mapping of the current column: id, flags, data type and a path text.
					int flag = rs.readInt();
					boolean singleXmlCell = (flag & 2) != 0;
					int dataType = rs.readInt();

					TextBuffer name = rs.readStringData(null, 0, rs.readInt());
					// 349, 351 and 352 records apply to the column taken by the latest 347 record.
					column.style = new ShapeRef();
					column.style.sheetIndex = id;
					column.style.name = name.toString();
					column.style.target = XmlDataType.fromCode(dataType);
					break;
				}
				case 350: {

					break;
				}
				case 351: {

					// A byte is skipped before the sized formula.
					rs.readByte();
					DrawObject formulaTokens = parseFormulaFrom(rs, sheet, 0, 0,
							0);

					if (formulaTokens != null) {
						column.setFormulaTokens(formulaTokens);
					}

					break;
				}
				case 352: {

					// A flags byte comes before the sized subtotal formula.
					int flag = rs.readByte();
					boolean customFunction = ((flag & 2) != 0);
					DrawObject formulaTokens = parseFormulaFrom(rs, sheet, 0, 0,
							0);
					if (formulaTokens != null) {
						column.setSubtotalTokens(formulaTokens);
					}

					break;
				}
				case 530: {

					// The sort state reads its nested records from this part's reader.
					table.rangeLink = readSortState(sheet, rs);

					break;
				}
				case 531: {
					break;
				}
				case 513: {

					// Flags and style name. Bit 1 feeds setShowBandedColumns, 2 setShowLastColumn,
					// 4 setRowStripes and 8 setShowFilterButton.
					short flag = rs.readShort();
					String styleName = rs.readString();
					boolean showFirstColumn = (flag & 1) != 0;
					boolean showLastColumn = (flag & 2) != 0;
					boolean showRowStripes = (flag & 4) != 0;
					boolean showColumnStripes = (flag & 8) != 0;
					// A built-in style name wins; otherwise the workbook's table style of that
					// name is used, and an unknown name leaves the style unchanged.
					if (styleName != null) {
						String styleName2 = styleName;
						if (TableBuiltInStyles.getIfPresent(styleName2))
							table.setTableBuiltInStyles(TableBuiltInStyles.valueOf(styleName2));
						else {
							TableStyle style = workbook2.partsByName.get(styleName);
							if (style != null)
								table.setCustomStyle(style);
						}

					}
					table.setRowStripes(showRowStripes);
					table.setShowFilterButton(showColumnStripes);
					table.setShowBandedColumns(showFirstColumn);
					table.setShowLastColumn(showLastColumn);
					break;
				}
				case 1111: {

					// The extension header is read and dropped before the two texts.
					readExtensionBlock(rs);

					String altText = rs.readString(); // Alt Text
					String descr = rs.readString(); // Description
					table.setAltText(altText);
					table.setDescription(descr);
					break;
				}
				case 532: {
					break;
				}
				case 533: {
					break;
				}

				default: {
					rs.printRecordId(rectype);
				}
				}
			}
		} catch (Exception e) {
			// A failure is printed and ends record reading.
			e.printStackTrace();
		}
		// Also runs after a parse failure, using whatever table the records built.
		if (table != null && table.getTableType() == SourceType.queryTable) {
			String rels_part_name = null;

			Hashtable partsTable = rels.getMap();
			// Only the first key the iterator returns is checked, and only a target containing
			// "queryTables" is read.
			Iterator i = partsTable.keySet().iterator();
			if (i.hasNext()) {
				Relationship part_relation = (Relationship) partsTable.get((String) i.next());
				if (part_relation.getId().indexOf("queryTables") != -1) {
					rels_part_name = OoxmlPartBase.resolvePartPath(
							"xl/worksheets/", part_relation.getId());
					InputStream in2 = packageStore
							.openPart("/" + rels_part_name);
					RecordReader rs2 = new RecordReader(
							workbook, this);
					rs2.setInputStream(in2);
					// The query table part is read with its own reader into the table's source
					// link.
					table.sourceLink = readCellChange(rs2, sheet);
				}
			}
		}
	}

	/**
	 * Returns null unless a 447 record is present; 449 and 457 records change cn.kind, so they
	 * must follow the 447 record.
	 */
	private ConnectionInfo readCellChange(RecordReader rs, SheetImpl sheet) throws XlsException, IOException {
		int rectype;
		ConnectionInfo cn = null;
		int i = 0;
		for (;;) {
			rs.nextRecord();
			rectype = rs.getRecordType();
			if (rectype == -1) {
				break;
			}
			switch (rectype) {
			case 37: {
				break;
			}
			case 38: {

				break;
			}
			case 3072:
				break;

			case 447: {

				// Three flag bytes, a skipped byte, a level, a connection id and a name.
				byte flag0 = rs.readByte();
				byte flag1 = rs.readByte();
				byte flag2 = rs.readByte();
				rs.readByte();
				short level = rs.readShort();
				int id = rs.readInt();
				String name = rs.readString();
				boolean background = (flag0 & 1) != 0;
				boolean refreshOnLoad = (flag0 & 2) != 0;
				boolean grandTotals = (flag0 & 4) != 0;
				boolean flag3 = (flag0 & 8) != 0;
				boolean flag4 = (flag0 & 16) != 0;
				boolean flag5 = (flag0 & 32) != 0;
				boolean insertDelete = (flag0 & 64) != 0;
				boolean overwriteClear = (flag0 & 128) != 0;
				boolean readData = (flag1 & 1) != 0;
				boolean flag8 = (flag1 & 2) != 0;
				boolean flag9 = (flag1 & 4) != 0;
				boolean flag10 = (flag1 & 8) != 0;
				boolean refresh = (flag1 & 16) != 0;
				boolean disablePropertyWarnings = (flag1 & 32) != 0;
				boolean hidden = (flag1 & 64) != 0;
				boolean visible = (flag1 & 128) != 0;
				boolean autoFit = (flag2 & 1) != 0;
				boolean locked = (flag2 & 2) != 0;
				boolean multiCell = (flag2 & 4) != 0;
				boolean saved = (flag2 & 8) != 0;
				boolean externalData = false;

				Connection cnr = null;

				Workbook srcWorkbook = sheet.workbook;
				// Looks the id up among pivot fields first, then among pivot rows.
				cnr = TableXmlReader.findById(srcWorkbook.getPivotFields(),
						id);
				if (cnr == null) {
					cnr = TableXmlReader.findById(srcWorkbook.getPivotRows(),
							id);
				}
				cnr.enabled = true;
				// The connection found is marked enabled and wrapped in a new info.
				cn = new ConnectionInfo(sheet.workbook, cnr);
				cn.name = name;

				// Bit 64 takes precedence over bit 128; with neither set the mode is insertClear,
				// e.g. flag0 0xC0 gives insertDelete.
				cn.changeMode = insertDelete ? ChangeMode.insertDelete
						: (overwriteClear ? ChangeMode.overwriteClear
								: ChangeMode.insertClear);
				cn.refresh = refresh;
				cn.flag = flag3;
				cn.level = level;
				cn.hidden = hidden;
				cn.locked = locked;
				cn.visible = visible;
				cn.multiCell = multiCell;
				cn.autoFit = autoFit;
				cn.saved = saved;

				break;
			}
			case 448: {

				break;
			}
			case 449: {
				short flags = rs.readShort();
				int column = rs.readInt();
				short startIndex = rs.readShort();
				short mode = rs.readShort();
				boolean refresh = (flags & 0x01) != 0;
				boolean autoRefresh = (flags & 0x02) != 0;
				boolean excelLimit = (flags & 4) != 0;
				boolean text = (flags & 8) != 0;
				boolean deleted = (flags & 16) != 0;
				// Bits 5 to 9 of flags; e.g. flags 0x0060 gives 3.
				int folFmla = (flags & 992) >> 5;
				// Column, start index and mode go into the kind's step, start index and end index;
				// the 0x8 bit sets locked.
				cn.kind.step = column;
				cn.kind.startIndex = startIndex;
				cn.kind.endIndex = mode;
				cn.kind.locked = text;
				cn.kind.autoRefresh = autoRefresh;
				break;
			}
			case 450: {
				break;
			}
			case 455: {

				rs.readInt();
				boolean showAll = false;
				break;
			}
			case 456: {
				break;
			}
			case 457: {
				int flags2 = rs.readInt();
				int autoId = rs.readInt();
				int tableId = rs.readInt();

				// The value string is present in the record only when bit 0x10 is set, so it must
				// be read only then to keep later fields aligned.
				boolean hadExplicitCollId = (flags2 & 0x01) != 0;
				boolean nullParam = (flags2 & 0x02) != 0;
				boolean disableEdit = (flags2 & 0x04) != 0;
				boolean prompt = (flags2 & 0x08) != 0;
				boolean valueIsNULL = (flags2 & 0x10) != 0;

				String value = null;
				if (valueIsNULL) {
					value = rs.readString();
				}
				// Each change entry is tied to the kind of the info created by the 447 record.
				ChangeEntry change = new ChangeEntry(autoId, tableId, cn.kind);
				change.text = value;
				// True when bit 0x01 is clear.
				change.flag = !hadExplicitCollId;

				// Store parsed change information in the ConnectionInfo.kind
				cn.kind.items.add(change);

				break;
			}
			case 458: {
				break;
			}

			default: {
				rs.printRecordId(rectype);
			}
			}
		}
		return cn;
	}

	/**
	 * Parses settings records from an in-memory buffer; record types other than 397 are skipped.
	 */
	private void readSettings(byte[] rawdata) throws XlsException, IOException {
		// A private reader over the copied bytes leaves the shared reader where it is.
		ByteArrayInputStream istream = new ByteArrayInputStream(rawdata);
		RecordReader reader = new RecordReader(workbook2, this);
		reader.setInputStream(istream);
		while (true) {
			reader.nextRecord();
			int rectype = reader.getRecordType();
			if (rectype == -1) {
				break;
			}
			switch (rectype) {
			case 397: {
				// Six leading ints are read and discarded to reach the 16 bytes read next as one
				// int, two shorts and eight bytes.
				reader.readInt();
				reader.readInt();
				reader.readInt();
				reader.readInt();
				reader.readInt();
				reader.readInt();
				// The fields are read only to move past them; nothing from this record is stored.
				TextBuffer buff = new TextBuffer();
				buff.append(reader.readInt());
				buff.append(reader.readShort() & 0xffff);
				buff.append(reader.readShort() & 0xffff);

				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);

				reader.readShort();
				short bits1 = reader.readShort();
				short bits2 = reader.readShort();
				// The string length is read first and passed as the count.
				TextBuffer customVer = reader.readStringData(null, 0,
						reader.readInt());

				// unpack flags
				boolean fShowLabel = (bits1 & 0x0001) != 0;
				boolean fSlicerFilterByOuterItem = (bits1 & 0x0002) != 0;
				boolean fFilterBySlicerPane = (bits1 & 0x0004) != 0;
				boolean fSlicerFilterSelectedOnly = (bits1 & 0x0008) != 0;
				boolean fShowAllItems = (bits1 & 0x0010) != 0;
				boolean fAutoFilter = (bits1 & 0x0020) != 0;
				boolean fRemoveTabularColumn = (bits1 & 0x0040) != 0;
				// Two-bit field in bits 7 and 8; e.g. bits1 0x0180 gives 3.
				int fAutoShowPivotTableItems = (bits1 & 0x0180) >> 7;
				// Two-bit field in bits 9 and 10; e.g. bits1 0x0400 gives 2.
				int ssCat = (bits1 & 0x0600) >> 9;
				boolean fCrossFilterPivotTable = (bits1 & 0x0800) != 0;
				boolean fCrossFilterByPivotTable = (bits1 & 0x1000) != 0;
				boolean fFlatStyle = (bits1 & 0x2000) != 0;
				boolean fFlatBorder = (bits1 & 0x4000) != 0;
				boolean fShowCaption = (bits1 & 0x8000) != 0;
				boolean fSlicerShowNoData = (bits2 & 0x0001) != 0;
				break;
			}

			default: {
			}
			}
		}
	}

	/**
	 * Parses sheet property records from an in-memory buffer; only types 423 and 478 are handled.
	 */
	private void readSheetProperties(SheetImpl sheet, byte[] rawdata, com.selnotia.opc.Relationships relationships) throws XlsException, IOException {
		ByteArrayInputStream istream = new ByteArrayInputStream(rawdata);
		// A private reader over the bytes leaves the shared reader bound to the worksheet.
		RecordReader reader = new RecordReader(workbook2, this);
		reader.setInputStream(istream);
		while (true) {
			reader.nextRecord();
			int rectype = reader.getRecordType();
			if (rectype == -1) {
				break;
			}
			switch (rectype) {
			case 423:
			{

				// The 423 fields are all read and dropped.
				TextBuffer buff = new TextBuffer();
				// The same 16-byte layout as in readSettings: an int, two shorts and eight bytes.
				buff.append(reader.readInt());
				buff.append(reader.readShort() & 0xffff);
				buff.append(reader.readShort() & 0xffff);

				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);
				buff.append(reader.readByte() & 0xffff);

				reader.readInt();
				reader.readInt();
				reader.readInt();
				// Of the eight ints after the 16 bytes, only the fourth holds the flag bits.
				int bits = reader.readInt();
				reader.readInt();
				reader.readInt();
				reader.readInt();
				reader.readInt();

				// unpack flags
				boolean fSSVersionLoad = (bits & 0x00000001) != 0;
				boolean fVersionMenu = (bits & 0x00000002) != 0;
				boolean fFilterCopy = (bits & 0x00000004) != 0;
				boolean fNonScrolling = (bits & 0x00000008) != 0;
				boolean fShowOutOnly = (bits & 0x00000010) != 0;
				boolean fShowHorzOnly = (bits & 0x00000020) != 0;
				boolean fShowVertOnly = (bits & 0x00000040) != 0;
				boolean fShadow = (bits & 0x00000080) != 0;
				boolean fPreserveShape = (bits & 0x00000100) != 0;
				boolean fLimitSizeScaling = (bits & 0x00000200) != 0;
				boolean fShowDrivenOnly = (bits & 0x00000400) != 0;
				boolean fThumbnail = (bits & 0x00000800) != 0;
				boolean fShowPlaceholders = (bits & 0x00001000) != 0;
				boolean fHideEmptyList = (bits & 0x00002000) != 0;
				boolean fFilterUnary = (bits & 0x00004000) != 0;
				boolean fPositionOnly = (bits & 0x00008000) != 0;
				boolean fFormattedValues = (bits & 0x00020000) != 0;
				boolean isLink = (bits & 0x00040000) != 0;
				// Two-bit field in bits 19 and 20; e.g. bits 0x00100000 gives 2.
				int ssrd = (bits & 0x00180000) >> 19;
				boolean showSNRef = (bits & 0x00200000) != 0;
				// Two-bit field in bits 22 and 23; e.g. bits 0x00800000 gives 2.
				int visState = (bits & 0x00C00000) >> 22;
				boolean fMultiSelection = (bits & 0x02000000) != 0;
				boolean fNoAll = (bits & 0x04000000) != 0;
				boolean fRowSubtotal = (bits & 0x08000000) != 0;
				boolean fColSubtotal = (bits & 0x20000000) != 0;

				break;
			}

			case 478:
			{
				// The page setup inside the buffer is read with the private reader.
				readWorksheetRef(relationships, sheet, reader);
				break;
			}

			default: {
			}
			}
		}
	}


    /**
     * Pairs an array formula with the RecordEntry it is built from.
     */
    private static final class ArrayFormulaEntry extends RecordEntry {
        final ArrayFormula arrayFormula;

        ArrayFormulaEntry(ArrayFormula arrayFormula, RecordEntry source) {
            super(source);
            this.arrayFormula = arrayFormula;
        }
    }

    /**
     * Created on the first data table record and shared with the pivot table readers; it stays
     * null if the workbook part had none.
     */
    private PivotTableReader dataTable;

    /**
     * Skips eight 4-byte fields, then reads a 16-bit flag word and an optional relationship id, in
     * that fixed order, so the stream stays aligned.
     */
    private void readWorksheetRef(Relationships rels, SheetImpl sheet, RecordReader reader) throws XlsException, IOException {
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        short flag = reader.readShort();

        String relString = reader.readNullableString();
        boolean  fDspGuts = (flag & 0x0001)  != 0;
        boolean  fHidden = (flag & 0x0002)  != 0;
        boolean  fDspScrollBars = (flag & 0x0004)  != 0;
        boolean  fRightToLeft = (flag & 0x0008)  != 0;
        boolean  fDspVisibleSheetTabs = (flag & 0x0010)  != 0;
        boolean  fDspRowColHeaders = (flag & 0x0020)  != 0;
        boolean  fDspZeros = (flag & 0x0040)  != 0;
        boolean  fDspColorIndex = (flag & 0x0080)  != 0;
        boolean  fDspOutlineSymbols = (flag & 0x0100)  != 0;
        // Bits 9 and 10 form a value from 0 to 3; for example, flag 0x0400 gives (0x0400 & 0x0600)
        // >> 9 = 2.
        int  fColorId = (flag & 0x0600) >> 9;

        Workbook bk = workbook2;

        if (relString != null) {

            String id = relString;
            if (id != null) {
                Relationship rel = rels.getById(id);
                Relationships relations = sheet.getColRefs();
                // A relationship is copied into the sheet's collection and written only if the id
                // resolves and is not already there, so a repeated id is handled once.
                if (rel != null && !relations.containsId(id)) {
                    relations.put(id, rel);

                    loadRelationshipTarget("xl/worksheets", rel);
                }

            }
        }
    }

    /**
     * Maps a subtotal code to its name: 9 gives "custom", and any code outside 0 to 9 gives
     * "none".
     */
    private String functionName(int function) {
        String name;
        switch (function) {
            case 0:
                name = "none";
                break;
            case 1:
                name = "average";
                break;
            case 2:
                name = "count";
                break;
            case 3:
                name = "countNums";
                break;
            case 4:
                name = "max";
                break;
            case 5:
                name = "min";
                break;
            case 6:
                name = "sum";
                break;
            case 7:
                name = "stdDev";
                break;
            case 8:
                name = "var";
                break;
            case 9:
                name = "custom";
                break;
            default:
                name = "none";
        }
        return name;

    }
    
    /**
     * Any exception here is printed and swallowed, so the caller carries on with the sheet as it
     * stands.
     */
    private void loadWorksheet(SheetImpl laborSheet, String rel, Relationships relations) {

        try {
           
            // The relationship named rel gives the slicer part's target.
            Relationship rId = relations.get(rel);
            String sourceName = rId.getId();

            String path = resolvePartPath("xl/worksheets", sourceName);
            path = path.replace('\\', '/');
            // The stream is closed when the read ends, whether it succeeds or fails.
            try (InputStream in = packageStore.open("/" + path)) {
            RecordReader rr = new RecordReader(workbook2, this);
            rr.setInputStream(in);

            SlicerReader reader = new SlicerReader();
            reader.readBinary(rr, laborSheet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Failures are printed and swallowed, the same as in loadWorksheet.
     */
    private void loadSharedPart(Workbook bk, String relid, Hashtable relations) {
        try {

            // The relationship's target is resolved against xl/.
            Relationship rId = (Relationship) relations.get(relid);
            String sourceName = rId.getId();

            String path = resolvePartPath("xl/", sourceName);
            path = path.replace('\\', '/');
            relsPathFor(path);
            // The stream is closed when the read ends.
            try (InputStream in = packageStore.open("/" + path)) {
            RecordReader rr = new RecordReader(bk, this);
            rr.setInputStream(in);

            SlicerCacheReader ncReader = new SlicerCacheReader();
            // The cache reader fills the workbook.
            ncReader.readBinary(rr, bk);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads records until the end of the stream (-1) or a 385 or 1114 record, whichever comes
     * first.
     */
    private void readDataTables(Workbook bk, Hashtable relations, boolean expandDateDim) throws XlsException, IOException {
        if (dataTable == null) {
            dataTable = new PivotTableReader(bk, this);
        }
        WorkbookSheet lastPivotCache = null;

        Map tableInfo = new HashMap();

        // The label lets the end records leave the loop from inside the switch.
        records:
        while (true) {
            reader.nextRecord();

            int rId = reader.getRecordType();
            if (rId == -1) {
                break;
            }
            switch (rId) {
                case 385:
                // These records end the table list.
                case 1114:
                    // these records end the table list
                    break records;
                // Each cache is registered under its id, and its name is kept for the second pass;
                // a repeated id replaces the earlier name in tableInfo.
                case 386:
                    int idPivotCache = reader.readInt();
                    String name = reader.readString();
                    // Each cache record takes the object getChartDrawing returns and registers it
                    // under the cache id.
                    lastPivotCache = bk.getChartDrawing();
                    dataTable.putTable(idPivotCache, lastPivotCache);
                    lastPivotCache.cacheId = idPivotCache;
                    lastPivotCache.expandDateDim = expandDateDim;
                    tableInfo.put(idPivotCache, name);
                    break;
                case 387:
                case 1134:
                    break;
                // The extension block comes before the cache id in this record, so it must be read
                // first.
                case 1133:
                    String name2 = readExtensionBlock(reader).text;
                    int idPivotCache2 = reader.readInt();
                    lastPivotCache = bk.getChartDrawing();
                    dataTable.putTable(idPivotCache2, lastPivotCache);
                    lastPivotCache.cacheId = idPivotCache2;
                    lastPivotCache.expandDateDim = expandDateDim;
                    tableInfo.put(idPivotCache2, name2);
                    break;
                default:
                    reader.printRecordId(rId);
                    break;
            }
        }
        // The parts are loaded only after every id from the record list is registered. One try
        // covers the whole loop, so an exception on one entry skips all the entries after it.
        try {
            Iterator iter = tableInfo.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int id = (Integer) entry.getKey();
                WorkbookSheet table = dataTable.getTable(id);

                // The stored name is used as the relationship id of the cache part.
                Relationship rel = (Relationship) relations.get((String) entry.getValue());
                String fileName = rel.getId();
                String path = resolvePartPath("xl/", fileName).replace('\\', '/');
                // Relationships of the cache part, passed to the pivot reader.
                String  rels = relsPathFor("/" + path);
                Relationships relCol = readRelationships(rels);
                // When loadPivotTable returns null, the cache goes to the workbook and is dropped
                // from the reader; otherwise it stays registered in dataTable.
                if (dataTable.loadPivotTable(table, relCol, packageStore, "/" + path) == null) {
                    bk.getPivotCache().addField(table);
                    dataTable.removeTable(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null relationship set means there is nothing to load. Otherwise one pivot table is created
     * per pivotTable relationship, in the order getIdsByType returns them.
     */
    private void loadPivotTables(SheetImpl laborSheet, Relationships rels) throws Exception {

        if (rels == null) {
            return;
        }
        // Relationship ids of the sheet's pivot table parts.
        List list = rels.getIdsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
        Workbook wb = workbook2;
        Iterator partIterator = list.iterator();
        while (partIterator.hasNext()) {
            String s = (String) partIterator.next();
            PivotTable2 table = laborSheet.newPivotTable();

            // The reader shares dataTable, so each pivot table finds its cache by id.
            WorkbookRecordReader pivotTableReader = new WorkbookRecordReader(this, laborSheet, dataTable);
            String target = "";
            
            // Each target is resolved against xl/pivotCache/.
            String path = resolvePartPath("xl/pivotCache/", s);
            String rels2 = relsPathFor(path);
            readRelationships("/" + rels2);
            pivotTableReader.read(table, packageStore, laborSheet, "/" + path);
        }
    }


    /**
     * Unlike loadWorksheet, exceptions from opening or reading a part propagate to the caller.
     */
    private void loadSingleCellTables(SheetImpl laborSheet, Relationships rels) throws Exception {

        if (rels == null) {
            return;
        }
        // Each single-cell table part is read into the sheet with its own reader.
        List list = rels.getIdsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableSingleCells");
        String sourceName;
        Workbook wb = workbook2;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            sourceName = (String) iterator.next();

            String path = resolvePartPath("xl/tables/", sourceName);
            InputStream in = packageStore.open("/" + path);
            RecordReader rr = new RecordReader(wb, this);
            rr.setInputStream(in);

            SingleXmlCellReader reader = new SingleXmlCellReader();
            reader.readBinary(rr, laborSheet);
        }
    }

    /**
     * Each queryTable part replaces annotationStore, so when there are several, the last one read
     * is kept.
     */
    private void loadQueryTables(SheetImpl laborSheet, Relationships rels) throws Exception {

        if (rels == null) {
            return;
        }
        // Query table parts, resolved against xl/worksheets/.
        List list = rels.getIdsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/queryTable");
        String sourceName;
        Workbook wb = workbook2;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            sourceName = (String) iterator.next();

            String path = resolvePartPath("xl/worksheets/", sourceName);
            InputStream in = packageStore.open("/" + path);
            RecordReader rr = new RecordReader(wb, this);
            rr.setInputStream(in);

            laborSheet.annotationStore = readCellChange(rr, laborSheet);

        }


    }

    /**
     * The active sheet is reset to 0 before any record is read. Reaching the end of the stream
     * (-1) returns normally, and so does an exception, which is only printed; the caller sees the
     * same return after a partial read.
     */
    public void loadWorkbook(String filename) throws XlsException, IOException {

        Workbook wb = workbook2;
        workbook2.getDefaultView().setActiveSheet(0);

        String target = "";
        
        // The path is resolved against xl/.
        String path = OoxmlPartBase.resolvePartPath("xl/", filename);

        try {
            InputStream in = packageStore.open("/" + path);
            // A private reader is used, so the shared reader is not touched.
            RecordReader rr = new RecordReader(wb, this);
            rr.setInputStream(in);


            while (true) {
                rr.nextRecord();
                int recordId = rr.getRecordType();
                if (recordId == -1) {
                    return;
                }

                switch (recordId) {
                    // Record 35 carries one int and sets finished; record 36 clears it again.
                    case 35:
                        rr.readInt();
                        rr.stopped = true;
                        break;
                    case 36:
                        rr.stopped = false;
                        break;
                    // Record 51 holds a count followed by that many pairs of ints; a count of zero
                    // or less reads nothing after it.
                    case 51:
                        int cnt = rr.readInt();
                        for (int i = 0; i < cnt; i++) {
                            rr.readInt();
                            rr.readInt();
                        }
                        break;
                    case 52:
                    case 53:
                    case 332:
                    case 333:
                    case 336:
                    case 338:
                    case 340:
                    case 4096:
                        break;
                    // Record 334 carries one int, read only to move past it.
                    case 334:
                        rr.readInt();
                        break;
                    // Layout is a flag int, an unused int and a Unicode string. Bits 0–22 and
                    // 28–31 are tested; 0x80000000 is a negative int literal, but the AND still
                    // isolates the top bit.
                    case 335:
                        int flag = rr.readInt();
                        rr.readInt();
                        String moniker = rr.readUnicodeString().toString();
                        boolean canData = (flag & 0x00000001) != 0;
                        boolean canDVal = (flag & 0x00000002) != 0;
                        boolean canF = (flag & 0x00000004) != 0;
                        boolean canTool = (flag & 0x00000008) != 0;
                        boolean canPl = (flag & 0x00000010) != 0;
                        boolean canPlf = (flag & 0x00000020) != 0;
                        boolean canSort = (flag & 0x00000040) != 0;
                        boolean canDV = (flag & 0x00000080) != 0;
                        boolean canNPal = (flag & 0x00000100) != 0;
                        boolean canDconName = (flag & 0x00000200) != 0;
                        boolean canEtc = (flag & 0x00000400) != 0;
                        boolean canLbl = (flag & 0x00000800) != 0;
                        boolean canOoxEv = (flag & 0x00001000) != 0;
                        boolean canFmla = (flag & 0x00002000) != 0;
                        boolean canCode = (flag & 0x00004000) != 0;
                        boolean canFont = (flag & 0x00008000) != 0;
                        boolean canLel = (flag & 0x00010000) != 0;
                        boolean canDconCres = (flag & 0x00020000) != 0;
                        boolean canOra = (flag & 0x00040000) != 0;
                        boolean canOlx = (flag & 0x00080000) != 0;
                        boolean canSic = (flag & 0x00100000) != 0;
                        boolean canRfx = (flag & 0x00200000) != 0;
                        boolean canAll = (flag & 0x00400000) != 0;
                        boolean canMce = (flag & 0x10000000) != 0;
                        boolean canXml = (flag & 0x20000000) != 0;
                        boolean canIft = (flag & 0x40000000) != 0;
                        boolean canPicf = (flag & 0x80000000) != 0;
                        break;
                    // Record 337 carries two ints, 339 an int and a string, and 4097 two bytes;
                    // all are read only to move past them.
                    case 337:
                        rr.readInt();
                        rr.readInt();
                        break;
                    case 339:
                        rr.readInt();
                        rr.readUnicodeString();
                        break;
                    case 4097:
                        rr.readByte();
                        rr.readByte();
                        break;
                    // Unknown ids are only reported; the loop then goes on to the next record.
                    default:
                        rr.printRecordId(recordId);
                        break;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index i must be within cellFormats2, or ArrayList throws IndexOutOfBoundsException.
     */
    @Override
    public FormatProperties getNameAt(int i) {
        return (FormatProperties) cellFormats2.get(i); 
    }
}
