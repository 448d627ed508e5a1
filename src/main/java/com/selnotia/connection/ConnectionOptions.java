/*
 * Holds options shared by ODBC and OLE DB connections; the defaults here (no background refresh,
 * interval 0, integrated credentials) are exactly the values the XML writer omits.
 */
package com.selnotia.connection;

public class ConnectionOptions 
{
    public String connectionString;
    public String command;
    public boolean refreshOnLoad;
    public CommandSourceType commandType;
    public boolean backgroundRefresh=false;
    public int refreshInterval =0;
    public boolean savePassword;
    public boolean onlyUseConnectionFile;
    public boolean refreshEnabled=true;
    public CredentialsMethod credentials= CredentialsMethod.integrated;
}
