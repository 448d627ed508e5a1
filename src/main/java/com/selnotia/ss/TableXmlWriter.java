/*
 * Serialises one table into its own package part, either as SpreadsheetML table XML or as a
 * sequence of binary records. Both writers read the range, totals-row settings, columns and
 * built-in style from the TableObject, and both cut the totals rows off the autofilter range. The
 * XML writer also registers each custom style entry's CellFormat through the StylesWriter and
 * writes the new dxf id back into the table's TableStyles, so calling it changes the table. It
 * returns the relationships for the part, holding the table's own relationship when one is set.
 */
package com.selnotia.ss;

import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.SheetException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;

public class TableXmlWriter {

	public Relationships writeTableXml(StylesWriter sstw,PackageStore opcPackage,SheetContext2 context,TableObject table,String tablePart)throws IOException, SheetException{
		// The whole document is built in a StringWriter and nothing reaches the part stream until
		// the closing tag has been written.
		OutputStream out=opcPackage.createPart(tablePart,"application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml");
		StringWriter buff=new StringWriter();
		
		int id=table.getIndex();
		String name=table.getName();
		String displayName=table.getDisplayName();
		String tableType=table.getTableType();
		CellRange ref=table.getRef();
		String sref=formatRef(ref);
		int insertRowShift=table.getInsertRowShift();
		int totalsRowCount=table.getTotalRowCount();
		// True when the flag is set or any totals rows exist; the attribute is written only when
		// this is false, e.g. flag off and count 0 give totalsRowShown="0".
		boolean totalsRowShown=(table.isTotalsRowShown()||(totalsRowCount!=0))?true:false;
		
		
		buff.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><table xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" ");
		
		buff.write("id=\""+id+"\" ");
		buff.write("name=\""+name+"\" ");
		buff.write("displayName=\""+displayName+"\" ");
		buff.write("ref=\""+sref+"\" ");
		// worksheet is treated as the default type and left out.
		if(tableType!=null&&!tableType.equalsIgnoreCase("worksheet"))
			buff.write("tableType=\""+tableType+"\" ");
		if(insertRowShift!=0)
			buff.write("insertRowShift=\""+insertRowShift+"\" ");
		if(totalsRowShown==false)
			buff.write("totalsRowShown=\"0\" ");
		if(totalsRowCount!=0)
			buff.write("totalsRowCount=\""+totalsRowCount+"\" ");
		buff.write(">");
		
		String rawXml=table.rawXml;
		// Stored raw XML is inserted verbatim right after the start tag unless replaceXml asks for
		// regenerated content; in the raw case no autoFilter is generated.
		if(rawXml!=null&&!table.replaceXml){
			buff.write(rawXml);
		}else {
			if(tableType!=null&&tableType.equalsIgnoreCase("worksheet")){
				CellRange autoFilterRange=ref;
				// Totals rows are excluded from the filter: ref rows 0 to 10 with one totals row
				// give an autoFilter ending at row 9.
				if(totalsRowCount>0){
					autoFilterRange=new CellRange(
							ref.getFirstRow()
							,ref.getFirstCol()
							,ref.getLastRow()-totalsRowCount
							,ref.getLastCol());
				}
				String autoFilterRef=formatRef(autoFilterRange);
				buff.write("<autoFilter ref=\""+autoFilterRef+"\"/>");
			}
		}
		
	
		List columns = table.getColumns();
		int columnCount=columns.size();
		if(columnCount>0){
			buff.write("<tableColumns count=\""+columnCount+"\">");
			for(int i=0;i<columnCount;i++){
				TableColumn column=(TableColumn)columns.get(i);
				int cid=column.getId();
				String cname=column.getName();
				String uniqueName=column.getUniqueName();
				String queryTableFieldId=column.getQueryTableFieldId();
				String totalsRowLabel=column.getTotalsRowLabel();
				String totalsRowFunction=column.getTotalsRowFunction();
				String formula=column.getFormula();
				String rawXmlC=column.rawXml;
				buff.write("<tableColumn id=\""+cid+"\" ");
				buff.write("name=\""+XmlUtil.escape(cname)+"\" ");
				if(uniqueName!=null)
					buff.write("uniqueName=\""+XmlUtil.escape(uniqueName)+"\" ");
				// The field id is written only for query tables.
				if(tableType!=null&&tableType.equalsIgnoreCase("queryTable"))
					buff.write("queryTableFieldId=\""+XmlUtil.escape(queryTableFieldId)+"\" ");
				if(totalsRowLabel!=null)
					buff.write("totalsRowLabel=\""+XmlUtil.escape(totalsRowLabel)+"\" ");
				// A function of none is the default and is left out.
				if(totalsRowFunction!=null&&!totalsRowFunction.equalsIgnoreCase("none"))
					buff.write("totalsRowFunction=\""+totalsRowFunction+"\" ");
				buff.write(">");
				if(formula!=null)
					buff.write("<calculatedColumnFormula>"+XmlUtil.escape(formula)+"</calculatedColumnFormula>");
				if(rawXmlC!=null){
					buff.write(rawXmlC);
				}
				buff.write("</tableColumn>");
			}
			buff.write("</tableColumns>");
		}
		
