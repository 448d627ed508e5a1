/*
 * Parses one pivot table part as a stream of typed records and fills a PivotTable2 from it.
 * parseSheet opens the part, gives the stream to the shared RecordReader and sends each top-level
 * record type to a private block reader. Each block reader pulls further records itself until its
 * end type or the stream end (type -1), and the dispatcher then resumes after that block. The same
 * RecordReader is handed to a PivotFieldBinaryReader, which reports field areas back through
 * linkArea. Those links are held in pendingLinks and resolved against the table only at stream
 * end, just before finishLoading.
 */
package com.selnotia.ss.pivot;

import com.selnotia.opc.PackageStore;
import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.spreadsheet.FormatProperties;
import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.BiffSheetReader;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.text.TextSource;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.NoValueException;
import com.selnotia.util.RecordException;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads one pivot table part record by record and fills the given PivotTable2. Each record type
 * selects a reader, and each block reader runs until its own end record type or the end of the
 * stream.
 */
public class SheetRecordReader implements PivotFieldBinaryReader.AreaLinks
{

	/**
	 * Single cursor over the current part. It is created once in the constructor and given a new
	 * input stream in each parseSheet call, so pivotLoader, built on the same object, always reads
	 * from the same position.
	 */
	private RecordReader recordStream;

	/**
	 * Resolves the format index read in readDataSource through getNameAt.
	 */
	private final BiffSheetReader workbook;
	/**
	 * Source of pivot caches in readFormatRecord and of number formats in readSeriesData.
	 */
	private final PivotCacheDefinitionReader styles;

	/**
	 * Reads the records of each pivot field; this object is passed as its AreaLinks, so it can
	 * call linkArea while it reads.
	 */
	private PivotFieldBinaryReader pivotLoader;
	/** The pivot area of each field, linked once the table is read. */
	private HashMap<ArRecord, PivotFieldState2> pendingLinks;

	/**
	 * ctx supplies the workbook for the RecordReader; no stream is bound until parseSheet sets
	 * one.
	 */
	public SheetRecordReader(BiffSheetReader workbook, SheetImpl ctx,
			PivotCacheDefinitionReader styles) 
	{
		this.workbook = workbook;
		this.styles = styles;
		this.recordStream = new RecordReader(ctx.workbook, workbook);
		this.pivotLoader = new PivotFieldBinaryReader(this,	this.recordStream);
	}

	/**
	 * Callback from pivotLoader. The map is created on first use, and a field linked twice keeps
	 * only its latest area because HashMap.put replaces the old value.
	 */
	public void linkArea(ArRecord field, PivotFieldState2 area) {
		if (pendingLinks == null)
			pendingLinks = new HashMap<ArRecord, PivotFieldState2>();
		pendingLinks.put(field, area);
	}

	/**
	 * Reads the page field block: a declared count, then one record per page field until type 292
	 * or the stream end. At the end, the number of fields added is checked against the count.
	 */
	private void readFilterList(PivotTable2 ctx) throws  NoValueException, XlsException,
			IOException 
	{
		int listCount = recordStream.readInt();
		// A negative count is rejected before any record is read.
		if (listCount < 0)
			throw new RecordException();
		PageFieldList criteria = ctx.getPageFields();

		while (true) 
		{
			recordStream.nextRecord();
			int type = recordStream.getRecordType();
			if (type == -1)
				break;
			switch (type) 
			{
			// A field's order picks the field, then two optional indexes, then up to two strings
			// whose presence the flag byte decides. The name must be read before the caption to
			// keep the stream aligned.
			case 289:
				int fieldOrder = recordStream.readInt();
				int vfitemsIndex = recordStream.readInt();
				int diritemsIndex = recordStream.readInt();
				int flags = recordStream.readByte();
				ArRecord field = ctx.getField(fieldOrder);
				criteria.addField(field);

				// Negative indexes and the value 1048830 leave the selection unset; an index of 3
				// selects item 3.
				if ((vfitemsIndex >= 0) && (vfitemsIndex != 1048830))
					field.selectItemIndex(vfitemsIndex);
				if ((diritemsIndex >= 0))
					field.setHierarchy(diritemsIndex);

				boolean hasCustomName = (flags & 0x01) != 0;
				boolean userDefined = (flags & 0x02) != 0;

				if (hasCustomName) 
				{
					field.setName(recordStream.readUnicodeString());
				}

				if (userDefined) 
				{
					field.setCaption(recordStream.readUnicodeString());
				}
				continue;
			case 290:
				continue;
			case 292:
				break;
			default:
				recordStream.printRecordId(type);
				continue;
			}
			// Only the end type reaches this statement, since every other case continues; the
			// case's break left only the switch, and this one leaves the loop.
			break;
		}

		// Reaching the stream end early also lands here, so a block with fewer page fields than
		// declared raises AssertionError.
		if (listCount != criteria.getFieldCount())
			throw new AssertionError();
	}

