/*
 * Reads slicer cache definitions, from XML parts or from binary records, into
 * SlicerCacheDefinition objects and adds each one to the workbook's file links. The XML path
 * starts at readSlicerCacheFile, which resolves each slicerCache id through the relationship
 * table, opens that part and hands a reader to readSlicerCache. From there a chain of private
 * readers walks down the element tree, and each loads its element's attributes into a
 * NamedValueCursor before looping over the children. readBinary instead walks a flat record stream
 * and keeps the current level, range and filter group in locals, so that End records can attach
 * what Begin records built. Both paths store sort order and cross filter as small integer codes in
 * the same fields.
 */
package com.selnotia.l.slicer;

import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.spreadsheet.TableXmlReader;
import com.selnotia.ss.Workbook;
import com.selnotia.spreadsheet.WorkbookXmlReader;
import com.selnotia.util.XlsException;
import com.selnotia.rules.NamedValueCursor;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class SlicerCacheReader {
	/**
	 * Handles only slicerCache children, and of those only the ones with an id attribute; the id
	 * is the key into relationships, and a part whose stream comes back null is skipped without
	 * error.
	 */
	public void readSlicerCacheFile(WorkbookXmlReader xmlParser, PackageStore packageStore, XmlReader workbookReader,
			Hashtable relationships, Workbook book) throws XlsException, IOException, XmlException {
		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "slicerCache": {
					NamedValueCursor nvc = new NamedValueCursor(book.getContext());
					nvc.load(workbookReader);
					if (nvc.selectByKey("id")) {
						String rId = nvc.getCurrentValue();
						Relationship rel = (Relationship) relationships.get(rId);
						InputStream stream = packageStore
								.getInputStream("/" + OoxmlPartBase.resolvePartPath("xl", rel.getId()));
						if (stream != null) {
							try {
							XmlReaderFactory readerFactory = new XmlReaderFactory();
							NamespaceContext nc =
									new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
							nc.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
							nc.add("x14", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
							XmlReader slicerReader =
									readerFactory.createReader(TableXmlReader.TableElement.class,
											TableXmlReader.TableAttribute.class, stream, book.getContext());
							readSlicerCache(slicerReader, book, relationships, null);
							} finally {
								stream.close();
							}
						}
					}
				}
				break;
			}
	}

	/**
	 * Root attributes name and sourceName are taken first, then only pivotTables and data children
	 * are read; other children are passed over by the switch.
	 */
	public void readSlicerCache(XmlReader workbookReader, Workbook book, Hashtable relationships, Workbook destWorkbook)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		SlicerCacheDefinition scache = new SlicerCacheDefinition();
		if (nvc.selectByKey("name"))
			scache.name = nvc.getCurrentValue();
		if (nvc.selectByKey("sourceName"))
			scache.sourceName = nvc.getCurrentValue();

		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "pivotTables":
					readPivotTables(workbookReader, book, scache);
					break;
				case "data":
					readSlicerData(workbookReader, book, scache);
					break;
			}

		// The cache is added even when neither child was present, so a bare definition still
		// appears, with a null data source and an empty pivot table list.
		book.getFileLinks().add(scache);
	}

	/**
	 * olap and tabular share one SlicerDataSource, created by whichever comes first, so a data
	 * element holding both fills both fields. Each branch assigns a fresh object, so a repeated
	 * olap or tabular element replaces the earlier one.
	 */
	private void readSlicerData(XmlReader workbookReader, Workbook book, SlicerCacheDefinition scache)
			throws XlsException, IOException, XmlException {
		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "olap":
					if (scache.data == null)
						scache.data = new SlicerDataSource();
					readOlapData(workbookReader, book, scache.data);
					break;
				case "tabular":
					if (scache.data == null)
						scache.data = new SlicerDataSource();
					readTabularData(workbookReader, book, scache.data);
					break;
			}
	}

	private void readPivotTables(XmlReader workbookReader, Workbook book, SlicerCacheDefinition scache)
			throws XlsException, IOException, XmlException {
		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "pivotTable":
					readPivotTable(workbookReader, book, scache);
					break;
			}
	}

	/**
	 * A selection is recorded only when its n attribute exists; one without it is dropped.
	 */
	private void readOlapSelection(XmlReader workbookReader, Workbook book, OlapPivotCache olap)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		if (nvc.selectByKey("n")) {
			String s = nvc.getCurrentValue();
			OlapSelection sel = new OlapSelection();
			sel.name = s;
			olap.getSelections().add(sel);
		}
	}

	/**
	 * Attributes that are absent keep the defaults: null names, zero count, and code 0 for both
	 * sort order and cross filter. The level is appended after its ranges are read, so levels keep
	 * document order and arrive complete.
	 */
	private void readOlapLevel(XmlReader workbookReader, Workbook book, OlapPivotCache olap)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		OlapLevel l = new OlapLevel();
		if (nvc.selectByKey("uniqueName"))
			l.uniqueName = nvc.getCurrentValue();
		if (nvc.selectByKey("sourceCaption"))
			l.sourceCaption = nvc.getCurrentValue();
		if (nvc.selectByKey("count"))
			l.count = nvc.asInt();
		if (nvc.selectByKey("sortOrder"))
			l.sortOrder = parseSortOrder(nvc.getCurrentValue());
		if (nvc.selectByKey("crossFilter"))
			l.crossFilter = parseCrossFilter(nvc.getCurrentValue());

		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "ranges":
					readOlapRanges(workbookReader, book, l);
					break;
			}

		olap.getLevels().add(l);
	}

	/**
	 * Maps XML crossFilter text to the code kept in OlapLevel.crossFilter and FilterGroup.rows:
	 * none 0, showItemsWithDataAtTop 1, showItemsWithNoData 2. Any other text also yields 0, so
	 * after parsing it cannot be told apart from none.
	 */
	int parseCrossFilter(String s) {
		switch (s) {
			case "none":
				return 0;
			case "showItemsWithDataAtTop":
				return 1;
			case "showItemsWithNoData":
				return 2;
		}
		return 0;
	}

	/**
	 * Maps sortOrder text to 0, 1 or 2. Unknown text falls back to 0, the same code as natural,
	 * and that code is the one the binary writers pack into bits 0-1.
	 */
	int parseSortOrder(String s) {
		switch (s) {
			case "natural":
				return 0; // none
			case "ascending":
				return 1; // asc
			case "descending":
				return 2; // desc
		}
		return 0;
	}

	private void readOlapRanges(XmlReader workbookReader, Workbook book, OlapLevel olap)
			throws XlsException, IOException, XmlException {
		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "range":
					readOlapRange(workbookReader, book, olap);
					break;
			}
	}

	/**
	 * startItem stays 0 when absent; items are added in document order and the range is appended
	 * to the level after all of them.
	 */
	private void readOlapRange(XmlReader workbookReader, Workbook book, OlapLevel olap)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		OlapRange olapRange = new OlapRange();
		if (nvc.selectByKey("startItem"))
			olapRange.startItem = nvc.asInt();
		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "i":
					readRangeItem(workbookReader, book, olapRange);
					break;
			}

		olap.getRanges().add(olapRange);
	}

	/**
	 * noData stays false unless nd is present; the writers emit nd only for true, so the value
	 * survives a round trip.
	 */
	private void readRangeItem(XmlReader workbookReader, Workbook book, OlapRange range)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		OlapRangeItem item = new OlapRangeItem();
		if (nvc.selectByKey("n"))
			item.name = nvc.getCurrentValue();
		if (nvc.selectByKey("c"))
			item.caption = nvc.getCurrentValue();
		if (nvc.selectByKey("nd"))
			item.noData = nvc.asBoolean();
		range.getItems().add(item);
	}

	/**
	 * Always replaces any earlier tabular group. FilterGroup's general fields hold the slicer
	 * settings: index takes pivotCacheId, columns the sort order code, rows the cross-filter code,
	 * visible customListSort and enabled showMissing. SlicerCacheWriter reads them back from the
	 * same fields.
	 */
	private void readTabularData(XmlReader workbookReader, Workbook book, SlicerDataSource ds)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		ds.tabular = new FilterGroup();
		if (nvc.selectByKey("pivotCacheId")) {
			int cacheId = nvc.asInt();
			ds.tabular.index = cacheId;
		}
		if (nvc.selectByKey("sortOrder"))
			ds.tabular.columns = parseSortOrder(nvc.getCurrentValue());
		if (nvc.selectByKey("customListSort"))
			ds.tabular.visible = nvc.asBoolean();
		if (nvc.selectByKey("showMissing"))
			ds.tabular.enabled = nvc.asBoolean();
		if (nvc.selectByKey("crossFilter"))
			ds.tabular.rows = parseCrossFilter(nvc.getCurrentValue());
		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "items":
					readTabularItems(workbookReader, book, ds.tabular);
					break;
			}
	}

	/**
	 * A new OlapPivotCache is created before the children are read, so levels and selections from
	 * this element all land in it; pivotCacheId stays 0 when absent.
	 */
	private void readOlapData(XmlReader workbookReader, Workbook book, SlicerDataSource ds)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		ds.olap = new OlapPivotCache();
		if (nvc.selectByKey("pivotCacheId")) {
			int cacheId = nvc.asInt();
			ds.olap.pivotCacheId = cacheId;
		}

		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "levels":
					readOlapLevels(workbookReader, book, ds.olap);
					break;
				case "selections":
					readOlapSelections(workbookReader, book, ds.olap);
					break;
			}
	}

	/**
	 * The count attribute does not size anything. The list grows by one per selection child, and
	 * the writer recomputes count from the list size.
	 */
	private void readOlapSelections(XmlReader workbookReader, Workbook book, OlapPivotCache olap)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		if (nvc.selectByKey("count"))
			nvc.asInt();

		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "selection":
					readOlapSelection(workbookReader, book, olap);
					break;
			}
	}

	/**
	 * As with selections, the level list is built from the level children and not from the count
	 * attribute.
	 */
	private void readOlapLevels(XmlReader workbookReader, Workbook book, OlapPivotCache olap)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		if (nvc.selectByKey("count"))
			nvc.asInt();

		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "level":
					readOlapLevel(workbookReader, book, olap);
					break;
			}
	}

	/**
	 * Items are appended one per i child. The count attribute plays no part; the writer writes the
	 * list size instead.
	 */
	private void readTabularItems(XmlReader workbookReader, Workbook book, FilterGroup fg)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		if (nvc.selectByKey("count"))
			nvc.asInt();

		for (Object e : workbookReader.elements())
			switch ((String) e) {
				case "i":
					readTabularItem(workbookReader, book, fg);
					break;
			}
	}

	/**
	 * x gives the item index, s selected and nd hasData; an absent attribute leaves its field as
	 * FilterItem initialises it.
	 */
	private void readTabularItem(XmlReader workbookReader, Workbook book, FilterGroup fg)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		FilterItem item = new FilterItem();
		if (nvc.selectByKey("x"))
			item.index = nvc.asInt();
		if (nvc.selectByKey("s"))
			item.selected = nvc.asBoolean();
		if (nvc.selectByKey("nd"))
			item.hasData = nvc.asBoolean();

		fg.getItems().add(item);
	}

	/**
	 * The name goes through unescapeXml, so encoded carriage return, line feed and tab tokens
	 * become real control characters before the name is stored.
	 */
	private void readPivotTable(XmlReader workbookReader, Workbook book, SlicerCacheDefinition scache)
			throws XlsException, IOException, XmlException {
		NamedValueCursor nvc = new NamedValueCursor(book.getContext());
		nvc.load(workbookReader);
		PivotTabRef pt = new PivotTabRef();
		if (nvc.selectByKey("tabId"))
			pt.tabId = nvc.asInt();
		if (nvc.selectByKey("name"))
			pt.name = unescapeXml(nvc.getCurrentValue());

		scache.getPivotTables().add(pt);
	}

 
	/**
	 * Decodes the carriage return, line feed and tab tokens in order, then restores literal tokens
	 * that were escaped with a leading _x005f. Example: "_x005f_x0009_" first becomes "_x005f\t"
	 * at the tab step; the final block then turns that back into "_x0009_". The contains checks
	 * only avoid a replace when a token is absent, and both the lower-case and upper-case forms of
	 * the doubled prefix are collapsed.
	 */
	public static String unescapeXml(String v) {
		String result = v.contains("_x000d_") ? v.replace("_x000d_", "\r") : v;
		result = result.contains("_x000a_") ? result.replace("_x000a_", "\n") : result;
		result = result.contains("_x0009_") ? result.replace("_x0009_", "\t") : result;
		if (result.contains("_x005f\t") || result.contains("_x005f_x005f_") ||
				result.contains("_x005f_x005F_"))
			result = result.replace("_x005f\t", "_x0009_").replace("_x005f_x005f", "_x005f")
					.replace("_x005f_x005F", "_x005F");
		return result;
	}

	/**
	 * Reads records until the record type is -1 and builds a single definition. Begin records
	 * create objects and End or item records attach them: level and levelRange hold the objects
	 * currently being built, and filterGroup the tabular group that item records fill. The stream
	 * must follow nesting order. For example, 0x443 and 0x44a use scache.data.olap, so an OLAP
	 * data record must come before them.
	 */
	public void readBinary(RecordReader recordReader, Workbook book) throws XlsException, IOException {
		SlicerCacheDefinition scache = new SlicerCacheDefinition();
		OlapLevel level = null;
		OlapRange levelRange = null;
		FilterGroup filterGroup = null;

		for (;;) {
			recordReader.nextRecord();
			int rt = recordReader.getRecordType();

			if (rt == -1)
				break;
			switch (rt) {
				// Records with no payload are still matched, so that they do not fall through to
				// the default branch and get reported.
				case 0x433: { // BeginSlicerCache
				}
					break;
				case 0x434: { // EndSlicerCache
				}
					break;
				case 0x435: { // BeginSlicerCacheDefinition
					String name = recordReader.readString();
					String sourceName = recordReader.readString();
					scache.name = name;
					scache.sourceName = sourceName;
				}
					break;
				case 0x436: { // EndSlicerCacheDefinition
				}
					break;
				case 0x43e: { // BeginSlicerItemsOLAPData
					int pivotCacheId = recordReader.readInt();
					if (scache.data == null)
						scache.data = new SlicerDataSource();
					scache.data.olap = new OlapPivotCache();
					scache.data.olap.pivotCacheId = pivotCacheId;
				}
					break;
				case 0x43f: { // EndSlicerItemsOLAPData
				}
					break;
				case 0x440: { // BeginSlicerCacheLevelsData
					int count = recordReader.readInt();
				}
					break;
				case 0x441: { // EndSlicerCacheLevelsData
				}
					break;
				case 0x442: { // BeginSlicerCacheLevelData
					// Layout: an int count, a flag byte, the unique name, then a caption that may
					// be null.
					int count = recordReader.readInt();
					int va = recordReader.readByte();
					String uniqueName = recordReader.readString();
					String sourceCaption = recordReader.readNullableString();

					// Bits 0-1 hold sortOrder and bits 2-3 crossFilter. Example: va 0x06 gives
					// sortOrder 2 (descending) and crossFilter 1.
					int sortOrder = (va & 0x03);
					int crossFilter = (va & 0x0C) >> 2;

					level = new OlapLevel();
					level.uniqueName = uniqueName;
					level.sourceCaption = sourceCaption;
					level.count = count;
					level.sortOrder = sortOrder;
					level.crossFilter = crossFilter;
				}
					break;
				case 0x443: { // EndSlicerCacheLevelData
					// Attaches the level finished by this End record; the level must have been
					// started by a 0x442 record and the OLAP cache by a 0x43e record.
					scache.data.olap.getLevels().add(level);
				}
					break;
				case 0x444: { // BeginSlicerCacheLevelRanges
				}
					break;
				case 0x445: { // EndSlicerCacheLevelRanges
				}
					break;
				case 0x446: { // BeginSlicerCacheLevelRange
					int startItem = recordReader.readInt();
					int count = recordReader.readInt();
					levelRange = new OlapRange();
					levelRange.startItem = startItem;
				}
					break;
				case 0x447: { // EndSlicerCacheLevelRange
					// The range built by the last 0x446 record joins the current level.
					level.getRanges().add(levelRange);
				}
					break;
				case 0x448: { // SlicerCacheLevelRangeItem
					// Bit 0 is noData, and bits 1-3 give the number of extra strings after n and
					// c, which are read and discarded. Example: va 0x05 gives noData true and two
					// skipped strings.
					int va = recordReader.readByte();
					boolean noData = (va & 1) != 0;
					int styleIndex = (va & 0xE) >> 1;
					String n = recordReader.readString();
					String c = recordReader.readString();
					for (int i = 0; i < styleIndex; i++) { // read extra strings
						recordReader.readString();
					}

					OlapRangeItem item = new OlapRangeItem();
					item.name = n;
					item.caption = c;
					item.noData = noData;
					levelRange.getItems().add(item);
				}
					break;
				case 0x449: { // BeginSlicerCacheSelections
					int count = recordReader.readInt();
				}
					break;
				case 0x44b: { // EndSlicerCacheSelections
				}
					break;
				case 0x44a: { // SlicerCacheSelection
					// Only the name is kept; the count strings that follow it are read and
					// discarded.
					int count = recordReader.readInt();
					String n = recordReader.readString();
					for (int i = 0; i < count; i++) {
						String key = recordReader.readString();
					}
					OlapSelection sel = new OlapSelection();
					sel.name = n;
					scache.data.olap.getSelections().add(sel);
				}
					break;
				case 0x44c: { // BeginSlicerCacheTabularData
					// ser is read and dropped; the writer always writes 0 here.
					int ser = recordReader.readInt();
					int pivotCacheId = recordReader.readInt();
					int va = recordReader.readByte();
					// Example: va 0x19 gives sortOrder 1, crossFilter 2, customListSort true and
					// showMissing false.
					int sortOrder = (va & 0x03);
					int crossFilter = (va & 0x0C) >> 2;
					boolean customListSort = (va & 0x10) != 0;
					boolean showMissing = (va & 0x20) != 0;

					if (scache.data == null)
						scache.data = new SlicerDataSource();
					// Assigned to both the data source and the local variable, so that the
					// following 0x44e record adds its items to this group.
					scache.data.tabular = filterGroup = new FilterGroup();
					filterGroup.index = pivotCacheId;
					filterGroup.columns = sortOrder;
					filterGroup.rows = crossFilter;
					filterGroup.visible = customListSort;
					filterGroup.enabled = showMissing;
				}
					break;
				case 0x44d: { // EndSlicerCacheTabularData
				}
					break;
				case 0x44e: { // SlicerCacheTabularItems
					// All items share one record: a count, then for each item an int index and a
					// flag byte in which bit 0 means selected and bit 1 hasData.
					int count = recordReader.readInt();

					for (int i = 0; i < count; i++) {
						int index = recordReader.readInt();
						int va = recordReader.readByte();
						boolean selected = (va & 0x1) != 0;
						boolean hasData = (va & 0x2) != 0;
						FilterItem item = new FilterItem();
						item.index = index;
						item.selected = selected;
						item.hasData = hasData;
						filterGroup.getItems().add(item);
					}
				}
					break;
				// Record types 0x25, 0x26 and 0xc00 are accepted and skipped without reading any
				// data.
				case 0x25: {
				}
					break;
				// A count, then for each pivot table reference a tabId and a name. Unlike the XML
				// path, the name is stored without unescapeXml.
				case 0x43d: { // BeginSlicerCacheIds
					int count = recordReader.readInt();
					for (int i = 0; i < count; i++) {
						int tabId = recordReader.readInt();
						String name = recordReader.readString();
						PivotTabRef pt = new PivotTabRef();
						pt.tabId = tabId;
						pt.name = name;
						scache.getPivotTables().add(pt);
					}
				}
					break;
				case 0x26: {
				}
					break;
				case 0xc00: {
				}
					break;
				default:
					// Unknown types are reported through printRecordId, and the loop goes on to
					// the next record.
					recordReader.printRecordId(rt);
					break;
			}
		}

		// Added once the stream ends, whether or not any records matched.
		book.getFileLinks().add(scache);
	}

}
