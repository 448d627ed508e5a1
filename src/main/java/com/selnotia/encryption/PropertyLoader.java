package com.selnotia.encryption;

import java.util.Hashtable;
import java.util.List;

/**
 * Fills property tables from the values of a property set.
 */
public final class PropertyLoader {

	private PropertyLoader() {
	}

	/**
	 * Adds a Property for each value of the set to byKey, under its key, and to list where one is
	 * given. summary tells whether unnamed values carry summary section ids; where replace is
	 * false, a key already present keeps its property.
	 */
	public static void load(PropertySet set, Hashtable byKey, List list, boolean summary, boolean replace) {
		for (PropertyValue value : set.getProperties()) {
			Property property = new Property(value, summary);
			String key = property.getKey();
			if (key == null || (!replace && byKey.containsKey(key)))
				continue;
			byKey.put(key, property);
			if (list != null)
				list.add(property);
		}
	}

	public static void load(PropertySet set, Hashtable byKey) {
		load(set, byKey, null, true, true);
	}
}
