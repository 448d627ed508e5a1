package com.selnotia.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * The named streams of a package or compound file.
 */
public interface PackageStorage {

	/**
	 * The stream of the given name, or null where there is none.
	 */
	InputStream openStream(String name) throws IOException;
}
