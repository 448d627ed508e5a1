/*
 * Serializes a workbook's connections in two forms: an XML connections part, and a sequence of
 * binary records through RecordWriter. Both entry points walk the getPivotFields items and then
 * the getPivotRows items, handing each Connection to a per-connection writer that skips null
 * entries, picks ODBC or OLE DB options by type, writes the common attributes or record, then
 * nested sections for database, web, OLAP, text, data-model and, in XML only, parameters. The XML
 * side omits attributes equal to their defaults; the binary side packs the same booleans into flag
 * fields and ends each section with an empty record of the next type.
 */
package com.selnotia.connection;

import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.ss.Workbook;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

public class ConnectionXmlWriter
{	
   /**
    * Builds the whole document into w: the declaration, a connections root with the main
    * SpreadsheetML namespace as default, every connection from both lists in order, then the root
    * close.
    */
   public void writeConnectionsXml(StringWriter w,Workbook wbook)
   {
	   XmlWriter xml = new XmlWriter(w);
	   xml.writeContentText("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");

	   xml.openElement("connections");
	   xml.writeQualifiedAttribute("xmlns", null, null, "http://schemas.openxmlformats.org/spreadsheetml/2006/main");

	   List<Connection> pivotConns = wbook.getPivotFields().getItems();
	   List<Connection> queryConns = wbook.getPivotRows().getItems();
	   for(Connection conn: pivotConns)
	   {
		   writeConnection(xml,conn);
	   }
	   for(Connection conn: queryConns)
	   {
		   writeConnection(xml,conn);
	   }
	   xml.closeElement();
   }

   /**
    * Writes one connection element, or nothing for a null conn; optional attributes appear only
    * when they differ from their defaults, so a default-valued option comes out as an absent
    * attribute.
    */
   public void writeConnection(XmlWriter xml, Connection conn) 
   {
       if(conn==null)
           return;

       // Types other than ODBC and OLE DB keep this fresh ConnectionOptions, so the shared checks
       // below see all flags false, interval 0 and integrated credentials.
       ConnectionOptions cop = new ConnectionOptions();
       if(conn.type==ConnectionType.ConnectionTypeODBC)
           cop= conn.odbcOptions;
       else if(conn.type==ConnectionType.ConnectionTypeOLEDB)
           cop = conn.oleDbOptions;

       xml.openElement("connection");
       xml.writeRawIntAttribute("id", conn.id);
       if( conn.sourceFile!=null)
            xml.writeStringAttribute("sourceFile", conn.sourceFile);
       if( conn.deleted)
            xml.writeStringAttribute("deleted", "1");
       if( conn.odcFile!=null)
            xml.writeStringAttribute("odcFile", conn.odcFile);
       xml.writeIntAttribute("type", conn.type.code);
       xml.writeStringAttribute("name", conn.name);
       xml.writeIntAttribute("refreshedVersion", conn.refreshedVersion);
       if(cop.onlyUseConnectionFile)
            xml.writeStringAttribute("onlyUseConnectionFile", "1");
       if( cop.savePassword)
            xml.writeStringAttribute("savePassword", "1");
       if( cop.refreshInterval > 0)
            xml.writeIntAttribute("interval", cop.refreshInterval);
       // The enum does not override toString, so this writes the constant name, none or stored.
       if( cop.credentials != CredentialsMethod.integrated)
            xml.writeStringAttribute("credentials", cop.credentials.toString());
       if( cop.refreshOnLoad)
            xml.writeStringAttribute("refreshOnLoad", "1");
       if( cop.backgroundRefresh)
            xml.writeStringAttribute("background", "1");
       if( conn.description!=null)
            xml.writeStringAttribute("description", OoxmlPartBase.escapeXml(conn.description));

       // At most one of dbPr or webPr is written; other types such as TEXT get neither but can
       // still get textPr below when textOptions is set.
       if( conn.type == ConnectionType.ConnectionTypeODBC || conn.type==ConnectionType.ConnectionTypeOLEDB)
              writeDbPr(xml,cop);
       else if (conn.type==ConnectionType.ConnectionTypeWEB)
           writeWebPr(xml,conn);

       if( conn.olapOptions != null)
           writeOlapPr(xml,conn);
       if( conn.textOptions != null)
           writeTextPr(xml,conn);
       if( conn.dataModel)
           writeExtLst(xml,conn);
       // An empty parameter list produces no parameters element at all, not one with count 0.
       if( conn.parameters != null && conn.parameters.parameters.size() > 0)
           writeParameters(xml,conn.parameters);
       xml.closeElement();
   }
   