	/**
	 * Reads nine ints in fixed order with no end record. Stream order is rowMin, colMin, rowMax,
	 * colMax, but CellRange takes rows first, then columns. The last five values go to the header,
	 * data and page-count setters in stream order.
	 */
	private void readDimensions(PivotTable2 ctx) 
			throws  NoValueException, XlsException, IOException 
	{
		int rowMin = recordStream.readInt();
		int colMin = recordStream.readInt();
		int rowMax = recordStream.readInt();
		int colMax = recordStream.readInt();
		int hasRow = recordStream.readInt();
		int hasCol = recordStream.readInt();
		int hasRowSubtotals = recordStream.readInt();
		int hasColSubtotals = recordStream.readInt();
		int countX = recordStream.readInt();
		ctx.setLocationRange(new CellRange(rowMin, rowMax, colMin, colMax));
		ctx.setFirstHeaderRow(hasRow);
		ctx.setFirstDataRow(hasCol);
		ctx.setFirstDataCol(hasRowSubtotals);
		ctx.setRowPageCount(hasColSubtotals);
		ctx.setColPageCount(countX);
	}

	/**
	 * Reads a counted list of field indexes for the row or column axis with no end record. Index
	 * -2 stands for the data node; any other index is looked up with getNode.
	 */
	private void readColumnInfo(boolean isRow, PivotTable2 ctx) 
			throws  RecordException, XlsException, IOException 
	{
		PivotFieldAxis list = isRow ? ctx.getRowAxis() : ctx.getColAxis();
		int columnCount = recordStream.readInt();
		if (columnCount < 0)
			throw new RecordException();
		for (int i = 0; i < columnCount; i++) 
		{
			PivotNodeBase column = null;
			int fieldIndex = recordStream.readInt();
			if (fieldIndex == -2)
				column = ctx.getDataNode();
			else 
				column = ctx.getNode(fieldIndex);

			// An index with no matching node stops the read with RecordException.
			if (column == null)
				throw new RecordException();
			list.tryAddField(column);
		}
		// If the axis ends with a different number of fields than were declared, an AssertionError
		// is raised.
		if (columnCount != list.getFieldCount())
			throw new AssertionError();
	}

	/**
	 * Reads an axis item list: a leading count that is only checked for sign, then run records
	 * that each start a CellNode and value records that fill the latest one. The block ends at
	 * type 300, type 302 or the stream end.
	 */
	private void readCellList(boolean isRow, PivotTable2 ctx) 
			throws  RecordException, XlsException, IOException 
	{
		if (recordStream.readInt() < 0)
			throw new RecordException();

		PivotFieldAxis list = isRow ? ctx.getRowAxis() : ctx.getColAxis();
		CellNode node = null;
		int lineCount = 0;
		int colIndex = 0;
		while (true) 
		{
			recordStream.nextRecord();
			int type = recordStream.getRecordType();
			if (type == -1)
				return;
			switch (type) 
			{
			// Each run resets colIndex. A positive headerFlags value is also the first column the
			// following values fill; for example, headerFlags 2 makes values start at column 2.
			case 297:
				colIndex = 0;
				short headerFlags = recordStream.readShort();
				short colLink = recordStream.readShort();
				lineCount = recordStream.readInt();
				int cellCount = recordStream.readInt();
				node = list.createEmptyRun(colLink);
				if (headerFlags > 0)
					colIndex = headerFlags;
				// Both shifts are applied even when headerFlags or cellCount is zero.
				node.shiftColumn(headerFlags);
				node.shiftOrdinal(cellCount);
				continue;
			case 298:
			case 389:
			case 498:
				continue;
			case 300:
			case 302:
				return;
			// lineCount comes from the latest run record. With lineCount 3 and colIndex 1, values
			// go to columns 1, 2 and 3, each paired with axis field 1, 2 and 3.
			case 388:
				for (int l = 0; l < lineCount; l++) 
				{
					int numfomatOflabel = recordStream.readInt();
					// 1048832 marks an empty item, stored as -5
					if (numfomatOflabel == 1048832)
						numfomatOflabel = -5;
					node.applyValue(colIndex, numfomatOflabel, list.getField(colIndex++));
				}
				continue;
			// Unknown types are reported and the loop continues with the next record, because
			// nothing after the switch leaves the loop.
			default:
				recordStream.printRecordId(type);
			}
		}
	}

