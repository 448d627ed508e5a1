package com.selnotia.data;

import com.selnotia.util.XlsException;

import java.sql.SQLException;

/**
 * A source of rows read one after another; as a row it gives the values of the current one.
 */
public interface RowSource extends CredentialsMethod
{
	/**
	 * Moves to the next row; false when there is none.
	 */
	boolean next() throws SQLException, XlsException;
}
