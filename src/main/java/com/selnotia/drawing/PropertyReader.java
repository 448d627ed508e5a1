package com.selnotia.drawing;

import java.util.HashMap;

/**
 * The properties of a drawing object, each kept under its numeric id. A property that was never
 * set reads as 0, false or null.
 */
public class PropertyReader
{
	private final HashMap<Short, Object> values;

	public PropertyReader()
	{
		this(new HashMap<Short, Object>());
	}

	/**
	 * Reads and writes the properties kept in values, which it shares.
	 */
	public PropertyReader(HashMap<Short, Object> values)
	{
		this.values = values;
	}

	public boolean contains(short id)
	{
		return values.containsKey(id);
	}

	public void remove(short id)
	{
		values.remove(id);
	}

	public int getInt(short id)
	{
		Object value = values.get(id);
		return value instanceof Number ? ((Number) value).intValue() : (value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : 0);
	}

	public void setInt(short id, int value)
	{
		values.put(id, Integer.valueOf(value));
	}

	public void putInt(short id, int value)
	{
		setInt(id, value);
	}

	public double getDouble(short id)
	{
		Object value = values.get(id);
		return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
	}

	public void setDouble(short id, double value)
	{
		values.put(id, Double.valueOf(value));
	}

	public boolean getBoolean(short id)
	{
		Object value = values.get(id);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : (value instanceof Number && ((Number) value).intValue() != 0);
	}

	public void setBoolean(short id, boolean value)
	{
		values.put(id, Boolean.valueOf(value));
	}

	public String getString(short id)
	{
		Object value = values.get(id);
		return value != null ? value.toString() : null;
	}

	public void setString(short id, String value)
	{
		values.put(id, value);
	}
}
