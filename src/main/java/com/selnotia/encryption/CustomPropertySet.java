package com.selnotia.encryption;

import com.selnotia.DocumentCustomProperties;
import com.selnotia.util.Uuid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * A set of custom document properties, kept by name.
 */
public class CustomPropertySet implements DocumentCustomProperties{
	private String formatIdPrimary = "D5CDD505-2E9C-101B-9397-08002B2CF9AE";
	private String formatIdSecondary = "D5CDD502-2E9C-101B-9397-08002B2CF9AE";

	private Hashtable propertiesByName;
	private ArrayList propertyList = new ArrayList();

	public CustomPropertySet() {
		propertiesByName = new Hashtable();
		try {
			guidHelper = new Uuid(formatIdPrimary);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * <p>
	 * AddProperty - Adds a property with the given name and no value to the
	 * property container.
	 * </p>
	 * 
	 * @param strName
	 *            name of the property
	 * @return new property
	 */
	public Property addProperty(String strName) {
		Property p = new Property(strName, null);
		propertiesByName.put(strName, p);
		propertyList.add(p);
		return p;
	}

	/**
	 * <p>
	 * AddProperty - Adds a property with the given name, prefix and namespace
	 * to the property container. A null name is replaced by the namespace.
	 * </p>
	 * 
	 * @param strName
	 *            name of the property
	 * @param strPrefix
	 *            prefix string of the property
	 * @param strNamespace
	 *            namespace string of the property
	 * @return new property
	 */
	public Property addProperty(String strName, String strPrefix,
			String strNamespace) {
		if (strName == null)
			strName = strNamespace;
		Property p = new Property(strName, strPrefix, strNamespace);
		propertiesByName.put(strName, p);
		propertyList.add(p);
		return p;
	}

	public Property getProperty(int nInd) {
		return (Property) propertiesByName.values().toArray()[nInd];
	}

	/**
	 * The property of the given name, or null.
	 */
	public Property getProperty(String strName) {
		return (Property) propertiesByName.get(strName);
	}

	/**
	 * <p>
	 * Loads the properties of those entries of the given CompoundFile whose
	 * stream matches the format id of this set. Errors are ignored.
	 * </p>
	 * 
	 * @param compoundFile
	 *            the file to read
	 */
	public void loadProperties(CompoundFile compoundFile) {
		List pse = compoundFile.getEntries();
		PropertySet ps = null;
		int nSize = pse.size();
		int i = 0;
		try {
			new Uuid(formatIdSecondary);
			for (; i < nSize; i++) {
				ps = (PropertySet) pse.get(i);
				if (ps.getStream().sameAs(guidHelper)) {
					PropertyLoader.load(ps, propertiesByName, propertyList, true, false);
				}
			}
		} catch (Exception e) {
		}
	}

	public Uuid guidHelper;

	/**
	 * <p>
	 * ReadEntry - Loads the properties of the given <code>PropertySet</code>.
	 * </p>
	 * 
	 * @param ps
	 *            The <code>PropertySet</code> to read into this CustomPropertySet.
	 */
	public void readEntry(PropertySet ps) throws IOException {
		PropertyLoader.load(ps, propertiesByName);
	}

	public int getPropertyCount() {
		return propertiesByName.size();
	}

	public Enumeration getPropsKeys() {
		return propertiesByName.keys();
	}

	public Object getPropertyValue(String strName) {
		Property p = (Property) propertiesByName.get(strName);
		if (p == null)
			return null;
		return p.getValue();
	}

	public void setPropertyValue(String strName, Object objValue) {
		Property p = (Property) propertiesByName.get(strName);
		if (p == null) {
			p = new Property(strName, null);
			propertiesByName.put(strName, p);
		}
		p.setValue(objValue);
	}
}
