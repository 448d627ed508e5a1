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

	public void read(PropertyValue props) {
		setLabel(props.getValue().toString());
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

	public Date getDate() {
		if (valueType != VariantType.DateTime){
			
		}
		return (Date) value;
	}

	public void setDate(Date value) {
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

	public int getInt32() {
		if (valueType != VariantType.Int32){
			
		}
		return (Integer) value;
	}

	public void setInt32(int value) {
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

	public String getValueString() {
		return value.toString();
	}

	public void setString(String value) {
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
