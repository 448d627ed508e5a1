package com.selnotia.util;

/**
 * Compares texts in the collation order of a locale. The sign of a result is source minus target.
 * fullTertiary also weighs case and width differences.
 */
public interface TextCollator
{
	int compareStrings(char[] source, int sourceLimit, char[] target, int targetLimit, boolean fullTertiary);

	/**
	 * Compares up to the given strength: 1 primary only, 2 with secondary (accent) weights, 3
	 * with tertiary weights too.
	 */
	int compareWithStrength(int strength, char[] source, int sourceLimit, char[] target, int targetLimit, boolean fullTertiary);

	default int compare(char[] source, int sourceLimit, char[] target, int targetLimit, boolean fullTertiary)
	{
		return compareStrings(source, sourceLimit, target, targetLimit, fullTertiary);
	}
}
