/*
 * Tests WildcardMatcher, where '*' matches any run of characters, '?' matches exactly one, and
 * other characters must match the whole text.
 */
package com.selnotia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildcardMatcherTest {

	/**
	 * A new matcher is built for each call, so no instance is shared between assertions.
	 */
	private static boolean matches(String text, String pattern) {
		return new WildcardMatcher().matches(text, pattern);
	}

	@Test
	public void starMatchesAnyRun() {
		assertTrue(matches("hello", "h*o"));
		assertTrue(matches("hello", "*llo"));
		assertTrue(matches("hello", "he*"));
		assertTrue(matches("hello", "*"));
		assertFalse(matches("help", "h*o"));
		assertFalse(matches("hello", "*x*"));
	}

	@Test
	public void questionMarkMatchesOneCharacter() {
		assertTrue(matches("hello", "h?llo"));
		assertTrue(matches("hello", "?ell?"));
		// The pattern spans four characters against five in "hello", so it fails.
		assertFalse(matches("hello", "h?lo"));
		assertFalse(matches("hallo", "h?x?o"));
	}

	@Test
	public void patternWithoutWildcardsMatchesOnlyTheSameText() {
		assertTrue(matches("total", "total"));
		assertFalse(matches("totals", "total"));
	}
}
