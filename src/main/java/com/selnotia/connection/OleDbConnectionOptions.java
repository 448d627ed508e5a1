/*
 * OLE DB options that keep a reference to their owning connection.
 */
package com.selnotia.connection;

public class OleDbConnectionOptions extends ConnectionOptions
{
    public Connection connection;
    public OleDbConnectionOptions(Connection connection)
    {
        this.connection=connection;
    }    
}
