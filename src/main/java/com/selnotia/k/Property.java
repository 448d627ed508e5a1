package com.selnotia.k;

import com.selnotia.encryption.VariantType;

import java.io.IOException;
import java.util.Date;

/**
 * A document property: a built-in key or a name, and a typed value.
 */
public class Property
{
	private PropertyKey key;
	private String name;
	private String label;
	private Object value;
	private VariantType valueType;

	public Property(PropertyKey key, Object value)
	{
		this.key = key;
		this.value = value;
	}

	/**
	 * Takes the name, or else the key, and the value of an entry read from a section. Ids of the
	 * summary section (summary true) are the key codes; ids of the document summary section are
	 * shifted by 998.
	 */
	public Property(PropertyValue entry, boolean summary)
	{
		this.name = entry.getName();
		if (this.name == null)
			this.key = PropertyKey.fromCode(summary ? entry.getPropertyId() : entry.getPropertyId() + 1000 - 2);
		this.value = entry.getValue();
		this.valueType = entry.getType();
	}

	public PropertyKey getIdKey()
	{
		return this.key;
	}

	public String getNameKey()
	{
		return this.name;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLabel()
	{
		return this.label;
	}

	/**
	 * A flagged entry of the same id carries the label of this property.
	 */
	public void mergeFrom(PropertyValue entry)
	{
		this.label = String.valueOf(entry.getValue());
	}

	/**
	 * Fills entry with this property's id and value. A named property takes id; a built-in one
	 * takes its section id.
	 */
	public void fillEntry(PropertyValue entry, int id) throws IOException
	{
		if (this.name == null && this.key != null)
			entry.setId(this.key.code < 1000 ? this.key.code : this.key.code - 1000 + 2);
		else
			entry.setId(id);
		if (this.value != null)
			entry.setTypedValue(this.value, this.valueType);
	}

	public Object getValue()
	{
		return this.value;
	}

	public String getStringValue()
	{
		return this.value == null ? null : this.value.toString();
	}

	public void setStringValue(String value)
	{
		this.value = value;
		this.valueType = VariantType.String;
	}

	/**
	 * Integer.MIN_VALUE when the value is not a number.
	 */
	public int getIntValue()
	{
		return this.value instanceof Number ? ((Number) this.value).intValue() : Integer.MIN_VALUE;
	}

	public void setIntValue(int value)
	{
		this.value = Integer.valueOf(value);
		this.valueType = VariantType.Int32;
	}

	public Date getDateValue()
	{
		return this.value instanceof Date ? (Date) this.value : null;
	}

	public void setDateValue(Date value)
	{
		this.value = value;
		this.valueType = VariantType.DateTime;
	}
}
