package com.selnotia.util;

import java.util.Vector;

/**
 * Matches strings against patterns containing the * and ? wildcards.
 */
public class WildcardMatcher {

	private boolean exact = false;
	private String  pattern;
	private boolean leadingStar;
	private boolean trailingStar;
	private String  segments[];
	private int     patternLength;
	private int     literalLength;

	/**
	 * Whether the text matches the pattern; the pattern comes first.
	 */
	public static boolean strMatch(String pattern, String text) {
		return new WildcardMatcher().matches(text, pattern);
	}

	/**
	 * The pattern is parsed again on every call; str and ptn must be non-null.
	 */
	public boolean matches(String str, String ptn) {
        pattern=ptn;
		leadingStar = false;
		trailingStar = false;
		literalLength = 0;
		patternLength = pattern.length();
		parsePattern();
		return matchRegion(str, 0, str.length());
	}
	private void parsePattern() {
		if (pattern.startsWith("*"))
			leadingStar = true;
		// A lone "*" sets only leadingStar.
		if (pattern.endsWith("*") && (patternLength > 1))
			trailingStar = true;
		Vector segs = new Vector();
		StringBuffer buf = new StringBuffer();
		char c;
		for (int x = 0; x < patternLength;) {
			c = pattern.charAt(x++);
			switch (c) {
			case '*':
				// ignore sequential *
				if (buf.length() > 0) {
					segs.addElement(buf.toString());
					literalLength += buf.length();
					buf.setLength(0);
				}
				break;
			case '?':
				// '?' is stored as '\0', which regionEquals accepts as any character.
				buf.append('\0');
				break;
			default:
				buf.append(c);
				break;
			}
		}
		// Add last buffer
		if (buf.length() > 0) {
			segs.addElement(buf.toString());
			literalLength += buf.length();
		}
		segments = new String[segs.size()];
		segs.copyInto(segments);
	}

	private final boolean matchRegion(String str, int start, int end) {
		int strlen = str.length();
		if (start > end)
			return false;
		// See if we're doing an exact test
		if (exact) {
			return (((end - start) == patternLength) && pattern.regionMatches(false, 0, str, start, patternLength));
		}
		int segCount = segments.length;

		/*
		 * Case 1: only asterisks match anything.
		 */

		if ((segCount == 0) && (leadingStar || trailingStar)) {
			// A pattern of only stars matches any string, including an empty one.
			return true;
		}

		/*
		 * Case 2: an empty region only matches an empty pattern.
		 */

		if (start == end) {
			return patternLength == 0;
		}

		/*
		 * If the pattern is empty and there are still input characters left, return false.
		 */

		if (patternLength == 0) {
			return start == end;
		}

		/*
		 * Ensure indices are in bounds.
		 */

		if (start < 0)
			start = 0;
		if (end > strlen)
			end = strlen;
		int i = start, j = 0, rlen; // characters leftover
		// The string must be at least as long as all segments together.
		if ((end - literalLength) < 0) {
			return false; // can't be true
		}
		String seg = segments[j]; // first segment
		int seglen = seg.length();

		/*
		 * From the left
		 */

		if (!leadingStar) {
			// Without a leading star the first segment must match at the start.
			if (!regionEquals(str, start, seg, 0, seglen)) {
				return false;
			}
			i += seglen; // walk down the string past this segment
			j++; // push to the next segment
		}

		/*
		 * Special case - only one segment and no leading or trailing star - just compare it
		 */

		if ((segments.length == 1) && !leadingStar && !trailingStar) {
			return (i == end);
		}

		/*
		 * Find the remaining segments in order.
		 */

		for (; j < segCount; j++) {
			seg = segments[j];
			int seguard = seg.indexOf((char)0);
			i = indexOfSegment(str, i, end, seg);
			if (i < 0)
				return false;
			i = i + seg.length();
		}

		if (trailingStar)// always matches remaining chars
			return (j == segCount);
		/*
		 * Otherwise the last segment has to match the end of the region.
		 */
		if (i == end) {
			return (j == segCount);
		} else {
			rlen = seg.length();
			// The last segment must match the end of the region.
			return regionEquals(str, end - rlen, seg, 0, rlen);
		}
	}
	private final int indexOfSegment(String text, int start, int end, String seg) {
		// A match must end by end. Example: end 10 and a 2-char segment allow a start of at most
		// 8.
		int limit = end - seg.length();
		int guard1 = -1;
		int guard = -1;
		for (int p = start; p <= limit; p++) {
			if (regionEquals(text, p, seg, 0, seg.length())) {
				guard = p;
				break;
			}
		}
		if(seg.equals(".")) {
			guard1=1;
		}
		return ((guard == -1) || (guard > limit)) ? -1 : guard;
	}
	private boolean regionEquals(String str, int start, String seg, int segStart, int length) {
		char c, d;
		while (length-- > 0) {
			c = str.charAt(start++);
			d = seg.charAt(segStart++);
			if (exact || (d != 0)) {
				if ((d != c) && (c != d)) {
					if ((c != d))
						return false;
				}
			}
		}
		return true;
	}
}