	/**
	 * Only the string is stored, as the style name. The flag short must still be read first so
	 * that the length and text are taken from the right offset.
	 */
	private void readHeaderText(PivotTable2 ctx) 
			throws  NoValueException, XlsException, IOException 
	{
		short flags = recordStream.readShort();
		boolean Xst = (flags & 0x01) != 0;
		boolean Group = (flags & 0x02) != 0;
		boolean Native = (flags & 0x04) != 0;
		boolean omitSortFieldName = (flags & 0x08) != 0;

		int strLen = recordStream.readInt();
		TextBuffer value = recordStream.readStringData(null, 0, strLen);

		ctx.setStyleName(value);

	}

	/**
	 * Reads the data field block: a declared count, then one record per data field until type 296
	 * or the stream end. The data fields created are then checked against that count.
	 */
	private void readSeriesData(PivotTable2 ctx) 
			throws  RecordException, NoValueException, XlsException, IOException 
	{
		ItemRangeCalc result = ctx.getDataFields();
		int countItem = recordStream.readInt();
		if (countItem < 0)
			throw new RecordException();

		while (true) 
		{
			recordStream.nextRecord();
			int type = recordStream.getRecordType();
			if (type == -1)
				break;
			switch (type) 
			{
			// Six ints and a flag byte come first; the caption length and text follow only when
			// bit 0 of the byte is set.
			case 293:
				int referenceCount = recordStream.readInt();
				int valueSize = recordStream.readInt();
				int valueCount = recordStream.readInt();
				int inPivotTable = recordStream.readInt();
				int dataIsSummaryCount = recordStream.readInt();
				int nativeField = recordStream.readInt();

				int hasManualName = recordStream.readByte() & 0x01;
				TextBuffer caption = null;
				if (hasManualName != 0) {
					int captionLen = recordStream.readInt();
					caption = recordStream.readStringData(null, 0, captionLen);
				}

				PivotDataField target = null;

				int last = 1048832;
				// A reference of -1 leaves target null, which raises RecordException below.
				// Otherwise the referenced node is cast to ArRecord, made into a data field and
				// marked as a data field on its source.
				if (referenceCount != -1)
				{
					if (target != null)
						throw new AssertionError();
					PivotNodeBase cell = ctx.getNode(referenceCount);
					target = result.createField((ArRecord) cell);
					target.getSource2().setDataField(true);
				}
				if (target == null)
					throw new RecordException();
				target.setSummaryTypeValue(valueSize);
				target.setSummaryIndexValue(valueCount);
				target.setName(caption);

				int fn = dataIsSummaryCount;
				// A negative parent index leaves the parent unset.
				if (inPivotTable >= 0) {
					
					target.setParentFieldByIndex(inPivotTable);
				}

				// 1048828 and 1048829 are special base-item markers, stored as -1 and -2
				if (fn != last) {
					if (fn == 1048828) {
						fn = -1;
					} else if (fn == 1048829) {
						fn = -2;
					}
					target.setSortRankValue(fn);
				}

				// Only positive indexes look up a number format; 0 and below keep the field's
				// existing format.
				if (nativeField > 0) {
					target.setNumberFormat(styles.getWorkbook().getFill(nativeField));
				}
				continue;
			case 294:
				continue;
			case 296:
				break;
			default:
				recordStream.printRecordId(type);
				continue;
			}
			break;
		}
		if (countItem != result.getFieldCount())
			throw new AssertionError();
	}

