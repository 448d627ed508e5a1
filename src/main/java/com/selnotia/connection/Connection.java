/*
 * Plain data holder for one workbook connection, read field by field by ConnectionXmlWriter; type
 * decides whether odbcOptions or oleDbOptions supplies the shared options, and nullable fields
 * such as sourceFile, olapOptions, textOptions or parameters decide which optional output appears.
 */
package com.selnotia.connection;

public class Connection 
{
   public int id;
   public String name;
   public String description;
   public ConnectionType type;
   public OleDbConnectionOptions oleDbOptions;
   public OdbcConnectionOptions odbcOptions;
   public int refreshedVersion;
   public String tag;
   public boolean deleted;
   public boolean enabled;
   public String sourceFile;
   public String odcFile;
   public boolean xml;
   public String url;
   public ParameterList parameters;
   public boolean sourceData;
   public boolean htmlTables;
   public TextFormatMode htmlFormat;
   public OlapOptions olapOptions;
   public TextImportOptions textOptions;
   public boolean dataModel;
   public String modelConnectionId;
   public String rangeSourceName;
}
