package com.selnotia.style;

/**
 * Flags kept in groups. A key names one flag of a group; keys also serve as the entry types of a
 * grid index.
 */
public class FlagRegistry {

	/**
	 * A group of flag keys.
	 */
	public static class Group {

		/**
		 * One flag of a group, compared by identity.
		 */
		public static class Key implements GridIndex.Entry.Type {
		}
	}
}
