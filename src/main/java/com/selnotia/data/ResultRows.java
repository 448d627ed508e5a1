package com.selnotia.data;

import com.selnotia.util.XlsException;

import java.sql.SQLException;

/**
 * The rows of a JDBC result set. The result set is closed when the last row was read.
 */
public class ResultRows implements RowSource
{
	private final SXQuery.ResultSet results;

	public ResultRows(SXQuery.ResultSet results)
	{
		this.results = results;
	}

	public SXQuery.ResultSet getResults()
	{
		return this.results;
	}

	@Override
	public boolean next() throws SQLException, XlsException
	{
		java.sql.ResultSet rs = this.results.getResultSet();
		if (rs != null && rs.next())
			return true;
		this.results.finish();
		return false;
	}
}
