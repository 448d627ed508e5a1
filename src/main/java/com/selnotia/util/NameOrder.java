package com.selnotia.util;

import com.selnotia.spreadsheet.DefinedName;

import java.util.Comparator;

/**
 * The order that defined names are written in: by name, as the collator of the engine context
 * sorts text, and for equal names the global name before those of sheets, in sheet order.
 */
public class NameOrder implements Comparator<DefinedName> {

	private final EngineContext context;

	public NameOrder(EngineContext context) {
		this.context = context;
	}

	public int compare(DefinedName first, DefinedName second) {
		String firstName = first.getName();
		String secondName = second.getName();
		int order;
		if (firstName == null || secondName == null) {
			order = firstName == null ? (secondName == null ? 0 : -1) : 1;
		} else {
			order = context.getSettings().compareStrings(firstName.toCharArray(), firstName.length(),
					secondName.toCharArray(), secondName.length(), false);
		}
		return order != 0 ? order : Integer.compare(first.getSheetIndex(), second.getSheetIndex());
	}
}
