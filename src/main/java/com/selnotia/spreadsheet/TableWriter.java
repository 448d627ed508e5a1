/*
 * Serializes a spreadsheet table, and any query table linked to it, into package parts. It can
 * write either SpreadsheetML XML or a sequence of binary records. Both paths read the same
 * SpreadsheetTable state: range, row flags, table and column differential formats, filter and
 * range links, column list and style choice. When sourceLink is set, a second part is created and
 * a relationship to it is either returned or written out. Formats become indexes through the
 * writer or StyleTable; the XML path interns them as it goes, while the binary path mostly looks
 * them up in indexByKey, so they must be registered first. Each binary record is opened with
 * setRecordType, filled, then emitted by flushBuffer, and that order must hold.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.l.querytable.ChangeEntry;
import com.selnotia.l.querytable.ChangeMode;
import com.selnotia.l.querytable.ConnectionInfo;
import com.selnotia.l.querytable.SourceType;
import com.selnotia.l.condition.CfContext;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.filter.RowGroup;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;

public class TableWriter {

	/**
	 * Appends the four corners of the range into a TextBuffer via CellRef.appendAreaAddress,
	 * giving the text used as the table's ref attribute; the boolean flags are passed straight
	 * through unchanged.
	 */
	private String formatRange(CellRange2 cr) {
		TextBuffer r = new TextBuffer();		
		CellRef.appendAreaAddress(cr.getFirstRow(), cr.getFirstCol(), 
				cr.getLastRow(), cr.getLastCol(), false, false, false, false, true, r);
		return r.toString();
	}
	
	/**
	 * Returns the relationships the caller must attach to the table part; the list stays empty
	 * unless sourceLink is set. The whole XML is built in a StringWriter first and written to the
	 * part stream as UTF-8 in one call.
	 */
	public Relationships writeTablePart(RichTextWriter w, PackageStore ps, SheetImpl sheet, SpreadsheetTable tbl, 
			String zipname) throws IOException, XlsException {
		PackageStore out = ps;
		OutputStream os = out.createPart(zipname, "application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml");
		StringWriter sw = new StringWriter();
		int id = tbl.getIndex();
		String name = tbl.getName();
		String dpname = tbl.getDisplayName();
		SourceType sourcetype = tbl.getTableType();
		
		String rangespec = formatRange(tbl.refreshRange());
		int insertRow = tbl.getLevel();
		int totalRowCount = tbl.getTotalRowCount();
		boolean headerRowShown = tbl.isHeaderRow();
		boolean totalRowShown = tbl.isShowTotalRow();
		int headerRowCount = 0;
		boolean totalsRowShown = false;
		if (headerRowShown)
			headerRowCount=1;
		// totalsRowShown is true when either the show flag is set or the count is nonzero; for
		// example, a false flag with totalRowCount 1 still counts as shown, so totalsRowShown="0"
		// is not written.
		if (totalRowShown || totalRowCount != 0)
			totalsRowShown = true;
		sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" 
		+"<table xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" ");
		sw.write("id=\""+id+"\" ");
		sw.write("name=\""+name+"\" ");
		sw.write("displayName=\""+dpname+"\" ");
		sw.write("ref=\""+rangespec+"\" ");
		// tableType is written only for non-worksheet sources, using the enum constant's name
		// through string concatenation.
		if (sourcetype != SourceType.worksheet) {
			sw.write("tableType=\""+sourcetype+"\" ");
		}
		// Only a hidden header row produces an attribute, and its value is always 0.
		if (headerRowCount == 0) {
			sw.write("headerRowCount=\""+headerRowCount+"\" "); //default is 1
		}
		// insertRowShift carries tbl.getLevel() as is and is left out when that value is 0.
		if (insertRow != 0) {
			sw.write("insertRowShift=\""+insertRow+"\" "); 
		}
		if (totalRowCount != 0) {
			sw.write("totalsRowCount=\""+totalRowCount+"\" ");
		}		
		if (!totalsRowShown) {
			sw.write("totalsRowShown=\""+0+"\" "); //default is 1
		}
		// Each table-level format found in cellStyles is interned through the writer, which
		// returns its index. Absent keys produce no attribute. The key string doubles as the
		// attribute name, so the array order fixes the attribute order.
		HashMap style = tbl.cellStyles;
		String[] keys = {"headerRowDxfId", "dataDxfId", "totalsRowDxfId", "headerRowBorderDxfId", "tableBorderDxfId", "totalsRowBorderDxfId" };
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (style.containsKey(key)) {
				int dxfid = w.internKey((FormatProperties) style.get(key));
				sw.write(key+"=\""+dxfid+"\" ");					
			}						
		}
		
		// connectionId is written only for xml sources, and a pendingRows value of -1 suppresses
		// it.
		if (sourcetype == SourceType.xml && tbl.pendingRows != -1) { 
			sw.write("connectionId=\""+tbl.pendingRows+"\" ");
		}
		
		// The start tag must be closed before filter, range and column children are appended to
		// the same StringWriter.
		sw.write(">");
		
		// Filter and range are each written through a fresh XmlWriter wrapping the same
		// StringWriter, so their output lands inline in order, filter first.
		RowGroup filter = tbl.chartLink;
		if (filter != null) {
			w.writeTableFilter(new XmlWriter(sw), filter, false);
		}
		CfContext range = tbl.rangeLink;
		if (range != null) {
			w.writeTableRange(new XmlWriter(sw), range);
		}
				
		// The whole tableColumns element is skipped when the table has no columns.
		int colcount = tbl.getColumns().size();
		if (colcount > 0) {
			sw.write("<tableColumns count=\""+colcount+"\">");
			for (int i = 0; i < colcount; i++) {
				Column c = tbl.getColumns().get(i);
				int ccolid = c.getIndex();
				String cname = c.getName();
				String cuniqueName = c.getTitle();
				// The queryTableFieldId text is the column's outline level, and it is written only
				// when the source is queryTable.
				String cquerytableid = String.valueOf(c.getOutlineLevel());
				String cCaption = c.getCaption();
				String cTotalsFunction = c.getSubtotalFunction();

				String ccalcformula = c.getRawFormula();				
				String ctotalsformula = c.getLabel();
				
				ShapeRef xmlcolpr = c.style;
				
				sw.write("<tableColumn id=\""+ccolid+"\" name=\""+RichTextWriter.escapeXmlAttribute(cname,true)+"\" ");
				if (cuniqueName != null) {
					sw.write("uniqueName=\""+RichTextWriter.escapeXmlAttribute(cuniqueName,true) +"\" ");
				}
				if (sourcetype == SourceType.queryTable) {
					sw.write("queryTableFieldId=\""+RichTextWriter.escapeXmlAttribute(cquerytableid,true) +"\" ");
				}
				// A null totals function, or "none" in any case, writes nothing; any other value
				// is written as given.
				if (cTotalsFunction != null && !cTotalsFunction.equalsIgnoreCase("none")) {
					sw.write("totalsRowFunction=\""+cTotalsFunction +"\" ");
				}
				// totalsRowLabel comes from the caption, while the totalsRowFormula element below
				// comes from getLabel().
				if (cCaption != null) {
					sw.write("totalsRowLabel=\""+RichTextWriter.escapeXmlAttribute(cCaption,true) +"\" ");
				}
				
				// Column formats follow the same intern-and-write scheme as the table formats, but
				// only the three row keys apply.
				HashMap tblstyle = c.properties;
				String[] tblstylekeys = {"headerRowDxfId", "dataDxfId", "totalsRowDxfId"};
				for (int k = 0; k < tblstylekeys.length; k++) {
					String key = tblstylekeys[k];
					if (tblstyle.containsKey(key)) {
						int dxfid = w.internKey((FormatProperties) tblstyle.get(key));
						sw.write(key+"=\""+dxfid+"\" ");					
					}						
				}
				sw.write(">");				
				if (ccalcformula != null) {
					sw.write("<calculatedColumnFormula>");
					sw.write(RichTextWriter.escapeXml(ccalcformula));
					sw.write("</calculatedColumnFormula>");
				}
				if (ctotalsformula != null) {
					sw.write("<totalsRowFormula>");
					sw.write(RichTextWriter.escapeXml(ctotalsformula));
					sw.write("</totalsRowFormula>");
				}
				// The data type is the enum constant name with its first three characters dropped;
				// substring(3) throws for any name shorter than three characters.
				if (xmlcolpr != null) {
					sw.write("<xmlColumnPr mapId=\""+c.style.sheetIndex+"\" ");
					sw.write("xpath=\""+c.style.name+"\" ");
					sw.write("xmlDataType=\""+c.style.target.name().substring(3)+"\" ");
					sw.write(" />");					
				}
				
				sw.write("</tableColumn>");
			}
			sw.write("</tableColumns>");
		}
		
		// The name starts as TableStyleMedium28, a custom style replaces it, and a built-in style
		// replaces both unless it has the default name. For example, a custom style "MyStyle" plus
		// built-in TableStyleLight1 gives TableStyleLight1.
		String defaultstylename="TableStyleMedium28";
		String stylename = defaultstylename; 
		TableStyle tableStyle = tbl.getCustomStyle();
		TableBuiltInStyles builtinstyle = tbl.getTableBuiltInStyles();
		// Interning each custom-style element stores its index back into the style via
		// setElementSize, so serialization changes the table's style object.
		if (tableStyle != null) {
			stylename = tableStyle.getName(); 
			int count = tableStyle.getStyleCount();
			for (int i = 0; i < count; i++) {
				FormatProperties f = tableStyle.getElementFormat(i);
				int styleindex = w.internKey(f);
				tableStyle.setElementSize(i, styleindex);
			}
		}
		if (builtinstyle != null && 
				!builtinstyle.name().equalsIgnoreCase(defaultstylename)) {
			stylename = builtinstyle.name(); 
		}
		// In what is written, showColumnStripes comes from isShowFilterButton and showFirstColumn
		// from isShowBandedColumns.
		boolean showRowStripped = tbl.isRowStripes();
		boolean showColStripped = tbl.isShowFilterButton();
		boolean showFirst = tbl.isShowBandedColumns();		
		boolean showLast = tbl.isShowLastColumn();
		sw.write("<tableStyleInfo name=\""+stylename+"\" ");
		// First and last column flags are written only when true, so they always come out as "1";
		// the two stripe flags are always written.
		if (showFirst) {
			sw.write("showFirstColumn=\""+(showFirst?"1":"0")+"\" ");
		}
		if (showLast) {
			sw.write("showLastColumn=\""+(showLast?"1":"0")+"\" ");
		}
		sw.write("showRowStripes=\""+(showRowStripped?"1":"0")+"\" ");
		sw.write("showColumnStripes=\""+(showColStripped?"1":"0")+"\" ");
		sw.write("/>");
		// The extension list is added only for non-empty alt text, and the summary attribute is
		// added only when getDescription() is non-null.
		String altText = tbl.getAltText();
		if (altText != null && altText.length() > 0) {
			String altTextSummary = tbl.getDescription();
			sw.write("<extLst>");
			sw.write("<ext uri=\"{504A1905-F514-4f6f-8877-14C23A59335A}\" ");
			sw.write("xmlns:x14=\"http://schemas.microsoft.com/office/spreadsheetml/2009/9/main\">");
			sw.write("<x14:table altText=\""+RichTextWriter.escapeXmlAttribute(altText,true)+"\"");
			sw.write(altTextSummary != null ? (" altTextSummary=\""+RichTextWriter.escapeXmlAttribute(altTextSummary,true)+"\""):"");			
			sw.write("/>");
			sw.write("</ext>");
			sw.write("</extLst>");		
		}
		
		sw.write("</table>");
		// The table XML is fully written to its part before any query table part is created.
		os.write(sw.toString().getBytes("UTF-8"));
		Relationships rel = new Relationships();
		if (tbl.sourceLink != null) {
			ConnectionInfo c = tbl.sourceLink;
			// The name comes from the writer's query table counter, called here with false where
			// the binary path passes true; the relationship target is that name prefixed with a
			// slash.
			zipname = w.nextQueryTableName(false);
			os = out.createPart(zipname, "application/vnd.openxmlformats-officedocument.spreadsheetml.queryTable+xml");
			sw = new StringWriter();
			writeQueryTableXml(c, sw);
			os.write(sw.toString().getBytes("UTF-8"));
			rel.add(new Relationship("/"+zipname,  //target
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/queryTable"));
		}
		return rel;
	}

	/**
	 * Builds the queryTable XML into swr; the field count and the nextId fallback both come from
	 * c.kind.items.
	 */
	public void writeQueryTableXml(ConnectionInfo c, StringWriter swr) {
		// Optional root attributes are written only when they differ from their defaults. For
		// example, growShrinkType is skipped for insertDelete, and adjustColumnWidth="0" appears
		// only when refresh is false.
		XmlWriter w = new XmlWriter(swr);
		w.writeContentText("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		w.startElement("queryTable"); //root
		w.writeQualifiedAttribute("xmlns", null, null, "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
		w.writeAttribute("name", c.name);
		ChangeMode changeMode = c.changeMode;
		if (changeMode != ChangeMode.insertDelete)
			w.writeAttribute("growShrinkType", changeMode.name());
		if (c.refresh != true)
			w.writeAttribute("adjustColumnWidth", "0");
		if (c.hasSource() == true)
			w.writeAttribute("refreshOnLoad", "1");
		// connectionId comes from getLevel() and autoFormatId from the level field; both are
		// always written.
		w.writeIntAttribute("connectionId",c.getLevel());
		if (c.flag != true)
			w.writeAttribute("backgroundRefresh", "0");
		int autoformatId = c.level;
		w.writeIntAttribute("autoFormatId", autoformatId);
		// The six apply*Formats attributes are always written as 0 or 1, each taken from one flag
		// of the connection info.
		w.writeAttribute("applyNumberFormats", c.hidden?"1":"0");
		w.writeAttribute("applyBorderFormats", c.locked?"1":"0");
		w.writeAttribute("applyFontFormats", c.visible?"1":"0");
		w.writeAttribute("applyPatternFormats", c.multiCell?"1":"0");
		w.writeAttribute("applyAlignmentFormats", c.autoFit?"1":"0");
		w.writeAttribute("applyWidthHeightFormats", c.saved==true?"1":"0");
		w.startElement("queryTableRefresh");
		// Worked case: three items and a step of 0 give nextId=4 and count=3, while a step of 7
		// gives nextId=7 whatever the item count.
		int numfield = c.kind.items.size();
		int nextId = c.kind.step;
		// The attribute is written only when autoRefresh is false, so its value is always "0".
		boolean preserveFormat = c.kind.autoRefresh;
		if (preserveFormat != true)
			w.writeAttribute("preserveSortFilterLayout", preserveFormat?"1":"0");
		
		//should be (n+1) if nextId is not defined
		if (nextId == 0)
			w.writeIntAttribute("nextId", numfield+1);
		else
			w.writeIntAttribute("nextId", nextId);

		// Unbound column counts on either side are left out when they are zero.
		int left = c.kind.startIndex;
		int right = c.kind.endIndex;
		if (left != 0){
			w.writeIntAttribute("unboundColumnsLeft", left);
		}
		if (right != 0)					
			w.writeIntAttribute("unboundColumnsRight", right); 
		
		String queryTableFields = "queryTableFields";
		w.startElement(queryTableFields);
		w.writeIntAttribute("count",numfield); 
		for (int i = 0; i < numfield; i++){
			// Each field takes its id from row and its tableColumnId from column. name is left out
			// when text is null, and dataBound="0" appears only when flag is false.
			ChangeEntry field = c.kind.items.get(i);						
			String c_fieldname = "queryTableField";
			w.startElement(c_fieldname);
			w.writeIntAttribute("id",field.row);
			if (c.kind.items.size()>i ) { 
				if (field.text != null)
					w.writeAttribute("name", field.text);
				boolean databound = field.flag;
				if (databound != true)
					w.writeAttribute("dataBound", "0");
			}
			w.writeIntAttribute("tableColumnId", field.column);
			w.endElement();
		}
		// These three calls close queryTableFields, queryTableRefresh and queryTable, in that
		// order.
		w.endElement();
		w.endElement();
		w.endElement();
	}
	
	
	/**
	 * Binary counterpart of writeTablePart; format indexes are looked up in style.indexByKey, so
	 * they must be registered before this is called.
	 */
	public void writeTableBinary(StyleTable style, PackageStore ps, SheetImpl sheet, SpreadsheetTable tbl, 
			String zipname, RecordWriter rw) throws IOException, XlsException {
		PackageStore out = ps;
		// The part stream is handed to rw, so every record below goes to it until the stream is
		// switched for the query table part.
		OutputStream os = out.createPart(zipname, "application/vnd.ms-excel.table");
		rw.setOutputStream(os);
		CellRange2 d = tbl.refreshRange();
		int first = d.getFirstRow();
		int last = d.getLastRow();
		int start = d.getFirstCol();
		int end = d.getLastCol();
		// dwListType is the numeric code of the table type enum, and sObjType is fixed at 1.
		int dwListType = tbl.getTableType().code;
		int dwListID = tbl.getIndex();
		int sObjType = 1;
		int totalsRowCount = tbl.getTotalRowCount();
		//optional, style
		int headerDxf = getDxfId(style.indexByKey, tbl.cellStyles, "headerRowDxfId");
		int dataDxf = getDxfId(style.indexByKey, tbl.cellStyles, "dataDxfId");
		int totalsDxf = getDxfId(style.indexByKey, tbl.cellStyles, "totalsRowDxfId");
		int tableborderDxf = getDxfId(style.indexByKey, tbl.cellStyles, "tableBorderDxfId");
		int headerBorderDxf = getDxfId(style.indexByKey, tbl.cellStyles, "headerRowBorderDxfId");
		int totalsBorderDxf = getDxfId(style.indexByKey, tbl.cellStyles, "totalsRowBorderDxfId");
		
		int cellproperties = tbl.getTotalRowCount();
		// This uses the same total-row rule as the XML path: the show flag or a nonzero count sets
		// bit 0x0001.
		boolean listTotalRow = (tbl.isShowTotalRow() || cellproperties != 0); 

		int insertRow = tbl.getLevel();
		// Unlike the XML path, only a level of exactly 1 sets bit 0x0008; a level of 2 sets no
		// bit.
		boolean insertRowShift = (insertRow == 1);
		
		int dwFlags =0;
		dwFlags |= (listTotalRow?0x0001:0x0000);
		dwFlags |= (insertRowShift?0x0008:0x0000);

		// The record holds, in order: four range bounds, type, id, object type, totals count,
		// flags, six format indexes, a zero int, then six strings. Of those strings, only the
		// display name and an empty string carry values.
		rw.setRecordType(0x0157);
		rw.writeInt(first); 
		rw.writeInt(last);
		rw.writeInt(start);
		rw.writeInt(end);
		rw.writeInt(dwListType);
		rw.writeInt(dwListID);
		rw.writeInt(sObjType);
		rw.writeInt(totalsRowCount);
		rw.writeInt(dwFlags);
		rw.writeInt(headerDxf);
		rw.writeInt(dataDxf);
		rw.writeInt(totalsDxf);
		rw.writeInt(tableborderDxf);
		rw.writeInt(headerBorderDxf);
		rw.writeInt(totalsBorderDxf);
		
		rw.writeInt(0);

		rw.writeString((String)null);
		rw.writeString(tbl.getDisplayName());
		rw.writeString("");
		rw.writeString((String)null);
		rw.writeString((String)null);
		rw.writeString((String)null);
		
		rw.flushBuffer();

		// Filter and range records are written between the table record and the column list.
		writeTableFilters(style, sheet, tbl, rw);
			
		// The column list opens with a record holding the count and is closed by the 0x015a record
		// after the loop; each column's records end with 0x015c.
		int columns = tbl.getColumns().size();
		rw.setRecordType(0x0159);
		rw.writeInt(columns);
		rw.flushBuffer();
		for (int j = 0; j < columns; j++) {
			Column c = tbl.getColumns().get(j);
			String wszColName = c.getName();
			String wszColUniqueName = c.getTitle();
			String wszHeaderName = c.getCaption();			
			String wszTotalName = c.getSubtotalFunction();
			c.getRawFormula(); // result not used
			DrawObject ccalcformula = c.getFormulaTokens();
			DrawObject ctotalformula = c.getSubtotalTokens();
			
			// Totals function names map to codes 0 to 9, and any unrecognised name becomes 0, the
			// same as none.
			int tmptype = getTotalsFunctionId(wszTotalName);			
			int dwColId = c.getIndex();

			int fTotalRowFunction = tmptype;
			//optional, style
			int headerdxf = getDxfId(style.indexByKey, c.properties, "headerRowDxfId");
			int datadxf = getDxfId(style.indexByKey, c.properties, "dataDxfId");
			int totaldxf = getDxfId(style.indexByKey, c.properties, "totalsRowDxfId");
			
			// The outline level goes into dwReserved, the slot that carries queryTableFieldId in
			// the XML path.
			int dwReserved = c.getOutlineLevel();
			
			rw.setRecordType(0x015b);
			rw.writeInt(dwColId);
			rw.writeInt(fTotalRowFunction);
			rw.writeInt(headerdxf);
			rw.writeInt(datadxf);
			rw.writeInt(totaldxf);
			rw.writeInt(dwReserved);
			rw.writeString(wszColUniqueName);
			rw.writeString(wszColName);
			rw.writeString(wszHeaderName);
			rw.writeString((String)null);
			rw.writeString((String)null);
			rw.writeString((String)null);
			rw.flushBuffer();

			// A calculated formula adds one record: a zero flag byte, the int returned by
			// encodeFormula, then finishPending before the flush. The totals formula below repeats
			// this sequence.
			if (ccalcformula != null) {
				int dwFlagsLerror = 0;
				int typ = rw.encodeFormula(ccalcformula, 0, 0, 0);
				rw.setRecordType(0x015f);
				rw.writeByte((byte)dwFlagsLerror);
				rw.writeInt(typ);
				rw.finishPending();
				rw.flushBuffer();
			}
			
			// the totals formula is only written for the custom totals function
			if (ctotalformula != null && tmptype == 9) {
				int dwFlagsLerror = 0;
				int typ = rw.encodeFormula(ctotalformula, 0, 0, 0);
				rw.setRecordType(0x0160);
				rw.writeByte((byte)dwFlagsLerror);
				rw.writeInt(typ);
				rw.finishPending();
				rw.flushBuffer();
			}			
			// An XML column reference adds a record with map id, flag, type code and xpath,
			// followed by an empty record.
			if (c.style != null) {
				int xmlmapId = c.style.sheetIndex;
				int flag = 0;
				if ((flag & 0x0002) != 0)
					flag |= 0x0002;
				int xmlType = c.style.target.code;
				String xpath = c.style.name;
				
				rw.setRecordType(0x015d);
				rw.writeInt(xmlmapId);
				rw.writeInt(flag);
				rw.writeInt(xmlType);
				rw.writeString(xpath);
				rw.flushBuffer();
				rw.setRecordType(0x015e);
				rw.flushBuffer();
			}
			
			rw.setRecordType(0x015c);
			rw.flushBuffer();
		}		
		rw.setRecordType(0x015a);
		rw.flushBuffer();
		
		// The style name is chosen as in the XML path. Custom-style elements are interned through
		// the StyleTable here, with their indexes stored back by setElementSize.
		String defaultstylename="TableStyleMedium28";
		String stylename = defaultstylename; 
		TableStyle mappedstyle = tbl.getCustomStyle();
		TableBuiltInStyles predfinedstyle = tbl.getTableBuiltInStyles();
		if (mappedstyle != null) {
			stylename = mappedstyle.getName(); 
			int count = mappedstyle.getStyleCount();
			for (int i = 0; i < count; i++) {
				FormatProperties f = mappedstyle.getElementFormat(i);
				int styleindex = style.internKey(f);
				mappedstyle.setElementSize(i, styleindex);
			}
		}
		if (predfinedstyle != null && 
				!predfinedstyle.name().equalsIgnoreCase(defaultstylename)) {
			stylename = predfinedstyle.name(); 
		}		
		// Bit 0x0004 follows isRowStripes and 0x0008 follows isShowFilterButton; both true give
		// 0x000C, written as an unsigned short before the name.
		boolean highLight_LastRow = tbl.isRowStripes();
		boolean higtlight_LastCol = tbl.isShowFilterButton();
		int styleFlags = 0;
		styleFlags |= (highLight_LastRow?0x0004:0x0000);
		styleFlags |= (higtlight_LastCol?0x0008:0x0000);
		rw.setRecordType(0x0201);
		rw.writeUnsignedShort(styleFlags);
		rw.writeString(stylename);
		rw.flushBuffer();

		rw.setRecordType(0x0158);
		rw.flushBuffer();
		
		// The table stream is flushed before the query table part replaces it as rw's output.
		os.flush();
		if (tbl.sourceLink != null) {
			ConnectionInfo c = tbl.sourceLink;
			String qtzipname = style.nextQueryTableName(true);
			os = out.createPart(qtzipname, "application/vnd.ms-excel.queryTable");
			rw.setOutputStream(os);
			writeQueryTableBinary(c, rw);
		
			// Unlike the XML path, which returns its relationships, this path writes a rels part
			// for zipname itself, holding the one query table relationship.
			Relationships list = new Relationships();
			list.add(new Relationship("/"+qtzipname,
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/queryTable"));
			OutputStream oss = out.createPart(StyleTable.relsPathFor(zipname));
			StringWriter writer = new StringWriter();
			style.writeRelationships(writer, list);
			oss.write(writer.toString().getBytes("UTF-8"));
		}
	}

	// returns -1 when no format is stored under the key
	private int getDxfId(HashMap<FormatProperties, Integer> dxfIndexes, HashMap<String, FormatProperties> cellStyles, String wszColName) {
		int dwColId = -1;
		// Every format stored under a key in cellStyles needs an entry in dxfIndexes; otherwise
		// get returns null and unboxing it throws NullPointerException.
		if (cellStyles.containsKey(wszColName)) {
			FormatProperties f = cellStyles.get(wszColName);
			int styleindex = dxfIndexes.get(f);
			dwColId = styleindex; 
		}
		return dwColId;
	}
	
	private void writeTableFilters(StyleTable style, SheetImpl sheet,
			SpreadsheetTable tbl, RecordWriter rw) throws IOException, XlsException {
		// Filter goes first and range second, each only when present.
		RowGroup rowgroup = tbl.chartLink;
		if (rowgroup != null)
			style.writeTableFilter(rowgroup, rw, false);
		// The range is written independently of the filter, as in the XML path.
		CfContext range = tbl.rangeLink;
		if (range != null) {
			style.writeTableRange(range, rw);
		}
	}

	/**
	 * Matches names without regard to case. Null, empty, "none" and unknown names give 0, "SUM"
	 * gives 6, and "custom" gives 9, the only code that lets writeTableBinary write a totals
	 * formula record.
	 */
	private int getTotalsFunctionId(String wszTotalName) {
		if (wszTotalName == null ||  wszTotalName.length() == 0 )
			return 0;
		if (wszTotalName.equalsIgnoreCase("none"))
			return 0;
		if (wszTotalName.equalsIgnoreCase("average"))
			return 1;
		if (wszTotalName.equalsIgnoreCase("count"))
			return 2;
		if (wszTotalName.equalsIgnoreCase("countNums"))
			return 3;
		if (wszTotalName.equalsIgnoreCase("max"))
			return 4;
		if (wszTotalName.equalsIgnoreCase("min"))
			return 5;
		if (wszTotalName.equalsIgnoreCase("sum"))
			return 6;
		if (wszTotalName.equalsIgnoreCase("stdDev"))
			return 7;
		if (wszTotalName.equalsIgnoreCase("var"))
			return 8;
		if (wszTotalName.equalsIgnoreCase("custom"))
			return 9;
		return 0;
	}

	public void writeQueryTableBinary(ConnectionInfo c, RecordWriter rw) throws XlsException, IOException {
		// Three fixed-value records come first; none of their values depend on the connection
		// info.
		rw.setRecordType(0x25);
		rw.writeUnsignedShort(1);
		rw.writeUnsignedShort(0x1105);
		rw.writeUnsignedShort(0x8000);
		rw.flushBuffer();

		int dwGlErrLvl = 0;
		int dwErrCntDisp = 22;
		int dwErrCntLog = 1;
		int fSuppressWarnings = 0;
		rw.setRecordType(0xC00);
		rw.writeInt(dwGlErrLvl);
		rw.writeInt(dwErrCntDisp);
		rw.writeInt(dwErrCntLog);
		rw.writeInt(fSuppressWarnings);
		rw.flushBuffer();
		
		rw.setRecordType(0x26);
		rw.flushBuffer();
		
		int dwFlags = 0;
		int dwUnboundColFlags = 0;
		// cchDefaultConstant copies dwUnboundColFlags while that is still 0, so it starts empty.
		int cchDefaultConstant = dwUnboundColFlags;
		int iSSConnID = c.level;
		int cxfPartBegin = c.getLevel();
		String ctbid_strid = c.name;
		boolean fnofmla = c.flag;
		// flag sets both 0x0008 and 0x0010. For example, flag true, a source present and
		// insertDelete give 0x78.
		dwFlags |= (fnofmla?0x0008:0x0000);
		dwFlags |= (fnofmla?0x0010:0x0000);
		dwFlags |= (c.hasSource()?0x0020:0x0000);
		dwFlags |= (c.changeMode==ChangeMode.insertDelete?0x0040:0x0000);
		dwFlags |= (c.changeMode==ChangeMode.overwriteClear?0x0080:0x0000);
		
		dwUnboundColFlags |= (c.refresh?0x0010:0x0000);
		dwUnboundColFlags |= (c.hidden?0x0040:0x0000);
		dwUnboundColFlags |= (c.visible?0x0080:0x0000);
		
		// The four flags fill the low bits: autoFit 0x01, locked 0x02, multiCell 0x04, saved 0x08;
		// locked plus saved give 0x0A.
		cchDefaultConstant |= (c.autoFit?0x0001:0x0000);
		cchDefaultConstant |= (c.locked?0x0002:0x0000);
		cchDefaultConstant |= (c.multiCell?0x0004:0x0000);
		cchDefaultConstant |= (c.saved?0x0008:0x0000);
		
		rw.setRecordType(0x01BF);
		// Each flag int is cast to one byte; every bit set above fits in 8 bits, with a maximum of
		// 0xF8, 0xD0 and 0x0F.
		rw.writeByte((byte)dwFlags);
		rw.writeByte((byte)dwUnboundColFlags);
		rw.writeByte((byte)cchDefaultConstant);
		rw.writeByte((byte)0);
		// level goes out as an unsigned short and getLevel() as an int, matching the autoFormatId
		// and connectionId sources in the XML path.
		rw.writeUnsignedShort(iSSConnID); 
		rw.writeInt(cxfPartBegin);
		rw.writeString(ctbid_strid);
		rw.flushBuffer();

		// autoRefresh sets the three low bits together (0x0007) and kind.locked adds 0x0008.
		// nextid is the raw step, with no n+1 fallback here, unlike the XML path.
		int dwFlags1 = 0x0000;
		int nextid = c.kind.step;
		int uncolleft = c.kind.startIndex;
		int uncolright = c.kind.endIndex;
		boolean preservation = c.kind.autoRefresh;
		dwFlags1 |= (preservation?0x0001:0x0000);
		dwFlags1 |= (preservation?0x0002:0x0000);
		dwFlags1 |= (preservation?0x0004:0x0000);
		dwFlags1 |= (c.kind.locked?0x0008:0x0000);
		rw.setRecordType(0x01C1);
		rw.writeUnsignedShort(dwFlags1);
		rw.writeInt(nextid);
		rw.writeUnsignedShort(uncolleft);
		rw.writeUnsignedShort(uncolright);
		rw.flushBuffer();			

		int masks=0;
		int generateFieldSequence_cnt = c.kind.items.size();
		rw.setRecordType(0x01c7);
		rw.writeInt(generateFieldSequence_cnt);
		rw.flushBuffer();
		for (int i = 0; i < generateFieldSequence_cnt; i++){
			ChangeEntry field = c.kind.items.get(i);
			int queryTableFieldId = field.row;
			int tableColumnId = field.column;
			masks = 0;
			// A field that is not data bound sets 0x0001 and 0x0002, and a named field sets
			// 0x0010. The name is written only then, so that bit always matches the string's
			// presence; an unbound named field gives 0x13.
			masks |= (!field.flag?0x0001:0x0000);
			masks |= (!field.flag?0x0002:0x0000);
			String strFieldName = field.text;
			masks |= (strFieldName != null?0x0010:0x0000);
			
			rw.setRecordType(0x01c9);
			rw.writeInt(masks);
			rw.writeInt(queryTableFieldId);
			rw.writeInt(tableColumnId);
			if (strFieldName != null)
				rw.writeString(strFieldName);
			rw.flushBuffer();				
			
			rw.setRecordType(0x01CA);
			rw.flushBuffer();
		}	
		// Three empty records close the output after the field loop.
		rw.setRecordType(0x01C8);
		rw.flushBuffer();
		rw.setRecordType(0x01C2);
		rw.flushBuffer();
		rw.setRecordType(0x01C0);
		rw.flushBuffer();
	}

}