	/**
	 * Each type 285 record appends a field and then lets pivotLoader consume that field's records.
	 * The block ends at type 288, after the field count is checked, or at the stream end without a
	 * check.
	 */
	private void readPivotFields(PivotTable2 ctx) 
			throws  NoValueException, XlsException, IOException 
	{
		int fieldCount = recordStream.readInt();
		while (true) 
		{
			recordStream.nextRecord();
			int type = recordStream.getRecordType();
			if (type == -1)
				break;
			switch (type) 
			{
			case 285:
				// The field is added to the table before it is read, so the reader works on a
				// field that already has its position.
				ArRecord field = ctx.addNextField();
				pivotLoader.readPivotField(field, ctx);
				break;
			case 286:
				break;
			case 288:
				if (fieldCount != ctx.getFieldCount())
					throw new AssertionError();
				return;
			default:
				recordStream.printRecordId(type);
			}
		}
	}

	/**
	 * A type 303 record selects the current format by index through workbook.getNameAt. Each later
	 * type 247 area is registered and paired with that format, which stays null for areas that
	 * come before any 303. The block ends at type 306 or the stream end.
	 */
	private void readDataSource(PivotTable2 ctx) 
			throws  NoValueException, XlsException, IOException 
	{
		if (recordStream.readInt() < 0)
			throw new RecordException();

		PivotAreaBinaryReader loader = new PivotAreaBinaryReader(recordStream);

		FormatProperties lastXF = null;
		while (true) 
		{
			recordStream.nextRecord();
			int type = recordStream.getRecordType();
			if (type == -1)
				break;
			switch (type) 
			{
			case 303:
				// The flag short is read to advance past it; only the index after it is used.
				short flags = recordStream.readShort();
				int flags2 = flags & 0x03;
				int itabIxfe = recordStream.readInt();
				lastXF = workbook.getNameAt(itabIxfe);
				break;
			case 304:
				continue;

			case 247:
				PivotFieldState2 field = ctx.createArea();
				loader.readPivotArea(field, null);
				ctx.addFormat(lastXF, field);

				break;
			case 306:
				return;
			default:
				recordStream.printRecordId(type);
			}
		}
	}

	/**
	 * Reads area records until type 484 or the stream end. Each area is registered through
	 * createArea, and a format is attached only when lastXF is non-null.
	 */
	private void readPivotCache(PivotTable2 ctx) 
			throws  NoValueException, XlsException, IOException 
	{
		if (recordStream.readInt() < 0)
			throw new RecordException();

		PivotAreaBinaryReader loader = new PivotAreaBinaryReader(recordStream);

		FormatProperties lastXF = null;
		while (true) 
		{
			recordStream.nextRecord();
			int type = recordStream.getRecordType();
			if (type == -1)
				break;
			switch (type) {
			case 481:
			case 482:
				continue;
			case 247:
				PivotFieldState2 field = ctx.createArea();
				loader.readPivotArea(field, null);
				if (lastXF != null)
					ctx.addFormat(lastXF, field);
				break;
			case 484:
				return;
			default:
				recordStream.printRecordId(type);
			}
		}
	}

	/**
	 * Reads conditional format areas until type 561 or the stream end. A single FormatProperties,
	 * built from the table's sheet, is shared by every area added in this block.
	 */
	private void readConditionalFormats(PivotTable2 ctx) 
			throws  NoValueException, XlsException, IOException 
	{
		int formatCount = recordStream.readInt();
		if (formatCount < 0)
			throw new RecordException();

		PivotAreaBinaryReader loader = new PivotAreaBinaryReader(recordStream);
		FormatProperties format = new FormatProperties(ctx.getSheet());
		PivotScope scope = PivotScope.selection;
		PivotTopNType topNType = PivotTopNType.none;
		int priority = 0;
		int remaining = formatCount;
		while (true) 
		{
			recordStream.nextRecord();
			int type = recordStream.getRecordType();
			if (type == -1)
				return;
			switch (type) 
			{
			case 247:
			{
				PivotFieldState2 area = ctx.createArea();
				loader.readPivotArea(area, null);
				ctx.addConditionalFormat(format, area);
				break;
			}
			case 558:
				// Scope and top-N type are stored as enum ordinals; an ordinal outside the enum
				// throws ArrayIndexOutOfBoundsException.
				scope = PivotScope.values()[recordStream.readInt()];
				topNType = PivotTopNType.values()[recordStream.readInt()];
				priority = recordStream.readInt();
				break;
			case 559:
			{
				// apply the values read above to the most recently added format
				PivotItem2 entry = ctx.getItem(ctx.getItemCount() - 1);
				// The null check covers the case where getItem finds no item, in which case the
				// values read are dropped.
				if (entry != null) 
				{
					PivotField2 settings = entry.getField();
					settings.priority = priority;
					settings.scope = scope;
					settings.topNType = topNType;
				}
				break;
			}
			case 561:
				return;
			// Type 641 carries one int, which is read only to keep the stream aligned.
			case 641:
				recordStream.readInt();
				break;
			case 642:
				break;
			default:
				recordStream.printRecordId(type);
			}
		}
	}

