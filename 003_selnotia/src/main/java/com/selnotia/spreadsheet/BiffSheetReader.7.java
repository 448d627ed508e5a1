package com.selnotia.spreadsheet;

import com.selnotia.connection.Connection;
import com.selnotia.l.querytable.ChangeEntry;
import com.selnotia.l.querytable.ChangeMode;
import com.selnotia.l.querytable.ConnectionInfo;
import com.selnotia.l.querytable.SourceType;
import com.selnotia.l.querytable.XmlDataType;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.style.RichString;
import com.selnotia.style.WrapLayout;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Reads binary sheet-related parts record by record; record type -1 from the reader marks the end
 * of a stream.
 */
public class BiffSheetReader extends OoxmlPartBase {
	private ArrayList cellFormats2;

	/**
	 * Pairs an array formula with the cell range it covers.
	 */
	private static final class ScopeHolder extends CellRange2 {
		final ArrayFormula source;

		ScopeHolder(ArrayFormula source, CellRange2 range) {
			super(range);
			this.source = source;
		}
	}
	private RecordReader reader;
	private Workbook workbook2;

	/**
	 * Registers a relationship on the sheet only if the id resolves in rels and the sheet does not
	 * already hold that id, so repeated records for one id add one entry.
	 */
	private void readNameRef(SheetImpl sheet, Relationships rels) throws XlsException, IOException {
		int sheetIndex = reader.readInt(); // index
		String relId = reader.readString(); // relId
		String name = reader.readString(); // name
		Relationship rel = rels.getById(relId);
		Relationships relPart = sheet.getSheetRefs();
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
		ObjectList objects = sheet.getDrawingContainer();
		int count = objects.size();
		for (int i = 0; i < count; i++) {
			Shape shape = objects.get(i);
			if (shape instanceof ThreadedCommentThread
					&& shape.kind == 4) {
				short row = ((ThreadedCommentThread) shape).getRow();
				short column = ((ThreadedCommentThread) shape).getColumn();
				if (rowIndex == row && colIndex == column)
					return (ThreadedCommentThread) shape;
			}
		}
		return null;
	}

	public void readSheet(SheetImpl sheet, String part) {
		Workbook workbook = this.workbook2;
		String partFolder = "";
		part = OoxmlPartBase.resolvePartPath("xl/worksheets/", part);

		// comment texts, referenced by index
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

					// The first int is an index into sst and the next values give the cell; the
					// found thread becomes the target for any following 637 record.
					int run = rs.readInt();
					int rw = rs.readInt();
					rs.readInt();
					int cl = rs.readInt();
					rs.readInt();
					comment = findCell(sheet, rw, cl);
					comment.setText(((TextBuffer) sst.get(run)).toString());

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
					WrapLayout layout = comment.body.getLayout();
					layout.setText(text);
					if (text instanceof RichString) {

						layout.setText(((RichString) text).getText());
					}

					break;
				}
				default: {
					rs.printRecordId(rectype);
				}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void readCellChangeNames(SheetImpl sheet, Relationships rels) throws XlsException, IOException {
		String relId = rels.getIdOf(reader.readUnicodeString().toString()); // name
		partWriter.loadEmbedded(packageStore, sheet, relId, false);
	}

