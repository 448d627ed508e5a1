package com.selnotia.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * The relationships of a part of an OOXML package, by their ids.
 */
public class Relations {

	/**
	 * A relationship: its id, its type and the part it targets.
	 */
	public static class Relation {
		private final String id;
		private final String type;
		private final String target;

		public Relation(String id, String type, String target) {
			this.id = id;
			this.type = type;
			this.target = target;
		}

		public String getId() {
			return id;
		}

		public String getType() {
			return type;
		}

		/**
		 * The target as the relationship gives it, often relative to the part.
		 */
		public String getTarget() {
			return target;
		}
	}

	private final Map<String, Relation> relations = new HashMap<String, Relation>();

	public void add(Relation relation) {
		relations.put(relation.getId(), relation);
	}

	/**
	 * The relationship of the id, or null.
	 */
	public Relation getRelation(String id) {
		return relations.get(id);
	}
}
