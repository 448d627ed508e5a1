package com.selnotia.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * The formulas of an engine, each held once: intern hands out the formula already held that is
 * equal to the one given, so that equal formulas share one object.
 */
class NameResolver {

	/**
	 * A formula under the hash it had when it was taken in.
	 */
	private static final class Key {
		final ArrayFormula formula;
		final int hash;

		Key(ArrayFormula formula) {
			this.formula = formula;
			this.hash = formula.hashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Key && (formula == ((Key) other).formula || formula.equals(((Key) other).formula));
		}
	}

	private final HashMap formulas = new HashMap();
	private final IdentityHashMap keys = new IdentityHashMap();

	/**
	 * The formula held that is equal to formula; formula itself when none is, which is then held.
	 */
	ArrayFormula intern(ArrayFormula formula) {
		Key key = new Key(formula);
		ArrayFormula held = (ArrayFormula) formulas.get(key);
		if (held != null)
			return held;
		formulas.put(key, formula);
		keys.put(formula, key);
		return formula;
	}

	boolean isTracked(ArrayFormula formula) {
		return keys.containsKey(formula);
	}

	/**
	 * Holds formula under its present hash, in place of the entry it had before it changed.
	 */
	void track(ArrayFormula formula) {
		Key old = (Key) keys.remove(formula);
		if (old != null && formulas.get(old) == formula)
			formulas.remove(old);
		intern(formula);
	}

	int size() {
		return keys.size();
	}

	void clear() {
		formulas.clear();
		keys.clear();
	}

	/**
	 * Marks every formula unused; those that are used again before compact stay.
	 */
	void reset() {
		for (Iterator it = keys.keySet().iterator(); it.hasNext();)
			((ArrayFormula) it.next()).setUnusedIndexFlag();
	}

	/**
	 * Drops the formulas that are still marked unused.
	 */
	void compact() {
		ArrayList unused = new ArrayList();
		for (Iterator it = keys.keySet().iterator(); it.hasNext();) {
			ArrayFormula formula = (ArrayFormula) it.next();
			if (formula.isUnusedIndexFlag())
				unused.add(formula);
		}
		for (int i = 0; i < unused.size(); i++) {
			Key key = (Key) keys.remove(unused.get(i));
			if (formulas.get(key) == unused.get(i))
				formulas.remove(key);
		}
	}
}