   public void writeDbPr(XmlWriter xml, ConnectionOptions cop) 
   {
       xml.openElement("dbPr");
       xml.writeStringAttribute("connection", OoxmlPartBase.escapeXml(cop.connectionString));
       xml.writeStringAttribute("command", OoxmlPartBase.escapeXml(cop.command));
       // A Sql command type (code 2) is left implicit; Table (3), for example, writes
       // commandType="3".
       if( cop.commandType.code != 2)
           xml.writeIntAttribute("commandType", cop.commandType.code);
       xml.closeElement();
   }

   /**
    * The url is always written; xml, sourceData and htmlTables only when true, and htmlFormat only
    * when not none, as the constant name.
    */
   public void writeWebPr(XmlWriter xml, Connection conn) 
   {
       xml.openElement("webPr");
       if( conn.xml)
           xml.writeStringAttribute("xml", "1");
       if( conn.sourceData)
           xml.writeStringAttribute("sourceData", "1");
       xml.writeStringAttribute("url", conn.url);
       if( conn.htmlTables)
           xml.writeStringAttribute("htmlTables", "1");
       if( conn.htmlFormat != TextFormatMode.none)
           xml.writeStringAttribute("htmlFormat", conn.htmlFormat.name());
       xml.closeElement();
   }

   /**
    * sendLocale appears only when true and serverFill only when false, the reverse of OlapOptions
    * defaults; rowDrillCount is always written, 0 if never set.
    */
   public void writeOlapPr(XmlWriter xml, Connection conn) 
   {
       xml.openElement("olapPr");
       if( conn.olapOptions.sendLocale)
           xml.writeStringAttribute("sendLocale", "1");
       if( !conn.olapOptions.serverFill)
           xml.writeStringAttribute("serverFill", "0");
       xml.writeIntAttribute("rowDrillCount", conn.olapOptions.rowDrillCount);
       xml.closeElement();
   }

   /**
    * prompt and tab are only ever written as "0" and comma only as "1", so TextImportOptions
    * defaults (true, true, false) produce just sourceFile.
    */
   public void writeTextPr(XmlWriter xml, Connection conn) 
   {
       xml.openElement("textPr");
       if( !conn.textOptions.prompt)
           xml.writeStringAttribute("prompt", "0");
       xml.writeStringAttribute("sourceFile", conn.textOptions.sourceFile);
       if( !conn.textOptions.tab)
           xml.writeStringAttribute("tab", "0");
       if( conn.textOptions.comma)
           xml.writeStringAttribute("comma", "1");

       // An empty textFields element holding one textField is written regardless of the options.
       xml.openElement("textFields");
       xml.openElement("textField");
       xml.closeElement();
       xml.closeElement();

       xml.closeElement();
   }

   /**
    * writeConnection calls this only when dataModel is true, so the model attribute is always set
    * on that path; the ext element declares the x15 prefix used by its children.
    */
   public void writeExtLst(XmlWriter xml, Connection conn) 
   {
       xml.openElement("extLst");
       xml.openElement("ext");
       xml.writeStringAttribute("uri", "{DE250136-89BD-433C-8126-D09CA5730AF9}");
       xml.writeQualifiedAttribute("xmlns", "x15", null, "http://schemas.microsoft.com/office/spreadsheetml/2010/11/main");

       xml.openElement("x15:connection");
       xml.writeStringAttribute("id", conn.modelConnectionId);
       if( conn.dataModel)
           xml.writeStringAttribute("model", "1");
       // rangePr is opened and closed inside x15:connection, so the three closes below still match
       // x15:connection, ext and extLst.
       if( conn.rangeSourceName != null)
       {
           xml.openElement("x15:rangePr");
           xml.writeStringAttribute("sourceName", conn.rangeSourceName);
           xml.closeElement();
       }
       xml.closeElement();
       xml.closeElement();
       xml.closeElement();
   }

   private void writeParameters(XmlWriter xml, ParameterList parameters) 
   {
       List<Parameter> parameterList= parameters.parameters;
       xml.openElement("parameters");
       xml.writeIntAttribute("count", parameterList.size());
       for(int i=0;i< parameterList.size();i++)
       {
           writeParameter(xml,parameterList.get(i));
       }
       xml.closeElement();
   }

