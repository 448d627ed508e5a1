package com.selnotia.util;

/**
 * Compares texts in the collation order of a locale. The sign of a result is source minus target.
 * fullTertiary also weighs case and width differences.
 */
public interface TextCollator
{
	int compareStrings(char[] source, int sourceLimit, char[] target, int targetLimit, boolean fullTertiary);

	/**
	 * Compares one level of weights only: 0 primary, 1 secondary (accent), 2 tertiary (case and
	 * width).
	 */
	int compareWithStrength(int strength, char[] source, int sourceLimit, char[] target, int targetLimit, boolean fullTertiary);

	default int compare(char[] source, int sourceLimit, char[] target, int targetLimit, boolean fullTertiary)
	{
		return compareStrings(source, sourceLimit, target, targetLimit, fullTertiary);
	}
}
