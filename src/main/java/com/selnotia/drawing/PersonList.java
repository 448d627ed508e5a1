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

	/**
	 * Adds the person of the given id, or replaces the one of that id.
	 */
	public void addEntry(String displayName, String id, String userId, String providerId) {
		Person person = new Person();
		person.displayName = displayName;
		person.id = id;
		person.userId = userId;
		person.providerId = providerId;
		persons.put(id, person);
	}

	public Person getEntry(String id) {
		return persons.get(id);
	}
}