   /**
    * Writes one parameter element: the sqlType name unless unknown, then a kind attribute, then
    * the value under an attribute chosen by valueType.
    */
   private void writeParameter(XmlWriter xml, Parameter p) 
   {
       xml.openElement("parameter");
       xml.writeStringAttribute("name", p.name);
       if( p.sqlType != ParameterSqlType.ParamTypeUnknown)
           xml.writeStringAttribute("sqlType", p.sqlType.name());

       // Constant maps to parameterType value and Range to cell; Prompt writes no parameterType,
       // only its prompt text, and a null kind writes none of these.
       if( p.kind == ParameterKind.Constant)
           xml.writeStringAttribute("parameterType", "value");
       else if( p.kind == ParameterKind.Range)
           xml.writeStringAttribute("parameterType", "cell");
       else if( p.kind == ParameterKind.Prompt)
           xml.writeStringAttribute("prompt", p.prompt);

       if( p.refreshOnChange)
           xml.writeStringAttribute("refreshOnChange", "1");

       // valueType picks the attribute: 1 boolean, 2 cell, 3 double, 4 integer, 5 string; any
       // other value, including the default 0, writes no value attribute. For 1, value must be a
       // Boolean.
       switch (p.valueType)
       {
           case 1 : xml.writeStringAttribute("boolean", (Boolean)p.value == true ? "1" : "0");break;
           case 3 : xml.writeStringAttribute("double", p.value.toString());break;
           case 4 : xml.writeStringAttribute("integer", p.value.toString());break;
           case 5 : xml.writeStringAttribute("string", p.value.toString());break;
           // A CellRange2 reference takes precedence over the plain cellAddress string when both
           // are set.
           case 2 :
               if( p.cellReference != null)
                   xml.writeStringAttribute("cell", p.cellReference.toString()); 
               else
            	  xml.writeStringAttribute("cell", p.cellAddress);
               break;
       }
       xml.closeElement();
   }

   //binary record writing:
	public void writeBinaryConnections(RecordWriter w,Workbook wbook) throws IOException, XlsException
   {
	   // An empty record of type 429 precedes the connections and one of type 430 follows them,
	   // with each connection's records between, in the same list order as the XML writer.
	   w.setRecordType(429);
	   w.flushBuffer();
	   
	   List<Connection> pivotConns = wbook.getPivotFields().getItems();
	   List<Connection> queryConns = wbook.getPivotRows().getItems();
	   for(Connection conn: pivotConns)
	   {
		   writeBinaryConnection(w,conn);
	   }
	   for(Connection conn: queryConns)
	   {
		   writeBinaryConnection(w,conn);
	   }	   
	   
	   w.setRecordType(430);
	   w.flushBuffer();	   
   }
   
