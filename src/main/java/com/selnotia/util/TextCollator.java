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

	/**
	 * With ignoreCase set, only the primary and secondary levels are compared, which leave case out.
	 */
	default int compare(char[] source, int sourceLimit, char[] target, int targetLimit, boolean ignoreCase)
	{
		if (ignoreCase) {
			int primary = compareWithStrength(0, source, sourceLimit, target, targetLimit, false);
			return primary != 0 ? primary : compareWithStrength(1, source, sourceLimit, target, targetLimit, false);
		}
		return compareStrings(source, sourceLimit, target, targetLimit, false);
	}
}