	/**
	 * Resets display options to defaults, then reads three flag words, four count bytes and four
	 * ints, resolves the cache and reads the name and optional strings. It then overwrites options
	 * from the decoded values. It returns false only when a cache index other than -1 has no cache
	 * in styles, which makes parseSheet return null.
	 */
	private boolean readFormatRecord(PivotTable2 pivotTable) 
			throws  NoValueException, XlsException, IOException 
	{
		applyDefaults(pivotTable);
		PivotTable2.AutoFormatInfo style = pivotTable
				.getAutoFormatInfo();
		boolean cached = true;
		int flags1 = recordStream.readInt();
		int flags2 = recordStream.readInt();
		int flags3 = recordStream.readInt();
		byte rowFieldCount = recordStream.readByte();
		byte columnFieldCount = recordStream.readByte();
		byte pageFieldCount = recordStream.readByte();
		byte dataFieldCount = recordStream.readByte();
		int dataFieldPosition = recordStream.readInt();
		int pivotTableVersion = recordStream.readInt();
		int recordNum = recordStream.readInt();
		int idx_cache = recordStream.readInt();

		byte grbit = (byte) (flags1 & 0xFF);
		boolean hasRowGrand = (flags1 & 0x100) != 0;
		boolean hasColumnGrand = (flags1 & 0x200) != 0;
		boolean generateDataFieldName = (flags1 & 0x400) != 0;
		boolean rowItemsIsOuter = (flags1 & 0x800) != 0;
		boolean hideCalculatedMembers = (flags1 & 0x1000) != 0;
		boolean notVisualTotals = (flags1 & 0x2000) != 0;
		boolean showMultipleLabel = (flags1 & 0x4000) != 0;
		boolean hideDataDropDown = (flags1 & 0x10000) != 0;
		boolean hideDrill = (flags1 & 0x100000) != 0;
		boolean printDrill = (flags1 & 0x200000) != 0;
		boolean showMemberTips = (flags1 & 0x400000) != 0;
		boolean hideDataTips = (flags1 & 0x800000) != 0;
		// Bits 24 to 30 of flags1 form a 7-bit value; for example, flags1 0x05000000 gives 5,
		// which later becomes the indent.
		byte rwMax = (byte) ((flags1 & 0x7f000000) >> 24);
		// Bit 31 is the int's sign bit, so this is true exactly when flags1 is negative.
		boolean solidZero = (flags1 & 0x80000000) != 0;

		boolean fServerBased = (flags2 & 0x01) != 0;
		boolean rwDesign = (flags2 & 0x02) != 0;
		boolean noHideEmpty = (flags2 & 0x04) != 0;
		boolean fShowRowStringItems = (flags2 & 0x08) != 0;
		boolean replaceBlankItemByValue = (flags2 & 0x10) != 0;
		boolean noHideItem = (flags2 & 0x20) != 0;
		boolean enableToSpecifyDesign = (flags2 & 0x40) != 0;
		boolean enableToSelectAll = (flags2 & 0x80) != 0;
		boolean enableToSelectAll2 = (flags2 & 0x100) != 0;
		boolean headerInOneRow = (flags2 & 0x200) != 0;
		boolean show3DBar = (flags2 & 0x400) != 0;
		boolean pivotLayoutInCompatMode = (flags2 & 0x800) != 0;
		boolean subtotalHiddenItems = (flags2 & 0x1000) != 0;
		boolean rowGrandTotals = (flags2 & 0x2000) != 0;
		boolean showBubbleByDefault = (flags2 & 0x4000) != 0;
		boolean fieldPrintTitles = (flags2 & 0x8000) != 0;
		boolean itemPrintTitles = (flags2 & 0x20000) != 0;
		boolean mergeItem = (flags2 & 0x40000) != 0;
		boolean hasDataCaption = (flags2 & 0x80000) != 0;
		boolean hasGrandTotalCaption = (flags2 & 0x100000) != 0;
		boolean hasPageStyle = (flags2 & 0x200000) != 0;
		boolean hasTableStyle = (flags2 & 0x400000) != 0;
		boolean hasVacatedStyle = (flags2 & 0x800000) != 0;
		boolean applyNumberFormats = (flags2 & 0x1000000) != 0;
		boolean applyFontFormats = (flags2 & 0x2000000) != 0;
		boolean applyAlignmentFormats = (flags2 & 0x4000000) != 0;
		boolean applyBorderFormats = (flags2 & 0x8000000) != 0;
		boolean applyPatternFormats = (flags2 & 0x10000000) != 0;
		boolean applyProtection = (flags2 & 0x20000000) != 0;
		boolean hasTag = (flags2 & 0x40000000) != 0;

		boolean compact = (flags3 & 0x01) != 0;
		boolean outline = (flags3 & 0x02) != 0;
		boolean outlineData = (flags3 & 0x04) != 0;
		boolean compactData = (flags3 & 0x08) != 0;
		boolean newDropZones = (flags3 & 0x10) != 0;
		boolean notPublished = (flags3 & 0x20) != 0;
		boolean noErrorCaption = (flags3 & 0x40) != 0;
		boolean noMissingCaption = (flags3 & 0x80) != 0;
		boolean notImmersive = (flags3 & 0x100) != 0;
		boolean singleFilterPerField = (flags3 & 0x200) != 0;
		boolean hasRowHeaderCaption = (flags3 & 0x400) != 0;
		boolean hasColumnHeaderCaption = (flags3 & 0x800) != 0;
		boolean noFieldListSort = (flags3 & 0x1000) != 0;
		boolean noCustomListSort = (flags3 & 0x4000) != 0;

		if (idx_cache != -1) 
		{
			WorkbookSheet cache = styles.getCache(idx_cache);
			cached = cache != null;
			// 如果能找到指定缓存，则缓存数据源
			if (cached) 
			{
				pivotTable.setCache(cache);
			}
		}

		// the name is always present, the other strings only when their flag says so
		TextBuffer name;
		int strLen = recordStream.readInt();
		name = recordStream.readStringData(null, 0, strLen);
		pivotTable.setName(name != null ? name.toString() : "");
		// Each string is an int length followed by its data, in this fixed order. Skipping or
		// reordering one would shift every later read.
		if (hasDataCaption) 
		{
			strLen = recordStream.readInt();
			name = recordStream.readStringData(null, 0, strLen);
			pivotTable.setDataCaption(name != null ? name.toString() : "");
		}

		if (hasGrandTotalCaption) 
		{
			strLen = recordStream.readInt();
			name = recordStream.readStringData(null, 0, strLen);
			pivotTable.setGrandTotalCaption(name != null ? name.toString() : "");
		}

		// Error and missing captions use inverted bits: they are present unless their flag is set,
		// so a zero flags3 makes both strings be read.
		if (!noErrorCaption) 
		{
			strLen = recordStream.readInt();
			name = recordStream.readStringData(null, 0, strLen);
			pivotTable.setErrorCaption(name != null ? name.toString() : "");
		}

		if (!noMissingCaption) 
		{
			strLen = recordStream.readInt();
			name = recordStream.readStringData(null, 0, strLen);
			pivotTable.setMissingCaption(name != null ? name.toString() : "");
		}

		if (hasPageStyle) 
		{
			strLen = recordStream.readInt();
			name = recordStream.readStringData(null, 0, strLen);
			pivotTable.setPageStyle(name != null ? name.toString() : "");
		}

		if (hasTableStyle) 
		{
			strLen = recordStream.readInt();
			name = recordStream.readStringData(null, 0, strLen);
			pivotTable.setPivotTableStyle(name != null ? name.toString() : "");
		}

		if (hasVacatedStyle) 
		{
			strLen = recordStream.readInt();
			name = recordStream.readStringData(null, 0, strLen);
			pivotTable.setVacatedStyle(name != null ? name.toString() : "");
		}

		if (hasTag) 
		{
			strLen = recordStream.readInt();
			name = recordStream.readStringData(null, 0, strLen);
			pivotTable.setTag(name != null ? name.toString() : "");
		}

		if (hasColumnHeaderCaption) 
		{
			strLen = recordStream.readInt();
			name = recordStream.readStringData(null, 0, strLen);
			pivotTable.setColHeaderCaption(name != null ? name.toString() : "");
		}

		if (hasRowHeaderCaption) 
		{
			strLen = recordStream.readInt();
			name = recordStream.readStringData(null, 0, strLen);
			pivotTable.setRowHeaderCaption(name != null ? name.toString() : "");
		}

		// dataOnRows is true only when the row count byte equals 1; a value of 2 gives false.
		pivotTable.setDataOnRows(rowFieldCount == 1);
		pivotTable.setDataPosition(dataFieldPosition);
		// The version int is narrowed to short, so only its low 16 bits are kept.
		style.setId((short) pivotTableVersion);
		pivotTable.setApplyNumberFormats(applyNumberFormats);
		pivotTable.setApplyBorderFormats(applyBorderFormats);
		pivotTable.setApplyFontFormats(applyFontFormats);
		pivotTable.setApplyPatternFormats(applyPatternFormats);
		pivotTable.setApplyAlignmentFormats(applyAlignmentFormats);
		pivotTable.setApplyWidthHeightFormats(applyProtection);
		pivotTable.setShowError(headerInOneRow);
		pivotTable.setShowMissing(show3DBar);
		// The count bytes are signed, so a stored value above 127 arrives here as a negative int.
		pivotTable.setCreatedVersion(pageFieldCount);
		pivotTable.setUpdatedVersion(dataFieldCount);
		pivotTable.setShowItems(hasRowGrand);
		pivotTable.setDisableFieldList(generateDataFieldName);
		pivotTable.setShowMultipleLabel(showMultipleLabel);
		pivotTable.setShowDataDropDown(!hideDataDropDown);
		pivotTable.setShowDrill(!hideDrill);
		pivotTable.setPrintDrill(printDrill);
		pivotTable.setShowMemberPropertyTips(showMemberTips);
		pivotTable.setShowDataTips(!hideDataTips);
		pivotTable.setEnableWizard(replaceBlankItemByValue);
		pivotTable.setEnableDrill(noHideItem);
		pivotTable.setEnableFieldProperties(enableToSpecifyDesign);
		pivotTable.setPreserveFormatting(enableToSelectAll);
		pivotTable.setUseAutoFormatting(enableToSelectAll2);
		pivotTable.setPageWrap((int) columnFieldCount);
		pivotTable.setPageOverThenDown(pivotLayoutInCompatMode);
		pivotTable.setSubtotalHiddenItems(subtotalHiddenItems);
		pivotTable.setRowGrandTotals(rowGrandTotals);
		pivotTable.setColGrandTotals(showBubbleByDefault);
		pivotTable.setFieldPrintTitles(fieldPrintTitles);
		pivotTable.setItemPrintTitles(itemPrintTitles);
		pivotTable.setMergeItem(mergeItem);
		pivotTable.setShowDropZones(newDropZones);
		pivotTable.setApiFlags(grbit);
		pivotTable.setIndent(rwMax);
		pivotTable.setShowEmptyRow(noHideEmpty);
		pivotTable.setShowEmptyCol(fShowRowStringItems);
		pivotTable.setShowHeaders(!solidZero);
		pivotTable.setCompact(compact);
		pivotTable.setOutline(outline);
		pivotTable.setOutlineData(outlineData);
		pivotTable.setCompactData(compactData);
		pivotTable.setPublished(!notPublished);
		pivotTable.setGridDropZones(newDropZones);
		pivotTable.setImmersive(!notImmersive);
		pivotTable.setMultipleFieldFilters(!singleFilterPerField);
		pivotTable.setChartFormat(recordNum);
		pivotTable.setFieldListSortAscending(!noFieldListSort);
		pivotTable.setCustomListSort(!noCustomListSort);
		return cached;
	}

