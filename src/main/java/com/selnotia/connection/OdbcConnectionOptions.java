/*
 * ODBC options that keep a reference to their owning connection.
 */
package com.selnotia.connection;

public class OdbcConnectionOptions extends ConnectionOptions
{
    public Connection connection;
    public OdbcConnectionOptions(Connection connection)
    {
        this.connection=connection;
    }     
}