   /**
    * Emits one connection as a 201 record, its section records, then an empty 202 record; a null
    * entry produces nothing, not even those bracketing records.
    */
   private void writeBinaryConnection(RecordWriter w, Connection conn) throws IOException, XlsException
   {
       if(conn==null)
           return;

       ConnectionOptions cop = new ConnectionOptions();
       if (conn.type==ConnectionType.ConnectionTypeODBC)
           cop= conn.odbcOptions;
       else if(conn.type==ConnectionType.ConnectionTypeOLEDB)
           cop = conn.oleDbOptions;

       String sourceFile = conn.sourceFile;
       String odcFile = conn.odcFile;
       String description = conn.description;
       String serverConnection = null;
       int refreshedVersion=conn.refreshedVersion;
       int refreshInterval=0;
       int grfFlags1=0;
       // The password byte is 1 when savePassword is set and 2 otherwise, never 0.
       int savePasswordFlag=(cop.savePassword) ? 1 : 2;
       refreshInterval=cop.refreshInterval;

       // After always carries bit 0x8; bits 0x1, 0x2 and 0x4 mark which optional strings follow.
       // With sourceFile and description present but no odcFile it is 8|1|4 = 13.
       int After = 8;
       boolean SaveData = ((grfFlags1 & 0x1) != 0);
       boolean BlankData = ((grfFlags1 & 0x2) != 0);
       boolean AutoDelete=((grfFlags1 & 0x4) != 0);
       // grfFlags1 collects deleted as 0x4, backgroundRefresh as 0x10 and refreshOnLoad as 0x20; a
       // deleted connection that refreshes on load gives 0x24.
       if (conn.deleted) grfFlags1 |= 0x4;
       boolean AutoRefresh=((grfFlags1 & 0x8) != 0);
       if (cop.backgroundRefresh) grfFlags1 |= 0x10;
       boolean OdcQuery=((grfFlags1 & 0x20) != 0);
       if (cop.refreshOnLoad) grfFlags1 |= 0x20;
       boolean IntegratedAuth=((grfFlags1 & 0x40) != 0);

       boolean isSourceFile = (sourceFile != null);
       if(isSourceFile) After |= 0x1;
       boolean isOdcFile = (odcFile != null);
       if( isOdcFile) After |= 0x2;
       boolean isDescription = (description != null);
       if( isDescription) After |= 0x4;
       boolean isServerConnection=((After & 0x10) != 0);

       int connType = conn.type.code;

       int reserved2 = 1;
       int connIdDwc = conn.id;
       int credential = cop.credentials.code;

       w.setRecordType(201);
       // Fixed header: refreshedVersion truncated to its low byte, a zero minimum-version byte,
       // the password byte and a zero byte, then interval, flags and After as unsigned shorts,
       // then type code, the value 1 and id as ints, and the credentials code as a byte.
       w.writeFlag((byte)refreshedVersion);
       byte min_refresh_version = 0;
       w.writeFlag(min_refresh_version);
       w.writeFlag((byte)savePasswordFlag);
       w.writeFlag((byte)0);//reserved
       w.writeUnsignedShort(refreshInterval);
       w.writeUnsignedShort(grfFlags1);
       w.writeUnsignedShort(After);
       w.writeInt(connType);
       w.writeInt(reserved2);
       w.writeInt(connIdDwc);
       w.writeFlag((byte)credential);

       String name = conn.name;

       // Each optional string is written under the same null check that set its After bit, in bit
       // order, followed by the name, which is always written.
       if( isSourceFile)
           w.writeUnicodeString(sourceFile);
       if( isOdcFile)
           w.writeUnicodeString(odcFile);
       if( isDescription)
           w.writeUnicodeString(description);
       w.writeUnicodeString(name);
       if( isServerConnection)
    	   w.writeUnicodeString(serverConnection);
       w.flushBuffer();
       
       if( conn.type == ConnectionType.ConnectionTypeODBC || conn.type==ConnectionType.ConnectionTypeOLEDB)
              writeBinaryDbPr(w,cop);
       else if (conn.type==ConnectionType.ConnectionTypeWEB)
           writeBinaryWebPr(w,conn);
       if( conn.olapOptions != null)
           writeBinaryOlapPr(w,conn);
       if( conn.textOptions != null)
           writeBinaryTextPr(w,conn);
       if( conn.dataModel)
           writeBinaryExtLst(w,conn);
       if( conn.parameters != null && conn.parameters.parameters.size() > 0)
       {
           // parameters are not written to the binary stream
       }
       
       w.setRecordType(202);
       w.flushBuffer();
   }

   
   /**
    * Writes record 2109 with a zero int, the dcrt flag byte and the model connection id, an
    * optional 2116 record carrying rangeSourceName, then an empty 2110 record.
    */
   private void writeBinaryExtLst(RecordWriter w,Connection conn) throws IOException, XlsException 
   {
	   int reserved=0;
	   int dcrt = 0;
	   String connIdX14 = conn.modelConnectionId;
       // Only bit 0x2 is ever set here, so dcrt is 2 on the path from writeBinaryConnection.
       if( conn.dataModel)
           dcrt |= 0x2;//model
	   boolean mdxTable = ((dcrt & 0x4)!=0);
	   boolean mdxMeasure = ((dcrt & 0x8)!=0);
	   boolean diffOverrides = ((dcrt & 0x10)!=0);
	   
	   w.setRecordType(2109);
	   w.writeInt(reserved);
	   w.writeFlag((byte)dcrt);
	   w.writeUnicodeString(connIdX14);
	   w.flushBuffer();
	   
	   if( conn.rangeSourceName != null)
	   {
		   w.setRecordType(2116);
		   w.writeInt(reserved);
		   w.writeString(conn.rangeSourceName);
		   w.flushBuffer();
	   }

	   w.setRecordType(2110);
	   w.flushBuffer();
}