	/**
	 * Gives options a baseline before the record's values are applied. Options set both here and
	 * in readFormatRecord always end with the record's value, so only the options set here alone
	 * keep these defaults.
	 */
	private void applyDefaults(PivotTable2 pivotTable) 
	{
		pivotTable.setDataOnRows(false);
		pivotTable.setShowError(false);
		pivotTable.setShowMissing(true);
		pivotTable.setShowItems(true);
		pivotTable.setDisableFieldList(false);
		pivotTable.setShowMultipleLabel(true);
		pivotTable.setShowDataDropDown(true);
		pivotTable.setShowDrill(true);
		pivotTable.setPrintDrill(false);
		pivotTable.setShowMemberPropertyTips(true);
		pivotTable.setShowDataTips(true);
		pivotTable.setEnableWizard(true);
		pivotTable.setEnableDrill(true);
		pivotTable.setEnableFieldProperties(true);
		pivotTable.setPreserveFormatting(true);
		pivotTable.setUseAutoFormatting(false);
		pivotTable.setPageOverThenDown(false);
		pivotTable.setSubtotalHiddenItems(false);
		pivotTable.setRowGrandTotals(true);
		pivotTable.setColGrandTotals(true);
		pivotTable.setFieldPrintTitles(false);
		pivotTable.setItemPrintTitles(false);
		pivotTable.setMergeItem(false);
		pivotTable.setShowDropZones(true);
		pivotTable.setIndent(1);
		pivotTable.setShowEmptyRow(false);
		pivotTable.setShowEmptyCol(false);
		pivotTable.setShowHeaders(true);
		pivotTable.setCompact(true);
		pivotTable.setOutline(false);
		pivotTable.setOutlineData(false);
		pivotTable.setCompactData(true);
		pivotTable.setPublished(false);
		pivotTable.setGridDropZones(false);
		pivotTable.setImmersive(true);
		pivotTable.setMultipleFieldFilters(true);
		pivotTable.setFieldListSortAscending(false);
		pivotTable.setCustomListSort(true);
	}

