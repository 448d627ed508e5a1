package com.selnotia.data;

import com.selnotia.util.XlsException;

import java.sql.SQLException;

/**
 * A source of rows read one after another.
 */
public interface RowSource
{
	/**
	 * Moves to the next row; false when there is none.
	 */
	boolean next() throws SQLException, XlsException;
}
