/*
 * Writes a SlicerCacheDefinition back out, either as XML text into a StringWriter or as binary
 * records, in the layout SlicerCacheReader parses. Both forms write the name and source name
 * first, then the pivot table references, then the data section. When a data source holds both
 * OLAP and tabular data, only the OLAP part is written. In the binary form each record is started
 * with setRecordType, filled with write calls and completed with flushBuffer, and every Begin
 * record has a matching End record written in reverse nesting order.
 */
package com.selnotia.l.slicer;

import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

public class SlicerCacheWriter {
	/**
	 * XmlWriter tracks nesting. Each openElement is matched by a later closeElement, and every
	 * attribute is written right after its element is opened, before any child opens.
	 */
	public void writeXml(StringWriter buf, SlicerCacheDefinition scache) {
		XmlWriter xmlWriter = new XmlWriter(buf);
		xmlWriter.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>");
		xmlWriter.openElement("slicerCacheDefinition");

		xmlWriter.writeStringAttribute("xmlns", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
		xmlWriter.writeStringAttribute("name", scache.name);
		xmlWriter.writeStringAttribute("sourceName", scache.sourceName);

		writePivotTablesXml(xmlWriter, scache);
		writeDataXml(xmlWriter, scache);

		xmlWriter.closeElement();
	}

	/**
	 * With no references, no pivotTables element is written at all, and the reader simply finds
	 * none.
	 */
	private void writePivotTablesXml(XmlWriter xmlWriter, SlicerCacheDefinition scache) {
		List<PivotTabRef> pivotTabs = scache.getPivotTables();
		if (pivotTabs.size() == 0)
			return;

		xmlWriter.openElement("pivotTables");
		for (PivotTabRef pt : pivotTabs) {
			xmlWriter.openElement("pivotTable");
			xmlWriter.writeIntAttribute("tabId", pt.tabId);
			xmlWriter.writeStringAttribute("name", pt.name);
			xmlWriter.closeElement();
		}
		xmlWriter.closeElement();
	}

	/**
	 * A null data source writes nothing. Otherwise the data element is always written, and it
	 * stays empty when neither olap nor tabular is set.
	 */
	private void writeDataXml(XmlWriter xmlWriter, SlicerCacheDefinition scache) {
		SlicerDataSource ds = scache.data;
		if (ds == null)
			return;

		xmlWriter.openElement("data");
		OlapPivotCache olap = ds.olap;
		FilterGroup tab = ds.tabular;
		if (olap != null) {
			xmlWriter.openElement("olap");
			xmlWriter.writeIntAttribute("pivotCacheId", olap.pivotCacheId);
			List<OlapLevel> levels = olap.getLevels();
			xmlWriter.openElement("levels");
			// count comes from the list size, so it always matches the number of level elements
			// that follow.
			xmlWriter.writeIntAttribute("count", levels.size());
			for (OlapLevel lv : levels) {
				xmlWriter.openElement("level");
				xmlWriter.writeStringAttribute("uniqueName", lv.uniqueName);
				xmlWriter.writeStringAttribute("sourceCaption",
						lv.sourceCaption);
				List<OlapRange> ranges = lv.getRanges();

				// The count attribute comes from lv.count, and ranges are written only when that
				// value is positive, whatever the ranges list holds.
				xmlWriter.writeIntAttribute("count", lv.count);
				if (lv.count > 0) {
					xmlWriter.openElement("ranges");
					for (OlapRange r : ranges) {
						xmlWriter.openElement("range");
						xmlWriter.writeIntAttribute("startItem", r.startItem);
						for (OlapRangeItem i : r.items) {
							xmlWriter.openElement("i");
							xmlWriter.writeStringAttribute("n",
									OoxmlPartBase.escapeXml(i.name));
							xmlWriter.writeStringAttribute("c",
									OoxmlPartBase.escapeXml(i.caption));
							// nd appears only for true, which matches the reader's default of
							// false.
							if (i.noData)
								xmlWriter.writeStringAttribute("nd", "1");
							xmlWriter.closeElement();
						}
						xmlWriter.closeElement();
					}
					xmlWriter.closeElement();
				}

				xmlWriter.closeElement();
			}
			xmlWriter.closeElement();

			List<OlapSelection> sels = olap.getSelections();
			xmlWriter.openElement("selections");
			xmlWriter.writeIntAttribute("count", sels.size());
			for (OlapSelection sel : sels) {
				xmlWriter.openElement("selection");
				xmlWriter.writeStringAttribute("n",
						OoxmlPartBase.escapeXml(sel.name));
				xmlWriter.closeElement();
			}
			xmlWriter.closeElement();

			xmlWriter.closeElement(); //</olap>
		} else if (tab != null) {
			xmlWriter.openElement("tabular");
			// tab.index holds the pivotCacheId that readTabularData stored there.
			xmlWriter.writeIntAttribute("pivotCacheId", tab.index);
			List<FilterItem> items = tab.getItems();
			xmlWriter.openElement("items");
			xmlWriter.writeIntAttribute("count", items.size());
			for (FilterItem i : items) {
				xmlWriter.openElement("i");
				xmlWriter.writeIntAttribute("x", i.index);
				if (i.selected)
					xmlWriter.writeStringAttribute("s", "1");
				if (i.hasData)
					xmlWriter.writeStringAttribute("nd", "1");
				xmlWriter.closeElement();
			}
			xmlWriter.closeElement(); // </items>
			xmlWriter.closeElement(); // </tabular>
		}
		xmlWriter.closeElement();
	}

	/**
	 * Record order: BeginSlicerCache, then BeginSlicerCacheDefinition with both names, then the
	 * pivot table ids, then the data records, then the two End records. readBinary accepts this
	 * order.
	 */
	public void writeBinary(RecordWriter out, SlicerCacheDefinition scache) throws IOException {
		out.setRecordType(0x433); // BeginSlicerCache
		out.flushBuffer();
		out.setRecordType(0x435); // BeginSlicerCacheDefinition
		out.writeUnicodeString(scache.name);
		out.writeUnicodeString(scache.sourceName);
		out.flushBuffer();

		writePivotTablesBinary(out, scache);

		SlicerDataSource ds = scache.data;
		if (ds != null) {
			OlapPivotCache olap = ds.olap;
			FilterGroup tab = ds.tabular;
			if (olap != null)
				writeOlapBinary(out, olap);
			else if (tab != null)
				writeTabularBinary(out, tab);
		}

		out.setRecordType(0x436); // EndSlicerCacheDefinition
		out.flushBuffer();
		out.setRecordType(0x434); // EndSlicerCache
		out.flushBuffer();
	}

	/**
	 * A single record holding the count followed by tabId and name pairs, the layout read by the
	 * 0x43d branch. No record is written when the list is empty.
	 */
	private void writePivotTablesBinary(RecordWriter out, SlicerCacheDefinition scache) throws IOException {
		List<PivotTabRef> pivotTabs = scache.getPivotTables();
		if (pivotTabs.size() == 0)
			return;

		out.setRecordType(0x43d); // BeginSlicerCacheIds
		out.writeInt(pivotTabs.size());
		for (PivotTabRef pt : pivotTabs) {
			out.writeInt(pt.tabId);
			out.writeUnicodeString(pt.name);
		}
		out.flushBuffer();
	}

	private void writeOlapBinary(RecordWriter out, OlapPivotCache olap) throws IOException {
		out.setRecordType(0x43e); // BeginSlicerItemsOLAPData
		out.writeInt(olap.pivotCacheId);
		out.flushBuffer();

		List<OlapLevel> levels = olap.getLevels();
		out.setRecordType(0x440); // BeginSlicerCacheLevelsData
		out.writeInt(levels.size());
		out.flushBuffer();

		for (OlapLevel lv : levels) {
			// Bits 0-1 hold sortOrder and bits 2-3 crossFilter, as the reader decodes them.
			// Example: sortOrder 2 and crossFilter 1 give 0x06.
			int col = lv.sortOrder & 0x03 | (lv.crossFilter << 2 & 0x0C);
			out.setRecordType(0x442); // BeginSlicerCacheLevelData
			out.writeInt(lv.count);
			out.writeFlag((byte) col);
			out.writeUnicodeString(lv.uniqueName);
			out.writeUnicodeString(lv.sourceCaption);
			out.flushBuffer();

			// The Begin and End pair for ranges is written even when a level has no ranges.
			out.setRecordType(0x444); // BeginSlicerCacheLevelRanges
			out.flushBuffer();

			List<OlapRange> ranges = lv.getRanges();
			for (OlapRange r : ranges) {
				List<OlapRangeItem> items = r.items;
				out.setRecordType(0x446); // BeginSlicerCacheLevelRange
				out.writeInt(r.startItem);
				// The item count goes into the range record, ahead of the item records.
				out.writeInt(items.size());
				out.flushBuffer();

				for (OlapRangeItem i : items) {
					int flag = 0;
					if (i.noData)
						flag |= 0x1;
					// flag holds at most bit 0, so bits 1-3 come out zero and the reader skips no
					// extra strings after n and c.
					col = flag;
					int xfIndex = (flag & 0x0E) >> 1;
					col |= (xfIndex << 1) & 0x0E;
					String n = i.name;
					String c = i.caption;
					out.setRecordType(0x448); // SlicerCacheLevelRangeItem
					out.writeFlag((byte) col);
					out.writeUnicodeString(n);
					out.writeUnicodeString(c);
					out.flushBuffer();
				}

				out.setRecordType(0x447); // EndSlicerCacheLevelRange
				out.flushBuffer();
			}

			out.setRecordType(0x445); // EndSlicerCacheLevelRanges
			out.flushBuffer();

			out.setRecordType(0x443); // EndSlicerCacheLevelData
			out.flushBuffer();
		}

		out.setRecordType(0x441); // EndSlicerCacheLevelsData
		out.flushBuffer();
		List<OlapSelection> sels = olap.getSelections();
		out.setRecordType(0x449); // BeginSlicerCacheSelections
		out.writeInt(sels.size());
		out.flushBuffer();

		for (OlapSelection sel : sels) {
			out.setRecordType(0x44a); // SlicerCacheSelection
			// A key count of zero means only the name follows, so the reader's key loop does
			// nothing.
			out.writeInt(0); // count
			out.writeUnicodeString(sel.name);
			out.flushBuffer();
		}

		out.setRecordType(0x44b); // EndSlicerCacheSelections
		out.flushBuffer();
		out.setRecordType(0x43f); // EndSlicerItemsOLAPData
		out.flushBuffer();
	}

	private void writeTabularBinary(RecordWriter out, FilterGroup tab) throws IOException {
		// Same bit layout as the reader: sort order in bits 0-1, cross filter in bits 2-3,
		// customListSort 0x10, showMissing 0x20. Example: columns 1, rows 2 and visible true give
		// 0x19.
		int col = 0 & 0x03 | (tab.columns & 0x03);
		col |= (tab.rows << 2) & 0x0C;
		if (tab.visible)
			col |= 0x10;
		if (tab.enabled)
			col |= 0x20;
		out.setRecordType(0x44c); // BeginSlicerCacheTabularData
		// ser is written as 0 and ignored when read back.
		out.writeInt(0); // ser
		out.writeInt(tab.index);
		out.writeFlag((byte) col);
		out.flushBuffer();

		List<FilterItem> items = tab.getItems();
		int count = items.size();
		// Every item goes in one record: the count, then for each item an int index and a flag
		// byte in which bit 0 means selected and bit 1 hasData.
		out.setRecordType(0x44e); // SlicerCacheTabularItems
		out.writeInt(count);
		for (FilterItem i : items) {
			int flag = 0;
			if (i.selected)
				flag |= 1;
			if (i.hasData)
				flag |= 2;
			out.writeInt(i.index);
			out.writeFlag((byte) flag);
		}
		out.flushBuffer();
		out.setRecordType(0x44d); // EndSlicerCacheTabularData
		out.flushBuffer();
	}
}
