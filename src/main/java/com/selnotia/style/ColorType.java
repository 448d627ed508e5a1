/*
 * Kinds of color source; TransformedColor.writeTo chooses its element from these.
 */
package com.selnotia.style;

public enum ColorType {
	schemeClr,
	srgbClr,
	sysClr,
	prstClr,
	hslClr,
	scrgbClr
}
