/*
 * Reads a workbook's data connections into Connection objects on the Workbook, either from an XML
 * part or from a binary record stream. On the XML path, readConnections visits each connection
 * element, and readConnection reads its attributes through a NamedValueCursor, registers the
 * connection, then hands each child element to a reader for database, web, OLAP, text, parameter
 * or extension properties. On the binary path, readBinaryConnections walks the records; a
 * connection record creates the current Connection, and each later property record writes into
 * that connection until the next connection record arrives, so record order matters. Both paths
 * put deleted connections in the collection from getPivotRows and all others in the one from
 * getPivotFields, and give a ConnectionOptions only to OLEDB and ODBC connections.
 */
package com.selnotia.connection;

import com.selnotia.rules.NamedValueCursor;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.ss.Workbook;
import com.selnotia.spreadsheet.WorkbookXmlReader;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.io.IOException;
import java.io.InputStream;

public class ConnectionParser {
   /**
    * Element names the XmlReader is built with; readConnections casts each reported child name
    * back to this type, so connection is the only element it acts on.
    */
   public enum ConnectionTag {connection,
        
    };
   /**
    * Attribute names handed to the reader factory; readConnection and readParameter look
    * attributes up by plain string keys through the cursor.
    */
   public enum ConnectionAttribute{
       name,type,deleted,id,sourceFile,odcFile,description,refreshedVersion
       ,savePassword,onlyUseConnectionFile,interval,credentials,refreshOnLoad,background
       
   };
   
    /**
     * Any exception while reading, XmlException included, is caught here, so the method returns
     * normally and connections added before the failure stay on the workbook; the reader argument
     * is not used.
     */
    public void readConnections(WorkbookXmlReader reader, InputStream is, Workbook wb)throws XmlException, XlsException
    {
        try{
            wb.calcEngine();
            XmlReaderFactory fac = new XmlReaderFactory();
            NamespaceContext nsCtx = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            nsCtx.add("mc","http://schemas.openxmlformats.org/markup-compatibility/2006");
            nsCtx.add("xr16","http://schemas.microsoft.com/office/spreadsheetml/2017/revision16");
            XmlReader r = fac.createReader(ConnectionTag.class, ConnectionAttribute.class,is,wb.getContext());
            // Each root child is cast to ConnectionTag and only connection is handled; other names
            // fall through the switch.
            for (Object name:r.childNames())
            {
                switch ((ConnectionTag)name)
                {
                    case connection:
                        readConnection(r,wb);
                        break;
                }
            }
        }catch(Exception ex){
            // unreadable connections are skipped
        }
    }