	private void readPartText(SheetImpl sheet, String partId, String relId, Relationships rels) throws XlsException, IOException {

		// Backslashes are turned into forward slashes because package part names use '/'.
		String part = OoxmlPartBase.resolvePartPath("xl/worksheets", rels.getById(relId).getId());
		part = part.replace('\\', '/');
		InputStream istream = packageStore.openPart("/" + part);
		// When the part cannot be opened, nothing is stored for partId.
		if (istream != null) {
			byte[] data = readAllBytes(istream);
			// Bytes are decoded with the platform default charset.
			String text = new String(data);
			sheet.getCustomProps().put(partId, text);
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
		if (formatIndex == -1 || formatIndex >= cellFormats.size())
			return;

		sourceMap.put(type, cellFormats.get(formatIndex));
	}

	public void readTable(SheetImpl sheet, String part) throws XlsException, IOException {

		Workbook workbook = this.workbook2;
		String partFolder = "";
		part = OoxmlPartBase.resolvePartPath("xl/worksheets/", part);
		Relationships rels = readRelationships("/" + relsPathFor(part));
		SpreadsheetTable table = null;
		try {
			InputStream in = packageStore.openPart(part = "/" + part);

			int rectype;
			RecordReader rs = new RecordReader(workbook, this);
			rs.setInputStream(in);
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
					rs.finished = true;
					break;
				}
				case 36: {
					rs.finished = false;
					break;
				}

				case 161: {

					// Needs the table created by a preceding 343 record.
					table.chartLink = readConditionalFormatting(rs, sheet, false);

					break;
				}
				case 343: {
					int top = rs.readInt();
					int bottom = rs.readInt();
					int left = rs.readInt();
					int right = rs.readInt();
					int type = rs.readInt();
					int index = rs.readInt();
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
					TextBuffer name = rs.readRichText(null, 0, rs.readInt()); // name
					TextBuffer displayName = rs.readRichText(null, 0, rs.readInt()); // displayName
					rs.readRichText(null, 0, rs.readInt());
					rs.readRichText(null, 0, rs.readInt());
					rs.readRichText(null, 0, rs.readInt());
					rs.readRichText(null, 0, rs.readInt());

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
					table = sheet.getTables().createTable(stringName, new StyleSource(top, left, bottom, right, sheet));
					table.setIndex(index);

					table.setTableType(SourceType.fromCode(type));
					if (displayName != null)
						table.setDisplayName(displayName.toString());
					table.setTotalRowCount(totalRowCount);
					if (headerRow)
						table.setShowTotalRow(headerRow);

					// Level is 1 only when bit 8 of valrecord is set.
					table.setLevel(firstColumn ? 1 : 0);

					columns = table.getColumns();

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
					int flag = rs.readInt();
					boolean singleXmlCell = (flag & 2) != 0;
					int dataType = rs.readInt();

					TextBuffer name = rs.readRichText(null, 0, rs.readInt());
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

					rs.readByte();
					DrawObject formulaTokens = parseFormulaFrom(rs, sheet, 0, 0,
							0);

					if (formulaTokens != null) {
						column.setFormulaTokens(formulaTokens);
					}

					break;
				}
				case 352: {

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

					table.rangeLink = readSortState(sheet, rs);

					break;
				}
				case 531: {
					break;
				}
				case 513: {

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
							TableStyle style = workbook2.tablesByName.get(styleName);
							if (style != null)
								table.setCustomStyle(style);
						}

					}
					table.setRowStripes(showRowStripes);
					table.setShowFilterButton(showColumnStripes);
					break;
				}
				case 1111: {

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
			e.printStackTrace();
		}
		// Also runs after a parse failure, using whatever table the records built.
		if (table.getTableType() == SourceType.queryTable) {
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
				boolean flag6 = (flag0 & 64) != 0;
				boolean flag7 = (flag0 & 128) != 0;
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
				cn = new ConnectionInfo(sheet.workbook, cnr);
				cn.name = name;

				// Bit 64 takes precedence over bit 128; with neither set the mode is insertClear,
				// e.g. flag0 0xC0 gives insertDelete.
				cn.changeMode = flag6 ? ChangeMode.insertDelete
						: (flag7 ? ChangeMode.overwriteClear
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
				short flag1 = rs.readShort();
				short mode = rs.readShort();
				boolean refresh = (flags & 0x01) != 0;
				boolean flag2 = (flags & 0x02) != 0;
				boolean excelLimit = (flags & 4) != 0;
				boolean text = (flags & 8) != 0;
				boolean deleted = (flags & 16) != 0;
				// Bits 5 to 9 of flags; e.g. flags 0x0060 gives 3.
				int folFmla = (flags & 992) >> 5;
				cn.kind.column = column;
				cn.kind.flag = flag1;
				cn.kind.mode = mode;
				cn.kind.text = text;
				cn.kind.row = flag2;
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
				ChangeEntry change = new ChangeEntry(autoId, tableId, cn.kind);
				change.text = value;
				// True when bit 0x01 is clear.
				change.flag = !hadExplicitCollId;

				// Store parsed change information in the ConnectionInfo.kind
				cn.kind.changes.add(change);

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
				TextBuffer customVer = reader.readRichText(null, 0,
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
				readWorksheetRef(relationships, sheet, reader);
				break;
			}

			default: {
			}
			}
		}
	}

}