   /**
    * Packs web options into flag bytes: xml sets 0x1 and sourceData 0x2 in grfFlags3, htmlTables
    * sets 0x1 in grfFlags4, a non-null url sets 0x4 in grfFlags5; the htmlFormat code is the
    * leading byte.
    */
   private void writeBinaryWebPr(RecordWriter w,Connection conn) throws IOException, XlsException
   {
	   int afterPt=conn.htmlFormat.code;
	   int grfFlags3 = 0;
	   int grfFlags4 = 0;
	   int grfFlags5 = 0;
	   boolean fEntire = ((grfFlags3 & 0x1)!=0);
	   if( conn.xml) grfFlags3 |= 0x1;
	   boolean fRefreshOnOpen = ((grfFlags3 & 0x2) != 0);
	   if( conn.sourceData) grfFlags3 |= 0x2;
	   boolean fDirect = ((grfFlags3 & 0x4) != 0);
	   boolean fParseDmlIds = ((grfFlags3&0x8)!=0);
	   boolean fParseSchema = ((grfFlags3&0x10)!=0);
	   boolean fParseQuery = ((grfFlags3&0x20)!=0);
	   boolean fParseHtmlTable = ((grfFlags3&0x40)!=0);
	   boolean fParseSingleCell = ((grfFlags3&0x80)!=0);
	   boolean fIntegratedAuth = ((grfFlags4&0x1)!=0);
	   if( conn.htmlTables) grfFlags4 |= 0x1;
	   // These read grfFlags5 before any bit is set, so both are false and no password or username
	   // string follows the url.
	   boolean fEditWebPage = ((grfFlags5&0x1)!=0);
	   boolean fDontUnamePw = ((grfFlags5&0x2)!=0);
	   boolean fDontRenameOnOpen = ((grfFlags5&0x4)!=0);
	   String wszPassword=null;
	   String wszUsername=null;
	   String wszUrl = conn.url;
	   boolean isUrl = (wszUrl!=null);
	   if(isUrl) grfFlags5 |= 0x4;
	   
	   w.setRecordType(261);
       w.writeFlag((byte)afterPt);       
       w.writeFlag((byte)grfFlags3);
       w.writeFlag((byte)grfFlags4);
       w.writeFlag((byte)0);
       w.writeFlag((byte)grfFlags5);  
       if( isUrl) w.writeUnicodeString(wszUrl);
       if( fEditWebPage) w.writeUnicodeString(wszPassword);
       if( fDontUnamePw) w.writeUnicodeString(wszUsername);
       w.flushBuffer();
       
       w.setRecordType(262);
       w.flushBuffer();       
   }
   
   /**
    * Writes record 203: command type code as an int, a flag byte, the connection string, then the
    * command only when non-null, followed by an empty 204 record.
    */
   private void writeBinaryDbPr(RecordWriter w,ConnectionOptions cop) throws IOException, XlsException
   {
	   int valSqlCmdType = cop.commandType.code;
       String sqlCommand  = cop.command;
       String connectionString = cop.connectionString;
       String queryConnition = null;
       boolean bQueryConnition = (queryConnition != null);
       int grfFlags = 0;
       // queryConnition is always null, so bit 0x1 stays clear; bit 0x2 marks that a command
       // string follows, giving grfFlags 2 when a command is set.
       if( bQueryConnition) grfFlags |= 0x1;
       boolean bCommand = (sqlCommand != null);
       if( bCommand) grfFlags |= 0x2;
       
       w.setRecordType(203);
       w.writeInt(valSqlCmdType);
       w.writeFlag((byte)grfFlags);
       w.writeUnicodeString(connectionString);
       if( bCommand)
    	   w.writeUnicodeString(sqlCommand);
       if( bQueryConnition)
    	   w.writeUnicodeString(queryConnition);
       w.flushBuffer();
       
       w.setRecordType(204);
       w.flushBuffer();
   }
   