    /**
     * Type and deleted are read before anything else because they decide which collection the
     * connection joins and which options object the later attributes and dbPr fill; the remaining
     * attributes come next and child elements last.
     */
    private void readConnection(XmlReader r, Workbook wb) throws XmlException, XlsException {
        Connection con=null;

        ConnectionOptions tempDbopt=null;
        boolean deleted=false;
        // Default when the type attribute is absent, so such a connection is still treated as ODBC
        // and gets odbcOptions.
        ConnectionType type=ConnectionType.ConnectionTypeODBC;
        NamedValueCursor cursor =new NamedValueCursor(wb.getContext());
        cursor.load(r);
        if(cursor.selectByKey("type"))
        {
            type=ConnectionType.fromCode(cursor.asInt());
        }
        if(cursor.selectByKey("deleted"))
        {
           deleted=cursor.asBoolean();
        }
        // Deleted connections are added through getPivotRows and flagged; all others through
        // getPivotFields, leaving deleted at its default.
        if(deleted)
        {
            con=wb.getPivotRows().addConnection(type);
            con.deleted=deleted;
        }else{
            con=wb.getPivotFields().addConnection(type);
        }
        
        // Only OLEDB and ODBC connections get a ConnectionOptions. Its command type starts as Sql so
        // that a dbPr without commandType keeps that value.
        if(con.type==ConnectionType.ConnectionTypeOLEDB){
              tempDbopt=con.oleDbOptions;
              tempDbopt.commandType=CommandSourceType.Sql;
           }else if(con.type==ConnectionType.ConnectionTypeODBC){
              tempDbopt=con.odbcOptions;
              tempDbopt.commandType=CommandSourceType.Sql;
           }
          // These attributes apply to every connection type, so they are read whether or not
          // tempDbopt was set.
          if(cursor.selectByKey("id"))
           {
            con.id=cursor.asInt();
            }
          if(cursor.selectByKey("sourceFile"))
           {
            con.sourceFile=cursor.getCurrentValue();
          }
          if(cursor.selectByKey("odcFile"))
           {
            con.odcFile=cursor.getCurrentValue();
           }
          if(cursor.selectByKey("name"))
          {
            con.name=cursor.getCurrentValue();
          }
          if(cursor.selectByKey("description"))
          {
            // Escaped control characters are decoded, e.g. "a_x000a_b" is stored as a, newline, b.
            con.description=unescapeXml(cursor.getCurrentValue());
          }
          if(cursor.selectByKey("refreshedVersion"))
          {
            con.refreshedVersion=cursor.asInt();;
          }
          // For connection types other than OLEDB and ODBC there is no options object, so these
          // attributes are ignored even when present.
          if(tempDbopt!=null){
            if(cursor.selectByKey("savePassword")){
                tempDbopt.savePassword=cursor.asBoolean();
            }
            if(cursor.selectByKey("onlyUseConnectionFile")){
                tempDbopt.onlyUseConnectionFile=cursor.asBoolean();
            }
            if(cursor.selectByKey("interval")){
                tempDbopt.refreshInterval=cursor.asInt();
            }
            if(cursor.selectByKey("credentials")){
                // valueOf matches the attribute text against constant names exactly, so text that
                // names no CredentialsMethod constant throws IllegalArgumentException, which
                // readConnections catches and which ends the whole read.
                tempDbopt.credentials=CredentialsMethod.valueOf(cursor.getCurrentValue());
            }
            if(cursor.selectByKey("refreshOnLoad")){
                tempDbopt.refreshOnLoad=cursor.asBoolean();
            }
            
            if(cursor.selectByKey("background")){
                tempDbopt.backgroundRefresh=cursor.asBoolean();
            }            
          }
          // dbPr fills the options first and its connection string is then copied to tag, so tag
          // reflects the dbPr that was read last.
          for(Object child:r.elements())
           {
            switch((String)child)
            {
                case "dbPr":
                    readDbPr(r,tempDbopt);
                    // OLEDB strings go through fixOledbProvider before becoming the tag; every
                    // other type keeps the raw string.
                    if(con.type==ConnectionType.ConnectionTypeOLEDB){
                        con.tag=fixOledbProvider(tempDbopt.connectionString);
                    }else{
                        con.tag=tempDbopt.connectionString;
                    }
                    break;
                case "webPr":
                    readWebPr(r,con);
                    break;
               case "olapPr":
                    readOlapPr(r,con);
                   break;
               case "extLst":
                    readExtLst(r,con,wb);
                   break;
               case "textPr":
                    readTextPr(r,con);
                   break;
               case "parameters":
                   // The list is created only once, so parameters from several parameters elements
                   // build up in the same list.
                   if(con.parameters==null)
                   {
                       con.parameters=new ParameterList();
                   }
                    readParameters(r,con.parameters,wb);
                   break;
            }
              
           }
    }
    /**
     * Reads the connection string, command and command type from the dbPr children; a commandType
     * child overrides the Sql default set by readConnection, and without one Sql stays.
     */
    private void readDbPr(XmlReader r,ConnectionOptions dbopt)throws XmlException, XlsException
    {
        
        for(Object child:r.children())
        {
            switch((String)child){
                case "connection":
                    dbopt.connectionString=r.text();
                    
                    break;
                case "command":
                    String cmd=r.text();
                    dbopt.command=cmd;
                    break;
                case "commandType":
                    CommandSourceType type=CommandSourceType.fromCode(r.readInt());  
                    dbopt.commandType=type;
                    break;
            }
        }
    }
    /**
     * Children not present leave the existing values; htmlFormat is matched by constant name here,
     * while the binary path maps a numeric code.
     */
    private void readWebPr(XmlReader r,Connection con)throws XmlException, XlsException
    {
        for(Object child:r.children())
        {
            switch(((String)child)){
                case "xml":
                    con.xml=r.readBoolean();
                    break;
                case "sourceData":
                    con.sourceData=r.readBoolean();
                    break;
                case "htmlTables":
                    con.htmlTables=r.readBoolean();
                    break;
                case "htmlFormat":
                    con.htmlFormat=TextFormatMode.valueOf(r.text());
                    break;
                case "url":
                    con.url=r.text();
                    break;
            }
        }
    }
    
