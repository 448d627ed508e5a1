/*
 * Builds a SpreadsheetTable on a sheet from a table XML stream, and for query tables also reads
 * the linked query table part into a ConnectionInfo. loadTable first reads the root attributes
 * into locals and a map of format ids. It then creates the table from the name and parsed range,
 * resolves those ids through wl.getNameAt into the table's cellStyles, and walks the child
 * elements for the autofilter, columns, extension alt text and style info. loadQueryTable loads
 * attributes into a NamedValueCursor, finds the Connection by id in two workbook lists, and
 * collects each query table field as a ChangeEntry. The tmpFormats map is shared by the root and
 * every column and is cleared after each use, so ids never carry over.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.connection.Connection;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.rules.ConnectionRegistry;
import com.selnotia.rules.NamedValueCursor;
import com.selnotia.util.EngineContext;
import com.selnotia.util.ReferenceParser;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;
import com.selnotia.l.querytable.ChangeEntry;
import com.selnotia.l.querytable.ChangeMode;
import com.selnotia.l.querytable.ConnectionInfo;
import com.selnotia.l.querytable.SourceType;
import com.selnotia.l.querytable.XmlDataType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.selnotia.ss.Workbook;

public class TableXmlReader {
	/**
	 * Loads the Table object: table1.xml file
	 */
	public void loadTable(WorkbookXmlReader wl, PackageStore packageStore, InputStream input, Workbook book, SheetImpl sheet, Hashtable structure,
				   HashMap tableStyles) throws XmlException, IOException, XlsException {
		book.calcEngine();
		EngineContext context = book.getContext();
		// init context
		XmlReaderFactory factory = new XmlReaderFactory();
		NamespaceContext namespaceCxt = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
		namespaceCxt.add("r",
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		namespaceCxt.add("x14", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
		XmlReader reader = factory.createReader(TableElement.class,
				TableAttribute.class, input, book.getContext());
		String name = null;
		StyleSource styleSource = null;
		int id = -1;
		String displayName = null;
		// Defaults apply when an attribute is absent: a worksheet table, one header row, no totals
		// row, no row shift and no connection (-1).
		SourceType tableType = SourceType.worksheet;
		int totalRowCount = 0;
		boolean showTotalRow = false;
		int headerRowCount = 1;
		int connectionId =  -1;
		boolean level = false;
		// Maps an attribute name to its format index; the ids are only resolved once the table
		// exists to receive them.
		HashMap<String, Integer> tmpFormats = new HashMap<String, Integer>();
		FormatProperties fp;
		for (TableAttribute attributeName : (Iterable<TableAttribute>) reader.attributeNames()) {
			switch (attributeName) {
			case id:
				id = reader.readInt();
				break;
			case name:
				name = reader.text();
				break;
			case ref:
				String ref = reader.text();
				ReferenceParser rp = new ReferenceParser();
				com.selnotia.ss.CellRange cells = rp.parseRange(ref);
				// The parsed corners are copied into CellRange2 in first row, first column, last
				// row, last column order; without a ref attribute styleSource stays null.
				CellRange2 range = new CellRange2(cells.getFirstRow(), cells.getFirstCol(), cells.getLastRow(), cells.getLastCol());
				styleSource = new StyleSource(range, sheet);
				break;
			case displayName:
				displayName = reader.text();
				break;
			case tableType:
				// Enum.valueOf needs the text to match a SourceType constant exactly, otherwise it
				// throws IllegalArgumentException.
				tableType = Enum.valueOf(SourceType.class, reader.text());
				break;
			case totalsRowCount:
				int total = reader.readInt();
				totalRowCount = total;
				break;
			case headerRowCount:
				headerRowCount = reader.readInt();
				break;
			case totalsRowShown:
				showTotalRow = reader.readBoolean();
				break;
			case insertRowShift:
				level = reader.readBoolean();
				break;

			// address the style here
			case dataDxfId:
				tmpFormats.put("dataDxfId", reader.readInt());
				break;
			case tableBorderDxfId:
				tmpFormats.put("tableBorderDxfId", reader.readInt());
				break;
			case headerRowDxfId:
				tmpFormats.put("headerRowDxfId", reader.readInt());
				break;
			case headerRowBorderDxfId:
				tmpFormats.put("headerRowBorderDxfId", reader.readInt());
				break;
			case totalsRowDxfId:
				tmpFormats.put("totalsRowDxfId", reader.readInt());
				break;
			case totalsRowBorderDxfId:
				tmpFormats.put("totalsRowBorderDxfId", reader.readInt());
				break;
			case connectionId:
				connectionId = reader.readInt();
				break;
			}
		}
		// The name falls back to displayName; if both are absent, createTable receives null.
		if (name == null && displayName != null) {
			name = displayName;
		}
		SpreadsheetTable table = sheet.getTables().createTable(name, styleSource);
		table.setIndex(id);
		table.setDisplayName(displayName);
		table.setTableType(tableType);
		table.setTotalRowCount(totalRowCount);

		// -1 means no connectionId attribute was read, so pendingRows is only written when one was
		// present.
		if (connectionId != -1) {
			table.pendingRows = connectionId;
		}

		/* set table formatting */
		Iterator itt = tmpFormats.keySet().iterator();
		while (itt.hasNext()) {
			String key = (String) itt.next();
			// Each stored id becomes a FormatProperties under its attribute name; for example
			// dataDxfId="3" stores getNameAt(3) under "dataDxfId".
			fp = wl.getNameAt(tmpFormats.get(key).intValue());
			table.cellStyles.put(key, fp);
		}
		tmpFormats.clear();

		// The header row is only changed when the count is below 1, and then the value passed is
		// false; the default count of 1 leaves the table's own setting as it is.
		if (headerRowCount < 1) {
			table.setHeaderRow(headerRowCount > 0 ? true : false);
		}
		// Only true is written, so an absent or false totalsRowShown leaves the table's default.
		if (showTotalRow) {
			table.setShowTotalRow(showTotalRow);
		}
		table.setLevel(level ? 1 : 0);

		if (tableType == SourceType.queryTable) {
			// the first relationship pointing to a query table part supplies the source
			querytable:
			{
				// Hashtable key order is unspecified, so "first" means first in iteration order;
				// the labelled block is left on the first match or on a missing stream.
				for (String i : (Set<String>) structure.keySet()) {
					Relationship r = (Relationship) structure.get(i);
					String resId = r.getId();
					if (resId.indexOf("queryTables") != -1) {
						// The relationship id itself is resolved against xl/worksheets, and a
						// leading slash is added for the package lookup.
						String path = OoxmlPartBase.resolvePartPath("xl/worksheets", resId);
						InputStream stream = packageStore.openStream("/" + path);
						// A missing stream ends the search without trying other relationships,
						// leaving sourceLink unset.
						if (stream == null) {
							break querytable;
						}
						try {
							XmlReader r1 = factory.createReader(TableElement.class, TableAttribute.class, stream, book.getContext());
							table.sourceLink = loadQueryTable(r1, sheet);
						} finally {
							stream.close();
						}
						break querytable;
					}
				}
			}
		}

		for (TableElement elementName : (Iterable<TableElement>) reader.childNames()) {
			switch (elementName) {
			case autoFilter:
				// store to table.chartLink
				table.chartLink = wl.readConditionalFormatting(reader,
						sheet, false);
				break;
			case tableColumns:
				// Columns are filled by position: the nth tableColumn element updates the nth
				// Column already in the table's list, so that list must hold at least as many
				// entries, or ArrayList.get throws IndexOutOfBoundsException.
				int tmpIndex = 0;
				ArrayList colmns = table.getColumns();
				for (TableElement tmpEle : (Iterable<TableElement>) reader.childElements(TableElement.tableColumn)) {
					Column tmpColumn = null;
					int tmpId = 0;
					String columnName = null;
					String uniqueName = null;
					int tmpQueryTableFieldId = 0;
					String totalsRowLabel = null;
					String totalsRowFun = null;
					for (TableAttribute attributeName : (Iterable<TableAttribute>) reader.attributeNames()) {
						switch (attributeName) {
						case id:
							tmpId = reader.readInt();
							break;
						case name:
							columnName = reader.text();
							break;
						// address the style here
						case dataDxfId:
							tmpFormats.put("dataDxfId", reader.readInt());
							break;
						case headerRowDxfId:
							tmpFormats.put("headerRowDxfId", reader.readInt());
							break;
						case totalsRowDxfId:
							tmpFormats.put("totalsRowDxfId", reader.readInt());
							break;
						case uniqueName:
							uniqueName = reader.text();
							break;
						case queryTableFieldId:
							tmpQueryTableFieldId = reader.readInt();
							break;
						case totalsRowLabel:
							totalsRowLabel = reader.text();
							break;
						case totalsRowFunction:
							totalsRowFun = reader.text();
							break;
						}
					}
					tmpColumn = (Column) colmns.get(tmpIndex++);
					tmpColumn.setIndex(tmpId);
					tmpColumn.setName(columnName);
					// Attributes land on Column fields under other names: uniqueName as title,
					// queryTableFieldId as outline level, totalsRowLabel as caption and
					// totalsRowFunction as subtotal function.
					tmpColumn.setTitle(uniqueName);
					tmpColumn.setOutlineLevel(tmpQueryTableFieldId);
					tmpColumn.setCaption(totalsRowLabel);
					tmpColumn.setSubtotalFunction(totalsRowFun);
					/* set each column formatting */
					itt = tmpFormats.keySet().iterator();
					while (itt.hasNext()) {
						String key = (String) itt.next();
						fp = wl.getNameAt(tmpFormats.get(key).intValue());
						tmpColumn.properties.put(key, fp);
					}
					tmpFormats.clear();

					for (TableElement child : (Iterable<TableElement>) reader.childNames()) {
						switch (child) {
							case totalsRowFormula:
								// The totalsRowFormula text is kept as the column label, while
								// calculatedColumnFormula is kept as the raw formula.
								tmpColumn.setLabel(reader.text());
								break;
							case calculatedColumnFormula:
								tmpColumn.setRawFormula(reader.text());
								break;
							case xmlColumnPr:
								// Each xmlColumnPr gets a fresh ShapeRef: mapId goes to
								// sheetIndex, xpath to name and the data type to target.
								tmpColumn.style = new ShapeRef();
								for (TableAttribute attributeSP : (Iterable<TableAttribute>) reader.attributeNames()){
									switch (attributeSP){
										case mapId:
											tmpColumn.style.sheetIndex = reader.readInt();
											break;
										case xmlDataType:
											// The XML type gets an "xs_" prefix to form the
											// constant name, so "string" becomes xs_string; a name
											// with no matching constant throws
											// IllegalArgumentException.
											String type = "xs_"+ reader.text();
											tmpColumn.style.target = Enum.valueOf(XmlDataType.class, type);
											break;
										case xpath:
											tmpColumn.style.name = reader.text();
											break;
									}
								}
								break;
						}
					}
				}
				break;
			case extLst:
				// Only the x14 table inside each ext is read, and only its alt text and summary
				// are kept.
				for (TableElement child : (Iterable<TableElement>) reader.childElements(TableElement.ext)){
					for (TableElement childx14 : (Iterable<TableElement>) reader.childElements(TableElement.x14_table)){
						for (TableAttribute attribute : (Iterable<TableAttribute>) reader.attributeNames()){
							switch (attribute){
								case altText:
									table.setAltText(reader.text());
									break;
								case altTextSummary:
									table.setDescription(reader.text());
									break;
							}
						}
					}
				}
				break;
			case tableStyleInfo:
				for (TableAttribute attr : (Iterable<TableAttribute>) reader.attributeNames()) {
					switch (attr) {
						case name:
							String rawStyle = reader.text();
							// Built-in style names are checked first; any other name is looked up
							// in tableStyles, and an unknown name leaves the table without a
							// style.
							if (TableBuiltInStyles.getIfPresent(rawStyle)) {
								table.setTableBuiltInStyles(TableBuiltInStyles.valueOf(rawStyle));
							} else {
								TableStyle styleImpl = (TableStyle) tableStyles.get(rawStyle);
								if (styleImpl != null) {
									table.setCustomStyle(styleImpl);
								}
							}
							break;
						case showRowStripes:
							table.setRowStripes(reader.readBoolean());
							break;
						case showColumnStripes:
							table.setShowFilterButton(reader.readBoolean());
							break;
						case showFirstColumn:
							table.setShowBandedColumns(reader.readBoolean());
							break;
						case showLastColumn:
							table.setShowLastColumn(reader.readBoolean());
							break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Linear scan returning the first connection whose id matches, or null when none does.
	 */
	public static Connection findById(ConnectionRegistry connections, int id){
		List<Connection> all = connections.getConnections();
		Connection found;
		for (int i = 0; i < all.size(); i++){
			found = all.get(i);
			if (found.id == id){
				return found;
			}
		}
		return null;
	}

	/**
	 * Reads the query table part's root attributes into the cursor, then copies each one present
	 * onto a field of a new ConnectionInfo; absent attributes leave that field unchanged.
	 */
	public ConnectionInfo loadQueryTable(XmlReader reader, SheetImpl sheet) throws XlsException, IOException, XmlException {
		NamedValueCursor cursor = new NamedValueCursor(sheet.getCellPool());
		cursor.load(reader);
		Workbook book = sheet.workbook;
		int connectionId = 0;
		// connectionId defaults to 0 when the attribute is absent.
		if (cursor.selectByKey("connectionId")){
			connectionId = cursor.asInt();
		}
		// getPivotFields is searched before getPivotRows, so an id found in both resolves to the
		// first list.
		Connection conn = findById(book.getPivotFields(), connectionId);
		if (conn == null) {
			conn = findById(book.getPivotRows(), connectionId);
		}
		// The matched connection is marked enabled before being wrapped.
		conn.enabled = true;
        ConnectionInfo info = new ConnectionInfo(book, conn);
        if (cursor.selectByKey("name")){
			info.name = cursor.getCurrentValue();
		}
		if (cursor.selectByKey("growShrinkType")){
			// growShrinkType must match a ChangeMode constant exactly.
			info.changeMode = Enum.valueOf(ChangeMode.class, cursor.getCurrentValue());
		}
		if (cursor.selectByKey("adjustColumnWidth")){
			info.refresh = cursor.asBoolean();
		}
		if (cursor.selectByKey("backgroundRefresh")){
			info.flag = cursor.asBoolean();
		}
		if (cursor.selectByKey("autoFormatId")){
			info.level = cursor.asInt();
		}
		if (cursor.selectByKey("applyNumberFormats")){
			info.hidden = cursor.asBoolean();
		}
		if (cursor.selectByKey("applyBorderFormats")){
			info.locked = cursor.asBoolean();
		}
		if (cursor.selectByKey("applyFontFormats")){
			info.visible = cursor.asBoolean();
		}
		if (cursor.selectByKey("applyPatternFormats")){
			info.multiCell = cursor.asBoolean();
		}
		if (cursor.selectByKey("applyAlignmentFormats")){
			info.autoFit = cursor.asBoolean();
		}
		if (cursor.selectByKey("applyWidthHeightFormats")){
			info.saved = cursor.asBoolean();
		}

		// The cursor is reloaded for each child so selectByKey sees that element's attributes;
		// only queryTableRefresh is handled, and other names fall through the switch.
		for (String name : reader.elements()){
			cursor.load(reader);
			switch (name){
				case "queryTableRefresh":
					if (cursor.selectByKey("preserveSortFilterLayout")){
						info.kind.autoRefresh = cursor.asBoolean();
					}
					if (cursor.selectByKey("nextId")){
						info.kind.step = cursor.asInt();
					}
					if (cursor.selectByKey("unboundColumnsLeft")){
						info.kind.startIndex = cursor.asInt();
					}
					if (cursor.selectByKey("unboundColumnsRight")){
						info.kind.endIndex = cursor.asInt();
					}
					if (cursor.selectByKey("fieldIdWrapped")){
						info.kind.locked = cursor.asBoolean();
					}
					// Inside the refresh element only queryTableFields is read, and its fields are
					// appended to info.kind.items in document order.
					for (String element : reader.elements()){
						switch (element){
							case "queryTableFields":
								for (String field : reader.elements()){
									// Reloading here is what lets loadQueryTableField read the
									// field's own attributes rather than the refresh element's.
									cursor.load(reader);
									switch (field){
										case "queryTableField":
											ChangeEntry entry = loadQueryTableField(reader, info, cursor);
											info.kind.items.add(entry);
											break;
									}
								}
								break;
						}
					}
					break;
			}
		}
        return info;
	}

	/**
	 * Reads from a cursor the caller has already loaded with the field's attributes; id and
	 * tableColumnId default to 0, and the entry is tied to tablesource.kind.
	 */
	private ChangeEntry loadQueryTableField(XmlReader reader, ConnectionInfo tablesource, NamedValueCursor cursor) throws XlsException, IOException, XmlException {
		int id = 0;
		int tableColumnId = 0;
		if (cursor.selectByKey("id")){
			id = cursor.asInt();
		}
		if (cursor.selectByKey("tableColumnId")){
			tableColumnId = cursor.asInt();
		}
		ChangeEntry queryField = new ChangeEntry(id, tableColumnId, tablesource.kind);
		if (cursor.selectByKey("name")) {
			queryField.text = cursor.getCurrentValue();
		}
		if (cursor.selectByKey("dataBound")){
			queryField.flag = cursor.asBoolean();
		}

		return queryField;
	}

	/**
	 * Element names used by loadTable; the query table part is opened with these enums too,
	 * although loadQueryTable matches its elements by string.
	 */
	public enum TableElement {
		table, autoFilter, tableColumns, tableColumn, calculatedColumnFormula, totalsRowFormula,
		xmlColumnPr, tableStyleInfo, extLst, ext, x14_table
	}

	/**
	 * One enum serves the root table, tableColumn, xmlColumnPr, x14 table and tableStyleInfo
	 * switches, so each switch lists only the constants that apply to its element.
	 */
	public enum TableAttribute {
		id, count, name, uniqueName, displayName, queryTableFieldId,
		tableType, ref, totalsRowCount,
		totalsRowShown, insertRowShift, showFirstColumn, showLastColumn, showRowStripes, showColumnStripes,
		totalsRowLabel, totalsRowFunction,
		altText, altTextSummary,
		headerRowCount, dataDxfId, totalsRowDxfId, headerRowBorderDxfId,
		tableBorderDxfId, totalsRowBorderDxfId, headerRowDxfId, connectionId, mapId, xpath, xmlDataType
	}
}
