package com.selnotia.k;

import com.selnotia.DocumentBuiltInProperties;
import com.selnotia.encryption.Property;
import com.selnotia.util.Uuid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/*
 * Built-in document properties, kept in two tables: the document summary
 * properties and the user properties, read from and written to property
 * sections.
 */
public class DocumentProperties implements DocumentBuiltInProperties {
	/**
	 * readSections compares each section's stream id with these two format ids to decide which
	 * table receives that section's properties.
	 */
	public Uuid docSummaryFormatId;
	public Uuid userDefinedFormatId;
	/**
	 * Property objects keyed by Integer property code. This table holds codes of 1000 and above,
	 * plus every entry of a section matching docSummaryFormatId.
	 */
	private Hashtable docSummaryProps;
	/**
	 * Holds codes below 1000, plus every entry of a section matching userDefinedFormatId; a named
	 * entry without a type is keyed by its name string instead.
	 */
	private Hashtable userProps;
	/**
	 * Each Property created by getOrCreateProperty, and each one collectProperties adds under a
	 * new key, in creation order. When a table entry is replaced under an existing key, this list
	 * keeps the first object.
	 */
	private ArrayList allProps = new ArrayList();
	public Integer numberValue;
	public Boolean firstFlag;
	public Boolean secondFlag;
	public Boolean thirdFlag;
	public Boolean fourthFlag;
	public String firstText;
	public String secondText;
	public String thirdText;