		// Name precedence: a non-default built-in enum wins, then the TableStyles name, then this
		// default.
		String builtInStyle="TableStyleMedium28";
        TableStyles tableStyles=table.getStyles();
        TableBuiltInStyles tableBuiltInStyle=table.getTableBuiltInStyles();
        		
        if(tableStyles!=null){
        	if(tableStyles.getStyleName()!=null)
        		builtInStyle=tableStyles.getStyleName();
        	int count = tableStyles.getCount();
        	// Each entry's format is registered with the styles writer and the returned id
        	// replaces the one stored in the table's TableStyles.
        	for (int i=0;i<count; i++) {
        		int newDxfId = sstw.addDxf(tableStyles.getValue(i));
        		tableStyles.setEntryValue(i, newDxfId);
        	}
        }
        		
        // An enum named TableStyleMedium28 does not override a custom name, since it equals the
        // default.
        if(tableBuiltInStyle!=null&&!tableBuiltInStyle.name().equalsIgnoreCase("TableStyleMedium28"))
        	builtInStyle=tableBuiltInStyle.name();
		
		boolean showRowStripes = table.isRowStripes();
		boolean showColumnStripes = table.isColumnStripes();
		
		buff.write("<tableStyleInfo name=\""+builtInStyle+"\" ");
		// First and last column highlighting are always written as off.
		buff.write("showFirstColumn=\"0\" showLastColumn=\"0\" ");
		buff.write("showRowStripes=\""+(showRowStripes?"1":"0")+"\" ");
		buff.write("showColumnStripes=\""+(showColumnStripes?"1":"0")+"\" ");
		buff.write("/>");
		
		String altText = table.getAltText();		
		// The extension list is written only for non-empty alt text; the summary attribute is
		// added only when a summary exists.
		if(altText!=null&&altText.length()>0){
			String altTextSummary = table.getAltTextSummary();
			buff.write("<extLst>");
			buff.write("<ext uri=\"{504A1905-F514-4f6f-8877-14C23A59335A}\" xmlns:x14=\"http://schemas.microsoft.com/office/spreadsheetml/2009/9/main\">");
			buff.write("<x14:table altText=\""+XmlUtil.escape(altText)+"\""+(altTextSummary!=null?" altTextSummary=\""+XmlUtil.escape(altTextSummary)+"\"":"")+"/>");
			buff.write("</ext>");
			buff.write("</extLst>");
		}
		buff.write("</table>");
		out.write(buff.toString().getBytes("UTF-8"));
		