   /**
    * Only serverFill (0x4) and sendLocale (0x40) come from the options; other bits stay clear.
    * OlapOptions defaults give a flag byte of 0x4, and adding sendLocale gives 0x44.
    */
   private void writeBinaryOlapPr(RecordWriter w, Connection conn) throws IOException, XlsException 
   {
	   int grfFlags1=0;
	   int rowDrillCount = conn.olapOptions.rowDrillCount;
	   boolean fUseGetData = false;
	   if( fUseGetData) grfFlags1 |= 0x1;
	   boolean fShowZeroCells = false;
	   if( fShowZeroCells) grfFlags1 |= 0x2;
	   boolean fEnableRefresh = false;
	   if( conn.olapOptions.serverFill) grfFlags1 |= 0x4;
	   boolean fEnableDrillthrough = false;
	   if( fEnableDrillthrough) grfFlags1 |= 0x8;
	   boolean fStoreMdxOnly = false;
	   if( fStoreMdxOnly) grfFlags1 |= 0x10;
	   boolean fSingleAxisLayout = false;
	   if( fSingleAxisLayout) grfFlags1 |= 0x20;
	   boolean fSendLocale=false;
	   if(conn.olapOptions.sendLocale) grfFlags1 |= 0x40;
       // The UUID string is null, so grfFlags2 stays 0 and nothing follows it.
       int grfFlags2 = 0;
       String wszAccessConnectionStrUUID = null;
       boolean bAccessConnectionStrUUID = (wszAccessConnectionStrUUID != null);
       if( bAccessConnectionStrUUID) grfFlags2 |=0x1;

       w.setRecordType(205);
       w.writeFlag((byte)grfFlags1);
       w.writeInt(rowDrillCount);
       w.writeFlag((byte)grfFlags2);
       if( bAccessConnectionStrUUID)
    	   w.writeUnicodeString(wszAccessConnectionStrUUID);
       w.flushBuffer();
       
       w.setRecordType(206);
       w.flushBuffer();
   }



   /**
    * Writes record 538 with flags, first row 1, the bytes for '.' and ',' and the source file
    * name, then 540 holding a count of 1, 542 holding two zero ints, and empty 541 and 539
    * records, in that order.
    */
   private void writeBinaryTextPr(RecordWriter w,Connection conn) throws IOException, XlsException
   {
	   int grfFlags1=0;
	   int grfFlags2=0;
	   int trfAH=0;
	   int firstRow=1;
	   int afterPt = (byte)'.';
	   int afterPtV = (byte)',';
	   boolean isULATmeth = (grfFlags1 & 0x0003)!=0;
	   int flags1tabStuff = (grfFlags1 & 0x0ffc)>>2;
	   // grfFlags always includes 0x0149 and 0x1000; tab adds 0x2000 and comma adds 0x8000, so the
	   // defaults (tab on, comma off) give 0x3149.
	   int grfFlags = (grfFlags1 | 0x0149);
	   boolean fManualData = (true);
	   if( fManualData) grfFlags |= 0x1000;
	   boolean fTabDelim = conn.textOptions.tab;
	   if( fTabDelim) grfFlags |= 0x2000;
       boolean fSpaceDelim = ((grfFlags&0x4000)!=0);
	   boolean fSemiDelim = conn.textOptions.comma;
	   if( fSemiDelim) grfFlags |= 0x8000;
       int areaPrIdx = (grfFlags2 & 0x3);
       // flags2 always has 0x10 and prompt adds 0x20, so the default prompt=true gives 0x30.
       int flags2 = (grfFlags2 | 0x10);
	   boolean fPrompt = conn.textOptions.prompt;
	   if(fPrompt)flags2 |= 0x20;
	   boolean fDelConsec = ((flags2&0x40)!= 0);
	   String sourceFileName = conn.textOptions.sourceFile;

       w.setRecordType(538);
       w.writeUnsignedShort(grfFlags);
       w.writeUnsignedShort(flags2);
       w.writeUnsignedShort(trfAH);
       w.writeInt(firstRow);
       w.writeFlag((byte)afterPt);
       w.writeFlag((byte)afterPtV);
       w.writeUnicodeString(sourceFileName);
       w.flushBuffer();
       
       int tablePrCnt=1;
       w.setRecordType(540);
       w.writeInt(tablePrCnt);
       w.flushBuffer();
       
       int cwchPrefix=0;
       int cwchQuallifier=0;
       w.setRecordType(542);
       w.writeInt(cwchPrefix);
       w.writeInt(cwchQuallifier);
       w.flushBuffer();
       
       w.setRecordType(541);
       w.flushBuffer();
       
       w.setRecordType(539);
       w.flushBuffer();
   }
}
