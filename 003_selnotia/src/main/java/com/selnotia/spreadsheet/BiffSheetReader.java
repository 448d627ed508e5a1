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

import com.selnotia.core.DefaultStyle;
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

/**
 * Reads the binary workbook parts of a spreadsheet package into a {@link Workbook}.
 */
public class BiffSheetReader extends OoxmlPartBase {
	private ArrayList borderRecords;
	private ArrayList cellFormats;
	private ArrayList cellFormats2;
	private ArrayList fillRecords;
	private ArrayList auxList;
	private HashMap rowMap;
	private ArrayList sharedStringList;

	private static final class EntryNode extends LinkedNode {
		final Entry entry;

		EntryNode(Entry entry, LinkedNode parent) {
			super(parent);
			this.entry = entry;
		}
	}

	private Document themeDocument = null;
	private InputStream sharedStringsStream = null;
	private ThemeColorScheme themeColorScheme = new ThemeColorScheme();
	private PivotTableReader pivotReader;
	private EntryNode[] entryNodes;
	private RecordReader reader;
	DefaultStyle defaultStyle = null;
	private Workbook workbook2;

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
		workbook2.resetForLoad();
		workbook2.pendingItems.clear();
		reader = new RecordReader(sheet, this);
		defaultStyle = sheet.getObjectFactory().create(sheet, (short) 3);

	}

	public DefaultStyle getDefaultStyle() {
		return defaultStyle;
	}

	public Workbook getWorkbook() {
		return workbook2;
	}

	@Override
	public void load() throws IOException, XlsException {
		try {
			// The flag is cleared in the finally block whatever way load ends.
			workbook2.state.loading = true;
			workbook2.changed = false;
			// The theme must be loaded before any record that calls readColor, since theme colors
			// are resolved through themeColorScheme.
			loadTheme();
			readStyles();
			loadSharedStrings();
			readWorkbookPart();
			postProcess();
			workbook2.finishLoad();
		} catch (XmlException ex) {
			throw new IOException(ex.getMessage());
		} catch (SAXException ex) {
			ex.printStackTrace();
			return;
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			return;
		} finally {
			workbook2.state.loading = false;
			// Releases the reader and nulls the lookup tables, so an instance can be loaded only
			// once.
			dispose();
		}
	}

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
		new PostLoadProcessor(workbook2, packageStore).process();
	}

	private void loadTheme() {
		try {
			themeDocument = XmlHelper
					.parseDocument(packageStore
							.openPart("/xl/theme/theme1.xml"));
			Element rootElement = themeDocument.getDocumentElement();
			themeColorScheme = new ThemeColorScheme();
			// The scheme is replaced before loading, so a failure inside loadFromElement leaves a
			// partly filled scheme.
			themeColorScheme.loadFromElement(rootElement);
			StringWriter writer = new StringWriter();
			try {
				TransformerFactory.newInstance().newTransformer()
						.transform(new DOMSource(rootElement),
								new StreamResult(writer));
				String themeXml = writer.toString();
				// Stores the serialized theme XML on the workbook.
				workbook2.setLastSheetName(themeXml);
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (Exception ex) {
		} finally {
			themeDocument = null;
		}
	}

	@Override
	public ThemeColorScheme getColorScheme() {
		return themeColorScheme;
	}

	public FontFormat getFont(int n) {
		return (FontFormat) auxList.get(n);
	}

	private void loadSharedStrings() {
		try {
			sharedStringsStream = packageStore
					.openPart("/xl/sharedStrings.bin");
			// Without the part the shared string list stays empty.
			if (sharedStringsStream == null) {
				return;
			}
			reader.setInputStream(sharedStringsStream);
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
				switch (recordId) {
				case 159: { // 9F
					totalCount = reader.nextInt(); // total count
					uniqueCount = reader.nextInt(); // unique count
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
			ex.printStackTrace();
		} finally {
			sharedStringsStream = null;
		}
	}

	/**
	 * Always consumes 8 bytes (mode, index, 2-byte tint, red, green, blue, alpha) before
	 * interpreting any of them, so the stream position after the call is the same for every color
	 * type.
	 */
	private RgbColor readColor() throws XlsException, IOException {
		int colorIndex = 0;
		byte mode = reader.nextByte();// low bit flag, remaining bits color type
		byte index = reader.nextByte();
		short tintValue = reader.nextShort();// tint
		byte red = reader.nextByte();// red
		byte gren = reader.nextByte();// green
		byte blue = reader.nextByte();// blue
		byte alpha = reader.nextByte();// alpha

		// Bits above the low bit select the kind: 0 auto, 1 indexed, 2 rgb, 3 theme.
		byte typ = (byte) (mode >> 1); // Extract the type of color
		boolean theme = (mode & 0x1) != 0;

		boolean isAuto = typ == 0; // Auto
		boolean isIndexed = typ == 1; // Indexed
		boolean isRgb = typ == 2; // rgb
		boolean isTheme = typ == 3; // theme

		try {
			RgbColor thisColor = new RgbColor(true);

			int newrgb = 0xFFFFFFFF;
			if (isTheme) { // Theme color
				newrgb = themeColorScheme.getColor(index).getRGB(); // Theme ID
				colorIndex = workbook2.getPalette().findColorIndex(newrgb, 8);
				thisColor = new RgbColor(newrgb, colorIndex);
			} else if (isRgb) {
				// Masking with 0xFF stops sign extension of the bytes; alpha 0xFF, red 0x12, green
				// 0x34, blue 0x56 gives 0xFF123456.
				int argb = (alpha & 0xFF) << 24 | (red & 0xFF) << 16
						| (gren & 0xFF) << 8 | (blue & 0xFF) << 0;
				colorIndex = workbook2.getPalette().findColorIndex(argb, 8);

				thisColor = new RgbColor(argb, colorIndex);
				newrgb = argb;
			} else if (isIndexed) {

				thisColor = new RgbColor(index);
			} else if (isAuto) {
				thisColor = new RgbColor(true);
			}
			// Tint
			if (!theme && tintValue != 0) {
				final double inverseTint = 1.0 - tintValue;
				int redValue = workbook2.getPalette().getRed(colorIndex);
				int g = workbook2.getPalette().getGreen(colorIndex);
				int e = workbook2.getPalette().getBlue(colorIndex);
				int init = workbook2.getPalette().getRgb(colorIndex);
				if (newrgb != 0xFFFFFFFF) {
					init = newrgb;
				}
				Color color = new Color(init);
				newrgb = tint(new Color(init), tintValue).getRGB();

				colorIndex = workbook2.getPalette().findColorIndex(newrgb, 8);
				thisColor = new RgbColor(newrgb, colorIndex);
			}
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
		record.sizes[n] = reader.nextByte();
		reader.skipBytes(1);
		record.colors[n] = readColor();
	}

	private void readBorderEdgeFlags(final StyleKey record, final int n,
			final boolean bold, final boolean italic) throws XlsException, IOException {
		record.sizes[n] = reader.nextByte();
		reader.skipBytes(1);
		record.colors[n] = readColor();
		record.bold = bold;
		record.italic = italic;
	}

	private void readFont() throws XlsException, IOException {
		short charHeight = reader.nextShort();
		short fontEffectBits = reader.nextShort();
		short nFontWeightVal = reader.nextShort();
		short fontVariantBits = reader.nextShort();
		byte charsetId = reader.nextByte();
		byte underlineStyle = reader.nextByte();
		byte fontFamilyId = reader.nextByte();

		reader.skipBytes(1);
		// The color follows one padding byte after the family id.
		RgbColor color = readColor(); // font color
		byte nSuperScript = reader.nextByte();
		int nameLength = reader.nextInt();
		TextBuffer nameStrBuf = reader.readRichText(
				(RichString) null, 0, nameLength);

		FontFormat font = new FontFormat((EngineContext) null);
		font.fontName = nameStrBuf.toString();
		font.height = charHeight;
		font.family = fontFamilyId & 0xFF;
		font.underlineStyle = underlineStyle & 0xFF;
		font.escapement = nSuperScript & 0xFF;

		// Font effect bits
		if ((fontVariantBits & 1) != 0) {
			font.condense = true; // bit 0 Condensed style font

		}
		if ((fontVariantBits & 2) != 0) {
			font.shadow = true; // Shadow style font
		}
		// Any weight other than 400 sets bold, so 100 and 700 both do.
		if (nFontWeightVal != 400) {
			font.bold = true; // any weight other than 400 counts as bold
		}

		if ((fontEffectBits & 2) != 0) {
			font.italic = true; // Italic font
		}

		if (charsetId != 0) {
			font.superscript = true;
			font.charset = charsetId;
		}

		if ((fontEffectBits & 8) != 0) {
			font.outline = true;// Outline font
		}
		if ((fontEffectBits & 32) != 0) {
			font.strikeout = true;// Strikeout formatting applied to text

		}
		font.setColor(color);

		// Fonts are appended in record order; getFont and readCellXf index auxList by that
		// position.
		auxList.add(font);
	}

	private void readSharedString() throws XlsException, IOException {
		short stringIdentifier = reader.nextShort();
		int stringByteCount = reader.nextInt();

		TextBuffer nonFlaggedText = reader.readRichText(
				(RichString) null, 0, stringByteCount);
		// Keyed by format id so readCellXf can reparse the text for an ifmt; id -1 is stored here
		// but not registered as a number format.
		rowMap.put((int) stringIdentifier, nonFlaggedText);

		// register the number format
		if (stringIdentifier != -1) {
			Workbook workbook = workbook2;
			NumberFormatCode formatData = workbook.defineNumberFormat(stringIdentifier,
					stringIdentifier, false);
			FormatOptions formatOptions = workbook.getFormatEngine().getOptions(
					1073741825);
			CharBuffer strBuf = new CharBuffer(workbook.getFormatEngine(),
					new TextBuffer(nonFlaggedText));

			if (!formatData.parseInto(workbook.getFormatEngine(), strBuf,
					null, formatOptions)) {
				strBuf.clear(); // clear chars


				formatData.literalText = new TextBuffer(strBuf
						.toString());
			}
			// Defines every id from 0 up to this one that is still missing, so lookups by any
			// lower id do not return null.
			for (int k = 0; k <= stringIdentifier; k++) {
				final NumberFormatCode formatCode = workbook.getNumberFormat(k);
				if (formatCode == null) {
					workbook.defineNumberFormat(k, k, false);
				}
			}
			formatData = workbook2.getNumberFormat(stringIdentifier);

			strBuf = new CharBuffer(workbook.getFormatEngine(), new TextBuffer(
					nonFlaggedText));

			formatData.parseInto(workbook.getFormatEngine(), strBuf, null,
					formatOptions);
		}
	}

	private void readGradientFill() throws XlsException, IOException {
		int stringByteCount = reader.nextInt();
		RgbColor fillForeground = readColor();
		RgbColor fillBackground = readColor();

		GradientFillKey styleKey = new GradientFillKey();
		styleKey.rowIndex = stringByteCount;
		styleKey.fillForeground = fillForeground;
		styleKey.fillBackground = fillBackground;

		// Only a record whose first int is 40 carries gradient data; any other value keeps just
		// the two colors, with the int stored in rowIndex.
		if (stringByteCount == 0x28) { // 40 Gradient fill
			int nFillType = reader.nextInt();
			double dfShadingAngle = reader.nextDouble();
			if (nFillType == 1) {
				double dfLeft = reader.nextDouble();
				double dfRight = reader.nextDouble();
				double dfTop = reader.nextDouble();
				double dfBottom = reader.nextDouble();

				// All four edges at 0.5 means the gradient starts from the center.
				if (dfTop == 0.5 && dfBottom == 0.5 && dfLeft == 0.5
						&& dfRight == 0.5) {
					styleKey.shadingAngle = parseFillDirection("From_Center");
					styleKey.shadingVariant = 1; // shadingVariant
				} else if (dfTop == 1.0 && dfBottom == 1.0 && dfLeft == 1.0
						&& dfRight == 1.0) {
					styleKey.shadingAngle = parseFillDirection("From_Corner");
					styleKey.shadingVariant = 4;
				} else if (dfTop == 1.0 && dfBottom == 1.0) {
					styleKey.shadingAngle = parseFillDirection("From_Corner");
					styleKey.shadingVariant = 3;
				} else if (dfLeft == 1.0 && dfRight == 1.0) {
					styleKey.shadingAngle = parseFillDirection("From_Corner");
					styleKey.shadingVariant = 2;
				} else if (dfTop == 0.0 && dfBottom == 0.0 && dfLeft == 0.0
						&& dfRight == 0.0) {
					styleKey.shadingAngle = parseFillDirection("From_Corner");
					styleKey.shadingVariant = 1;
				}
			} else {
				// The four rectangle doubles (32 bytes) are present for every gradient but only
				// used for path fills.
				reader.skipBytes(32); // Skip to Number of Stops
			}
			int nNumberOfStops = reader.nextInt();
			ArrayList list = new ArrayList();
			// Stops are read until fewer than 8 bytes remain, not by nNumberOfStops; each stop is
			// an 8-byte color followed by a double position.
			while (reader.available() >= 8) {
				RgbColor stopColor = readColor();
				double dfStopPosition = reader.nextDouble();
				list.add(stopColor);
			}
			if (nFillType == 0) { // linear

				final double angle3 = dfShadingAngle;
				// Exactly three stops use the fixed angle table; other counts go through
				// applyGradientAngle.
				if (list.size() == 3) {
					styleKey.shadingVariant = 3; // shadingVariant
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
					applyGradientAngle(styleKey, angle3); // translate the
															// angle
				}
			}
			// Needs at least two stops, otherwise get throws.
			styleKey.fillForeground = (RgbColor) list.get(0); // start
			styleKey.fillBackground = (RgbColor) list.get(1); // end

			styleKey.rowIndex = 51;
		}
		fillRecords.add(styleKey);
	}

	private void readCellXf(boolean styleXf, List<CellData> list)
			throws XlsException, IOException {
		int horizontalAlign = 0;
		int indentCount = 0;
		Workbook workbook = workbook2;
		CellData cellData = new CellData();
		cellData.rowIndex = 2;
		cellData.hidden = true;
		cellData.flagLo = false;


		cellData.setFill(workbook.getFillAt(0));
		cellData.setNumberFormat(workbook.getNumberFormat(0));
		cellData.setFont(workbook.getFontAt(0));

		cellData.hidden = true;
		cellData.flagLo = false;


		short ixfe = (short) reader.nextShort();// style index

		short ifmt = (short) reader.nextShort(); // format index
		short ifnt = (short) reader.nextShort();// font index
		short fill = (short) reader.nextShort(); // fill index
		short border = (short) reader.nextShort();// border index
		byte rotation = reader.nextByte();
		byte indent = reader.nextByte();
		byte align = reader.nextByte();
		byte cellEffectBits = reader.nextByte();
		byte alignType = reader.nextByte();

		// Index 0 keeps the workbook defaults set above; the font, fill and border tables below
		// are indexed the same way, with 0 never looked up.
		if (ifmt > 0) { // number format
			cellData.flagT = true;
			TextBuffer content = (TextBuffer) rowMap.get((int) ifmt);
			if (content != null) {
				NumberFormatCode formatCode = new NumberFormatCode(0, false);
				FormatOptions formatOptions = workbook.getFormatEngine().getOptions(
						1073741825);
				CharBuffer strBuf = new CharBuffer(workbook.getFormatEngine(), content);
				formatCode.parseInto(workbook.getFormatEngine(), strBuf,
						null, formatOptions);
				cellData.setNumberFormat(workbook.addNumberFormat(formatCode));

			} else {
				cellData.setNumberFormat(workbook.getNumberFormat(ifmt));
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
			cellData.spanRows = record.shadingAngle;
			cellData.spanCols = record.shadingVariant;

			cellData.setFmtAndRanges(record.rowIndex,
					record.fillForeground, record.fillBackground);

			cellData.flagX = true;
		}
		// border
		if (border > 0) {
			cellData.flagW = true;
			StyleKey borderRecord = (StyleKey) borderRecords.get(border);

			if (borderRecord.sizes[0] != 0) {
				cellData.data.style0 = (byte) borderRecord.sizes[0];
				cellData.data.color0 = borderRecord.colors[0];
			}
			if (borderRecord.sizes[1] != 0) {
				cellData.data.style1 = (byte) borderRecord.sizes[1];
				cellData.data.color1 = borderRecord.colors[1];
			}
			if (borderRecord.sizes[2] != 0) {
				cellData.data.style2 = (byte) borderRecord.sizes[2];
				cellData.data.color2 = borderRecord.colors[2];
			}
			if (borderRecord.sizes[3] != 0) {
				cellData.data.style3 = (byte) borderRecord.sizes[3];
				cellData.data.color3 = borderRecord.colors[3];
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
			if (indent != 0) {
				indentCount = indent;
				cellData.setCount((int) indentCount);
			}

			if ((align & 0x40) != 0) {
				cellData.visible = true;
			}
			if ((cellEffectBits & 0x1) != 0) {
				cellData.flagP = true;
			}
			if (rotation != 0) {
				// rotation is stored as an unsigned byte (0-180, 255)
				cellData.colIndex = (short) convertRotation(rotation & 0xFF);
			}

			// Bits 2-3 of cellEffectBits; bit 0, 0x10, 0x20 and 0x80 are read separately.
			cellData.extra = (short) (cellEffectBits >> 2 & 0x3);

			cellData.dirtyFlag = (cellEffectBits & 0x80) != 0;
		}
		// style flags
		boolean applyFlags = (alignType & 0x20) != 0;
		if (styleXf ^ applyFlags) {
			cellData.enabled = true;
			cellData.hidden = (cellEffectBits & 0x10) != 0;
			cellData.flagLo = (cellEffectBits & 0x20) != 0;
		}

		if (styleXf) { // style xf
			list.add(cellData);
		} else { // cell xf
			cellFormats.add(cellData);
		}

	}


	private void readNamedStyleRef(final List<CellData> list)
			throws XlsException, IOException {

		int extXfIdx = reader.nextInt();
		short bitFlags1 = reader.nextShort();
		byte byte0 = reader.nextByte();
		byte byte1 = reader.nextByte();
		String dName = reader.readNullableString();

		boolean flag0 = (bitFlags1 & 0x1) != 0;
		boolean flag1 = (bitFlags1 & 0x2) != 0;
		boolean flag2 = (bitFlags1 & 0x4) != 0;
		// extXfIdx indexes style xfs already added to list by readCellXf, so those records must be
		// read first.
		CellData cellData = list.get(extXfIdx);
		Workbook.FormatRef formatRef = workbook2.newFormatRef();
		formatRef.cell = cellData;
		formatRef.text = dName;
		formatRef.byteA = byte0;
		formatRef.byteB = byte1;
		formatRef.flag0 = flag0;
		formatRef.flag1 = flag1;
		formatRef.flag2 = flag2;
		workbook2.externalRefs.add(formatRef);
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

}