		Relationships relMap = new Relationships();
		// Only the table's single stored relationship, if any, is returned, keyed by its id;
		// otherwise the map is empty.
		Relationship rel = table.relations;
		if(rel!=null){
			relMap.put(rel.getId(),rel);
		}
		return relMap;
	}
	
	/**
	 * Writes binary records in a fixed order: table header, autofilter, column count, one record
	 * group per column, end of columns, style info and a closing record.
	 */
	public void writeTableBinary(PackageStore opcPackage,
			SheetContext2 context,TableObject table,String tablePart,RecordWriter recStream
			)throws IOException,SheetException{
		
		OutputStream out=opcPackage.createPart(tablePart,"application/vnd.ms-excel.table");
		recStream.setOutput(out);
		
		CellRange range = table.getRef();
		int firstRow = range.getFirstRow();
		int lastRow = range.getLastRow();
		int firstCol = range.getFirstCol();
		int lastCol = range.getLastCol();
		
		int flags = 0;
		int id = table.getIndex();
		int unknown = 0x01;
		int headerRowCount = 0;
		int totalsRowCount = table.getTotalRowCount();
		int totalsRowCount2 = -1;
		int totalsRowCount3 = -1;
		int totalsRowCount4 = -1;
		int totalsRowCount5 = -1;
		int totalsRowCount6 = -1;
		int reservedId = -1;
		int totalsRowFlags = 0;
		int totalsRowCount7 = table.getTotalRowCount();
		// Same rule as the XML path; bit 0x01 is set when the totals flag is on or any totals rows
		// exist, and bit 0x08 only when insertRowShift is exactly 1.
		boolean showTotalsRow = (table.isTotalsRowShown() || (totalsRowCount7 != 0)) ? true : false;
		{
			if (showTotalsRow) {flags |= 0x01;}
			if (table.getInsertRowShift() == 1) flags |= 0x08;
		}
		boolean f3 = (flags & 0x02) != 0x0000;
		boolean f4 = (flags & 0x04) != 0x0000;
		boolean f6 = (flags & 0x10) != 0x0000;
		
		// Fields are written positionally; the header row count is always 0 and the remaining
		// optional counts and ids are -1.
		recStream.beginRecord(0x0157);
		recStream.writeInt(firstRow);
		recStream.writeInt(lastRow);
		recStream.writeInt(firstCol);
		recStream.writeInt(lastCol);
		recStream.writeInt(headerRowCount);
		recStream.writeInt(id);
		recStream.writeInt(unknown);
		recStream.writeInt(totalsRowCount);
		recStream.writeInt(flags);
		recStream.writeInt(totalsRowCount2);
		recStream.writeInt(totalsRowCount3);
		recStream.writeInt(totalsRowCount4);
		recStream.writeInt(totalsRowCount5);
		recStream.writeInt(totalsRowCount6);
		recStream.writeInt(reservedId);
		recStream.writeInt(totalsRowFlags);
		// Only the display name and an empty comment carry data; the other strings are written as
		// null.
		recStream.writeString((String)null);
		recStream.writeString(table.getDisplayName());
		String comment = "";
		recStream.writeString(comment);
		recStream.writeString((String)null);
		recStream.writeString((String)null);
		recStream.writeString((String)null);
		recStream.endRecord();
		
		writeAutoFilter(context,table,recStream);
		
		List columns = table.getColumns();
		int columnCount=columns.size();
		// The count record precedes the per-column groups and equals the number of groups written
		// below.
		recStream.beginRecord(0x0159);
		recStream.writeInt(columnCount);
		recStream.endRecord();
		for(int i=0;i<columnCount;i++){
			TableColumn column = (TableColumn)columns.get(i);
			String cname = column.getName();
			String totalsRowLabel = column.getTotalsRowLabel();
			String totalsRowFunction = column.getTotalsRowFunction();
			String formula = column.getFormula();
			Formula f = column.getTotalsRowFormula();
			
			// Missing or unrecognised function names map to 0, so such columns never get a formula
			// record.
			int totalsRowFunctionCode = getTotalsFunctionCode(totalsRowFunction); 
			
			int cid = column.getId();
			// Column dxf ids are written as -1, so custom TableStyles formats are not referenced
			// in binary output.
			int headerDxfId = -1;
			int dataDxfId = -1;
			int totalsRowDxfId = -1;
			int outlineLevel = 0x0000;
			String struct347Cname = null;
		// struct347
			recStream.beginRecord(0x015b);
			recStream.writeInt(cid);
			recStream.writeInt(totalsRowFunctionCode);
			recStream.writeInt(headerDxfId);
			recStream.writeInt(dataDxfId);
			recStream.writeInt(totalsRowDxfId);
			recStream.writeInt(outlineLevel);
			recStream.writeString(struct347Cname);
			recStream.writeString(cname);
			recStream.writeString(totalsRowLabel);
			recStream.writeString((String)null);
			recStream.writeString((String)null);
			recStream.writeString((String)null);
			recStream.endRecord();
		// formula for 'custom' column
			if(f!=null&&totalsRowFunctionCode==9){
				int extraExcelXmlID = 0;
				int xmlID = recStream.writeFormula(f,0,0,0);
				recStream.beginRecord(0x015f);
				recStream.writeByte((byte)extraExcelXmlID);
				recStream.writeInt(xmlID);
				recStream.writeReserved();
				recStream.endRecord();
			}
		// struct347
			recStream.beginRecord(0x015c);
			recStream.endRecord();
		}
		{
		// struct346
			recStream.beginRecord(0x015a);
			recStream.endRecord();
		}
		// Only the built-in enum names the style here; with no enum a null name is written, and
		// the TableStyles name is not used.
		TableBuiltInStyles style=table.getTableBuiltInStyles();
		boolean showRowStripes = table.isRowStripes();
		boolean showColumnStripes = table.isColumnStripes();
		{
			
			boolean showFirstColumn = false;
			boolean showLastColumn = false;
			int struct61Unknown = 0;
			{ 
				// Example: row stripes on and column stripes off give 0x04; the first and last
				// column bits are never set since both flags are false.
				if (showFirstColumn) 	struct61Unknown |= 0x01;
				if (showLastColumn) 	struct61Unknown |= 0x02;
				if (showRowStripes) 	struct61Unknown |= 0x04;
				if (showColumnStripes) 	struct61Unknown |= 0x08;
			}
		// struct61
			recStream.beginRecord(0x0201);
			recStream.writeShort(struct61Unknown);
			recStream.writeString((style!=null)?style.toString():(String)null);
			recStream.endRecord();
		}
		{
		// struct344
			recStream.beginRecord(0x0158);
			recStream.endRecord();
		}
	}

	/**
	 * Writes the filter range and its closing record; the range drops the totals rows, e.g. rows 2
	 * to 20 with 2 totals rows give rows 2 to 18.
	 */
	private void writeAutoFilter(SheetContext2 context,TableObject table,RecordWriter recStream)throws IOException,SheetException {		
        CellRange rng = table.getRef();
		int totalsRowCount = table.getTotalRowCount();
		int rowFirst = rng.getFirstRow();
		int rowLast = rng.getLastRow() - totalsRowCount;
        int colFirst = rng.getFirstCol();
        int colLast = rng.getLastCol();
		
		{
		// AutoFilter data
			recStream.beginRecord(0x00a1);
			recStream.writeInt(rowFirst);
			recStream.writeInt(rowLast);
			recStream.writeInt(colFirst);
			recStream.writeInt(colLast);
			recStream.endRecord();
		}
		{
		// AutoFilter data end
			recStream.beginRecord(0x00a2);
			recStream.endRecord();
		}
	}
	
	/**
	 * Both the table ref and the autoFilter ref go through here with the same fixed flags, so the
	 * two addresses always share one form.
	 */
	private String formatRef(CellRange range) {
		TextBuffer cs = new TextBuffer();
		int firstRow = range.getFirstRow();
		int lastRow = range.getLastRow();
		int firstCol = range.getFirstCol();
		int lastCol = range.getLastCol();
		boolean rowRel = false;
		boolean colRel = false;
		boolean rowRel2 = false;
		boolean colRel2 = false;
		com.selnotia.spreadsheet.CellRef.appendAreaAddress(firstRow, firstCol, lastRow, lastCol, rowRel, colRel, rowRel2, colRel2, true,cs);
		return(cs.toString());
	}
	
	/**
	 * Matching ignores case; null, empty, none and any unrecognised name all give 0, while e.g.
	 * "Sum" gives 6 and "custom" gives 9.
	 */
	private int getTotalsFunctionCode(String s) {
		int ret = 0x0000; //0x0000	=	none 	
		if((s==null)||(s.length()==0)) return(ret); 
		else if(s.equalsIgnoreCase("none"))  	    ret = 0x0000; //	none 	
		else if(s.equalsIgnoreCase("average"))  	ret = 0x0001; //	average 	
		else if(s.equalsIgnoreCase("count"))  	    ret = 0x0002; //	count 	
		else if(s.equalsIgnoreCase("countNums"))  	ret = 0x0003; //	countNums 	
		else if(s.equalsIgnoreCase("max"))  	    ret = 0x0004; //	max 	
		else if(s.equalsIgnoreCase("min"))  	    ret = 0x0005; //	min 	
		else if(s.equalsIgnoreCase("sum"))  	    ret = 0x0006; //	sum 	
		else if(s.equalsIgnoreCase("stdDev"))  	    ret = 0x0007; //	stdDev 	
		else if(s.equalsIgnoreCase("var"))  	    ret = 0x0008; //	var 	
		else if(s.equalsIgnoreCase("custom"))  	    ret = 0x0009; //	custom 	
		return(ret); 
	}		
}
