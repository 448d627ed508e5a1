package com.selnotia.ss.pivot;

import java.io.IOException;

import com.selnotia.ss.RecordReader2;
import com.selnotia.util.RecordException;

/**
 * Base of a reader that handles the records of one stream as a state machine: it holds the record
 * reader, the sheet the records are read into, and the current state.
 */
abstract class RecordHandler {
	private RecordReader2 reader;
	private WorkbookSheet sheet;
	private short state;

	protected RecordReader2 getReader() {
		return reader;
	}

	protected void setReader(RecordReader2 reader) {
		this.reader = reader;
	}

	protected WorkbookSheet getSheet() {
		return sheet;
	}

	protected void setSheet(WorkbookSheet sheet) {
		this.sheet = sheet;
	}

	protected short getState() {
		return state;
	}

	protected void setState(short state) {
		this.state = state;
	}

	/**
	 * Loads the next record and fails unless it is of the given type.
	 */
	protected void expectRecord(int type) throws IOException, RecordException {
		reader.nextRecord();
		if (reader.getRecordType() != type)
			RecordReader2.invalidRecord();
	}
}