	/**
	 * Returns the filled table, or null when the format record names a cache that styles cannot
	 * find. The part stream is closed by the finally block on every path, including exceptions.
	 */
	public PivotTable2 parseSheet(PivotTable2 myPivotTable, PackageStore book, String sheetName)
			throws  NoValueException, XlsException, IOException 
	{
		InputStream inIO = book.openPart(sheetName);
		try {
		this.recordStream.setInputStream(inIO);
		while (true) 
		{
			recordStream.nextRecord();
			int type = recordStream.getRecordType();
			// -1 marks the end of the stream
			if (type == -1)
			{
				// Links are resolved only now, after every area record has been read, so
				// getPivotArea can find areas registered later than the field that linked them.
				// The map is then cleared so that a later parse starts empty.
				if (pendingLinks != null) {
					for (Map.Entry<ArRecord, PivotFieldState2> entry : pendingLinks.entrySet())
						entry.getKey().collapseArea = myPivotTable.getPivotArea(entry.getValue());
					pendingLinks = null;
				}
				// finishLoading runs after linking, so it sees each field's collapseArea already
				// set.
				myPivotTable.finishLoading();
				return myPivotTable;
			}
			// dispatch on the record id; unknown records are skipped
			switch (type) 
			{
			case 280:
				if (!readFormatRecord(myPivotTable))
					return null;
				break;
			case 287:
				readPivotFields(myPivotTable);
				break;
			case 291:
				readFilterList(myPivotTable);
				break;
			case 295:
				readSeriesData(myPivotTable);
				break;
			case 299:
				readCellList(true, myPivotTable);
				break;
			case 301:
				readCellList(false, myPivotTable);
				break;
			case 305:
				readDataSource(myPivotTable);
				break;
			case 309:
				readColumnInfo(true, myPivotTable);
				break;
			case 310:
			// These types carry nothing that is read here; moving to the next record skips
			// whatever they hold.
			case 312:
			case 313:
			case 315:
				break;
			case 311:
				readColumnInfo(false, myPivotTable);
				break;
			case 314:
				readDimensions(myPivotTable);
				break;
			case 483:
				readPivotCache(myPivotTable);
				break;
			case 513:
				readHeaderText(myPivotTable);
				break;
			case 560:
				readConditionalFormats(myPivotTable);
				break;
			default:
				recordStream.printRecordId(type);
			}
		}
		} finally {
			inIO.close();
		}
	}
}
