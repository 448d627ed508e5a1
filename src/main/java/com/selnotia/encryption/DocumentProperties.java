package com.selnotia.encryption;

import com.selnotia.k.PropertyKey;

/**
 * The built-in document properties together with the extended application properties of an
 * OOXML package (docProps/app.xml) that have no property code.
 */
public class DocumentProperties extends com.selnotia.k.DocumentProperties {
	public int docSecurity;
	public boolean scaleCrop;
	/**
	 * The values of the HeadingPairs vector: names followed by counts.
	 */
	public String[] headingPairs;
	public String[] titlesOfParts;
	public boolean linksUpToDate;
	public boolean sharedDoc;
	public boolean hyperlinksChanged;
	public String appVersion;

	public void setNoteCount(int value) {
		getOrCreateProperty(PropertyKey.NoteCount).setIntValue(value);
	}

	public void setPresentationFormat(String value) {
		setPresentationTarget(value);
	}

	public void setTotalEditingTime(int value) {
		setEditTime(value);
	}
}
