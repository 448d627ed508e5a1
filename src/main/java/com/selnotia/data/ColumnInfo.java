package com.selnotia.data;

/**
 * The description of one column of a query result.
 */
public class ColumnInfo
{
	private final String label;
	private final String tableName;
	private final String columnName;
	private final String columnLabel;
	private final String schemaName;
	private final String catalogName;
	/** The JDBC type, one of java.sql.Types. */
	private final int type;
	private final int displaySize;
	private final int precision;
	private final int scale;
	private final int format;

	public ColumnInfo(String label, String tableName, String columnName, String columnLabel, String schemaName,
		String catalogName, int type, int displaySize, int precision, int scale, int format)
	{
		this.label = label;
		this.tableName = tableName;
		this.columnName = columnName;
		this.columnLabel = columnLabel;
		this.schemaName = schemaName;
		this.catalogName = catalogName;
		this.type = type;
		this.displaySize = displaySize;
		this.precision = precision;
		this.scale = scale;
		this.format = format;
	}

	/** The name of the column, made unique among the columns of the result. */
	public String getLabel()
	{
		return this.label;
	}

	public String getTableName()
	{
		return this.tableName;
	}

	public String getColumnName()
	{
		return this.columnName;
	}

	public String getColumnLabel()
	{
		return this.columnLabel;
	}

	public String getSchemaName()
	{
		return this.schemaName;
	}

	public String getCatalogName()
	{
		return this.catalogName;
	}

	public int getType()
	{
		return this.type;
	}

	public int getDisplaySize()
	{
		return this.displaySize;
	}

	public int getPrecision()
	{
		return this.precision;
	}

	public int getScale()
	{
		return this.scale;
	}

	/** The number format of the column; -1 for none. */
	public int getFormat()
	{
		return this.format;
	}
}
