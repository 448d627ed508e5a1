/*
 * Turns pivot cache records XML into values in a PivotCache, by one of two routes. readRowsXml and
 * readCellsXml walk an already parsed DOM element. readXmlStream and readCellValues walk an
 * XmlEventList, using the CellTag and CellAttr enums to name elements and attributes. Both routes
 * check the root count attribute against rows.getRecordCount(). Then, for each r row, they append
 * one value per child element to the field at that element's position. Error cells turn their text
 * into a code through the shared SharedStrings lookup.
 */
package com.selnotia.ss.pivotcache;

import com.selnotia.xml.DomUtil;
import com.selnotia.ss.ViewList;
import com.selnotia.util.BadRefException;
import com.selnotia.xmlstream.NamespaceMap;
import com.selnotia.xmlstream.XmlEventList;
import com.selnotia.xmlstream.XmlEventReader;
import com.selnotia.xmlstream.XmlParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheRecordReader
{
   /**
    * Used only to turn the text of an e cell into the code passed to errorValue.
    */
   SharedStrings sharedStrings;

   CacheRecordReader(SharedStrings sharedStrings)
   {
      this.sharedStrings = sharedStrings;
   }

   protected PivotCache readRowsXml(PivotCache rows,Element rowsNode)
         throws  BadRefException, IOException
   {
      if (rows == null) throw new AssertionError();
      // Stays -1 when the count attribute is missing. The assertion below then fails unless the
      // cache also reports -1, and the next check rejects that case.
      int count = -1;
      if(DomUtil.hasAttribute(rowsNode,"count")){
         count=DomUtil.getIntAttribute(rowsNode,"count");
      }
      if (count != rows.getRecordCount()) throw new AssertionError();
      if (count < 0) throw new BadRefException("InvalidFile");
      // A null child list is treated as having no rows, so the cache keeps only what it already
      // held.
      NodeList nl = DomUtil.getChildElements(rowsNode,"r");
      if(nl!=null)
       for (int i = 0; i < nl.getLength(); i++) {
           Element rowNode = (Element) nl.item(i);
           readCellsXml(rows,rowNode);
       }

      return rows;
   }

   /**
    * Only element children take up a column, so whitespace text nodes between cells do not move
    * colIndex. For example, <r><x v="2"/><n v="3.5"/></r> adds shared item 2 to field 0 and the
    * number 3.5 to field 1.
    */
   private void readCellsXml(PivotCache rows,Element rowNode)
         throws  BadRefException, IOException
   {
      int colIndex = 0;
      NodeList nl = rowNode.getChildNodes();
      CacheValue newValue;
      for(int i=0;i<nl.getLength();i++){
        Node n=nl.item(i);
        if(n instanceof Element){
              Element el=(Element) n;
              // The field is looked up and the column advanced before the tag is checked. An
              // unknown tag still takes up a column, and it then fails at the null check below.
              CacheField field=rows.getField(colIndex++);
              newValue=null;
              if("x".equals(n.getNodeName())) {//SharedItems:index
                  int  sharediIndex = -1;
                  if(DomUtil.hasAttribute(el,"v")){
                     sharediIndex = DomUtil.getIntAttribute(el, "v");
                  }
                  if (sharediIndex < 0) throw new BadRefException("InvalidFile");
                  newValue = field.sharedItemValue(sharediIndex);
              }else  if("n".equals(n.getNodeName())) {//Number
                  // NaN marks a missing attribute, so a v value that parses to NaN is rejected the
                  // same way.
                  double numValue=Double.NaN;
                  if(DomUtil.hasAttribute(el,"v")){
                     numValue = DomUtil.getDoubleAttribute(el, "v");
                  }
                  if(Double.isNaN(numValue)) throw new BadRefException("InvalidFile");
                  newValue = field.numberValue(numValue);
              }else  if("s".equals(n.getNodeName())) {//String
                  String strValue=null;
                  if(DomUtil.hasAttribute(el,"v")){
                     strValue = DomUtil.getAttribute(el, "v");
                  }
                  if(strValue==null) throw new BadRefException("InvalidFile");
                  newValue = field.stringValue(strValue);
              }else  if("d".equals(n.getNodeName())) {//DateTime
                  Calendar dateValue=null;
                  if(DomUtil.hasAttribute(el,"v")){
                     dateValue = DomUtil.getDateAttribute(el, "v");
                  }
                  if(dateValue==null) throw new BadRefException("InvalidFile");
                  newValue = field.dateValue(dateValue);
              }else  if("b".equals(n.getNodeName())) {//Boolean
                  // A b cell without v is read as false instead of being rejected.
                  boolean strValue=false;
                  if(DomUtil.hasAttribute(el,"v")){
                     strValue = DomUtil.getBooleanAttribute(el, "v");
                  }
                  newValue = field.booleanValue(strValue);
              }else  if("m".equals(n.getNodeName())) {//Missing
                  newValue = field.missingValue();
              }else  if("e".equals(n.getNodeName())) {//Error
                  String strValue=null;
                  if(DomUtil.hasAttribute(el,"v")){
                     strValue = DomUtil.getAttribute(el, "v");
                  }
                  if(strValue==null) throw new BadRefException("InvalidFile");
                  newValue = field.errorValue(sharedStrings.lookup(strValue));
              }
              // Reached with null only for element names not handled above, which makes the file
              // invalid.
              if(newValue==null){
                    throw new BadRefException("InvalidFile");
                }
               field.addValue(newValue);
           }
       }


   }

    // constant names are matched against the element names
    public enum CellTag {
		r,  //row
		d,  //date
        x,  //shared item index
        s,  //string
        n,  //number
        m,  //missing
        e,  //error
        b   //boolean
	}

    // constant names are matched against the attribute names
    public enum CellAttr {
		count,
        v
    }

 /**
  * Returns null when in is null. Parse failures and BadRefException are printed and null is
  * returned. AssertionError is not an Exception, so a count mismatch
  * still propagates.
  */
 protected PivotCache readXmlStream(PivotCache rows,InputStream in,ViewList viewOptions)
 {
 	try{
      // A null stream returns null before any parsing is done.
      if(in==null) return null;
    	XmlEventReader sr = new XmlEventReader();
	        // Names in the default spreadsheetml main namespace and the r relationships prefix are
	        // resolved during parsing.
	        NamespaceMap cm=new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
  		cm.addNamespace("r","http://schemas.openxmlformats.org/officeDocument/2006/relationships");

		// Element and attribute names are parsed against the CellTag and CellAttr constants, and
		// viewOptions supplies the parse context.
		XmlEventList lis = sr.parse(cm,CellTag.class,CellAttr.class,in,viewOptions.getContext());

	    // Defaults to -1 when there is no count attribute, and is then checked the same way as in
	    // readRowsXml.
	    int count=-1;
	    for(Iterator it= lis.getAttributes().iterator();it.hasNext();){
 		  switch((CellAttr)it.next()){
 		  case count:
		      count = lis.getIntValue();
		      break;
		   }
        }
        if(count!=rows.getRecordCount()) throw new AssertionError();
        if(count<0) throw new BadRefException("InvalidFile");

		// Only r elements are handled; each one hands the event list to readCellValues to fill one
		// row.
		for(Iterator it= lis.getElements(CellTag.r).iterator();it.hasNext();){
 			switch((CellTag)it.next()){
			case r:
				readCellValues(rows,lis,viewOptions);
				break;
 			}
		}

	}catch(Exception e){
		e.printStackTrace();
		return null;
	}
 return rows;
 }

 /**
  * Reads the child elements of the current row in order, starting at field 0. As in readCellsXml,
  * the field is taken before the tag switch. Each value is read from the event list while its
  * attribute iterator is on v. Any element without a value branch, such as a nested r, leaves
  * newValue null and ends in BadRefException.
  */
 protected void readCellValues(PivotCache rows,XmlEventList lis,ViewList viewOptions)
       throws  BadRefException,XmlParseException
 {
	    int colIndex=0;
        CacheField field;
        CacheValue newValue;
		for(Iterator it= lis.getChildElements().iterator();it.hasNext();){
            field = rows.getField(colIndex++);
            newValue=null;
                switch((CellTag)it.next()){
                case  x:
                    int  sharediIndex = -1;
                    for(Iterator i= lis.getAttributes().iterator();i.hasNext();){
                        switch((CellAttr)i.next()){
                        case v:
                            sharediIndex = lis.getIntValue();
                            break;
                        }
                    }
                    if (sharediIndex < 0) throw new BadRefException("InvalidFile");
                    newValue = field.sharedItemValue(sharediIndex);
                    break;
                case  n:
                    double numValue=Double.NaN;
                    for(Iterator i= lis.getAttributes().iterator();i.hasNext();){
                        switch((CellAttr)i.next()){
                        case v:
                            numValue = lis.getDoubleValue();
                            break;
                        }
                    }
                    if(Double.isNaN(numValue)) throw new BadRefException("InvalidFile");
                    newValue = field.numberValue(numValue);
                    break;
                case  s:
                    String strValue=null;
                    for(Iterator i= lis.getAttributes().iterator();i.hasNext();){
                        switch((CellAttr)i.next()){
                        case v:
                            strValue = lis.getStringValue();
                            break;
                        }
                    }
                    if(strValue==null) throw new BadRefException("InvalidFile");
                    newValue = field.stringValue(strValue);
                    break;
                case  d:
                    Calendar dateValue=null;
                    for(Iterator i= lis.getAttributes().iterator();i.hasNext();){
                        switch((CellAttr)i.next()){
                        case v:
                            dateValue =lis.getDateValue();
                            break;
                        }
                    }
                    if(dateValue==null) throw new BadRefException("InvalidFile");
                    newValue = field.dateValue(dateValue);
                    break;
                case  b:
                    // A missing v attribute gives false, not an error.
                    boolean strBool=false;
                    for(Iterator i= lis.getAttributes().iterator();i.hasNext();){
                        switch((CellAttr)i.next()){
                        case v:
                            strBool = lis.getBooleanValue();
                            break;
                        }
                    }
                    newValue = field.booleanValue(strBool);
                    break;
                case  m:
                    newValue = field.missingValue();
                    break;
                case  e:
                    String strErr=null;
                    for(Iterator i= lis.getAttributes().iterator();i.hasNext();){
                        switch((CellAttr)i.next()){
                        case v:
                            strErr = lis.getStringValue();
                            break;
                        }
                    }
                    if(strErr==null) throw new BadRefException("InvalidFile");
                    newValue = field.errorValue(sharedStrings.lookup(strErr));
                    break;
                default:
                    break;
                }
                if(newValue==null){
                    throw new BadRefException("InvalidFile");
                }
               field.addValue(newValue);
		}
 }



}
