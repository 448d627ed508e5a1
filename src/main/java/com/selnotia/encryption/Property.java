package com.selnotia.encryption;

import com.selnotia.k.PropertyKey;

import java.io.IOException;
import java.util.Date;

/**
 * A document property: a name or property code, and a typed value.
 */
public class Property {

	private boolean hasLabel;
	private String label;
	private PropertyKey type;
	private String name;
	private Object value;
	public String prefix;
	public String namespace;

	private VariantType valueType;

	public Property() {
	}

	public Property(PropertyKey type, Object value) {
		this.type = type;
		this.value = value;
	}

	public Property(PropertyValue pv, boolean safe) {
		name = pv.getName();
		if (name == null) {
			if (safe) {
				type = PropertyKey.fromCode(pv.getPropertyId());
			} else {
				type = PropertyKey.fromCode(pv.getPropertyId() + 1000 - 2);
			}
		}
		value = pv.getValue();
		valueType = pv.getType();
	}

	/**
	 * Takes the name, or else the key, and the value of an entry of a property section: ids of the
	 * summary section (safe true) are the key codes, those of the document summary section are
	 * shifted by 998.
	 */
	public Property(com.selnotia.k.PropertyValue pv, boolean safe) {
		name = pv.getName();
		if (name == null)
			type = PropertyKey.fromCode(safe ? pv.getPropertyId() : pv.getPropertyId() + 1000 - 2);
		value = pv.getValue();
		valueType = pv.getType();
	}

	public Property(String name, Object value) {
		this.name = name;
		setValue(value);
	}

	public Property(String name, String prefix, String namespace) {
		this.name = name;
		this.prefix = prefix;
		this.namespace = namespace;
	}

	private void inferValueType() {
		if (value instanceof String) {
			valueType = VariantType.AsciiString;
		} else if (value instanceof Double) {
			valueType = VariantType.Double;
		} else if (value instanceof Integer) {
			valueType = VariantType.Int;
		} else if (value instanceof Boolean) {
			valueType = VariantType.Bool;
		} else if (value instanceof Date) {
			valueType = VariantType.DateTime;
		} else if (value instanceof Object[]) {
			valueType = VariantType.ObjectArray;
		} else if (value instanceof String[]) {
			valueType = VariantType.StringArray;
		} else if (value instanceof byte[]) {
			valueType = VariantType.Blob;
		}
	}

	public boolean write(PropertyValue props, int offset) throws IOException {
		if (value == null)
			return false;
		if (isUnnamed()) {
			boolean safe = false;
			int _id = type.code;
			if (_id < 1000) {
				safe = true;
			} else {
				_id -= 1000;
				_id += 2;
			}
			props.setPropertyId(_id);
		} else {
			props.setPropertyId(offset);
		}

		return props.assignValue(value, valueType);
	}

	/**
	 * Fills an entry of a property section with this property's id and value: a named property
	 * takes offset, a built-in one its section id. False when there is no value to write.
	 */
	public boolean write(com.selnotia.k.PropertyValue props, int offset) throws IOException {
		if (isUnnamed())
			props.setId(type.code < 1000 ? type.code : type.code - 1000 + 2);
		else
			props.setId(offset);
		return value != null && props.setTypedValue(value, valueType);
	}

	public void read(PropertyValue props) {
		setLabel(props.getValue().toString());
	}

	/**
	 * A flagged entry of the same id carries the label of this property.
	 */
	public void read(com.selnotia.k.PropertyValue props) {
		setLabel(String.valueOf(props.getValue()));
	}

	public double getDouble() {
		if (valueType != VariantType.Double){
			
		}
		return (Double) value;
	}

	public void setDouble(double value) {
		valueType = VariantType.Double;
		this.value = value;
	}

	public int getInt() {
		if (valueType != VariantType.Int){
			
		}
		return (Integer) value;
	}

	public void setInt(int value) {
		valueType = VariantType.Int;
		this.value = value;
	}

	public Date getDateValue() {
		if (valueType != VariantType.DateTime){
			
		}
		return (Date) value;
	}

	public void setDateValue(Date value) {
		valueType = VariantType.DateTime;
		this.value = value;
	}

	public boolean getBool() {
		if (valueType != VariantType.Bool){
			
		}
		return (Boolean) value;
	}

	public void setBool(boolean value) {
		valueType = VariantType.Bool;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getIntValue() {
		if (valueType != VariantType.Int32){
			
		}
		return (Integer) value;
	}

	public void setIntValue(int value) {
		valueType = VariantType.Int32;
		this.value = value;
	}

	public boolean isUnnamed() {
		return name == null;
	}

	public void setLabel(String label) {
		this.label = label;
		hasLabel = true;
	}

	// Gets the string that identifies the property: its name, else its code.
	public String getKey() {
		if (name != null)
			return name;
		else if (type != null)
			return type.toString();
		else
			return null;
	}

	public PropertyKey getType() {
		return type;
	}

	public VariantType getValueType() {
		return valueType;
	}

	public void setValueType(VariantType valueType) {
		this.valueType = valueType;
	}

	public String getStringValue() {
		return value == null ? null : value.toString();
	}

	public void setStringValue(String value) {
		valueType = VariantType.String;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
		inferValueType();
	}
}
