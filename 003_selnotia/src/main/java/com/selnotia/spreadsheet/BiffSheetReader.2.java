package com.selnotia.spreadsheet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

import com.selnotia.connection.ConnectionParser;
import com.selnotia.enums.Type;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.FormulaCodec;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.RichString;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.xmlio.XmlException;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

public class BiffSheetReader extends OoxmlPartBase
{
    private ArrayList borderRecords;
    private ArrayList cellFormatRecords;
    private ArrayList cellFormats2;
    private ArrayList auxList;
    private HashMap rowMap;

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

    private InputStream sharedStringsStream = null;
    private RecordReader reader;
    FormulaCodec formulaCodec = null;
    private Workbook workbook2;

    private void readCellFormat() throws XlsException, IOException {
        // Formats are built against the first sheet, so the workbook must already hold at least
        // one sheet.
        Sheet2 sheet = workbook2.getSheet(0);
        FormatProperties format = new FormatProperties(sheet);

        reader.readShort(); // flags

        short numberFormatId = 0;
        if(cellFormats2.size() == 27) {
            numberFormatId = 0;
        }

        reader.skipBytes(2); // unused
        short count = reader.readShort();

        byte fillPattern = 0;
        for (int i = 0; i < count; ++i)
        {
            short code = reader.readShort();
            reader.readShort();  // header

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
                    RgbColor color = readColor();
                    if (code == 5) {
                        format.setFontBold(true);
                        format.setFontColorSet(true);
                        format.setFillColor(color);
                    }
                    if (code == 1) {
                        format.setBorderRightSet(true);
                        format.setBorderBottomSet(true);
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
                    short value = reader.readShort();
                    if (code == 18) {
                        format.setWrapped(true);
                        format.setIndented(true);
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
                        format.setFontWeight((short) value);
                    }
                    break;
                }
                case 24:
                case 38: {
                    short length = reader.readShort();
                    TextBuffer text = reader.readText((RichString) null, 0, (int) length);
                    if (code == 24) {
                        format.formatName = text.toString();
                        format.textRotated = true;
                        format.setFontBold(true);
                        break;
                    }
                    if (code == 38) {
                        format.setDiagonalBorder(true);
                        String formatCode = text.toString();
                        rowMap.put((int) numberFormatId, text);
                        if (numberFormatId != -1) {
                            Workbook wb = workbook2;
                            // Fills every missing number-format slot from 0 up to the id, so
                            // getFill below finds an entry at numberFormatId. An id of -1 skips
                            // the number format entirely; only rowMap records the text.
                            for (int formatIdx = 0; formatIdx <= numberFormatId; formatIdx++)
                            {
                                if (wb.getFill(formatIdx) == null)
                                    wb.addNumberFormat(formatIdx, formatIdx, false);
                            }
                            NumberFormatCode numberFormat = workbook2.getFill(numberFormatId);
                            FormatOptions options = wb.getFormatSettings().getOptions(1073741825);
                            CharBuffer buffer = new CharBuffer(wb.getFormatSettings(), new TextBuffer(formatCode));
                            numberFormat.parseInto(wb.getFormatSettings(), buffer, null, options);
                            format.setNumberFormat(numberFormat);
                        }
                    }
                    break;
                }
                case 36: {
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

        cellFormats2.add(format);
    }

    private void readStyles() {
        try {
            sharedStringsStream = this.packageStore.openStream("/xl/styles.bin");
            if (sharedStringsStream == null) {
                return;
            }
            reader.setInputStream(sharedStringsStream);
            int regionIndex = 0;
            boolean count = false;
            ArrayList cellXfs = new ArrayList<>();
            TableStyle lastTable = null;
			String lastTableName = null;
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
                        reader.readInt();
                        reader.finished = true;
                        break;
                    case 36:
                        reader.finished = false;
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
                        boolean borderFlagA = false;
                        boolean borderFlagB = false;
                        byte flagsByte = reader.readByte();
                        if ((flagsByte & 1) != 0) borderFlagA = true;
                        if ((flagsByte & 2) != 0) borderFlagB = true;

                        OoxmlPartBase.StyleKey borderEdge = new OoxmlPartBase.StyleKey();
                        readBorderEdge(borderEdge, 0);
                        readBorderEdge(borderEdge, 1);
                        readBorderEdge(borderEdge, 2);
                        readBorderEdge(borderEdge, 3);
                        readBorderEdgeFlags(borderEdge, 4, borderFlagA, borderFlagB);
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
                        byte red = reader.readByte();
                        byte green = reader.readByte();
                        byte blue = reader.readByte();
                        reader.readByte();
                        // Palette slots are assigned in record order starting at 0; the fourth
                        // byte of each entry is read and ignored.
                        workbook2.getPalette().setColor(regionIndex++, red, green, blue);
                        break;
                    }
                    case 507:
                        readCellFormat();
                        break;
                    case 508: {
                        reader.readInt();
                        String s1 = reader.readString();
                        String s2 = reader.readString();
                        workbook2.defaultTableStyle = s1;
                        workbook2.defaultPivotStyle = s2;
                        break;
                    }
					case 510: {
						short len = reader.readShort();
						int len2 = reader.readInt();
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
						workbook2.tablesByName.put(lastTableName, lastTable);
						workbook2.stylesByName.put(lastTableName, lastTable);
						break;
					}
					case 512: {
						int elementType = reader.readInt();
						int stripeSize = reader.readInt();
						int styleIndex = reader.readInt();
						// styleIndex points into cellFormats2, which is filled only by code 507
						// records. Those must therefore come before any table-style element that
						// uses them, or get throws.
						FormatProperties fmt = (FormatProperties) cellFormats2.get(styleIndex);
						if(lastTable != null)
							lastTable.setElement(pos, Type.values()[elementType].name(), fmt, stripeSize);
						// pos advances even when no table is open, so element slots keep counting
						// in record order.
						pos++;
						break;
					}
					case 603:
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
                        if (cellFormatRecords.size() > 0) {
                            CellXf defaultXf = (CellXf) cellFormatRecords.get(0);
                            workbook2.getDefaultCellFormat().copy(defaultXf, new CopyOptions());
                        }
                        break;
                    case 619:
                        reader.readInt();
                        workbook2.styleList = new ArrayList<>();
                        break;
                    case 626: {
                        reader.readInt();
                        count = true;
                        break;
                    }
                    case 627:
                        count = false;
                        break;
                    case 1128: {
                        readExtensionBlock(reader);
                        reader.readString();
                        break;
                    }
                    case 1130:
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
                        readExtensionsFromReader();
                        int dxfxId2 = reader.readInt();
                        // The text length passed here is twice the stored count, unlike the 2098
                        // record below, which passes its count unchanged.
                        reader.readText((RichString) null, 0, dxfxId2 * 2);
                        break;
                    }
					case 1172: {
						byte[] mergedData = reader.readRecordDataUntil(1173);
	                    workbook2.customData.put("dfx14s", mergedData);
						break;
					}
                    case 2096: {
                        byte[] cellStyleXfs = reader.readRecordDataUntil(2097);
                        workbook2.customData.put("stylesheetExt15", cellStyleXfs);
                        break;
                    }
                    case 2098: {
                        reader.readInt();
						int dxfxId2 = reader.readInt();
						reader.readText((RichString) null, 0, dxfxId2);
                        break;
                    }
                    default:
                        reader.printRecordId(type);
						break;
                }
            }
            // The first font read becomes the workbook default font; with no fonts, the default is
            // left unchanged.
            if(auxList.size() >= 1) {
				FontFormat defaultFont = (FontFormat)auxList.get(0);
                workbook2.setDefaultFont(defaultFont.name, defaultFont.size);
            }
        }
        catch (Exception ex) {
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
			InputStream is = packageStore.openStream("/" + name);
			reader.setInputStream(is);
			ConnectionParser p = new ConnectionParser();
			p.readBinaryConnections(reader, workbook2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    private void readWorkbookPart()
        throws XlsException, IOException, XmlException, SAXException, ParserConfigurationException
    {
		Relationships workbookRel = readWorkbookRelationships();
		Relationships rels = readRelationships("/xl/_rels/workbook.bin.rels");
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

		for (int i = 0; i < sheetNames.length; i++) {
			Sheet2 sheet = workbook2.getSheet(i);
			readSheet(sheetNames[i], sheet,true);
		}
		readWorkbook(relTable, false);
		for (int i = 0; i < sheetNames.length; i++) {
			Sheet2 sheet = workbook2.getSheet(i);
			readSheet(sheetNames[i], sheet,false);
		}

		workbookRel.findAllByTypeList("application/vnd.ms-excel.slicerCache+xml");
        this.copyRelationshipsToNew(workbookRel, "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
        this.copyRelationshipsToNew(rels, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
        this.loadPartsContaining("customXml/");
        this.copyRelationshipsToNew(rels, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections");
        this.copyRelationshipsToNew(rels, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps");
        this.copyRelationshipsToNew(rels, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/usernames");
        this.copyRelationshipsToNew(rels, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/revisionHeaders");
        r = rels.findFirstByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/sheetMetadata");
        if(r != null) {
        	this.loadWorkbook(r.getId());
        }

        this.loadDeferredSheets();

        this.workbook2.setActiveView(this.workbook2.getDefaultView());
        this.workbook2.refreshViews();
    }

    private void loadDeferredSheets() throws XlsException {
        // Removes the entries that have all four flags set.
        int sheetCount = this.workbook2.getSheetRefCount();
        if(sheetCount > 0) {
            for(int s = 0; s < sheetCount; ++s) {
                DefinedName ref = this.workbook2.getSheetRef(s);
                String name = ref.getName();
                if(ref.hidden && ref.isBuiltIn() && ref.deleted && ref.invalid) {
                	this.workbook2.removeSheet(name);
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
		return wb.formulaEngine.getFormatter().format(formula, wb, null, row, col, wb.getFormatSettings().getOptions(536870912)).toString();
	}

	private String formulaToString(DrawObject formula)
	{
		// A null formula yields null; otherwise the text is formatted relative to cell 0,0.
		if (formula == null)
			return null;
		Workbook wb = workbook2;
		return wb.formulaEngine.getFormatter().format(formula, wb, null, 0, 0, wb.getFormatSettings().getOptions(536870912)).toString();
	}

	public SheetBlockInfo readExtensionBlock(RecordReader reader) throws IOException, XlsException {

		SheetBlockInfo info = new SheetBlockInfo();
        // Fewer than 4 bytes left means no flags word, so an empty info is returned.
        int chunkStart = reader.remaining();
        if(chunkStart < 4) {
            return info;
        }
		else {

			int xlS                    = reader.readInt();
				boolean fMdtinfo = (xlS&0x0001) != 0;
				boolean fSqref   = (xlS&0x0002) != 0;
				boolean fCrfx    = (xlS&0x0004) != 0;
				boolean fAddCol  = (xlS&0x0008) != 0;

            if(fMdtinfo) {
				int numRefs = reader.readInt();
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
				if (cbSqref != 1)
					System.out.println("fSqref optionsSqref:" + cbSqref + " option:" + optionSqref + " crfx:" + crfx);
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
						info.shapes[i] = parseFormulaBytes(null, data, 0, 0, 0);
					}
					if(cbFmla2 > 0) {
						reader.skipBytes(cbFmla2);
					}
				}
            }
            if(fAddCol) {
				// The text length is a 2-byte count read just before the text.
				info.text = reader.readText((RichString)null, 0, (int) reader.readShort()).toString();
            }
		}
		return info;
    }

	public int readExtensionsFromReader() throws IOException, XlsException {
		int chunkStart = reader.remaining();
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
			    	info.shapes[i] = formulaCodec.parseFormula(data, 0, cbFmla, cbFmla, null, 0, 0, 0);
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
			reader.readText((RichString)null,0, sid * 2);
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
		if (count < 0 || count > in.remaining() / entrySize) {
			throw new IOException("Invalid entry count in record: " + count);
		}
		return count;
	}

	private DrawObject readSheetFormula(Sheet2 sheet) throws XlsException, IOException {
		int cbFmla = reader.readInt();
		// 0xFFFFFFFF is -1 as an int; both -1 and 0 mean there is no formula.
		if (cbFmla == 0xFFFFFFFF || cbFmla == 0)
			return null;
		byte[] data = reader.readBytes(cbFmla);
		DrawObject f = parseFormulaBytes(sheet, data, 0, 0, 0);
		return f;
	}

	/**
	 * Only the length of data is used: readBytes has already moved the reader past those bytes, so
	 * parsing restarts in the reader's own buffer at position minus that length. For example,
	 * position 120 and a 20-byte formula parse from 100. The reader then resumes wherever the
	 * codec stopped.
	 */
	private DrawObject parseFormulaBytes(Sheet2 sheet, byte[] data, int row, int col, int options) {
		int dataLen = data.length;
		DrawObject f = formulaCodec.parseFormula(reader.buffer, reader.position-dataLen, dataLen, reader.available()+dataLen, sheet, row, col, options);
		// The codec's end position wins over position plus length, so the bytes the codec consumes
		// decide where the next field starts.
		reader.position = formulaCodec.getParsedEnd();
		return f;
	}

	/**
	 * The caller supplies the size and the reader is already at the first formula byte; a size of
	 * 0 returns null without moving.
	 */
	private DrawObject parseFormulaAt(Sheet2 sheet, int cbFmla, int row, int col, int options) {
		if (cbFmla == 0) {
			return null;
		}
		byte[] buffer = reader.buffer;
		int availableSize = reader.available();
		DrawObject f = formulaCodec.parseFormula(buffer, reader.position, cbFmla, availableSize, sheet, row, col, options);
		reader.position = formulaCodec.getParsedEnd();
		return f;
	}

	private DrawObject parseFormulaSized(Sheet2 sheet, int row, int col, int options) throws XlsException, IOException {
		if(row == 337 && col == 0) {
			col = 0;
		}
		int cbFmla = reader.readInt();
		if(cbFmla == 0) {
			return null;
		}
		DrawObject f = formulaCodec.parseFormula(reader.buffer, reader.position, cbFmla, reader.available(), sheet, row, col, options);
		reader.position = formulaCodec.getParsedEnd();
		return f;
	}

	/**
	 * Parses from the given reader, but uses this object's codec to find where the formula ends.
	 */
	private DrawObject parseFormulaFrom(RecordReader reader, Sheet2 sheet, int row, int col, int options) throws XlsException, IOException {
		int cbFmla = reader.readInt();
		DrawObject f = formulaCodec.parseFormula(reader.buffer, reader.position, cbFmla, reader.available(), sheet, row, col, options);
		reader.position = formulaCodec.getParsedEnd();
		return f;
	}
}
