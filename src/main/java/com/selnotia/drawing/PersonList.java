package com.selnotia.drawing;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The authors of the workbook's threaded comments, by their id, in the order they were added.
 */
public class PersonList {
	private final LinkedHashMap<String, Person> persons = new LinkedHashMap<String, Person>();

	public int count() {
		return persons.size();
	}

	/**
	 * The ids of the persons.
	 */
	public Iterator keys() {
		return persons.keySet().iterator();
	}

	public Person getEntry(String id) {
		return persons.get(id);
	}
}
