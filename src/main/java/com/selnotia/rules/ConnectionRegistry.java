/*
 * Creates connections of a requested type, gives ODBC and OLE DB connections an options object
 * that refers back to the new connection, and keeps every created connection in a list in creation
 * order.
 */
package com.selnotia.rules;

import com.selnotia.connection.Connection;
import com.selnotia.connection.ConnectionType;
import com.selnotia.connection.OdbcConnectionOptions;
import com.selnotia.connection.OleDbConnectionOptions;

import java.util.ArrayList;
import java.util.List;

public class ConnectionRegistry
{

	List<Connection> connections = new ArrayList<Connection>();

	public Connection createConnection(ConnectionType type)
	{
		Connection connection = new Connection();
		connection.type = type;
		// Any other type gets no options object, so both option fields stay unset.
		if (type == ConnectionType.ConnectionTypeODBC)
		{
			connection.odbcOptions = new OdbcConnectionOptions(connection);
		}
		else if (type == ConnectionType.ConnectionTypeOLEDB)
		{
			connection.oleDbOptions = new OleDbConnectionOptions(connection);
		}
		connections.add(connection);
		return connection;
	}

	public Connection addConnection(ConnectionType type)
	{
		// Same as createConnection, so the new connection is also added to the list.
		return createConnection(type);
	}

	public List<Connection> getConnections()
	{
		// Both getters return the live list, so changes made through it change the registry.
		return connections;
	}

	public List<Connection> getItems()
	{
		return connections;
	}

}
