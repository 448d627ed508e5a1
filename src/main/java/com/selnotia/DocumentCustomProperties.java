package com.selnotia;

/**
 * The custom properties of a workbook document, kept by name.
 */
public interface DocumentCustomProperties
{
	int getPropertyCount();

	/**
	 * The value of the named property, or null.
	 */
	Object getPropertyValue(String name);

	/**
	 * Sets the value of the named property, adding the property where it is missing.
	 */
	void setPropertyValue(String name, Object value);
}