    /**
     * The OLAP options object is created on first use and reused afterwards, so a second olapPr
     * only overwrites the fields it carries.
     */
    private void readOlapPr(XmlReader r,Connection con)throws XmlException, XlsException
    {
        if(con.olapOptions==null){
            con.olapOptions=new OlapOptions();
        }
        for(Object child:r.children())
        {
            switch ((String)child){
                case "sendLocale":
                    con.olapOptions.sendLocale=r.readBoolean();
                    break;
                case "serverFill":
                    con.olapOptions.serverFill=r.readBoolean();
                    break;
                case "rowDrillCount":
                    con.olapOptions.rowDrillCount=r.readInt();
                    break;
            }
        }
    }
    
    /**
     * Works like readOlapPr: options are created lazily and only the children that are present
     * overwrite fields.
     */
    private void readTextPr(XmlReader r,Connection con)throws XmlException, XlsException{
        if(con.textOptions==null){
            con.textOptions=new TextImportOptions();
        }
        for(Object child:r.children()){
            switch ((String)child)
            {
                case "prompt":
                    con.textOptions.prompt=r.readBoolean();
                    break;
                case "tab":
                    con.textOptions.tab=r.readBoolean();
                    break;
                case "comma":
                    con.textOptions.comma=r.readBoolean();
                    break;
                case "sourceFile":
                    con.textOptions.sourceFile=r.text();
                    break;
            }
        }
    }
    /**
     * Each parameter element adds one entry to pl through readParameter; any other element is
     * passed over.
     */
    private void readParameters(XmlReader r, ParameterList pl,Workbook wb) throws XmlException, XlsException {
           for(Object child:r.elements()){
               switch((String)child)
               {
                   case "parameter":
                       readParameter(r,pl,wb);
                       break;
               }
           }
    }
    
    /**
     * Only ext elements are followed; each one is read by readExt against the same connection.
     */
    private void readExtLst(XmlReader r,Connection con,Workbook wb)throws XmlException, XlsException{
        for(Object ext:r.elements())
        {
            switch((String)ext)
            {
                case "ext":
                    readExt(r,con);
                    break;
            }
        }
        
    }
    