	/**
	 * Both tables start empty, so hasProperties stays false until a setter or readSections adds an
	 * entry. If parsing a Uuid throws, the stack trace is printed and the construction still
	 * completes.
	 */
	public DocumentProperties() {
		docSummaryProps = new Hashtable();
		userProps = new Hashtable();
		try {
			docSummaryFormatId = new Uuid("D5CDD502-2E9C-101B-9397-08002B2CF9AE");
			userDefinedFormatId = new Uuid("F29F85E0-4FF9-1068-AB91-08002B27B3D9");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Counts only the two tables, not allProps; one entry in either table is enough to return
	 * true.
	 */
	public boolean hasProperties() {
		return (docSummaryProps.size() > 0 || userProps.size() > 0);
	}

	/**
	 * Only the key's presence in the table counts, so a key created by a setter with a null value
	 * still reports true.
	 */
	public boolean hasProperty(PropertyKey intId) {
		PropertyKey id = PropertyKey.fromCode(intId.code);
		Hashtable propertyTable = getPropertyTable(intId);
		return propertyTable.containsKey(id.code);
	}

	/**
	 * Chooses the table by code range alone. For example, a code of 1002 selects docSummaryProps
	 * and a code of 5 selects userProps. hasProperty, storeProperty and getOrCreateProperty all
	 * route through here, so they always agree on the table for a key.
	 */
	private Hashtable getPropertyTable(PropertyKey intId) {
		int secCode = 0;
		PropertyKey id = PropertyKey.fromCode(intId.code);
		int propertyId = id.code;
		if (propertyId >= 1000) {
			secCode = 0;
			propertyId -= 998;
		} else {
			secCode = 1;
		}

		Hashtable propertyTable = null;
		if (secCode == 0) {
			propertyTable = docSummaryProps;
		} else {
			propertyTable = userProps;
		}
		return propertyTable;
	}

	/**
	 * Puts prop under its type's code in the table getPropertyTable picks for that code, replacing
	 * any entry with the same code; the section argument plays no part in where it goes.
	 */
	protected void storeProperty(int section, Property prop) {
		PropertyKey key = PropertyKey.fromCode(prop.getType().code);
		Hashtable tab = getPropertyTable(key);
		tab.put(key.code, prop);
	}

	/**
	 * On the first request for a key, this makes a Property with a null value, appends it to
	 * allProps and stores it, so later calls return that same object. Otherwise the stored object
	 * is returned, cast to Property.
	 */
	public Property getOrCreateProperty(PropertyKey key) {
		PropertyKey id = PropertyKey.fromCode(key.code);
		Hashtable t = getPropertyTable(key);
		if (t.containsKey(id.code) == false) {
			Property prop = new Property(PropertyKey.fromCode(key.code), null);
			allProps.add(prop);

			storeProperty(0, prop);
			return prop;
		}

		return (Property) t.get(id.code);
	}

	/**
	 * <p>
	 * Convenience method returning the <i>Application Name</i> property.
	 * </p>
	 * 
	 * @return Value of the property or <code>null</code> if the property is not
	 *         available.
	 */
	@Override
	public String getApplicationName() {
		// The presence check comes first so that reading a missing key returns null instead of
		// creating an empty entry through getOrCreateProperty.
		if (!hasProperty(PropertyKey.ApplicationName))
			return null;
		return getOrCreateProperty(PropertyKey.ApplicationName).getStringValue();
	}

	/**
	 * <p>
	 * Convenience method setting the <i>Application Name</i> property.
	 * </p>
	 * 
	 * @param value
	 *            Value to set
	 */
	@Override
	public void setApplicationName(String value) {
		// The value is set on the Property held in the table itself, so no separate store step is
		// needed after the call.
		getOrCreateProperty(PropertyKey.ApplicationName).setStringValue(value);
	}

	/**
	 * <p>
	 * Convenience method returning the <i>Author</i> property.
	 * </p>
	 * 
	 * @return Value of the property or <code>null</code> if the property is not
	 *         available.
	 */
	@Override
	public String getAuthor() {
		if (!hasProperty(PropertyKey.Author))
			return null;
		return getOrCreateProperty(PropertyKey.Author).getStringValue();
	}

	@Override
	public void setAuthor(String author) {
		getOrCreateProperty(PropertyKey.Author).setStringValue(author);
	}

	@Override
	public int getByteCount() {
		// A missing count is reported as Integer.MIN_VALUE, so a caller can tell it apart from a
		// stored zero.
		if (!hasProperty(PropertyKey.ByteCount))
			return Integer.MIN_VALUE;
		return getOrCreateProperty(PropertyKey.ByteCount).getIntValue();
	}

	@Override
	public void setByteCount(int count) {
		getOrCreateProperty(PropertyKey.ByteCount).setIntValue(count);
	}

	@Override
	public String getCategory() {
		if (!hasProperty(PropertyKey.Category))
			return null;
		return getOrCreateProperty(PropertyKey.Category).getStringValue();
	}

	@Override
	public void setCategory(String category) {
		getOrCreateProperty(PropertyKey.Category).setStringValue(category);
	}

	@Override
	public int getCharCount() {
		if (!hasProperty(PropertyKey.CharCount))
			return Integer.MIN_VALUE;
		return getOrCreateProperty(PropertyKey.CharCount).getIntValue();
	}

	@Override
	public void setCharCount(int count) {
		getOrCreateProperty(PropertyKey.CharCount).setIntValue(count);
	}

	@Override
	public String getComments() {
		if (!hasProperty(PropertyKey.Comments))
			return null;
		return getOrCreateProperty(PropertyKey.Comments).getStringValue();
	}

	@Override
	public void setComments(String comments) {
		getOrCreateProperty(PropertyKey.Comments).setStringValue(comments);
	}

	@Override
	public String getCompany() {
		if (!hasProperty(PropertyKey.Company))
			return null;
		return getOrCreateProperty(PropertyKey.Company).getStringValue();
	}

	@Override
	public void setCompany(String company) {
		getOrCreateProperty(PropertyKey.Company).setStringValue(company);
	}

	@Override
	public Date getCreationDate() {
		if (!hasProperty(PropertyKey.CreationDate)) {
			// A missing date comes back as the current time, not null, so only hasProperty can
			// tell it apart from a stored date.
			return new Date();
		}
		return getOrCreateProperty(PropertyKey.CreationDate).getDateValue();
	}

	@Override
	public void setCreationDate(Date date) {
		getOrCreateProperty(PropertyKey.CreationDate).setDateValue(date);
	}

	/**
	 * Specifies the total editing time for a document.
	 * 
	 * @return edit time
	 */
	public int getEditTime() {
		// Follows the same pattern as the other counts: Integer.MIN_VALUE when absent, otherwise
		// the stored int.
		if (!hasProperty(PropertyKey.EditTime))
			return Integer.MIN_VALUE;
		return getOrCreateProperty(PropertyKey.EditTime).getIntValue();
	}

	/**
	 * Specifies the total editing time for a document.
	 * 
	 * @param value
	 *            edit time
	 */
	public void setEditTime(int value) {
		getOrCreateProperty(PropertyKey.EditTime).setIntValue(value);
	}

	/**
	 * Specifies the hidden count for a document.
	 * 
	 * @return hidden count
	 */
	@Override
	public int getHiddenCount() {
		if (!hasProperty(PropertyKey.HiddenCount)) {
			return Integer.MIN_VALUE;
		}
		return getOrCreateProperty(PropertyKey.HiddenCount).getIntValue();
	}

	/**
	 * Specifies the hidden count for a document.
	 * 
	 * @param value
	 *            hidden count
	 */
	@Override
	public void setHiddenCount(int value) {
		getOrCreateProperty(PropertyKey.HiddenCount).setIntValue(value);
	}

	@Override
	public String getKeywords() {
		if (!hasProperty(PropertyKey.Keywords))
			return null;
		return getOrCreateProperty(PropertyKey.Keywords).getStringValue();
	}

	@Override
	public void setKeywords(String keywords) {
		getOrCreateProperty(PropertyKey.Keywords).setStringValue(keywords);
	}

	@Override
	public String getLastAuthor() {
		if (!hasProperty(PropertyKey.LastAuthor))
			return null;
		return getOrCreateProperty(PropertyKey.LastAuthor).getStringValue();
	}

	@Override
	public void setLastAuthor(String author) {
		getOrCreateProperty(PropertyKey.LastAuthor).setStringValue(author);
	}

	@Override
	public Date getLastPrinted() {
		if (!hasProperty(PropertyKey.LastPrinted)) {
			return new Date();
		}
		return getOrCreateProperty(PropertyKey.LastPrinted).getDateValue();
	}

	@Override
	public void setLastPrinted(Date date) {
		getOrCreateProperty(PropertyKey.LastPrinted).setDateValue(date);
	}

	@Override
	public Date getLastSaveDate() {
		if (!hasProperty(PropertyKey.LastSaveDate)) {
			return new Date();
		}
		return getOrCreateProperty(PropertyKey.LastSaveDate).getDateValue();
	}

	@Override
	public void setLastSaveDate(Date date) {
		getOrCreateProperty(PropertyKey.LastSaveDate).setDateValue(date);
	}

	@Override
	public int getLineCount() {
		if (!hasProperty(PropertyKey.LineCount))
			return Integer.MIN_VALUE;
		return getOrCreateProperty(PropertyKey.LineCount).getIntValue();
	}

	@Override
	public void setLineCount(int count) {
		getOrCreateProperty(PropertyKey.LineCount).setIntValue(count);
	}

	@Override
	public String getManager() {
		if (!hasProperty(PropertyKey.Manager))
			return null;
		return getOrCreateProperty(PropertyKey.Manager).getStringValue();
	}

	@Override
	public void setManager(String manager) {
		getOrCreateProperty(PropertyKey.Manager).setStringValue(manager);
	}

	/**
	 * Returns the count of multimedia clips in the document
	 * 
	 * @return number of multimedia clips
	 */
	public int getMultimediaClipCount() {
		if (!hasProperty(PropertyKey.MultimediaClipCount)) {
			return Integer.MIN_VALUE;
		}
		return getOrCreateProperty(PropertyKey.MultimediaClipCount).getIntValue();
	}

	/**
	 * Sets the count of multimedia clips in the document
	 * 
	 * @param value
	 *            number of multimedia clips
	 */
	public void setMultimediaClipCount(int value) {
		getOrCreateProperty(PropertyKey.MultimediaClipCount).setIntValue(value);
	}

	/**
	 * Returns the count of pages in a document
	 * 
	 * @return page count
	 */
	public int getPageCount() {
		if (!hasProperty(PropertyKey.PageCount)) {
			return Integer.MIN_VALUE;
		}
		return getOrCreateProperty(PropertyKey.PageCount).getIntValue();
	}

	/**
	 * Sets the count of pages in a document
	 * 
	 * @param value
	 *            page count
	 */
	public void setPageCount(int value) {
		getOrCreateProperty(PropertyKey.PageCount).setIntValue(value);
	}

	/**
	 * Returns the count of paragraphs in a document
	 * 
	 * @return paragraph count
	 */
	public int getParagraphCount() {
		if (!hasProperty(PropertyKey.ParagraphCount)) {
			return Integer.MIN_VALUE;
		}
		return getOrCreateProperty(PropertyKey.ParagraphCount).getIntValue();
	}

	/**
	 * Sets the count of paragraphs in a document
	 * 
	 * @param value
	 *            paragraph count
	 */
	public void setParagraphCount(int value) {
		getOrCreateProperty(PropertyKey.ParagraphCount).setIntValue(value);
	}

	/**
	 * Returns the presentation target
	 * 
	 * @return presentation target
	 */
	public String getPresentationTarget() {
		// Returns null when absent, as the other text getters do.
		if (!hasProperty(PropertyKey.PresentationTarget)) {
			return null;
		}
		return getOrCreateProperty(PropertyKey.PresentationTarget).getStringValue();
	}

	/**
	 * Sets the presentation target
	 * 
	 * @param s
	 *            presentation target
	 */
	public void setPresentationTarget(String s) {
		getOrCreateProperty(PropertyKey.PresentationTarget).setStringValue(s);
	}

	/**
	 * Returns the count of slides in a document
	 * 
	 * @return slide count
	 */
	public int getSlideCount() {
		if (!hasProperty(PropertyKey.SlideCount)) {
			return Integer.MIN_VALUE;
		}
		return getOrCreateProperty(PropertyKey.SlideCount).getIntValue();
	}

	/**
	 * Sets the count of slides in a document
	 * 
	 * @param value
	 *            slide count
	 */
	public void setSlideCount(int value) {
		getOrCreateProperty(PropertyKey.SlideCount).setIntValue(value);
	}

	@Override
	public String getSubject() {
		if (!hasProperty(PropertyKey.Subject))
			return null;
		return getOrCreateProperty(PropertyKey.Subject).getStringValue();
	}

	@Override
	public void setSubject(String subject) {
		getOrCreateProperty(PropertyKey.Subject).setStringValue(subject);
	}

	@Override
	public String getTemplate() {
		if (!hasProperty(PropertyKey.Template))
			return null;
		return getOrCreateProperty(PropertyKey.Template).getStringValue();
	}

	@Override
	public void setTemplate(String template) {
		getOrCreateProperty(PropertyKey.Template).setStringValue(template);
	}

	@Override
	public String getTitle() {
		if (!hasProperty(PropertyKey.Title))
			return null;
		return getOrCreateProperty(PropertyKey.Title).getStringValue();
	}

	@Override
	public void setTitle(String title) {
		getOrCreateProperty(PropertyKey.Title).setStringValue(title);
	}

	@Override
	public int getWordCount() {
		if (!hasProperty(PropertyKey.WordCount))
			return Integer.MIN_VALUE;
		return getOrCreateProperty(PropertyKey.WordCount).getIntValue();
	}

	@Override
	public void setWordCount(int count) {
		getOrCreateProperty(PropertyKey.WordCount).setIntValue(count);
	}

	/**
	 * Copies a section's PropertyValue entries into table and props. An entry without the flag bit
	 * becomes a new Property built with isChinese, and one whose type and name are both null is
	 * dropped. An entry with the flag bit is instead read into the Property recorded in idProp
	 * under its id with the flag removed, so it has to come after the entry it extends.
	 */
	public static void collectProperties(PropertySection section, Hashtable table, List props, boolean isChinese, boolean storeById) {
		HashMap idProp = null;
		int id;

		if (!storeById) {
			idProp = new HashMap();
		}

		List sectProps;
		sectProps = section.getProperties();
		for (int j = 0, sectPropsCount = sectProps.size(); j < sectPropsCount; ++j) {
			PropertyValue pv = (PropertyValue) sectProps.get(j);
			if (pv.hasFlag()) {
				id = pv.getPropertyId();
				Property pp = (Property) idProp.get(id);
				pp.read(pv);
			} else {
				Property p = new Property(pv, isChinese);
				boolean isEmpty = p.getType() == null && p.getName() == null;
				if (!isEmpty) {
					// When storeById is set and a type exists, the key is the type's Integer code;
					// otherwise it is the name. For example, a named entry with no type is stored
					// under its name string.
					Object key = storeById && p.getType() != null ? (Object) p.getType().code : p.getName();
					id = pv.getId();
					if (!storeById) {
						idProp.put(id, p);
					}
					// A repeated key replaces the table entry, but props gains only the first
					// Property for that key, so the list never holds two entries for one key.
					boolean exists = table.containsKey(key);
					table.put(key, p);
					if (!exists)
						props.add(p);
				}
			}
		}
	}

	/**
	 * Sections matching neither format id are skipped. User sections are read with isChinese set
	 * and summary sections without it, and both are keyed by type code.
	 */
	public void readSections(PropertySet ps) throws IOException {
		List secs = ps.getSections();
		for (int i = 0, count = secs.size(); i < count; ++i) {
			PropertySection section = (PropertySection) secs.get(i);
			if (section.getStream().sameAs(userDefinedFormatId)) {
				collectProperties(section, userProps, allProps, true, true);
			} else if (section.getStream().sameAs(docSummaryFormatId)) {
				collectProperties(section, docSummaryProps, allProps, false, true);
			}
		}
	}

	/**
	 * The new entries are appended to each section's existing list, so sections that already hold
	 * values keep them and gain these.
	 */
	public void writeSections(PropertySection userSection, PropertySection docSummarySection) throws IOException {
		fillSection(userSection, userProps);
		fillSection(docSummarySection, docSummaryProps);
	}

	/**
	 * Ids start at 2 because PropertySection treats ids 0 and 1 as its dictionary and its own
	 * extra entry. Ids follow the Hashtable's iteration order, not the property key; three
	 * properties, for example, get ids 2, 3 and 4 in whatever order values() yields them.
	 */
	public static void fillSection(PropertySection section, Hashtable props) throws IOException {
		Collection coll = props.values();
		int i = 2;
		for (Iterator<Property> it = coll.iterator(); it.hasNext();) {
			Property curProp = it.next();
			PropertyValue pv = buildEntry(curProp, i);
			section.getProperties().add(pv);
			++i;
		}
	}

	/**
	 * The name is copied after Property.write so that PropertySection.write can collect it into
	 * the id-0 dictionary.
	 */
	private static PropertyValue buildEntry(Property prop, int id) throws IOException {
		PropertyValue pv = new PropertyValue();
		prop.write(pv, id);
		if (prop.getName() != null) {
			pv.setName(prop.getName());
		}
		return pv;
	}
}
