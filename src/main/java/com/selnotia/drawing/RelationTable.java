package com.selnotia.drawing;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Collection of {@link RelationEntry} instances keyed by part name.
 *
 * @see RelationEntry
 */
public class RelationTable {
	/** Entries stored by part name key. */
	private Hashtable<String, RelationEntry> entries = new Hashtable<>();

	/**
	 * Adds a relationship entry to the table, keyed by its part name.
	 *
	 * @param relType the relationship type
	 * @param partName the entry key
	 * @param targetPath the target path
	 * @param rawValue the raw value string
	 */
	public void addEntry(String relType, String partName, String targetPath, String rawValue) {
		RelationEntry rel = new RelationEntry(relType, partName, targetPath, rawValue);
		// An entry with the same partName is replaced. Hashtable rejects null keys, so a null
		// partName throws NullPointerException.
		entries.put(partName, rel);
	}

	/**
	 * Looks up a relationship entry by its part name.
	 *
	 * @param partName the entry key
	 * @return the entry, or {@code null} if not found
	 */
	public RelationEntry getEntry(String partName) {
		// A null partName throws NullPointerException rather than returning null.
		return entries.get(partName);
	}

	/**
	 * Returns the number of entries in the table.
	 *
	 * @return entry count
	 */
	public int count() {
		return entries.size();
	}

	/**
	 * Returns an iterator over all part names.
	 *
	 * @return iterator over map keys
	 */
	public Iterator keys() {
		// Key order is unspecified, and the iterator fails fast if the table changes during
		// iteration.
		return entries.keySet().iterator();
	}
}
