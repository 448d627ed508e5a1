package com.selnotia.spreadsheet;

/**
 * An entry made while reading records, derived from the entry of the record it was built from.
 */
public class RecordEntry {
	protected final RecordEntry source;

	protected RecordEntry(RecordEntry source) {
		this.source = source;
	}
}
