/*
 * Public fields hold a connection's name, state, driver, link type, server, database, provider,
 * bytes and SQL; construction sets none.
 */
package com.selnotia.rules;

import com.selnotia.spreadsheet.SheetImpl;

public class ConnectionInfo
{
	public int index;
	public String name;
	public boolean enabled;
	public String driver;
	public OleLinkType embedType;
	public String server;
	public String database;
	public String provider;
	public byte[] data;
	public String sql;

	public ConnectionInfo(SheetImpl sheet)
	{
	}

}
