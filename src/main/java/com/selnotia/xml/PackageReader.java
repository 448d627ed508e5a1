package com.selnotia.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the parts of an OOXML package by their names, such as "/xl/media/image1.png".
 */
public interface PackageReader {

	InputStream open(String partName) throws IOException;
}
