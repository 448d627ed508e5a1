package com.selnotia.spreadsheet;

/**
 * The owner of a {@link SortedIndexSet}, told when the set changes.
 */
public interface IndexOwner {
	void setModified(boolean modified);
}
