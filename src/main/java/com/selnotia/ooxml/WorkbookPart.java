package com.selnotia.ooxml;

import java.io.IOException;
import java.io.InputStream;

/**
 * The package of an OOXML workbook, whose parts are read by name.
 */
public interface WorkbookPart {

	/**
	 * The stream of the part of the given name, such as "/xl/styles.xml", or null where the
	 * package has no such part.
	 */
	InputStream getPartStream(String partName) throws IOException;
}
