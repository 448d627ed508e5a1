package com.selnotia.spreadsheet;

import java.util.HashMap;

/**
 * What one load of a workbook file keeps while it runs: the ids of the shapes registered so far,
 * with the kind each was given, and the password of an encrypted file.
 */
public class LoadContext {

	/** Shape id to the kind code recorded for it. */
	public final HashMap<String, String> shapeIds = new HashMap<String, String>();

	/** The password to open the file with; null for none. */
	public String password;

	public LoadContext() {
	}

	public LoadContext(String password) {
		this.password = password;
	}
}
