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
	public RowMetaData getMetaData()
	{
		return this.results.getMetaData();
	}

	/**
	 * The value of column (from 0) in the current row, typed as JDBC reads it.
	 */
	@Override
	public CellValue getValue(int column)
	{
		try {
			Object value = this.results.getResultSet().getObject(column + 1);
			if (value == null)
				return CellValue.ofNull();
			if (value instanceof Boolean)
				return CellValue.ofBoolean((Boolean) value);
			if (value instanceof java.math.BigDecimal)
				return CellValue.ofDecimal((java.math.BigDecimal) value);
			if (value instanceof Number)
				return CellValue.ofDouble(((Number) value).doubleValue());
			if (value instanceof java.util.Date)
				return CellValue.ofDate((java.util.Date) value);
			return CellValue.ofString(value.toString());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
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
