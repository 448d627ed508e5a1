package com.selnotia.pool;

import com.selnotia.types.SimpleFactory;

/**
 * an interface that holds the table of factories indexed by type id.
 * 
 */
public interface FormatSet {
	public SimpleFactory[] TYPES = { FormatException.NONE,
			FormatException.OTHER, FormatException.EMF, FormatException.WMF,
			FormatException.PICT, FormatException.JPEG,
			FormatException.PNG, FormatException.DIB };
}
