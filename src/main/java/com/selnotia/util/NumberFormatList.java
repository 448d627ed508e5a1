package com.selnotia.util;

import java.util.ArrayList;

/**
 * The number formats that the elements of a chart show their values with, each held once, and
 * the format context they are read and written in.
 */
public class NumberFormatList {

	private final ArrayList<FormatPattern> formats = new ArrayList<FormatPattern>();

	private FormatContext context;

	/**
	 * The format held that equals format; format itself, now held, when none does.
	 */
	public FormatPattern add(FormatPattern format) {
		int index = formats.indexOf(format);
		if (index >= 0)
			return formats.get(index);
		formats.add(format);
		return format;
	}

	/**
	 * The context the formats are read and written in.
	 */
	public FormatContext getContext() {
		return context;
	}

	public void setContext(FormatContext context) {
		this.context = context;
	}
}