    /**
     * Reads the connection element nested in an extension, taking the model id and flag, then any
     * rangePr source name.
     */
    private void readExt(XmlReader r,Connection con)throws XmlException, XlsException
    {
        for(Object ext:r.elements())
        {
            switch((String)ext)
            {  
                case "connection":
                    // Reset before the children are read, so an ext connection with no model child
                    // leaves dataModel false.
                    con.dataModel=false;
                    for(Object conAttr:r.children())
                    {
                        switch((String)conAttr)
                        {
                            case "id":
                                con.modelConnectionId=r.text();
                                break;
                            case "model":
                                con.dataModel=r.readBoolean();
                                break;
                        }
                    }
                   // Child elements are read after the attribute-style children above; only the
                   // sourceName of a rangePr is kept.
                   for(Object rangePr:r.elements()){
                        switch((String)rangePr){
                            case "rangePr":
                                for(Object rpAttr:r.children())
                                {
                                    switch((String)rpAttr)
                                    {
                                        case "sourceName":
                                            con.rangeSourceName=r.text();
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                 
            }
        }
    }
   /**
    * Name and sqlType are read first because addParameter needs both; without them the parameter
    * is added with an empty name and ParamTypeUnknown.
    */
   private void readParameter(XmlReader r,ParameterList pl,Workbook wb) throws XmlException, XlsException {
       String name="";
       ParameterSqlType sqlType=ParameterSqlType.ParamTypeUnknown;
       
       NamedValueCursor cursor =new NamedValueCursor(wb.getContext());
       cursor.load(r);
       if(cursor.selectByKey("name")){
            name=cursor.getCurrentValue();
       }
       if(cursor.selectByKey("sqlType")){
          sqlType=ParameterSqlType.fromCode(cursor.asInt());
       }
       Parameter para=pl.addParameter(name, sqlType);
       // "cell" sets Range and "value" sets Constant; any other text leaves kind as addParameter
       // set it.
       if(cursor.selectByKey("parameterType")){
           String paramterType=cursor.getCurrentValue();
           switch(paramterType)
           {
               case "cell":
                   para.kind=ParameterKind.Range;
                   break;
               case "value":
                   para.kind=ParameterKind.Constant;
                   break;
           }
       }
       if(cursor.selectByKey("refreshOnChange")){
           para.refreshOnChange=cursor.asBoolean();
       }
       // Runs after parameterType, so a prompt attribute always wins: parameterType="value"
       // together with a prompt ends as Prompt.
       if(cursor.selectByKey("prompt")){
           para.kind=ParameterKind.Prompt;
           para.prompt=cursor.getCurrentValue();
       }
       // valueType: 1 boolean, 2 cell, 3 double, 4 integer, 5 string
       if(cursor.selectByKey("boolean")){
           para.valueType=1;
           para.value=cursor.asBoolean();
       }
       if(cursor.selectByKey("cell")){
           para.valueType=2;
           para.cellAddress=cursor.getCurrentValue();
       }
       if(cursor.selectByKey("double")){
           para.valueType=3;
           para.value=cursor.asDouble();
       }
       if(cursor.selectByKey("integer")){
           para.valueType=4;
           para.value=cursor.asInt();
       }
       // The value checks run in a fixed order, so when several value attributes are present the
       // last one found sets valueType: double and string together give valueType 5 with the
       // string as value.
       if(cursor.selectByKey("string")){
           para.valueType=5;
           para.value=cursor.getCurrentValue();
       }
    }
    // decodes the _xHHHH_ escapes of control characters
   public static String unescapeXml(String str) {
       // Replacements run in sequence and match only the lowercase spellings shown, so "_x000A_"
       // is left unchanged.
       return str.replace("_x000a_", "\n").replace("_x000d_", "\r")
               .replace("_x0009_", "\t").replace("_x0008_", "\b")
               .replace("_x0000_", "\0");

   }
   // replaces an ACE provider with the Jet 4.0 OLE DB provider and then cuts the
   // connection string after the data source entry
   private String fixOledbProvider(String value){
       // The search runs on a lowercase copy so any casing of "provider" or "data source" matches,
       // and the indices found there are applied to the original value.
       String connString=value.toLowerCase();
       if(connString.contains("provider")){
           String oledbProvider ="Provider=Microsoft.JET.OLEDB.4.0";
           int providerIndex=connString.indexOf("provider");
           int endIindex=connString.indexOf(";",providerIndex);
           String provider=value.substring(providerIndex,endIindex);
           String sourceProvider=connString.substring(providerIndex,endIindex);
           // Only a provider segment whose text contains "ace" in any casing is replaced. Example:
           // "Provider=X.ACE.Y;Data Source=d.db;Mode=Share" gets the fixed provider in front of
           // ";Data Source=d.db" and loses the rest.
           if(provider!=null && provider!=""&&sourceProvider.contains("ace")){
               value=value.replace(provider, oledbProvider);
               connString=value.toLowerCase();
               int index=connString.indexOf("data source");
               int indexlast=connString.indexOf(";",index);
               // The cut happens only when a semicolon follows the data source entry; otherwise
               // the rewritten string is returned whole.
               if(indexlast>0)
                   value=value.substring(0,indexlast);
           }
       }                        
       return value;
   }
   
    // reads the connection records of a binary workbook
   public void readBinaryConnections(RecordReader r, Workbook wb) throws XlsException, IOException{
       Connection con=null;
       ConnectionOptions tempDbopt=null;
       // The loop ends only through the return when the record type is -1, or through an
       // exception.
       while(true)
       {
            r.nextRecord();
            int recordType=r.getRecordType();
            switch(recordType)
            {
                case -1:
                    return;
                case 35:
                    r.finished=true;
                    break;
                case 36:
                    r.finished=false;
                    break;
                // These record types are accepted without reading any of their fields here.
                case 37:
                case 38:
                case 202:
                case 204:
                case 206:
                case 262:
                case 429:
                case 430:
                case 539:
                case 541:
                case 2110:
                case 2112:
                case 2114:
                case 3072:
                    break;
                case 201:
                {
                    // connection
                    byte refreshedVersion=r.readByte();
                    // Fields are read in their stored order; the bytes and the int read and
                    // dropped keep the later fields aligned.
                    r.readByte();
                    byte pwdFlags=r.readByte();
                    r.readByte();
                    short refreshInterval=r.readShort();
                    short connProp=r.readShort();
                    short stringFlags=r.readShort();
                    // connProp bits: 4 deleted, 8 use connection file only, 16 background refresh,
                    // 32 refresh on load; connProp 36 gives deleted and refreshOnLoad true and the
                    // other two false.
                    boolean deleted=(connProp&4)!=0?true:false;
                    boolean useConnFile=(connProp&8)!=0?true:false;
                    boolean backgroundRefresh=(connProp&16)!=0?true:false;
                    boolean refreshOnLoad=(connProp&32)!=0?true:false;
                    int typeCode=r.readInt();
                    r.readInt();
                    int connectionId=r.readInt();
                    byte credentials=r.readByte();
                    String sourceFile=null;
                    String odcFile=null;
                    String description=null;
                    // stringFlags bits 1, 2 and 4 say whether source file, ODC file and
                    // description are present; the name is always read, and bit 16 marks one more
                    // string that is read and dropped. stringFlags 5 reads source file and
                    // description and leaves odcFile null.
                    if((stringFlags&1)!=0){
                        sourceFile=r.readString();
                    }
                    if((stringFlags&2)!=0){
                        odcFile=r.readString();
                    }
                    if((stringFlags&4)!=0){
                        description=r.readString();
                    }
                    String connectionName=r.readString();
                    if((stringFlags&16)!=0){
                        r.readString();
                    }
                    ConnectionType type=ConnectionType.fromCode(typeCode);
                    if(deleted){
                       con=wb.getPivotRows().addConnection(type);
                       con.deleted=deleted;
                   }else{
                       con=wb.getPivotFields().addConnection(type);
                   } 
                   
                   // Reset for every connection record so that a connection without options never
                   // writes into the previous connection's options.
                   tempDbopt=null;
                   if(con.type==ConnectionType.ConnectionTypeOLEDB){
                        tempDbopt=con.oleDbOptions;
                        tempDbopt.commandType=CommandSourceType.Sql;
                   }else if(con.type==ConnectionType.ConnectionTypeODBC){
                        tempDbopt=con.odbcOptions;
                        tempDbopt.commandType=CommandSourceType.Sql;
                    }
                   con.id=connectionId;
                   con.sourceFile=sourceFile;
                   con.odcFile=odcFile;
                   con.name=connectionName;
                   con.description=description;
                   con.refreshedVersion=refreshedVersion;
                   if(tempDbopt!=null){
                       // Only bit 1 of the password flags is used.
                       tempDbopt.savePassword=(pwdFlags&1)!=0;
                       tempDbopt.onlyUseConnectionFile=useConnFile;
                       tempDbopt.refreshInterval=refreshInterval;
                       tempDbopt.credentials=CredentialsMethod.fromCode(credentials);
                       tempDbopt.refreshOnLoad=refreshOnLoad;
                       tempDbopt.backgroundRefresh=backgroundRefresh;
                   }
                   break;
                }
                case 203:
                {
                    // database properties
                    int commandTypeCode=r.readInt();
                    // The connection string is always present; dbProp bit 2 marks a command string
                    // and bit 1 another string that is read and dropped.
                    byte dbProp=r.readByte();
                    String connectionStr=r.readString();
                    String command=null;
                    if((dbProp&2)!=0){
                        command=r.readString();
                    }
                    if((dbProp&1)!=0){
                        r.readString();
                    }
                    // Writes into the ConnectionOptions of the preceding connection record.
                    tempDbopt.commandType=CommandSourceType.fromCode(commandTypeCode);
                    tempDbopt.command=command;
                    tempDbopt.connectionString=connectionStr;
                    break;
                }
                case 205:
                {
                    // OLAP properties
                    byte olapFlags=r.readByte();
                    int rowDrillCount=r.readInt();
                    byte olapFlags2=r.readByte();
                    // Bit 4 of the first flag byte gives serverFill and bit 64 gives sendLocale;
                    // bit 1 of the second byte marks a string that is read and dropped.
                    boolean serverFill =(olapFlags&4)!=0?true:false;
                    boolean sendLocale =(olapFlags&64)!=0?true:false;
                    if((olapFlags2&1)!=0){
                        r.readString();
                    }
                    if(con.olapOptions==null){
                        con.olapOptions=new OlapOptions();
                    }
                    con.olapOptions.sendLocale=sendLocale;
                    con.olapOptions.serverFill=serverFill;
                    con.olapOptions.rowDrillCount=rowDrillCount;
                    break;
                }
                case 261:
                {
                    // web query properties
                    byte htmlFormatCode=r.readByte();
                    byte webFlags=r.readByte();
                    byte webFlags2=r.readByte();
                    r.readByte();
                    byte stringFlags=r.readByte();
                    // webFlags bits 1 and 2 give xml and sourceData, and bit 1 of the second byte
                    // gives htmlTables; the optional strings are read in the order bit 4 (the
                    // url), then bits 1 and 2, which are dropped.
                    boolean xml=(webFlags&1)!=0?true:false;
                    boolean sourceData=(webFlags&2)!=0?true:false;
                    boolean htmlTables=(webFlags2&1)!=0?true:false;
                    String url=null;
                    if((stringFlags&4)!=0){
                        url=r.readString();
                    }
                    if((stringFlags&1)!=0){
                        r.readString();
                    }
                    if((stringFlags&2)!=0){
                        r.readString();
                    }
                    con.xml=xml;
                    con.sourceData=sourceData;
                    con.htmlTables=htmlTables;
                    con.htmlFormat=TextFormatMode.fromCode(htmlFormatCode);
                    con.url=url;
                    break;
                }
                case 538:
                {
                    // text import properties
                    short textPrFlags=r.readShort();
                    short textPrFlags2=r.readShort();
                    r.readShort();
                    r.readInt();
                    r.readByte();
                    r.readByte();
                    // The flag shorts are sign-extended when masked, but bit 15 stays set, so the
                    // 0x8000 test for comma still works; the source file string is always read.
                    boolean tab =(textPrFlags&0x2000)!=0?true:false;
                    boolean comma =(textPrFlags&0x8000)!=0?true:false;
                    boolean prompt =(textPrFlags2&0x20)!=0?true:false;
                    String sourceFile=r.readString();
                    if(con.textOptions==null){
                        con.textOptions =new TextImportOptions();
                    }
                    con.textOptions.prompt=prompt;
                    con.textOptions.tab=tab;
                    con.textOptions.comma=comma;
                    con.textOptions.sourceFile=sourceFile;
                    break;
                }
                // Its field is read and dropped.
                case 540:
                    r.readInt();
                    break;
                // Both fields are read and dropped.
                case 542:
                    r.readInt();
                    r.readInt();
                    break;
                case 2109:
                {
                    // data model connection
                    r.readInt();
                    byte modelFlags=r.readByte();
                    String modelConnectionID=r.readString();
                    // Bit 2 of the flags gives dataModel, which is assigned directly, so a cleared
                    // bit sets it to false.
                    con.dataModel=(modelFlags&2)!=0?true:false;
                    con.modelConnectionId=modelConnectionID;
                    break;
                }
                // The int and the string are read and dropped.
                case 2111:
                    r.readInt();
                    r.readString();
                    break;
                // The int and the string are read and dropped.
                case 2113:
                    r.readInt();
                    r.readString();
                    break;
                // The int and the byte are read and dropped.
                case 2115:
                    r.readInt();
                    r.readByte();
                    break;
                case 2116:
                    r.readInt();
                    // Unlike the XML path, the source name is read as a nullable string, so it can
                    // be stored as null.
                    con.rangeSourceName=r.readNullableString();
                    break;
                default:
                    // Record types not listed above are only reported through printRecordId and
                    // change no connection.
                    r.printRecordId(recordType);
            }
       }
    }
}
